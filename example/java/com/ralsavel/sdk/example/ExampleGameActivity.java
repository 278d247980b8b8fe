/*
 * An example game screen that drives the SDK only through LoginManager and the SDK's activities.
 * onCreate initialises the SDK and then asks for login, in that order, both with the same
 * callback. The public methods are called from ExampleRun: one builds a PayInfo and starts a
 * payment, one reports zone and role, and three open the user centre, notice and feedback screens.
 * Every SDK answer reaches the game through the one callback, which only prints the code and
 * message.
 */
package com.ralsavel.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.model.PayInfo;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.activitys.FeedBackActivity;
import com.ralsavel.sdk.view.activitys.NoticeActivity;
import com.ralsavel.sdk.view.activitys.UserInfoActivity;

/** A game's part only: init and login in onCreate, then pay, game info and the SDK's own screens. */
public class ExampleGameActivity extends Activity {

    /**
     * One callback instance is shared by init, login, startPay and uploadGameInfo, so every result
     * the SDK reports lands in the same printer.
     */
    private final LTCallback callback = new LTCallback() {
        @Override
        public void callback(int code, String msg) {
            System.out.println("[game] callback " + code + " " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init is called before login on the same activity, so login is always requested after the
        // SDK has been given the activity and callback.
        LoginManager.getInstance().init(this, callback);
        LoginManager.getInstance().login(this, callback);
    }

    public void pay() {
        PayInfo payInfo = new PayInfo();
        payInfo.setWaresname("60钻石");
        payInfo.setPrice(6);
        payInfo.setZoneName("一区");
        payInfo.setRoleName("勇者");
        payInfo.setNotifyUrl("http://127.0.0.1/notify");
        payInfo.setCpprivateinfo("role=1");
        // The trade number is "cp" followed by the current epoch milliseconds, so each pay call
        // made at a different millisecond gets a different number.
        payInfo.setCpTradeNo("cp" + System.currentTimeMillis());
        LoginManager.getInstance().startPay(this, payInfo, callback);
    }

    public void uploadGameInfo() {
        LoginManager.getInstance().uploadGameInfo("一区", "勇者", callback);
    }

    public void openUserCenter() {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    public void openNotices() {
        startActivity(new Intent(this, NoticeActivity.class));
    }

    public void openFeedback() {
        startActivity(new Intent(this, FeedBackActivity.class));
    }
}
