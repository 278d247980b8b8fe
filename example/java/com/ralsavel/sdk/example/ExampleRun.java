/*
 * Runs the example game end to end as a single Robolectric test. It reads base_url from the config
 * asset, starts SdkServer on that port, then logs in by SMS, closes the announcement, uploads game
 * info, pays, and opens the user, notice and feedback screens, printing each screen's visible
 * texts. The SDK answers asynchronously, so each step that depends on the network polls with
 * waitFor, which idles the main looper. next and deliverResult do the system's job of launching
 * the activities the SDK asked for. The server is stopped in finally whether the run passes or
 * fails.
 */
package com.ralsavel.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.base.ActivityStack;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * Starts the example game under Robolectric (the Android host here) with the server stand-in on this
 * machine, plays a short session as a player would and prints what the game receives and what the
 * SDK shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void play() throws Exception {
        Properties settings = new Properties();
        // The path is relative to the test's working directory, so the run must start from the
        // module root to find the same asset the SDK reads.
        try (FileInputStream in = new FileInputStream("src/main/assets/cqsdk_config.properties")) {
            settings.load(in);
        }
        SdkServer server = SdkServer.start(URI.create(settings.getProperty("base_url")).getPort());
        try {
            // setup() runs onCreate, so init and login have already been called and the login
            // dialog is the latest dialog shown.
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            show("SMS login dialog", dialog.getWindow().getDecorView());

            // The verification code typed in below is read back from the local SdkServer by this
            // number, so no real SMS is needed.
            String mobile = "13912345678";
            ((EditText) dialog.findViewById(id(game, "sdk_et_userName"))).setText(mobile);
            dialog.findViewById(id(game, "sdk_send_verification_code")).performClick();
            // A toast appears only once the send-code request has answered, so the test waits for
            // it before it reads the code.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            System.out.println("[sdk] toast: " + ShadowToast.getTextOfLatestToast());
            ((EditText) dialog.findViewById(id(game, "sdk_verification_code"))).setText(server.smsCode(mobile));
            dialog.findViewById(id(game, "sdk_register")).performClick();
            // Login counts as finished when the SMS dialog has closed and the static
            // AnnouncementDialog.dialog has been set.
            waitFor(() -> !dialog.isShowing() && AnnouncementDialog.dialog != null);
            show("announcement pop-up", AnnouncementDialog.dialog.getWindow().getDecorView());
            AnnouncementDialog.dialog.dismiss();

            game.uploadGameInfo();

            game.pay();
            Activity pay = next(game);
            // The pay centre fills its pay-type grid only after the order request answers, so the
            // wait is on the grid's child count.
            waitFor(() -> ((ViewGroup) pay.findViewById(id(pay, "sdk_gv_pay_type"))).getChildCount() > 0);
            show("pay centre", pay.getWindow().getDecorView());
            pay.findViewById(id(pay, "sdk_rl_more_pay")).performClick();
            // peek leaves the started intent queued so that deliverResult can consume it.
            waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
            deliverResult(pay);
            System.out.println("[sdk] toast: " + ShadowToast.getTextOfLatestToast());
            ActivityStack.getInstance().finishAll();

            game.openUserCenter();
            Activity userCentre = next(game);
            show("user centre", userCentre.getWindow().getDecorView());

            game.openNotices();
            Activity notices = next(game);
            // The notice list is filled asynchronously; the screen is printed only after
            // content_view has children.
            waitFor(() -> ((ViewGroup) notices.findViewById(id(notices, "content_view"))).getChildCount() > 0);
            show("announcements", notices.getWindow().getDecorView());

            game.openFeedback();
            Activity feedback = next(game);
            show("feedback centre", feedback.getWindow().getDecorView());
            ActivityStack.getInstance().finishAll();
        } finally {
            server.stop();
        }
    }

    /**
     * Views are looked up by resource name through ResourceHelper, with the activity as the
     * context.
     */
    private static int id(Activity activity, String name) {
        return ResourceHelper.getViewId(activity, name);
    }

    /** Starts the screen `from` started last, as the system would. */
    private static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started screen. The class named in the intent's component is built with that intent,
        // and the looper is idled so work posted during onCreate runs before the screen is
        // returned.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the visible texts of a dialog or screen. */
    private static void show(String what, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[sdk] showing " + what + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // For an EditText the hint is printed instead of the typed text, so input fields show
            // their label. Text is trimmed and blank text adds nothing, e.g. " OK " adds " [OK]".
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.append(" [").append(text.toString().trim()).append(']');
        } else if (view instanceof ViewGroup) {
            // ViewGroups are walked depth-first, so texts appear in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The deadline is ten seconds of wall-clock time. Each round idles the looper and sleeps
        // 10 ms, so HTTP threads can answer. The condition is checked before the deadline, so a
        // condition that is true at the last check still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("the SDK did not answer in time");
            Thread.sleep(10);
        }
    }

    /** Starts the billing stand-in's cashier and hands its answer back to the screen that started it, as the system would. */
    private static void deliverResult(Activity from) {
        {
            // This drops the plain start that was peeked at after the more-pay click.
            shadowOf(from).getNextStartedActivity();
            ShadowActivity.IntentForResult started;
            do {
                // The for-result queue can also hold plain starts, recorded with a negative
                // request code; the loop skips them until it reaches the cashier started for a
                // result, e.g. with IAPPPAY_REQUEST 10.
                started = shadowOf(from).getNextStartedActivityForResult();
            } while (started.requestCode < 0);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
                // setup runs the cashier's onCreate. Its result code and intent are then passed to
                // receiveResult, which calls onActivityResult on `from` with the request code
                // matched through started.intent.
                Activity cashier = Robolectric.buildActivity(cls, started.intent).setup().get();
                shadowOf(from).receiveResult(started.intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
