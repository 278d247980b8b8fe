/*
 * Runs the SDK's login flow as a shared singleton: it sets up the SDK once per host activity,
 * signs users in by stored token, password, SMS code or visitor id, and drives the two login
 * dialogs. Every login request ends the same way: the stored user data is replaced, "TOKEN" is put
 * in AppConfig.params, the announcement dialog is shown, the caller's callback gets code 1 with
 * the user JSON, the session is restarted and a report carrying the saved game name is sent.
 * Failures give the callback code -1. The static currentActivity, which init sets and the destroy
 * listener clears, is the context for every toast, loading view and dialog the async callbacks
 * open.
 */
package com.ralsavel.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;

import com.alibaba.fastjson.JSON;
import com.iapppay.sdk.main.IAppPay;
import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.session.SessionManager;
import com.ralsavel.sdk.util.GlobalInfoStore;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.PrefsStore;
import com.ralsavel.sdk.util.SdkInitializer;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.model.GlobalInfo;
import com.ralsavel.sdk.model.PayInfo;
import com.ralsavel.sdk.model.UserBaseInfo;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.activitys.PayCenterActivity;
import com.ralsavel.sdk.view.base.ActivityStack;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.LoginLoading;

/**
 * Holds its state mostly in static fields, so the dialogs and the tracked activity are shared by
 * every caller no matter which instance they reach.
 */
