/*
 * Runs the SDK end to end under Robolectric against the local server from SdkTestBase. Each test
 * starts a game activity through startGame and drives SDK entry points. It then asserts on config
 * or store state, toast text, the "code msg" lines the game callback recorded, or lines the server
 * logged. waitFor polls for any of these that arrive asynchronously.
 */
package com.ralsavel.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.InputFilter;
import android.text.SpannedString;
import android.widget.TextView;

import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.listener.LTCallback;
import com.ralsavel.sdk.model.UserBaseInfo;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.session.SessionManager;
import com.ralsavel.sdk.util.KeyListenerUtils;
import com.ralsavel.sdk.util.RegexUtils;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.activitys.NoticeActivity;
import com.ralsavel.sdk.view.activitys.UserInfoActivity;
import com.ralsavel.sdk.view.base.ActivityStack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CoreTest extends SdkTestBase {

    /**
     * Each server record is matched against the whole regex, not a substring.
     */
    private boolean recorded(String regex) {
        for (String r : server.records()) if (r.matches(regex)) return true;
        return false;
    }

    @Test
    public void initLoadsSettingsAndRunsSessionUntilGameIsDestroyed() {
        startGame();
        // base_url points at the local server, whose port comes from the shipped settings.
        assertTrue(AppConfig.getInstance().base_url.startsWith("http://127.0.0.1:"));
        assertEquals("official", AppConfig.getInstance().channel);
        assertEquals("1001", AppConfig.getInstance().cp_id);
        assertSame(callback, AppConfig.SDKCallback);
        assertTrue(SessionManager.getInstance().isRunning());
        // A second init with another callback while the game is alive keeps the first callback, as
        // the assertion below checks.
        LTCallback other = (c, m) -> { };
        LoginManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get(), other);
        assertSame(callback, AppConfig.SDKCallback);

        // Destroying the game stops the session, and the session report reaches the server
        // asynchronously, hence waitFor.
        game.pause().stop().destroy();
        assertFalse(SessionManager.getInstance().isRunning());
        waitFor(() -> recorded("session start=\\d+ duration=\\d+ user_id="));

        // After the old game is gone, a new init installs the new callback and restarts the
        // session.
        game = Robolectric.buildActivity(Activity.class).setup();
        LoginManager.getInstance().init(game.get(), other);
        assertSame(other, AppConfig.SDKCallback);
        assertTrue(SessionManager.getInstance().isRunning());
    }

    @Test
    public void sdkScreensRecordPageViewsWithUserId() {
        startGame();
        loginBySms("13900000101");
        String id = UserInfoStore.getInstance().getUserInfo().id;
        UserInfoActivity u = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView line = u.findViewById(ResourceHelper.getViewId(u, "sdk_tv_userinfo_userid"));
        // The label uses the full-width colon as displayed.
        assertEquals("ID：" + id, line.getText().toString());
        Robolectric.buildActivity(NoticeActivity.class).setup();
        // Both screens send page events carrying the logged-in user's id.
        waitFor(() -> recorded("event type=page event=ucenter user_id=" + id)
                && recorded("event type=page event=push_list user_id=" + id));
    }

    @Test
    public void storesKeepLatestUserWholeAndAccountsOnce() {
        startGame();
        loginBySms("13900000102");
        loginBySms("13800138000");
        assertEquals("player@example.com", UserInfoStore.getInstance().getUserInfo().email);
        // Logging back in replaces the stored user whole, so the second account's email is not
        // carried over.
        loginBySms("13900000102");
        UserInfo user = UserInfoStore.getInstance().getUserInfo();
        assertEquals("13900000102", user.mobile);
        assertNull(user.email);
        List<String> names = new ArrayList<>();
        for (UserBaseInfo b : UserInfoStore.getInstance().getUserList()) names.add(b.getUserName());
        // Each mobile is listed once, most recent login first.
        assertEquals("[13900000102, 13800138000]", names.toString());
    }

    @Test
    public void globalTokenOutlivesLogoutAndLogsBackIn() {
        Activity a = startGame();
        loginBySms("13900000103");
        // Logout clears the user's token and the TOKEN param, yet the following login still
        // succeeds for the same mobile.
        LoginManager.getInstance().logout();
        assertNull(UserInfoStore.getInstance().getUserInfo().token);
        assertEquals("", AppConfig.params.get("TOKEN"));
        LoginManager.getInstance().login(a, callback);
        waitForCall();
        // A code of 1 means success, and the message names the account.
        assertTrue(lastCall(), lastCall().startsWith("1 ") && lastCall().contains("13900000103"));
    }

    @Test
    public void regexRulesTellWhatIsWrong() {
        startGame();
        assertTrue(RegexUtils.isMobile("13912345678"));
        // Rejected cases: prefix 12, ten digits, twelve digits, and a letter.
        for (String bad : new String[]{"12912345678", "1391234567", "139123456789", "1391234567a"})
            assertFalse(bad, RegexUtils.isMobile(bad));
        // Each invalid pair shows a toast naming the problem, for example an empty mobile asks for
        // the phone number.
        String[][] sms = {{"", "1234", "请输入手机号"}, {"123", "1234", "手机号码格式不正确"},
                {"13912345678", "", "请输入验证码"}, {"13912345678", "123", "验证码长度必须为4位"}};
        for (String[] c : sms) {
            assertFalse(RegexUtils.isValidSmsLogin(c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(RegexUtils.isValidSmsLogin("13912345678", "1234"));
        // Passwords of 5 and 21 characters fail, while 6 passes just below.
        String[][] login = {{"", "123456", "请输入账号"}, {"u", "", "请输入密码"}, {"u", "12345", "密码长度必须6-20个字符"},
                {"u", "123456789012345678901", "密码长度必须6-20个字符"}};
        for (String[] c : login) {
            assertFalse(RegexUtils.isValidLoginInput(c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(RegexUtils.isValidLoginInput("u", "123456"));
    }

    @Test
    public void keyListenerAcceptsOnlyRuleCharacters() {
        InputFilter f = (InputFilter) KeyListenerUtils.createKeyListener("abc123");
        // Only characters in "abc123" survive: from "a 1中c!" the space, 中 and ! drop, leaving
        // "a1c".
        assertEquals("a1c", f.filter("a 1中c!", 0, 6, new SpannedString(""), 0, 0).toString());
    }

    @Test
    public void activityStackFinishesScreens() {
        startGame();
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // The most recently created SDK screen is on top.
        assertSame(notice, ActivityStack.getInstance().currentActivity());
        // Finishing the top screen removes it, so the user screen becomes current again.
        notice.finish();
        assertTrue(notice.isFinishing());
        assertSame(user, ActivityStack.getInstance().currentActivity());
        Robolectric.buildActivity(NoticeActivity.class).setup();
        // finishAll closes the new notice screen and the user screen, leaving the stack empty.
        ActivityStack.getInstance().finishAll();
        assertTrue(user.isFinishing());
        assertNull(ActivityStack.getInstance().currentActivity());
    }
}
