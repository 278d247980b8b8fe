// Stand-in for the IAppPay billing SDK (not obtainable). It takes no money: the cashier it opens
// answers unpaid ("fail"), unless a test's own call to answerPaidForTest(true) makes it answer "success".
package com.iapppay.sdk.main;

import android.app.Activity;
import android.content.Intent;

public class IAppPay {
    static String appId;
    static boolean answerPaid;

    public static void init(Activity activity, int screenType, String appId) {
        IAppPay.appId = appId;
    }

    /** Opens the cashier; its answer comes back as onActivityResult(requestCode) with the extra "pay_result". */
    public static void startPay(Activity activity, String transId, int requestCode) {
        Intent intent = new Intent(activity, IAppPayActivity.class);
        intent.putExtra("trans_id", transId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }
}
