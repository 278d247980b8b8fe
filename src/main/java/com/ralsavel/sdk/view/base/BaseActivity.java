/*
 * Base for the SDK's screens: it locks portrait orientation, makes the status bar translucent on
 * API 19 and later, and registers each instance with ActivityStack. onCreate sets the window flag
 * and registers the activity. setContentView then adds a black strip the height of the status bar
 * to the decor view and wires the title bar buttons. onPostCreate tints the status bar once the
 * content exists. finish is routed through ActivityStack, and onDestroy stops a running session
 * when the stack reports no current activity.
 */
package com.ralsavel.sdk.view.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.ltbl.lthttp.HttpError;

import com.ralsavel.sdk.session.SessionManager;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.view.TitleBar;
import com.ralsavel.sdk.view.widget.Loading;

/**
 * 基础Activity
 * 进行界面统一处理
 */
public abstract class BaseActivity extends FragmentActivity {
    protected TitleBar mTitleBar;
    protected BaseActivity context;

    private void setTransparentTitleBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private SystemBarTintManager tintManager;

    /**
     * Creates the tint manager lazily, once per activity, and reuses it on later calls.
     */
    protected SystemBarTintManager getTintManager() {
        if (tintManager == null) {
            tintManager = new SystemBarTintManager(this);
        }
        return tintManager;
    }

    /**
     * 设置沉浸式状态栏
     */
    public void setApplyBackgroundTinting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19
            tintManager = getTintManager();
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(Color.parseColor("#86BF13"));//设置背景色
            getRootView(this).setFitsSystemWindows(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置为竖屏
        setTransparentTitleBar();
        ActivityStack.getInstance().addActivity(this);
        context = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Tinting runs here rather than in onCreate because getRootView needs the content view
        // that subclasses set during their onCreate.
        setApplyBackgroundTinting();
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        initStatusBar();
        // The title bar is found by resource name; if a layout has no "sdk_title" view, mTitleBar
        // stays null and no buttons are wired.
        mTitleBar = (TitleBar) findViewById(ResourceHelper.getViewId(this, "sdk_title"));
        if (mTitleBar != null) {
            mTitleBar.getmGoBackGameBt().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The back-to-game button closes every activity the stack holds, while the
                    // back button below closes only this one.
                    ActivityStack.getInstance().finishAll();
                }
            });
            mTitleBar.getmGoBackIb().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Reads the platform's status bar height so the added strip matches the real bar in
            // pixels.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = getResources().getDimensionPixelSize(id);
            View mStatusBarView = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mStatusBarView.setLayoutParams(lp);
            mStatusBarView.setBackgroundColor(Color.BLACK);
            ViewGroup parent = (ViewGroup) getWindow().getDecorView();
            parent.addView(mStatusBarView);
            ViewGroup v = getRootView(this);
            // fitsSystemWindows with clipToPadding pads the layout below the translucent status
            // bar, so the content does not draw under it.
            v.setFitsSystemWindows(true);
            v.setClipToPadding(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void finish() {
        // Does not call the framework finish itself; it asks ActivityStack to finish this
        // activity, and superFinish exposes the framework call.
        ActivityStack.getInstance().finishActivity(this);
    }

    public void superFinish() {
        super.finish();
    }


    protected void disposeDataError(HttpError errObj) {
        Loading.dismiss();
        Logger.d("BaseActivity==>disposeDataError", "状态码：" + errObj.code + "，message: " + errObj.message);
        ToastUtil.show(errObj.message + "");
    }

    /**
     * 退出当前所在的SDK
     */
    protected void exitSDKActivity() {
        ActivityStack.getInstance().finishAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session is stopped only when ActivityStack reports no current activity.
        if (ActivityStack.getInstance().currentActivity() == null) {
            if (SessionManager.getInstance().isRunning()) {
                SessionManager.getInstance().stop();
            }
        }
    }

    public static ViewGroup getRootView(Activity context) {
        // Returns the first child of the content frame, which is the root of the layout given to
        // setContentView; it is null before any content is set.
        return (ViewGroup) ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
    }
}
