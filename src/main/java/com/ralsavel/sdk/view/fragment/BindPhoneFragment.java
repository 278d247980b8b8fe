/*
 * Shows a form that either binds a phone number to a tourist account or, for a registered account,
 * changes the password for the stored mobile number. The mode is chosen once in onCreate from the
 * current UserInfo. Each click copies the three inputs into fields, then either requests a
 * verification code or validates the form and submits the change. A static send timestamp drives a
 * one-minute countdown on the send-code view. On success, bind mode returns the phone to the
 * hosting activity and finishes it, while password mode logs out and reports through the SDK
 * callback.
 */
package com.ralsavel.sdk.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.util.RegexUtils;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.widget.Loading;

/**
 * 绑定手机号Fragment
 */
public class BindPhoneFragment extends Fragment implements View.OnClickListener {

    View rootView;
    Activity activity;

    private TextView sendCodeView;

    private EditText phoneInput, newPasswordInput, codeInput;
    private String phoneNumber;
    private String password;
    private Button submitButton;
    private String verifyCode;
    private TextView tipText;
    /**
     * Static, so every instance of the fragment shares it. Zero counts as expired, because now
     * minus zero is always over 60000.
     */
    private static long lastSendTime = 0;//上次发送验证码的时间点

    //当前用户信息
    private UserInfo userInfo;
    private boolean isBindMode = false;//是否处于绑定模式

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = getActivity();
        userInfo = UserInfoStore.getInstance().getUserInfo();
        // An is_tourist value of 1 selects bind mode and any other value selects password-change
        // mode. userInfo is dereferenced directly, so the store is expected to hold a user before
        // this fragment is created.
        isBindMode = (userInfo.is_tourist == 1);//若当前是游客模式,则为绑定模式,否则为密码修改模式
        EventTracker.trackPage("reset_pwd");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root XML element are not resolved
        // against a container.
        rootView = inflater.inflate(ResourceHelper.getLayoutId(activity,"cqsdk_bind_phone"), null);
        initViews();
        bindListeners();
        // refreshUi must come after initViews, because it writes to tipText and phoneInput, which
        // stay null until they are found.
        refreshUi();
        return rootView;
    }

    private void initViews() {
        phoneInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_et_update_pwd_old"));
        newPasswordInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_et_update_pwd_renew"));
        submitButton = (Button) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_btn_update_pwd_finish"));
        sendCodeView = (TextView) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_send_verification_code"));
        tipText = (TextView) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_tv_bind_tip"));
        codeInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_verification_code"));
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
    }

    public void refreshUi() {
        if (isBindMode) {//绑定模式
            tipText.setText(getResources().getString(ResourceHelper.getStringId(activity, "cqsdk_bind_tip")));
            phoneInput.setText("");
            phoneInput.setEnabled(true);
        } else {//密码修改模式
            tipText.setText(getResources().getString(ResourceHelper.getStringId(activity, "cqsdk_update_pwd_tip")));
            phoneInput.setText(userInfo.mobile);
            // In password mode the phone field is fixed to the account's mobile and disabled, so
            // the code is requested for that number and submitted with it.
            phoneInput.setEnabled(false);

        }
    }

    @Override
    public void onClick(View v) {
        // All three inputs are captured, trimmed, on every click, so sendVerificationCode and
        // validateInput both see the values as they were at click time.
        phoneNumber = phoneInput.getText().toString().trim();
        password = newPasswordInput.getText().toString().trim();
        verifyCode = codeInput.getText().toString().trim();
        if (v == submitButton) {
            if (validateInput()) {//验证输入是否合理
                submitChange();
            }
        } else if (v == sendCodeView)//获取验证码
            sendVerificationCode();
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show(activity, "手机号码不能为空");
            return;
        }
        if (!RegexUtils.isMobile(phoneNumber)) {
            ToastUtil.show(activity, "手机号码格式不正确");
            return;
        }

        Loading.show(activity, "验证码发送中...");

        //发送请求
        RequestParams params = new RequestParams();
        params.put("mobile", phoneNumber);
        // The raw is_tourist value is passed under the check key.
        params.put("check", userInfo.is_tourist);

        //倒计时60s
        lastSendTime = System.currentTimeMillis();
        // The countdown starts before the request returns, so the view is disabled at once and
        // repeat taps cannot send a second request while the first is pending.
        startCountdown(sendCodeView);
        ApiClient.getInstance().sendVerificationCode(params, new HttpCallback<Object>() {
            @Override
            public void onSuccess(Object t) {
                Loading.dismiss();
                ToastUtil.show(activity, "验证码已发送");
            }

            @Override
            public void onFailure(HttpError error) {
                Loading.dismiss();
                //出错则重置倒计时
                lastSendTime = 0;
                // With lastSendTime reset to zero, this restart takes the finished branch on its
                // first run and re-enables the view immediately. The earlier countdown runnable
                // ends itself on its next tick for the same reason.
                startCountdown(sendCodeView);
                ToastUtil.show(error.getMessage());
            }
        });
    }

    /**
     * 提交修改
     */
    private void submitChange() {
        RequestParams params = new RequestParams();
        params.put("mobile", phoneNumber);
        params.put("code", verifyCode);
        params.put("password", password);
        if (isBindMode) { //绑定模式
            Loading.show(activity, "绑定手机中...", false);
        } else {
            Loading.show(activity, "修改密码中...", false);
        }

        // The same resetPassword call serves both modes; only the loading text and the success
        // handling differ.
        ApiClient.getInstance().resetPassword(params, new HttpCallback<Object>() {
            @Override
            public void onSuccess(Object t) {
                Loading.dismiss();
                if (isBindMode) { //绑定模式
                    ToastUtil.show("绑定手机成功");
                    Intent intent = new Intent();
                    intent.putExtra("phone", phoneNumber);
                    // RESULT_OK with the phone extra lets whatever started this activity for a
                    // result read the bound number.
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else {
                    ToastUtil.show("密码修改成功，请重新登录");
                    LoginManager.getInstance().logout();
                    LoginManager.pendingLoginChoice = true;
                    AppConfig.SDKCallback.callback(100001, "密码修改成功！");
                }
            }

            @Override
            public void onFailure(HttpError error) {
                Loading.dismiss();
                // Error code -999 gets a fixed network-error toast; every other failure shows the
                // error's own message.
                if (error.code == -999) {
                    ToastUtil.show(activity, "网络异常");
                } else {
                    ToastUtil.show(activity, error.getMessage());
                }
            }
        });
    }

    /**
     * 检测输入合法性
     *
     * @return 合法 -> true ; 不合法 -> false
     */
    private boolean validateInput() {
        // Checks run in order (phone, code, password) and stop at the first failure, so each tap
        // shows at most one toast.
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show("手机号不能为空");
            return false;
        }
        if (!RegexUtils.isMobile(phoneNumber)) {
            ToastUtil.show("手机号码格式不正确");
            return false;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.show("验证码不能为空");
            return false;
        }
        // The trimmed code must be exactly 4 characters; for example "123" and "12345" both fail
        // here.
        if (verifyCode.length() != 4) {
            ToastUtil.show("验证码长度必须为4位");
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("密码不能为空");
            return false;
        }
        // The bounds are inclusive: lengths 6 and 20 pass, while 5 and 21 fail.
        if (password.length() < 6 || password.length() > 20) {
            ToastUtil.show("密码长度必须6-20个字符");
            return false;
        }
        return true;
    }

    /**
     * 开启一分钟倒计时,支持重启
     *
     * @param tv 倒计时触发的View
     */
    private static void startCountdown(final TextView tv) {
        // Posting to the view runs the first tick on the UI thread. The runnable then reposts
        // itself every second until 60 s have passed since lastSendTime.
        tv.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now - lastSendTime < 60000) {//倒计时尚未结束
                    tv.setEnabled(false);
                    tv.setTextColor(Color.parseColor("#cccccc"));
                    // Integer division truncates elapsed seconds, so 0.5 s elapsed shows 60s and
                    // 59.5 s elapsed shows 1s.
                    tv.setText((60 - ((now - lastSendTime) / 1000)) + "s后重试");
                    tv.postDelayed(this, 1000);//1秒继续调用
                } else {//60s倒计时结束
                    // This drops any pending copy of this runnable only. Other countdown runnables
                    // stop on their own ticks once the same test fails.
                    tv.removeCallbacks(this);
                    tv.setText("获取验证码");
                    tv.setTextColor(Color.parseColor("#86bf13"));
                    tv.setEnabled(true);
                }
            }
        });
    }
}
