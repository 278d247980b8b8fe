/*
 * Builds two modal sign-in dialogs, one for a phone number plus SMS code and one for an account
 * name plus password, and hands each submit, switch or visitor tap to LoginManager along with the
 * caller's LTCallback. Each dialog is shown first, then its window content, width and header image
 * are adjusted, because the window only takes its final form once shown. The SMS dialog and
 * startCodeCountdown share the static send timestamp, so the resend lockout carries across rebuilt
 * dialogs. Both dialogs read the static cancelable flag on every back key press.
 */
package com.ralsavel.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.util.DensityUtil;
import com.ralsavel.sdk.util.InputUtils;
import com.ralsavel.sdk.util.KeyListenerUtils;
import com.ralsavel.sdk.util.RegexUtils;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.model.UserBaseInfo;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.activitys.RetrievePwdActivity;
import com.ralsavel.sdk.view.widget.Loading;

import java.util.List;

/**
 * Static factory for the sign-in dialogs; callers get an already showing AlertDialog back and own
 * its dismissal.
 */
public class SdkDialogs {

    // When true, the back key is consumed so the dialogs cannot be dismissed with it
    public static boolean cancelable = true;

    // Time the last verification code was requested, drives the resend countdown
    private static long codeSentTime = 0l;

    /**
     * Shows the SMS sign-in dialog; the "register" layout and view names are used here for phone
     * and code sign-in.
     */
    static AlertDialog createRegisterDialog(final Activity activity, final LTCallback callback){

        final AlertDialog registerDialog = new AlertDialog.Builder(activity).create();

        View registerView = activity.getLayoutInflater().inflate(ResourceHelper.getLayoutId(activity,"cqsdk_dialog_register"), null);

        registerDialog.setView(registerView);

        // Only the back key rule below can keep the dialog up; outside taps are ignored so a
        // half-typed phone number is not lost.
        registerDialog.setCanceledOnTouchOutside(false);

        registerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK&&cancelable){
                    return true;
                }
                return false;
            }
        });

        // show() must come before the window edits below; the content and attributes set
        // afterwards replace what the dialog set up when shown.
        registerDialog.show();

        final Window window = registerDialog.getWindow();

        // Sets the same layout again as the window's content, so the views looked up below come
        // from this copy and not from the one passed to setView.
        window.setContentView(ResourceHelper.getLayoutId(activity, "cqsdk_dialog_register"));

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // Width is 90% of the screen width in portrait and 90% of the screen height in landscape;
        // for example a 1080 px portrait width gives 972 px.
        int ori = activity.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == ori) {
            layoutParams.width = (int) (DensityUtil.getScreenWidth(activity)*0.9);
        } else {
            layoutParams.width = (int) (DensityUtil.getScreenHeight(activity)*0.9);
        }

        window.setAttributes(layoutParams);

        final RelativeLayout rlDialog = (RelativeLayout) window.findViewById(ResourceHelper.getViewId(activity,"sdk_rl_dialog_register"));

        final ImageView imgUserBg = (ImageView) window.findViewById(ResourceHelper.getViewId(activity,"sdk_img_user_bg"));

        // Sizes are only known after the first layout pass, so the header image is squared here
        // rather than at creation.
        rlDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the resize runs a single time and its own layout change does
                // not trigger it again.
                rlDialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Square side is the smaller container dimension; a 900 by 600 container gives a
                // 600 by 600 image centred in it.
                int imgHeight = Math.min(rlDialog.getHeight(),rlDialog.getWidth());
                RelativeLayout.LayoutParams      layoutParams = new RelativeLayout.LayoutParams(
                        imgHeight, imgHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imgUserBg.setLayoutParams(layoutParams);
            }
        });

        TextView tvTitle = (TextView)window.findViewById(ResourceHelper.getViewId(activity,"sdk_action_bar_tittle"));

        tvTitle.setText("星海互娱账号登录");

        TextView sdkUserAgreement = (TextView) window.findViewById(ResourceHelper.getViewId(activity, "sdk_user_Agreement"));

        // Despite its agreement name, tapping this view starts a visitor sign-in.
        sdkUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().loginAsVisitor(callback);
            }
        });

        TextView sdkBackLogin = (TextView) window.findViewById(ResourceHelper.getViewId(activity, "sdk_back_login"));

        LinearLayout sdkRegister = (LinearLayout) window.findViewById(ResourceHelper.getViewId(activity, "sdk_register"));

        TextView tvRegister = (TextView) window.findViewById(ResourceHelper.getViewId(activity, "tv_register"));

        SpannableString spannableString = new SpannableString("快速登录(无需注册)");

        // The label has 10 characters: the first 4 (the quick sign-in words) get 16sp and the
        // trailing 6 (the bracketed note) get 10sp, so both spans together cover the whole string.
        spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(activity, 16)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(activity,10)), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvRegister.setText(spannableString);

        final TextView sdkSend = (TextView) window.findViewById(ResourceHelper.getViewId(activity, "sdk_send_verification_code"));

        final EditText sdkEtUserName = (EditText) window.findViewById(ResourceHelper.getViewId(activity, "sdk_et_userName"));

        final EditText sdkVerificationCode = (EditText) window.findViewById(ResourceHelper.getViewId(activity, "sdk_verification_code"));

        // Allowed input is every printable ASCII character except space, so spaces and non-ASCII
        // text cannot be typed into the phone field.
        String rule = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
        sdkEtUserName.setKeyListener(KeyListenerUtils.createKeyListener(rule));

        // Called at creation so that a dialog rebuilt within 60 seconds of a send resumes the
        // remaining countdown instead of re-enabling the send button.
        startCodeCountdown(sdkSend);

        sdkBackLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().showAccountDialog(activity, callback);
            }
        });
        // The loading overlay is shown only when the phone and code pass validation; nothing is
        // sent otherwise.
        sdkRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = sdkEtUserName.getText().toString();

                String code = sdkVerificationCode.getText().toString();
                if (RegexUtils.isValidSmsLogin(phone, code)) {
                    Loading.show(activity, "登录中...");
                    LoginManager.getInstance().loginWithSms(phone, code, callback);
                }
            }
        });


        sdkSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = sdkEtUserName.getText().toString();
                // A malformed number stops here with a toast, before the timestamp is set, so the
                // button stays usable.
                if (!RegexUtils.isMobile(phone)) {
                    ToastUtil.show(activity, "手机号码格式不正确");
                    return;
                }

                Loading.show(activity, "验证码发送中...");
                RequestParams params = new RequestParams();
                params.put("mobile", phone);
                // Request carries the number under "mobile" and a fixed check value of 0.
                params.put("check", 0);

                // The timestamp is set before the request returns so the button locks immediately
                // and a second tap cannot fire another request.
                codeSentTime = System.currentTimeMillis();
                startCodeCountdown(sdkSend);

                ApiClient.getInstance().sendVerificationCode(params, new HttpCallback<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        Loading.dismiss();
                        ToastUtil.show("验证码已发送");
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        Loading.dismiss();
                        // Resetting to zero makes the restarted countdown see more than 60 seconds
                        // elapsed and re-enable the button at once.
                        codeSentTime = 0;
                        startCodeCountdown(sdkSend);
                        ToastUtil.show(error.getMessage());
                    }
                });
            }
        });



        return registerDialog;
    }



    // Disables the button and shows the remaining seconds until 60s have passed since the last send
    private static void startCodeCountdown(final TextView tvValidate) {
        // Each call posts a new Runnable that reschedules itself every second; removeCallbacks
        // only cancels that same instance.
        tvValidate.post(new Runnable() {
            @Override
            public void run() {

                long currentSystemTime = System.currentTimeMillis();

                if (currentSystemTime - codeSentTime < 60 * 1000) {
                    // Integer division truncates elapsed seconds: after 2500 ms this gives 60 - 2
                    // = 58, and after 59999 ms it gives 1, so the label never reads 0.
                    long secondsLeft = 60 - (currentSystemTime - codeSentTime) / 1000;
                    tvValidate.setEnabled(false);
                    tvValidate.setText(secondsLeft + "s后重试");
                    tvValidate.postDelayed(this, 1000);
                } else {
                    tvValidate.removeCallbacks(this);
                    tvValidate.setText("获取验证码");
                    tvValidate.setEnabled(true);
                }
            }
        });
    }

    /**
     * Shows the password sign-in dialog, prefilled from stored user info and offering a dropdown
     * of earlier accounts when any exist.
     */
    static AlertDialog createLoginDialog(final Activity activity, final LTCallback callback) {
        final AlertDialog loginDialog = new AlertDialog.Builder(activity).create();

        View loginView = activity.getLayoutInflater().inflate(ResourceHelper.getLayoutId(activity,"cqsdk_dialog_login"), null);

        loginDialog.setView(loginView);

        loginDialog.setCanceledOnTouchOutside(false);

        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK&&cancelable){
                    return true;
                }
                return false;
            }
        });

        loginDialog.show();

        final Window window = loginDialog.getWindow();

        window.setContentView(ResourceHelper.getLayoutId(activity, "cqsdk_dialog_login"));

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        int ori = activity.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == ori) {
            layoutParams.width = (int) (DensityUtil.getScreenWidth(activity)*0.9);
        } else {
            layoutParams.width = (int) (DensityUtil.getScreenHeight(activity)*0.9);
        }

        window.setAttributes(layoutParams);

        final RelativeLayout rlDialog = (RelativeLayout) window.findViewById(ResourceHelper.getViewId(activity, "sdk_rl_dialog_login"));

        // Looked up inside the container rather than the whole window, unlike the register dialog.
        final ImageView imgUserBg = (ImageView) rlDialog.findViewById(ResourceHelper.getViewId(activity, "sdk_img_user_bg"));

        rlDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rlDialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int imgHeight = Math.min(rlDialog.getHeight(),rlDialog.getWidth());
                RelativeLayout.LayoutParams      layoutParams = new RelativeLayout.LayoutParams(
                        imgHeight, imgHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imgUserBg.setLayoutParams(layoutParams);
            }
        });

        TextView tvTitle = (TextView)window.findViewById(ResourceHelper.getViewId(activity,"sdk_action_bar_tittle"));

        tvTitle.setText("星海互娱账号登录");

        final EditText sdkEtUserName = (EditText) window.findViewById(ResourceHelper.getViewId(activity, "sdk_et_userName"));

        final EditText sdkEtPassWord = (EditText) window.findViewById(ResourceHelper.getViewId(activity, "sdk_et_passWord"));

        String rule = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
        sdkEtUserName.setKeyListener(KeyListenerUtils.createKeyListener(rule));
        // The same printable ASCII, no space, rule applies to the password, then the field is
        // switched to password input below.
        sdkEtPassWord.setKeyListener(KeyListenerUtils.createKeyListener(rule));

        InputUtils.setPasswordInput(sdkEtPassWord);

        final View tbArrow = window.findViewById(ResourceHelper.getViewId(activity, "sdk_tb_arrow"));

        // Stored accounts decide whether the dropdown arrow is shown; a null or empty list hides
        // it and no popup is built.
        final List<UserBaseInfo> userList = UserInfoStore.getInstance().getUserList();

        if (userList != null && userList.size() > 0) {
            final AccountPopup popup = new AccountPopup(activity, userList);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UserBaseInfo userBaseInfo = (UserBaseInfo) parent.getAdapter().getItem(position);
                    sdkEtUserName.setText(userBaseInfo.getUserName());
                    // Cursor is placed after the chosen name, and the password is cleared because
                    // it belonged to whatever name was typed before.
                    sdkEtUserName.setSelection(userBaseInfo.getUserName().length());
                    sdkEtPassWord.setText("");
                    popup.dismiss();
                }
            });
            final View userNameLayout = window.findViewById(ResourceHelper.getViewId(activity, "sdk_ll_userName"));
            // The arrow toggles the popup; its width is copied from the name row on each open so
            // it matches the current layout.
            tbArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!popup.isShowing()) {
                        popup.setWidth(userNameLayout.getWidth());
                        // The popup is shifted up by 1 dp so it overlaps the bottom edge of the
                        // name row.
                        popup.showAsDropDown(userNameLayout, 0, -DensityUtil.dpToPx(activity, 1));
                    } else {
                        popup.dismiss();
                    }
                }
            });
            tbArrow.setVisibility(View.VISIBLE);
        } else {
            tbArrow.setVisibility(View.GONE);
        }

        window.findViewById(ResourceHelper.getViewId(activity, "sdk_forget_password")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, RetrievePwdActivity.class));
            }
        });

        UserInfo userInfo = UserInfoStore.getInstance().getUserInfo();

        // Prefill prefers the stored email and falls back to the mobile number; when both are
        // empty the field is left as is.
        String userName = TextUtils.isEmpty(userInfo.email) ? userInfo.mobile : userInfo.email;

        if (!TextUtils.isEmpty(userName)) {
            sdkEtUserName.setText(userName);
            sdkEtUserName.setSelection(userName.length());
        }

        TextView fastRegister = (TextView) window.findViewById(ResourceHelper.getViewId(activity,"sdk_fast_register"));

        // Despite its name, this link opens the login dialog through LoginManager rather than a
        // registration form.
        fastRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().showLoginDialog(activity, callback);
            }
        });

        TextView loginVisitor = (TextView) window.findViewById(ResourceHelper.getViewId(activity, "sdk_login_visitor"));

        loginVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().loginAsVisitor(callback);
            }
        });

        window.findViewById(ResourceHelper.getViewId(activity, "sdk_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = sdkEtUserName.getText().toString();
                String passWord = sdkEtPassWord.getText().toString();
                // Invalid name or password input ends the tap here; only valid input reaches the
                // password sign-in.
                if (!RegexUtils.isValidLoginInput(userName, passWord)) {
                    return;
                }
                // No loading overlay is shown on this path, unlike the SMS sign-in.
                LoginManager.getInstance().loginWithPassword(userName, passWord, callback);

            }
        });
        return loginDialog;
    }
}
