/*
 * Drives the login manager end to end inside Robolectric against the test server. Each test starts
 * a game activity, calls login, works the dialogs it shows by view id, and checks the callback's
 * last answer, toasts and the events the server recorded. Answers arrive off the main thread, so
 * tests block with waitForCall or waitFor and advance the paused main looper's clock so delayed UI
 * work runs. The LoginManager singleton and the stored user info persist between calls within a
 * test: a first SMS login stores a session that a later login call picks up automatically.
 */
package com.ralsavel.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.view.activitys.NoticeActivity;
import com.ralsavel.sdk.view.activitys.NoticeDetailActivity;
import com.ralsavel.sdk.view.activitys.RetrievePwdActivity;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.LoginLoading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends SdkTestBase {
    /**
     * The singleton is shared by every test, so a later login call in a test relies on the session
     * and flags an earlier call left behind.
     */
    private final LoginManager sdk = LoginManager.getInstance();

    /** A test that ends in an auto-login leaves LoginLoading's delayed close pending. */
    private JSONObject user() {
        // Success answers are "1 " followed by the user JSON. The whole answer is the assertion
        // message so a failure shows the error text, and substring(2) drops the prefix, e.g. "1
        // {\"id\":\"7\"}" parses to {"id":"7"}.
        assertTrue(lastCall(), lastCall().startsWith("1 {"));
        return JSON.parseObject(lastCall().substring(2));
    }

    /** Lets LoginLoading finish its delayed close after an auto-login, as a second of play would. */
    private static void settle() {
        // idleFor moves the paused main looper's clock forward one second and runs every task that
        // falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void autoLoginWithStoredTokenThenGlobalToken() {
        Activity a = startGame();
        loginBySms("13900020001");
        // Both reads parse the same last answer, the one from the SMS login that stored the
        // session.
        String id = user().getString("id"), nick = user().getString("nickname");
        // With a stored session, login auto-logs in, and the loading dialog already names the
        // player before the answer arrives.
        sdk.login(a, callback);
        assertTrue(text(root(ShadowDialog.getLatestDialog()), "loading_tv_msg").contains(nick));
        waitForCall();
        assertEquals(id, user().getString("id"));
        // Runs the pending delayed close of the first auto-login now, so it does not fire in the
        // middle of the next login.
        settle();
        sdk.logout();
        // After logout the next login still resolves to the same user id, and the token in its
        // answer equals the TOKEN entry of AppConfig.params.
        sdk.login(a, callback);
        waitForCall();
        assertEquals(id, user().getString("id"));
        assertEquals(user().getString("token"), AppConfig.params.get("TOKEN"));
    }

    @Test
    public void rejectedTokenShowsSmsDialog() {
        Activity a = startGame();
        // Seeds a stored session directly, without a real login; the test server rejects this
        // token.
        UserInfoStore.getInstance().saveUserJson("{\"token\":\"expired\",\"nickname\":\"x\"}");
        sdk.login(a, callback);
        waitForCall();
        // Failures are answered as "-1 " plus the message, and the same message is toasted.
        assertEquals("-1 登录已失效，请重新登录", lastCall());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The send-code button marks the SMS login dialog, which replaces the rejected session,
        // and the rejected token is cleared from storage.
        assertNotNull(view(root(d), "sdk_send_verification_code"));
        assertNull(UserInfoStore.getInstance().getUserInfo().token);
    }

    @Test
    public void autoLoginAnsweredAfterItsLoadingTimedOut() {
        Activity a = startGame();
        loginBySms("13900020003");
        synchronized (server) { // holds the auto-login's answer past the loading's 30 s
            sdk.login(a, callback);
            // While the answer is held, 31 s of looper time lets the loading run past its timeout.
            // Once the block is left, the late answer must still reach the callback as a success.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        waitForCall();
        assertEquals("13900020003", user().getString("mobile"));
    }

    @Test
    public void loginLoadingShowsTheNewestMessageAndClosesOnce() {
        Activity a = startGame();
        // The false argument is passed on each show, and settle lets the posted message update
        // reach the view.
        LoginLoading.show(a, "登录中...", false);
        LoginLoading.setMessage("请稍候");
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("请稍候", text(root(d), "loading_tv_msg"));
        // Repeated shows keep using the dialog d captured after the first show, and the newest
        // message wins.
        LoginLoading.show(a, "登录中...", false);
        LoginLoading.show(a, "连接中", false);
        settle();
        assertEquals("连接中", text(root(d), "loading_tv_msg"));
        LoginLoading.dismiss("登录成功");
        // After dismiss with a message, the dialog is still up and handles the back key (returns
        // true) instead of closing on it.
        assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // A second dismiss with the first still pending leaves the dialog closed once settle runs.
        LoginLoading.dismiss();
        settle();
        assertFalse(d.isShowing());
        LoginLoading.show(a, "登录中...", false);
        // Each widget keeps its own overtime tip: after 31 s both tips are toasted, not just the
        // latest one set.
        LoginLoading.setOvertimeTip("登录超时");
        Loading.show(a, "加载中...");
        Loading.setOvertimeTip("加载超时");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ShadowToast.showedToast("登录超时"));
        assertTrue(ShadowToast.showedToast("加载超时"));
    }

    @Test
    public void networkFailureKeepsStoredSession() {
        Activity a = startGame();
        loginBySms("13900020002");
        String base = AppConfig.getInstance().base_url;
        // An unreachable base URL makes the auto-login request fail at the network level.
        AppConfig.getInstance().base_url = "http://127.0.0.1:1";
        sdk.login(a, callback);
        waitForCall();
        // The answer is a failure, yet the stored session survives: with the base URL restored,
        // the next login auto-logs in as the same number.
        assertTrue(lastCall(), lastCall().startsWith("-1 "));
        AppConfig.getInstance().base_url = base;
        sdk.login(a, callback);
        waitForCall();
        assertEquals("13900020002", user().getString("mobile"));
    }

    @Test
    public void smsLoginRegistersNewNumber() throws Exception {
        Activity a = startGame();
        sdk.login(a, callback);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView send = view(root(d), "sdk_send_verification_code");
        // A seven-digit number is rejected before any request, and the send button stays enabled.
        type(root(d), "sdk_et_userName", "1390002");
        click(root(d), "sdk_send_verification_code");
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        String phone = "13900030001";
        type(root(d), "sdk_et_userName", phone);
        click(root(d), "sdk_send_verification_code");
        // Runs the click's posted work so the button is disabled for its countdown.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled());
        // Both a real second and a second of looper time pass before the countdown label shows one
        // tick gone.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重试", send.getText().toString());
        waitForToast("验证码已发送");
        // The server keeps the code it issued per number, so the test types the real one.
        type(root(d), "sdk_verification_code", server.smsCode(phone));
        click(root(d), "sdk_register");
        waitForCall();
        assertEquals(phone, user().getString("mobile"));
        assertFalse(d.isShowing());
        // The register event reaches the server's records asynchronously, so the check polls.
        String event = "event type=event event=register_by_code user_id=" + user().getString("id");
        waitFor(() -> server.records().contains(event));
    }

    @Test
    public void wrongCode() {
        Activity a = startGame();
        sdk.login(a, callback);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(root(d), "sdk_et_userName", "13900030002");
        type(root(d), "sdk_verification_code", "123");
        click(root(d), "sdk_register");
        // Code length is checked locally before any request. "1234" passes that check but the
        // server rejects it, and the dialog stays open for another try.
        assertEquals("验证码长度必须为4位", ShadowToast.getTextOfLatestToast());
        type(root(d), "sdk_verification_code", "1234");
        click(root(d), "sdk_register");
        waitForCall();
        assertEquals("-1 验证码错误", lastCall());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void accountLogin() {
        Activity a = startGame();
        sdk.login(a, callback);
        // This button swaps the SMS dialog for the account dialog, which becomes the latest alert
        // dialog.
        click(root(ShadowAlertDialog.getLatestAlertDialog()), "sdk_back_login");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(root(d), "sdk_login");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // An empty account only toasts: no loading dialog is put over d.
        assertSame(d, ShadowDialog.getLatestDialog());
        type(root(d), "sdk_et_userName", "13800138000");
        type(root(d), "sdk_et_passWord", "1234567");
        click(root(d), "sdk_login");
        waitForCall();
        assertEquals("-1 账号或密码错误", lastCall());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // The same dialog is reused for the retry with the right password, and it closes on
        // success.
        type(root(d), "sdk_et_passWord", "123456");
        click(root(d), "sdk_login");
        waitForCall();
        assertEquals("13800138000", user().getString("mobile"));
        assertFalse(d.isShowing());
    }

    @Test
    public void savedAccountsForgetPasswordAndBackToSms() {
        Activity a = startGame();
        loginBySms("13900040001");
        // The flag makes login show the choice dialog despite the stored session, and login clears
        // it.
        LoginManager.pendingLoginChoice = true;
        sdk.login(a, callback);
        assertFalse(LoginManager.pendingLoginChoice);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(root(d), "sdk_et_userName", "");
        type(root(d), "sdk_et_passWord", "secret1");
        // The arrow opens a popup listing the saved accounts, here the one SMS login just stored.
        click(root(d), "sdk_tb_arrow");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // Picking row 0 fills that account's number and clears the password typed earlier.
        list.performItemClick(null, 0, 0);
        assertEquals("13900040001", text(root(d), "sdk_et_userName"));
        assertEquals("", text(root(d), "sdk_et_passWord"));
        // Forget-password starts RetrievePwdActivity from the game activity.
        click(root(d), "sdk_forget_password");
        assertEquals(RetrievePwdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Fast register closes the account dialog and opens a new SMS dialog.
        click(root(d), "sdk_fast_register");
        assertFalse(d.isShowing());
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sms.isShowing());
        assertNotNull(view(root(sms), "sdk_send_verification_code"));
    }

    @Test
    public void visitorIdKeptAndReused() throws Exception {
        Activity a = startGame();
        sdk.login(a, callback);
        // This view on the SMS dialog starts a visitor login, answered with is_tourist 1.
        click(root(ShadowAlertDialog.getLatestAlertDialog()), "sdk_user_Agreement");
        waitForCall();
        assertEquals(1, user().getIntValue("is_tourist"));
        String id = user().getString("id"), event = "event type=event event=tourist user_id=" + id;
        // After logout, the visitor button on the account dialog must log in as the same visitor
        // id.
        sdk.logout();
        sdk.login(a, callback);
        click(root(ShadowAlertDialog.getLatestAlertDialog()), "sdk_back_login");
        click(root(ShadowAlertDialog.getLatestAlertDialog()), "sdk_login_visitor");
        waitForCall();
        assertEquals(id, user().getString("id"));
        // Each of the two logins sends one login report, so the count reaches 2 once both have
        // arrived.
        waitFor(() -> server.records().stream().filter(("login user_id=" + id + " server_name=")::equals).count() == 2);
        // Gives a late duplicate tourist event time to arrive before the count, which must stay at
        // exactly one.
        Thread.sleep(300);
        assertEquals(1, server.records().stream().filter(event::equals).count());
    }

    @Test
    public void uploadGameInfoNamesServerInLoginReport() {
        startGame();
        // The answer is checked without waiting, so it arrives before uploadGameInfo returns, even
        // with no login yet.
        sdk.uploadGameInfo("双线一区", "剑客", callback);
        assertEquals("1 上传成功", lastCall());
        loginBySms("13900080001");
        // The later login report carries the uploaded server name after server_name=.
        String report = "login user_id=" + user().getString("id") + " server_name=双线一区";
        waitFor(() -> server.records().contains(report));
    }

    /** The announcement popup showing over this game (a late answer to an earlier test may show one over its own). */
    private static Dialog announcementOver(Activity a) {
        // dialog holds the latest announcement popup in a static field. Its context is a
        // ContextWrapper, so the base context is compared with a, and a popup over another
        // activity counts as none.
        Dialog d = AnnouncementDialog.dialog;
        return d != null && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a ? d : null;
    }

    @Test
    public void unreadAnnouncementPopsUpUntilRead() {
        Activity a = startGame();
        loginBySms("13900140001");
        // Logging in with an unread notice pops the announcement over this game.
        waitFor(() -> announcementOver(a) != null);
        Dialog ann = announcementOver(a);
        assertEquals("五一活动开启", text(root(ann), "sdk_tv_ann_title"));
        click(root(ann), "sdk_btn_ann_close");
        assertFalse(ann.isShowing());
        // Opening the notice list and tapping row 0 opens its detail, which marks it read.
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ListView list = view(root(notice), "content_view");
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertEquals(NoticeDetailActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        // The next login must not announce the notice already read.
        sdk.login(a, callback);
        waitForCall();
        String token = user().getString("token");
        // The feedback list request carrying the new token shows the post-login requests have gone
        // out, so the check below does not run before the popup could appear.
        waitFor(() -> server.lastParams("/api/feedback/list") != null
                && token.equals(server.lastParams("/api/feedback/list").get("TOKEN")));
        assertNull(announcementOver(a));
    }
}