public class LoginManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile LoginManager instance;

    private static AlertDialog accountDialog;//账号登录
    private static AlertDialog loginDialog;//注册登录
    public static Activity currentActivity;//一直获得此前操作的activity
    /**
     * Read and reset by login(): when true, the next login opens the account dialog instead of
     * trying a token.
     */
    public static boolean pendingLoginChoice = false;//一键注册→注册登录 && 快速体验→账号登录
    /**
     * Kept on the singleton after startPay; each startPay call replaces the previous callback.
     */
    public LTCallback payCallback;

    private LoginManager() {

    }

    /**
     * The first null check skips the lock once the instance exists, and the second stops two
     * threads that both passed the first from each creating one.
     */
    public static LoginManager getInstance() {
        if (instance == null)
            synchronized (LoginManager.class) {
                if (instance == null)
                    instance = new LoginManager();
            }
        return instance;
    }

    public void init(Activity activity, LTCallback callback) {
        // Only the first call, or the first after the tracked activity is destroyed, runs SDK
        // setup; later calls only register another lifecycle listener, which goes with its activity.
        if (currentActivity == null) {
            currentActivity = activity;
            IAppPay.init(activity, 1, "YOUR_IAPPPAY_APP_ID");
            // Starts the session with agree set to false before the rest of the SDK setup runs.
            initStats(activity, false);

            SdkInitializer.init(activity);
            // The same callback is handed to both AppConfig and ApiClient, so both hold the one
            // passed to the first init.
            AppConfig.SDKCallback = callback;
            ApiClient.getInstance().setCallback(callback);
        }

        // The lifecycle callback API only exists from this level on, so on older devices nothing
        // resets currentActivity or the dialogs when the activity goes away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity af, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity af) {

                }

                @Override
                public void onActivityResumed(Activity af) {

                }

                @Override
                public void onActivityPaused(Activity af) {

                }

                @Override
                public void onActivityStopped(Activity af) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity af, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity af) {
                    // Matches by class, not instance, so destroying any activity of the host's
                    // class, such as the old one during recreation, resets the state and lets the
                    // next init run setup again.
                    if(af.getClass() == activity.getClass()){
                        stopStats();

                        currentActivity = null;
                        // The dialog references are dropped rather than dismissed, so the next
                        // show call builds fresh dialogs on whatever activity it is given.
                        accountDialog = null;
                        loginDialog = null;

                        dismissBoundDialog();
                        // Only the instance that registered this listener removes it; listeners
                        // from other instances of the same class stay until their own activity is
                        // destroyed.
                        if (af == activity) {
                            af.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks a login path in a fixed order: the pending account-dialog flag, then the user's own
     * stored token, then the global token, then the register dialog. For example, with an empty
     * stored token and a global token present, the global token is sent and auto-login greets the
     * global nickname.
     */
    public void login(Activity activity, LTCallback callback) {
        if (activity == null) throw new RuntimeException("activity\u4e0d\u80fd\u4e3anull");
        if (callback == null)
            throw new RuntimeException("\u767b\u5f55\u56de\u8c03\u51fd\u6570\u4e0d\u80fd\u4e3a\u7a7a");

        if (pendingLoginChoice) {
            showAccountDialog(activity, callback);
            // Cleared after showing so that the flag affects only this one login call.
            pendingLoginChoice = false;
            return;
        }

        Logger.d("sdkdev", "\u8fdb\u5165\u767b\u5f55");
        UserInfo info = UserInfoStore.getInstance().getUserInfo();
        GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
        if (!TextUtils.isEmpty(info.token)) {
            Logger.d("sdkdev", "\u767b\u5f55\u65b9\u5f0f1=>\u8bfb\u53d6\u672c\u5730token");
            // The token must be in AppConfig.params before loginAutomatically runs, because its
            // success path reads it back from there.
            AppConfig.params.put("TOKEN", info.token);
            loginAutomatically(callback, info.nickname);
        } else if (!TextUtils.isEmpty(globalInfo.getToken())) {
            Logger.d("sdkdev", "\u767b\u5f55\u65b9\u5f0f2=>\u8bfb\u53d6\u5168\u5c40token");
            AppConfig.params.put("TOKEN", globalInfo.getToken());
            loginAutomatically(callback, globalInfo.getNickName());
        } else {
            showLoginDialog(activity, callback);
        }
    }

    public static void hideLoginDialog() {
        // The dialog is closed and dropped only when it was showing; a hidden one keeps its
        // reference and is shown again by showLoginDialog.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    public static void hideAccountDialog() {
        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
            accountDialog = null;
        }
    }

    /**
     * Shows a blocking loading view on currentActivity, then sends the credentials. On success
     * both dialogs close and the stored user is replaced. The callback fires before the global
     * token and nickname are saved, so code run inside the callback still sees the old global
     * values.
     */
    void loginWithPassword(final String username, final String password, final LTCallback callback) {
        Loading.show(currentActivity,"\u6b63\u5728\u767b\u5f55...",false);
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        ApiClient.getInstance().login(params, new cn.ltbl.lthttp.callback.HttpCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo info) {
                Loading.dismiss();
                //账号密码登录
                //userBaseInfo信息记录
                hideAccountDialog();
                hideLoginDialog();
                // Clearing first means no field from a previous account survives into the new user
                // record.
                UserInfoStore.getInstance().clear();
                String jsonStr = JSON.toJSONString(info);
                UserInfoStore.getInstance().saveUserJson(jsonStr);
                UserBaseInfo userBaseInfo = new UserBaseInfo();
                userBaseInfo.setUserName(TextUtils.isEmpty(info.mobile) ? info.email : info.mobile);
                userBaseInfo.setToken(info.token);
                // Only the password's length is stored with the base info; a login by SMS stores 0
                // here instead.
                userBaseInfo.setPassWordLength(password.length());
                UserInfoStore.getInstance().saveBaseInfo(userBaseInfo);
                AppConfig.params.put("TOKEN", info.token);
                Logger.d("SDKManager", "\u7528\u6237\u767b\u5f55\u6210\u529f");
                AnnouncementDialog.show(currentActivity);
                callback.callback(1, jsonStr);

                restartStats();

                //全局token的记录
                GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
                globalInfo.setToken(info.token);
                globalInfo.setNickName(info.nickname);
                Logger.i("sdkdev=loginAction\u5373\u5c06\u5199\u5165\u7684globalInfo=>" + globalInfo.toString());
                GlobalInfoStore.saveGlobalInfo(globalInfo);

                RequestParams report_params = new RequestParams();
                report_params.put("user_id", info.id);
                // The game name comes from uploadGameInfo; before that is called, the report
                // carries an empty server_name.
                String gameName = PrefsStore.getInstance().getString("game_name", "");
                report_params.put("server_name", gameName);
                Logger.d("login\u7edf\u8ba1===\u300b", "user_id===" + info.id + ";server_name===>" + gameName);
                ApiClient.getInstance().report(report_params, null);
            }

            @Override
            public void onFailure(HttpError error) {
                Loading.dismiss();
                // Code -999 is answered with a fixed message; any other error passes the server's
                // message to both the toast and the callback.
                if (error.code == -999) {
                    ToastUtil.show(currentActivity, "\u7f51\u7edc\u5f02\u5e38");
                    callback.callback(-1, "\u7f51\u7edc\u5f02\u5e38");
                } else {
                    ToastUtil.show(currentActivity, error.message + "");
                    callback.callback(-1, error.message);
                }
            }

        });

    }

    /**
     * Sends the stored visitor id, which is 0 when none has been saved yet, along with a signature
     * built from the request path and that same id.
     */
    void loginAsVisitor(final LTCallback callback) {
        Loading.show(currentActivity, "\u6b63\u5728\u767b\u5f55...", false);
        RequestParams params = new RequestParams();
        GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
        // Captured before the request so the success handler can tell whether this was the first
        // visitor login.
        int visitor_id = globalInfo.getVisitor_id();
        params.put("id", globalInfo.getVisitor_id());
        params.put("sign", GlobalInfoStore.sign("/api/user/tourist", visitor_id));

        ApiClient.getInstance().visitorLogin(params, new cn.ltbl.lthttp.callback.HttpCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo info) {
                Loading.dismiss();
                //游客登录
                hideAccountDialog();
                hideLoginDialog();
                UserInfoStore.getInstance().clear();
                String jsonStr = JSON.toJSONString(info);
                UserInfoStore.getInstance().saveUserJson(jsonStr);
                AppConfig.params.put("TOKEN", info.token);
                Logger.d("SDKManager", "\u6e38\u5ba2\u767b\u5f55\u6210\u529f");
                AnnouncementDialog.show(currentActivity);
                callback.callback(1, jsonStr);

                restartStats();

                //游客id的记录
                GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
                // A non-numeric id from the server leaves 0 and prints the stack trace instead of
                // failing; in that case 0 is what gets saved as the visitor id.
                int id = 0;
                try {
                    id = Integer.parseInt(info.id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                globalInfo.setVisitor_id(id);
                Logger.i("sdkdev=visitorloginAction\u5373\u5c06\u5199\u5165\u7684globalInfo=>" + globalInfo.toString());
                GlobalInfoStore.saveGlobalInfo(globalInfo);

                RequestParams report_params = new RequestParams();
                report_params.put("user_id", info.id);
                String gameName = PrefsStore.getInstance().getString("game_name", "");
                report_params.put("server_name", gameName);
                Logger.d("login\u7edf\u8ba1===\u300b", "user_id===" + info.id + ";server_name===>" + gameName);
                ApiClient.getInstance().report(report_params, null);


                // Fires the tourist event only when no visitor id was stored. For example, the
                // first call sends id 0 and tracks the event with the new id, say "42"; later
                // calls send 42 and skip it.
                if(visitor_id == 0){
                    EventTracker.track("tourist",info.id);
                }

            }

            @Override
            public void onFailure(HttpError error) {
                Loading.dismiss();
                if (error.code == -999) {
                    ToastUtil.show(currentActivity, "\u7f51\u7edc\u5f02\u5e38");
                    callback.callback(-1, "\u7f51\u7edc\u5f02\u5e38");
                } else {
                    ToastUtil.show(currentActivity, error.message + "");
                    callback.callback(-1, error.message);
                }
            }
        });
    }

    /**
     * 自动登录
     */
    public void loginAutomatically(final LTCallback callback, final String nickname) {

        // Builds an HTML-coloured greeting around the nickname; a null nickname is formatted as
        // the text "null".
        String loadingText = String.format("<font color=\"#86bf13\">%s,</font><font color=\"#999999\">\u81ea\u52a8\u767b\u5f55\u4e2d</font>...", nickname);
        LoginLoading.show(currentActivity,loadingText,false);
        // The request has no body parameters of its own and relies on the TOKEN already in
        // AppConfig.params.
        ApiClient.getInstance().autoLogin(new RequestParams(), new cn.ltbl.lthttp.callback.HttpCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo info) {
                hideAccountDialog();
                hideLoginDialog();

                // A success response without a user id is handled like an expired session: the
                // stored user is blanked, the global token may be dropped, and the register dialog
                // opens.
                if (info != null && !TextUtils.isEmpty(info.id)) {
                    LoginLoading.dismiss(String.format("<font color=\"#86bf13\">%s,</font><font color=\"#999999\">\u5df2\u767b\u5f55\u6210\u529f!</font>", nickname));
                    // Requires a TOKEN entry to exist, as login() ensures; the server response
                    // does not carry a token, so the sent one is copied into the saved user.
                    String token = AppConfig.params.get("TOKEN").toString();
                    UserInfoStore.getInstance().clear();
                    info.token = token;
                    String str = JSON.toJSONString(info);
                    UserInfoStore.getInstance().saveUserJson(str);

                    // Visitor accounts get no base-info record, so only non-visitor sessions
                    // update the saved user name and token pair.
                    if (info.is_tourist != 1) {
                        //userBaseInfo信息记录
                        UserBaseInfo userBaseInfo = new UserBaseInfo();
                        userBaseInfo.setUserName(TextUtils.isEmpty(info.mobile) ? info.email : info.mobile);
                        userBaseInfo.setToken(token);
                        UserInfoStore.getInstance().saveBaseInfo(userBaseInfo);
                    }
                    Logger.d("sdkdev", "\u7528\u6237\u767b\u5f55\u6210\u529f");
                    AnnouncementDialog.show(currentActivity);
                    callback.callback(1, str);
                    restartStats();

                    RequestParams params = new RequestParams();
                    params.put("user_id", info.id);
                    String gameName = PrefsStore.getInstance().getString("game_name", "");
                    params.put("server_name", gameName);
                    Logger.d("login\u7edf\u8ba1===\u300b", "user_id===" + info.id + ";server_name===>" + gameName);
                    ApiClient.getInstance().report(params, null);

                } else {
                    LoginLoading.dismiss();
                    ToastUtil.show(currentActivity, "\u957f\u671f\u672a\u767b\u5f55\u8d26\u53f7\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u767b\u5f55");
                    UserInfoStore.getInstance().saveUserJson("");
                    // The global token is cleared only when it is the one that was sent, so a
                    // failed personal token does not wipe a still-valid global one.
                    dropGlobalToken(AppConfig.params.get("TOKEN"));
                    showLoginDialog(currentActivity, callback);
                    callback.callback(-1, "\u957f\u671f\u672a\u767b\u5f55\u8d26\u53f7\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u767b\u5f55");
                }
            }

            @Override
            public void onFailure(HttpError error) {
                LoginLoading.dismiss();
                // Error -999 keeps the stored session so a later retry can still auto-login; any
                // other error clears it, and the global token when that was the one sent, and asks
                // for a login.
                if (error.code == -999) {
                    ToastUtil.show(currentActivity, "\u7f51\u7edc\u5f02\u5e38");
                    callback.callback(-1, "\u7f51\u7edc\u5f02\u5e38");
                } else {
                    ToastUtil.show(currentActivity, error.getMessage() + "");
                    UserInfoStore.getInstance().saveUserJson("");
                    dropGlobalToken(AppConfig.params.get("TOKEN"));
                    showLoginDialog(currentActivity, callback);
                    callback.callback(-1, error.getMessage());
                }
            }
        });
    }

    /** Clears the global token when it is the rejected one, so login() stops sending it. */
    private void dropGlobalToken(Object rejected) {
        GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
        // Compares the value from AppConfig.params with the stored global token. For example, when
        // "abc" was sent and the global token is "abc", it is set to "" and saved; when the global
        // token is "xyz", nothing changes.
        if (rejected != null && rejected.equals(globalInfo.getToken())) {
            globalInfo.setToken("");
            GlobalInfoStore.saveGlobalInfo(globalInfo);
        }
    }

    /**
     * Hides the account dialog instead of dismissing it, so showAccountDialog can show it again
     * later without rebuilding it.
     */
    public void showLoginDialog(Activity context, LTCallback callback) {

        if (callback == null)
            throw new RuntimeException("\u767b\u5f55\u56de\u8c03\u51fd\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        if (accountDialog != null && accountDialog.isShowing())
            accountDialog.hide();
        // The first call builds the register dialog and keeps it; later calls show that same
        // instance again until hideLoginDialog or the activity's destroy drops it.
        if (loginDialog == null)
            loginDialog = SdkDialogs.createRegisterDialog(context, callback);
        else loginDialog.show();
    }

    //快速体验→账号登录
    public void showAccountDialog(Activity context, LTCallback callback) {

        if (callback == null)
            throw new RuntimeException("\u767b\u5f55\u56de\u8c03\u51fd\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        if (loginDialog != null && loginDialog.isShowing())
            loginDialog.hide();
        // Mirrors showLoginDialog: the account dialog is built once and then re-shown, and the
        // register dialog is hidden but kept.
        if (accountDialog == null)
            accountDialog = SdkDialogs.createLoginDialog(context, callback);
        else accountDialog.show();
    }

    /**
     * Sends the phone number and code. A success is saved like a password login, with 0 as the
     * password length, and it updates the global token and nickname too.
     */
    public void loginWithSms(String phone, String code, final LTCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("code", code);
        ApiClient.getInstance().loginBySms(params, new cn.ltbl.lthttp.callback.HttpCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo info) {
                hideLoginDialog();
                hideAccountDialog();
                Loading.dismiss();
                UserInfoStore.getInstance().clear();
                String str = JSON.toJSONString(info);
                UserInfoStore.getInstance().saveUserJson(str);

                UserBaseInfo userBaseInfo = new UserBaseInfo();
                userBaseInfo.setUserName(TextUtils.isEmpty(info.mobile) ? info.email : info.mobile);
                userBaseInfo.setToken(info.token);
                userBaseInfo.setPassWordLength(0);
                UserInfoStore.getInstance().saveBaseInfo(userBaseInfo);

                AppConfig.params.put("TOKEN", info.token);
                Logger.d("SDKManager", "\u7528\u6237\u767b\u5f55\u6210\u529f");
                AnnouncementDialog.show(currentActivity);
                callback.callback(1, str);

                restartStats();

                //全局token的记录
                GlobalInfo globalInfo = GlobalInfoStore.getGlobalInfo();
                globalInfo.setToken(info.token);
                globalInfo.setNickName(info.nickname);
                Logger.i("sdkdev=\u5373\u5c06\u5199\u5165\u7684globalInfo=>" + globalInfo.toString());
                GlobalInfoStore.saveGlobalInfo(globalInfo);

                RequestParams report_params = new RequestParams();
                report_params.put("user_id", info.id);
                String gameName = PrefsStore.getInstance().getString("game_name", "");
                report_params.put("server_name", gameName);
                Logger.d("login\u7edf\u8ba1===\u300b", "user_id===" + info.id + ";server_name===>" + gameName);
                ApiClient.getInstance().report(report_params, null);

                // The register event is tracked only when the server flags this SMS login as a new
                // registration.
                if(info.is_register == 1){
                    EventTracker.track("register_by_code",info.id);
                }

            }

            @Override
            public void onFailure(HttpError error) {
                Loading.dismiss();
                if (error.code == -999) {
                    ToastUtil.show(currentActivity, "\u7f51\u7edc\u5f02\u5e38");
                    callback.callback(-1, "\u7f51\u7edc\u5f02\u5e38");
                } else {
                    ToastUtil.show(currentActivity, error.message + "");
                    callback.callback(-1, error.message);
                }
            }
        });
    }

    /**
     * Thin wrappers over the SessionManager singleton, so the session state is shared with
     * anything else that uses that manager.
     */
    public void initStats(Activity activity, boolean agree) {
        SessionManager.getInstance().start(activity, agree);
    }

    public void stopStats() {
        SessionManager.getInstance().stop();
    }

    public void resumeStats() {
        SessionManager.getInstance().resume();
    }

    /**
     * Called after every successful login so that the session starts again for the account that
     * just signed in.
     */
    private void restartStats() {
        SessionManager.getInstance().restart();
    }

    /**
     * SINGLE_TOP together with REORDER_TO_FRONT brings an already running pay screen forward
     * instead of stacking a second one; the order travels as the "buy_info" extra.
     */
    public void startPay(Activity activity, PayInfo payInfo, LTCallback callback) {
        payCallback = callback;
        Intent intent = new Intent(activity, PayCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("buy_info", payInfo);
        activity.startActivity(intent);
    }

    /**
     * Saves both values locally and reports success at once without any request; the login report
     * calls later read "game_name" from here.
     */
    public void uploadGameInfo(String gameName, String gameNickname, LTCallback gameCallback) {
        PrefsStore.getInstance().putString("game_name", gameName);
        PrefsStore.getInstance().putString("game_nickname", gameNickname);
        gameCallback.callback(1, "\u4e0a\u4f20\u6210\u529f");
    }

    /**
     * Finishes every tracked activity and stops the session before erasing the user data. The
     * TOKEN is blanked rather than removed, and the global token and visitor id are left as they
     * are, so the next login() can still auto-login with the global token.
     */
    public void logout() {
        ActivityStack.getInstance().finishAll();
        stopStats();
        //清除登录数据
        UserInfoStore.getInstance().clear();
        UserInfoStore.getInstance().saveUserJson("");
        AppConfig.params.put("TOKEN", "");
    }

    /**
     * Dismisses the announcement dialog only while it is showing and then drops the reference, so
     * the next AnnouncementDialog.show starts from a null dialog.
     */
    public void dismissBoundDialog(){
        if(AnnouncementDialog.dialog != null && AnnouncementDialog.dialog.isShowing()){
            AnnouncementDialog.dialog.dismiss();
            AnnouncementDialog.dialog = null;
        }
    }
}
