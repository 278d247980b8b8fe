/*
 * Loads one announcement by the integer "id" extra and renders it in a WebView as an HTML page
 * built from its title, pushed_at text and content, followed by the asset script scaleImg.js.
 * JavaScript is enabled, and a JsBridge instance is exposed to page scripts as "app", offering
 * toast, logging, dp/px conversion and the WebView width in dp. Links the page navigates to open
 * in WebViewActivity, not in this WebView. initView must run before initWebViewConfig, and both
 * before the asynchronous detail request whose success callback fills the WebView.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.DensityUtil;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

public class NoticeDetailActivity extends BaseActivity {
    /**
     * Overwritten in onCreate before initTitleBarConfig applies it.
     */
    private String title = "";
    public static final String TYPE = "type";
    /**
     * Extra key under which a tapped link's address is passed to WebViewActivity.
     */
    public static final String URL = "url";
    /**
     * Stays -1 when the extra is missing, and that value is still sent in the request.
     */
    private int id = -1;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_notice_detail_activity"));
        initView();
        // Needs mWebView, which initView assigns just before.
        initWebViewConfig();
        title = "星河乐园公告";
        id = getIntent().getIntExtra("id", -1);
        getNoticeDetailApi();
        // Runs right after the request is sent; the title does not depend on the response.
        initTitleBarConfig();
        EventTracker.trackPage("push_detail");
    }

    private void initView() {
        mWebView = (WebView) findViewById(ResourceHelper.getViewId(this,"sdk_tv_notice_detail_html"));
    }


    private void initTitleBarConfig() {
        mTitleBar.setTitle(title);
    }


    private void getNoticeDetailApi() {
        try {
            RequestParams params = new RequestParams();
            params.put("id", id);

            // Dismissed only in onSuccess.
            Loading.show(this);
            ApiClient.getInstance().getNoticeDetail(params, new HttpCallback<Announcement>() {
                @Override
                public void onSuccess(Announcement announcement) {
                    Loading.dismiss();
                    bindData(announcement);

                }

                @Override
                public void onFailure(HttpError error) {
                    disposeDataError(error);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindData(Announcement announcement) {
        // Appended after the content so the script runs after the content's elements have been
        // parsed.
        String mImgJsPath = "<script type=\"text/javascript\" src=\"file:///android_asset/scaleImg.js\"></script>";

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html style='background-color:#f8f8f8;padding:8px'>");
        // !important lets these paragraph styles override non-important inline styles inside the
        // announcement content.
        sb.append("<style>p {font-size: 13px !important; line-height: 21px !important; color: #999 !important}</style>");
        sb.append("<body>");
        sb.append("<div style='text-align: left;font-size:15px;color:#333333;margin-top:8px;line-height:23px;'>");
        sb.append(announcement.title);
        sb.append("</div>");
        sb.append("<div style='text-align: left;font-size:11px;color:#cccccc;margin-top:14px'>");
        sb.append(announcement.pushed_at);
        sb.append("</div>");
        // Content is appended as-is, so its HTML markup is rendered rather than shown as text.
        sb.append(announcement.content);
        sb.append(mImgJsPath);
        sb.append("</body>");
        sb.append("</html>");
        mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    public void initWebViewConfig() {
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(NoticeDetailActivity.this, WebViewActivity.class);
                intent.putExtra(URL, url);
                context.startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Page scripts reach these methods as window.app.
        mWebView.addJavascriptInterface(new JsBridge(), "app");
    }

    class JsBridge {

        @JavascriptInterface
        public void toast(String message) {
            ToastUtil.show("toast=>" + message);

        }

        @JavascriptInterface
        public void log(String message) {
            Logger.d("log==>", message);
        }

        @JavascriptInterface
        public int dpToPx(int dp) {
            return DensityUtil.dpToPx(NoticeDetailActivity.this, dp);

        }

        @JavascriptInterface
        public int pxToDp(int px) {
            return DensityUtil.pxToDp(NoticeDetailActivity.this, px);
        }

        @JavascriptInterface
        public int getWebViewWidth() {
            Log.e("getWebViewWidth===>", (DensityUtil.pxToDp(NoticeDetailActivity.this, mWebView.getMeasuredWidth()) - 24) + "");

            // Measured width converted to dp, minus 24; for example, if pxToDp yields 360 the page
            // gets 336. Before the view is measured, getMeasuredWidth is 0, so the input to the
            // conversion is 0.
            return DensityUtil.pxToDp(NoticeDetailActivity.this, mWebView.getMeasuredWidth()) - 24;
        }


    }
}
