/*
 * Wraps each SDK server endpoint as a POST through LtHttp. Every request goes through post, which
 * adds the shared TOKEN and puts AppConfig's base_url in front of the path. Responses go to the
 * caller's typed HttpCallback. pay alone handles its response itself: it starts the IAppPay
 * cashier or opens a web page, then passes the data on. AppConfig.load must have filled base_url
 * first; otherwise base_url is empty and only the path is sent.
 */
package com.ralsavel.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.LtHttp;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.alibaba.fastjson.JSONObject;
import com.iapppay.sdk.main.IAppPay;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.model.Order;
import com.ralsavel.sdk.model.PayTypeInfo;
import com.ralsavel.sdk.model.Question;
import com.ralsavel.sdk.model.TcAnnouncement;
import com.ralsavel.sdk.model.UserInfo;

import java.util.List;

/**
 * The SDK server's endpoints. Every request carries the TOKEN from AppConfig.params.
 */
public class ApiClient {

    /** onActivityResult request code of the IAppPay cashier, as PayCenterActivity reads it. */
    public static final int IAPPPAY_REQUEST = 10;

    /**
     * A single shared instance; the class keeps no instance state, so every caller uses the same
     * object.
     */
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * The callback is stored in the static AppConfig.SDKCallback, so it applies to the whole
     * process and replaces any earlier one.
     */
    public void setCallback(LTCallback callback) {
        AppConfig.SDKCallback = callback;
    }

    private <T> void post(String path, RequestParams params, HttpCallback<T> callback) {
        // Before login TOKEN is absent and an empty string is sent instead, so every request
        // carries the key. The caller's RequestParams object is modified and keeps TOKEN
        // afterwards.
        Object token = AppConfig.params.get("TOKEN");
        params.put("TOKEN", token == null ? "" : token);
        LtHttp.post(AppConfig.getInstance().base_url + path, params, callback);
    }

    public void login(RequestParams params, HttpCallback<UserInfo> callback) {
        post("/api/user/login", params, callback);
    }

    public void visitorLogin(RequestParams params, HttpCallback<UserInfo> callback) {
        post("/api/user/tourist", params, callback);
    }

    public void loginBySms(RequestParams params, HttpCallback<UserInfo> callback) {
        post("/api/user/sms_login", params, callback);
    }

    public void autoLogin(RequestParams params, HttpCallback<UserInfo> callback) {
        post("/api/user/auto_login", params, callback);
    }

    /**
     * Posts a login statistic, which is separate from the general event endpoint.
     */
    public void report(RequestParams params, HttpCallback<Object> callback) {
        post("/api/stat/login", params, callback);
    }

    public void sendVerificationCode(RequestParams params, HttpCallback<Object> callback) {
        post("/api/user/send_code", params, callback);
    }

    public void verifyMobileCode(RequestParams params, HttpCallback<String> callback) {
        post("/api/user/verify_code", params, callback);
    }

    public void sendEmailCode(RequestParams params, HttpCallback<String> callback) {
        post("/api/user/email_code", params, callback);
    }

    public void resetPassword(RequestParams params, HttpCallback<Object> callback) {
        post("/api/user/reset_password", params, callback);
    }

    public void updatePassword(RequestParams params, HttpCallback<Object> callback) {
        post("/api/user/update_password", params, callback);
    }

    public void updateNickname(RequestParams params, HttpCallback<Object> callback) {
        post("/api/user/nickname", params, callback);
    }

    public void getNoticeList(RequestParams params, HttpCallback<List<Announcement>> callback) {
        post("/api/notice/list", params, callback);
    }

    public void getNoticeDetail(RequestParams params, HttpCallback<Announcement> callback) {
        post("/api/notice/detail", params, callback);
    }

    public void getPlaceAnnouncement(RequestParams params, HttpCallback<TcAnnouncement> callback) {
        post("/api/notice/place", params, callback);
    }

    public void createOrder(RequestParams params, HttpCallback<PayTypeInfo> callback) {
        post("/api/pay/order", params, callback);
    }

    /**
     * Asks the server for the order's payment and starts it: "iapppay" through the IAppPay cashier
     * (answer in onActivityResult 10), any other type by opening the pay page the server gives.
     */
    public void pay(final Activity activity, RequestParams params, final HttpCallback<Object> callback) {
        post("/api/pay/pay", params, new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The constant comes first in the comparison, so a missing pay_type goes to the
                // page branch instead of throwing.
                if ("iapppay".equals(data.getString("pay_type"))) {
                    // The cashier is started with request code 10, the code the screen's
                    // onActivityResult checks for.
                    IAppPay.startPay(activity, data.getString("trans_id"), IAPPPAY_REQUEST);
                } else {
                    // Any other type opens pay_url with ACTION_VIEW, which hands it to whatever
                    // app handles the link.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("pay_url"))));
                }
                // onSuccess fires as soon as the payment has been started, so it means the payment
                // flow began, not that it was paid.
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(HttpError error) {
                callback.onFailure(error);
            }
        });
    }

    public void getPayStatus(RequestParams params, HttpCallback<Object> callback) {
        post("/api/pay/status", params, callback);
    }

    public void getOrderList(RequestParams params, HttpCallback<List<Order>> callback) {
        post("/api/pay/orders", params, callback);
    }

    public void getFeedbackList(RequestParams params, HttpCallback<List<FeedbackInfo>> callback) {
        post("/api/feedback/list", params, callback);
    }

    public void getFeedbackDetail(RequestParams params, HttpCallback<List<FeedbackInfo>> callback) {
        post("/api/feedback/detail", params, callback);
    }

    public void submitFeedback(RequestParams params, HttpCallback<FeedbackInfo> callback) {
        post("/api/feedback/submit", params, callback);
    }

    public void getQuestions(RequestParams params, HttpCallback<List<Question>> callback) {
        post("/api/faq/list", params, callback);
    }

    public void sendEvent(RequestParams params, HttpCallback<Object> callback) {
        post("/api/stat/event", params, callback);
    }

    public void sendSession(RequestParams params, HttpCallback<Object> callback) {
        post("/api/stat/session", params, callback);
    }
}
