package com.ralsavel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.iapppay.sdk.main.IAppPay;
import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.base.ActivityStack;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.LoginLoading;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Starts the server stand-in on the port the shipped settings name, and a game Activity that inits the SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static SdkServer server;
    protected ActivityController<Activity> game;
    /** What the game's callback received, as "code msg". */
    protected final List<String> calls = new ArrayList<>();
    protected final LTCallback callback = (code, msg) -> calls.add(code + " " + msg);

    /** The server stand-in listens where the shipped settings (assets/cqsdk_config.properties) point. */
    @BeforeClass
    public static void startServer() throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/cqsdk_config.properties")) {
            settings.load(in);
        }
        server = SdkServer.start(URI.create(settings.getProperty("base_url")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetSdk() {
        LoginManager.pendingLoginChoice = false;
        AppConfig.params.clear();
        IAppPay.answerPaidForTest(false);
    }

    @After
    public void closeSdk() {
        Loading.dismiss();
        LoginLoading.dismiss();
        ActivityStack.getInstance().finishAll();
        if (game != null) game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's part: an Activity whose onCreate inits the SDK. */
    protected Activity startGame() {
        game = Robolectric.buildActivity(Activity.class).setup();
        LoginManager.getInstance().init(game.get(), callback);
        return game.get();
    }

    /** Runs the main looper until cond holds (requests answer on a background thread). */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitForCall() {
        int n = calls.size();
        waitFor(() -> calls.size() > n);
    }

    protected String lastCall() {
        return calls.get(calls.size() - 1);
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The view named `name` (a resource id name) under root. */
    protected static <T extends View> T view(View root, String name) {
        return root.findViewById(ResourceHelper.getViewId(root.getContext(), name));
    }

    protected static String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    protected static void type(View root, String name, String s) {
        ((EditText) view(root, name)).setText(s);
    }

    /** Clicks only: does not run the looper. */
    protected static void click(View root, String name) {
        view(root, name).performClick();
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** Starts, as the system would, the Activity that `from` started last; it must be of class cls. */
    protected static <T extends Activity> ActivityController<T> launchNext(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Logs in through the SMS-code path (a new mobile registers). */
    protected void loginBySms(String mobile) {
        LoginManager.getInstance().dismissBoundDialog();
        Map<String, String> feedbackAsked = server.lastParams("/api/feedback/list");
        final boolean[] sent = {false};
        ApiClient.getInstance().sendVerificationCode(new RequestParams().put("mobile", mobile).put("check", 0),
                new HttpCallback<Object>() {
                    public void onSuccess(Object o) {
                        sent[0] = true;
                    }

                    public void onFailure(HttpError e) {
                        throw new AssertionError(e.message);
                    }
                });
        waitFor(() -> sent[0]);
        LoginManager.getInstance().loginWithSms(mobile, server.smsCode(mobile), callback);
        waitForCall();
        assertTrue(lastCall(), lastCall().startsWith("1 "));
        // The post-login check (AnnouncementDialog.show) has shown the newest unread announcement, or
        // found it read and gone on to ask for the feedback threads.
        waitFor(() -> (AnnouncementDialog.dialog != null && AnnouncementDialog.dialog.isShowing())
                || !Objects.equals(feedbackAsked, server.lastParams("/api/feedback/list")));
    }
}
