/*
 * Loads the address passed in the "url" extra into a WebView with JavaScript on and caching off.
 * The title bar shows the page's own title, and a Loading indicator covers each page while it
 * loads. Links whose scheme is not http or https are handed to the system through ACTION_VIEW. The
 * WebView is destroyed together with the activity.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    private String title = "";
    /**
     * Intent extra key that callers use to pass the address to load.
     */
    public static final String URL = "url";
    /**
     * Also read by the chrome client: a title received from the page is shown only while this
     * field is non-empty.
     */
    private String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_notice_detail_activity"));

        initView();

        // Settings and clients are applied before loadUrl so that the first page already uses
        // them.
        initWebViewConfig();

        mTitleBar.setTitle("加载中...");
        url = getIntent().getStringExtra(URL);
        mWebView.loadUrl(url);

        // Runs after the load has started; it replaces the placeholder text with the title field,
        // and the chrome client later swaps in the page title once it arrives.
        initTitleBarConfig();

        EventTracker.trackPage("push_detail");
    }

    private void initView() {
        // 获取webview
        mWebView = (WebView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_notice_detail_html"));
    }

    private void initTitleBarConfig() {
        // title
        mTitleBar.setTitle(title);

        // 点击返回按钮
        mTitleBar.getmGoBackIb().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the screen rather than stepping back through the WebView
                // history.
                finish();
            }

        });
    }

    /**
     * 初始化webview的默认配置
     */
    public void initWebViewConfig() {
        WebSettings settings = mWebView.getSettings();
        // A wide viewport combined with overview mode fits the page width to the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        // Pages are fetched fresh each time: no HTTP cache, no app cache, and no file access.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        settings.setAppCacheEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setDefaultTextEncodingName("utf-8");
        // 能够执行Javascript脚本
        settings.setJavaScriptEnabled(true);
        // 用网页标题作为标题栏标题
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(url)) {
                    mTitleBar.setTitle(title);
                }
                super.onReceivedTitle(view, title);
            }

        });

        // 非http/https的链接交给系统处理
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Paired with the dismiss in onPageFinished, so the indicator covers each page
                // load.
                Loading.show(WebViewActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("onPageFinished====>", "onpage==");
                Loading.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("overurl====>", url + "");
                // Math.min keeps substring in bounds for URLs shorter than five characters; for
                // example "tel:" (4 chars) is compared whole and goes to ACTION_VIEW.
                String substring = url.substring(0, Math.min(5, url.length()));
                // Only the first five characters are compared. "http:" and "https" stay in the
                // WebView (return false). Any other scheme goes to ACTION_VIEW when an app takes
                // it, and the WebView does not load it (return true).
                if (substring.equals("http:") || substring.equals("https")) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // When no app handles the scheme, the exception is only logged and the link
                    // still counts as handled.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy, and both calls run after super.onDestroy.
        mWebView.removeAllViews();
        mWebView.destroy();
    }

}
