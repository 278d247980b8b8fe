/*
 * Drives the SDK's account screens under Robolectric: password retrieval, nickname editing,
 * password change, phone binding, order history by status, account switching and terms. @Before
 * starts the game activity. Tests open screens by starting an intent and taking the launched
 * activity with launchNext, type into and click views found by resource name, and wait for a
 * toast, a game callback or a server record. openCentre stores the user centre in a field that the
 * other helpers launch from, so it must run first. Checks cover what the screen shows, what the
 * server recorded and what UserInfoStore holds.
 */
package com.ralsavel.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.model.PayInfo;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.view.activitys.*;
import com.ralsavel.sdk.view.adpter.TabPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

public class AccountTest extends SdkTestBase {
    /**
     * Resource names shared by both password fragments. OLD holds the phone number in the
     * bind-phone form and the old password in the old-password form; RENEW holds the only password
     * in the bind form.
     */
    private static final String OLD = "sdk_et_update_pwd_old", NEW = "sdk_et_update_pwd_new",
            RENEW = "sdk_et_update_pwd_renew", CODE = "sdk_verification_code", SEND = "sdk_send_verification_code",
            FINISH = "sdk_btn_update_pwd_finish";
    private Activity a;
    /**
     * Set by openCentre and read by openChangePwd and visitorBindsPhone; it is stale or null until
     * openCentre runs.
     */
    private UserInfoActivity centre;

    @Before
    public void open() {
        a = startGame();
    }

    /** Types the field/value pairs, clicks button and waits for the toast. */
    private static void expect(View root, String button, String toast, String... typed) {
        // typed alternates field name and value, so it must have an even length. An odd length
        // throws at typed[i + 1].
        for (int i = 0; i < typed.length; i += 2) type(root, typed[i], typed[i + 1]);
        // Clears recorded toasts before the click, so the wait below concerns this click's toast
        // and not one left from an earlier step.
        ShadowToast.reset();
        click(root, button);
        waitForToast(toast);
    }

    private UserInfoActivity openCentre() {
        a.startActivity(new Intent(a, UserInfoActivity.class));
        // Stores the centre so later helpers can take activities launched from it.
        return centre = launchNext(a, UserInfoActivity.class).get();
    }

    private UpdatePwdActivity openChangePwd() {
        // Opens a fresh centre, taps its password row, then takes the change-password screen
        // started from that centre.
        click(root(openCentre()), "rl_update_pwd");
        return launchNext(centre, UpdatePwdActivity.class).get();
    }

    private static View fragment(UpdatePwdActivity u, String tag) {
        // Idling the main looper runs pending fragment transactions, so the lookup sees a fragment
        // that was just added or replaced. An unknown tag gives null here and a
        // NullPointerException on getView.
        shadowOf(Looper.getMainLooper()).idle();
        return u.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // For screens that start the next one only after an asynchronous answer: launchNext runs
        // only once a start has been queued.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launchNext(from, cls).get();
    }

    /** The game's login() shows the account dialog. */
    private Dialog accountDialog() {
        // The login call must leave a visible dialog containing the password field; tests reuse it
        // for password logins.
        LoginManager.getInstance().login(a, callback);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(view(root(d), "sdk_et_passWord"));
        return d;
    }

    private void passwordLogin(Dialog dialog, String user, String password) {
        View d = root(dialog);
        type(d, "sdk_et_userName", user);
        type(d, "sdk_et_passWord", password);
        click(d, "sdk_login");
        waitForCall();
        // The game callback's text must start with "1 ". It is also passed as the assertion
        // message, so a failure shows what came back.
        assertTrue(lastCall(), lastCall().startsWith("1 "));
    }

    private void visitor() {
        LoginManager.getInstance().loginAsVisitor(callback);
        waitForCall();
    }

    @Test
    public void retrievePasswordByPhone() {
        String m = "13700000601";
        // The SMS login makes the number a known account, so the retrieval flow has a real user
        // and ends with a login using the new password.
        loginBySms(m);
        click(root(openCentre()), "rl_change_account");
        Dialog d = accountDialog();
        click(root(d), "sdk_forget_password");
        RetrievePwdActivity r = launchNext(a, RetrievePwdActivity.class).get();
        View rv = root(r);
        // After a send, the button shows a countdown ending in "s后重试" and stays disabled until it
        // runs out.
        expect(rv, "sdk_btn_send_verification_code", "验证码已发送的手机，请注意查收！", "sdk_et_phone_number", m);
        assertTrue(text(rv, "sdk_btn_send_verification_code").endsWith("s后重试"));
        assertFalse(view(rv, "sdk_btn_send_verification_code").isEnabled());
        // The code is read from the server's record for this number, the same code a user would
        // get by SMS.
        type(rv, "sdk_et_verification_code", server.smsCode(m));
        click(rv, "sdk_btn_next");
        RetrievePwdSetActivity s = next(r, RetrievePwdSetActivity.class);
        View sv = root(s);
        expect(sv, "btn_finish", "两次密码不一致", "et_new_pwd", "newpw1", "et_new_pwd_confirm", "newpw2");
        // Only the confirm field is retyped; the new-password field still holds "newpw1" from the
        // previous step, so the two now match.
        expect(sv, "btn_finish", "密码已重置，请使用新密码登录", "et_new_pwd_confirm", "newpw1");
        // A successful reset closes both retrieval screens, returning to the still-open account
        // dialog d.
        assertTrue(r.isFinishing() && s.isFinishing());
        passwordLogin(d, m, "newpw1");
    }

    @Test
    public void retrievePasswordMessagesAndEmail() {
        // Built on its own, without the game, since only form checks follow. Typed values persist
        // between expect calls, so "123" stays in the phone field for the second step.
        RetrievePwdActivity r = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
        View rv = root(r);
        String next = "sdk_btn_next";
        expect(rv, "sdk_btn_send_verification_code", "请输入正确的手机号", "sdk_et_phone_number", "123");
        expect(rv, next, "请输入正确的手机号");
        // The checks run in order: phone format, empty code, code length of 4, then the server's
        // rejection of a well-formed but wrong code "1234".
        expect(rv, next, "验证码不能为空", "sdk_et_phone_number", "13700000602");
        expect(rv, next, "验证码长度必须为4位", "sdk_et_verification_code", "12");
        expect(rv, next, "验证码错误", "sdk_et_verification_code", "1234");
        // Switching to email hides the phone section; from here the next button validates the
        // email field instead.
        click(rv, "sdk_iv_email_retrieve");
        assertEquals(View.GONE, view(rv, "sdk_ly_phone").getVisibility());
        expect(rv, next, "请输入正确的邮箱");
        expect(rv, next, "该邮箱未绑定账号", "sdk_et_email", "nobody@example.com");
        type(rv, "sdk_et_email", "player@example.com");
        click(rv, next);
        RetrievePwdSetActivity s = next(r, RetrievePwdSetActivity.class);
        assertEquals("player@example.com", text(root(s), "sdk_tv_mail_title"));
        // On the email path, the set screen shows the address as its title, and finish closes both
        // screens with no password typed.
        click(root(s), "btn_finish");
        assertTrue(r.isFinishing() && s.isFinishing());
    }

    @Test
    public void editNickname() {
        loginBySms("13700001001");
        String id = UserInfoStore.getInstance().getUserInfo().id;
        View c = root(openCentre());
        // The expected default nickname ends with the last four digits of the number used to log
        // in.
        assertEquals("玩家1001", text(c, "sdk_tv_userinfo_nickname"));
        assertEquals("ID：" + id, text(c, "sdk_tv_userinfo_userid"));
        ImageView avatar = view(c, "sdk_iv_userinfo_avatar");
        assertEquals(ResourceHelper.getDrawableId(a, "cqsdk_default_avatar"),
                shadowOf(avatar.getDrawable()).getCreatedFromResId());
        click(c, "btn_edit_nickname");
        View d = root(ShadowDialog.getLatestDialog());
        // A single space is refused as empty, so the text is trimmed before the empty check.
        expect(d, "btn_update", "昵称不能为空！", "et_nick", " ");
        type(d, "et_nick", "玩家1001");
        click(d, "btn_update");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Resubmitting the current nickname closes the dialog without any request, since no params
        // were recorded for the nickname path.
        assertNull(server.lastParams("/api/user/nickname"));
        click(c, "btn_edit_nickname");
        d = root(ShadowDialog.getLatestDialog());
        type(d, "et_nick", "新名字");
        click(d, "btn_update");
        // The label changes only after the server answers, so the test polls and then checks both
        // the store and the recorded request.
        waitFor(() -> text(c, "sdk_tv_userinfo_nickname").equals("新名字"));
        assertEquals("新名字", UserInfoStore.getInstance().getUserInfo().nickname);
        assertEquals("新名字", server.lastParams("/api/user/nickname").get("nickname"));
    }

    @Test
    public void changePasswordBySmsThenByOldPassword() {
        String m = "13700001101";
        loginBySms(m);
        UpdatePwdActivity u = openChangePwd();
        assertEquals("修改密码", text(root(u), "sdk_tv_title"));
        assertEquals("验证旧密码修改", text(root(u), "sdk_update_pwd_change"));
        // After an SMS login the form opens on the bind-phone fragment, with the account's number
        // filled in and locked.
        View f = fragment(u, "BindPhoneFragment");
        assertEquals(m, text(f, OLD));
        assertFalse(view(f, OLD).isEnabled());
        expect(f, SEND, "验证码已发送");
        type(f, CODE, server.smsCode(m));
        type(f, RENEW, "smspw1");
        click(f, FINISH);
        waitForCall();
        assertEquals("100001 密码修改成功！", lastCall());
        // Success sends the game callback text and finishes the screen.
        assertTrue(u.isFinishing());
        passwordLogin(accountDialog(), m, "smspw1");

        u = openChangePwd();
        // The toggle swaps in the other fragment and relabels itself with the mode it would switch
        // back to.
        click(root(u), "sdk_update_pwd_change");
        assertEquals("验证手机号修改", text(root(u), "sdk_update_pwd_change"));
        f = fragment(u, "UpdatePasswordFragment");
        assertNull("the phone form is gone, not under the new one", u.getSupportFragmentManager().findFragmentByTag("BindPhoneFragment"));
        type(f, OLD, "smspw1");
        type(f, NEW, "oldpw2");
        type(f, RENEW, "oldpw2");
        click(f, FINISH);
        waitForCall();
        assertEquals("100001 密码修改成功！", lastCall());
        // Changing by old password clears the stored token, so the next login must use the new
        // password.
        assertNull(UserInfoStore.getInstance().getUserInfo().token);
        passwordLogin(accountDialog(), m, "oldpw2");
    }

    @Test
    public void visitorBindsPhone() {
        visitor();
        String m = "13700001102";
        UpdatePwdActivity u = openChangePwd();
        View c = root(centre);
        // For a visitor, the centre's row reads as phone binding and the screen title matches.
        assertEquals("绑定手机", text(c, "tv_update_pwd"));
        assertEquals("绑定手机号", text(root(u), "sdk_tv_title"));
        View f = fragment(u, "BindPhoneFragment");
        expect(f, SEND, "验证码已发送", OLD, m);
        type(f, CODE, server.smsCode(m));
        type(f, RENEW, "bindpw");
        click(f, FINISH);
        waitFor(u::isFinishing);
        // Robolectric does not deliver results between activities, so the test hands the finished
        // screen's result to the centre. The centre then relabels its row to password change and
        // the store holds the bound number.
        shadowOf(centre).receiveResult(u.getIntent(), shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        assertEquals("修改密码", text(c, "tv_update_pwd"));
        assertEquals(m, UserInfoStore.getInstance().getUserInfo().mobile);
    }

    @Test
    public void oldPasswordFormMessages() {
        loginBySms("13700001103");
        UpdatePwdActivity u = openChangePwd();
        click(root(u), "sdk_update_pwd_change");
        View f = fragment(u, "UpdatePasswordFragment");
        // Fields accumulate across steps: old empty; then new empty; then "abc12", five
        // characters, fails the 6 to 20 rule. Then "abc123" with an empty repeat mismatches;
        // finally, with matching repeats, the server rejects old password "wrong1".
        expect(f, FINISH, "旧密码不能为空！");
        expect(f, FINISH, "新密码不能为空！", OLD, "wrong1");
        expect(f, FINISH, "密码长度必须6-20个字符！", NEW, "abc12");
        expect(f, FINISH, "两次新密码不一致！", NEW, "abc123");
        expect(f, FINISH, "旧密码错误", RENEW, "abc123");
    }

    @Test
    public void bindPhoneFormMessages() {
        visitor();
        View f = fragment(openChangePwd(), "BindPhoneFragment");
        // For an empty number, the send and finish buttons give differently worded messages.
        expect(f, SEND, "手机号码不能为空");
        expect(f, FINISH, "手机号不能为空");
        expect(f, SEND, "手机号码格式不正确", OLD, "123");
        expect(f, FINISH, "手机号码格式不正确");
        // A number already bound is refused by the server, and the send button keeps its label, so
        // no countdown starts.
        expect(f, SEND, "该手机号已被绑定", OLD, "13800138000");
        assertEquals("获取验证码", text(f, SEND));
        expect(f, FINISH, "验证码不能为空");
        expect(f, FINISH, "验证码长度必须为4位", CODE, "12");
        // "1234" passes the four-digit length check, so the empty password is reported next.
        // "abc", at three characters, then fails the length rule, and "abc123" reaches the server,
        // which rejects the code.
        expect(f, FINISH, "密码不能为空", CODE, "1234");
        expect(f, FINISH, "密码长度必须6-20个字符", RENEW, "abc");
        expect(f, FINISH, "验证码错误", RENEW, "abc123");
    }

    private String buy(String wares) {
        // The previous order number is taken before paying. Waiting until the server reports a
        // different one makes the return value this purchase's number.
        String last = server.lastOrderSn();
        PayInfo p = new PayInfo();
        p.setWaresname(wares);
        p.setPrice(6);
        p.setZoneName("一区");
        p.setRoleName("勇者");
        p.setNotifyUrl("http://127.0.0.1/notify");
        p.setCpprivateinfo("r");
        p.setCpTradeNo(wares);
        LoginManager.getInstance().startPay(a, p, callback);
        // Takes the pay screen started from the game activity; only the order it creates matters.
        launchNext(a, PayCenterActivity.class);
        waitFor(() -> !Objects.equals(last, server.lastOrderSn()));
        return server.lastOrderSn();
    }

    /**
     * The index matches the pager page: 0 all, 1 success, 2 failure.
     */
    private static final String[] TAB_IDS = {"sdk_tv_tab_all", "sdk_tv_tab_success", "sdk_tv_tab_fail"};

    /** Clicks tab i and reads what it shows: its label, then each row's name and status or the empty tip. */
    private static String tab(MyTradeActivity t, int i) {
        String tabId = TAB_IDS[i];
        click(root(t), tabId);
        // Runs the tab click's page switch and list updates before reading the page.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = view(root(t), "sdk_vp_trade");
        View f = ((TabPagerAdapter) pager.getAdapter()).getItem(i).getView();
        ListView list = view(f, "lv_trade");
        StringBuilder s = new StringBuilder(text(root(t), tabId) + ":");
        // A hidden list means the page shows its empty tip, giving for example "全部:您还没有交易记录！".
        if (list.getVisibility() != View.VISIBLE) return s + text(f, "sdk_stub_empty_tip");
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            // Rows are built from the adapter rather than read from on-screen children, so rows
            // scrolled off screen still count.
            View row = list.getAdapter().getView(k, null, list);
            s.append(text(row, "sdk_tv_trade_name")).append(' ').append(text(row, "sdk_tv_trade_status")).append(';');
        }
        return s.toString();
    }

    private MyTradeActivity openTrades() {
        click(root(openCentre()), "rl_mytrade");
        MyTradeActivity t;
        synchronized (server) { // holds the orders' answer: 成功 is tapped before they arrive
            t = launchNext(centre, MyTradeActivity.class).get();
            click(root(t), TAB_IDS[1]);
        }
        // After the lock is released the orders answer arrives; the static requesting flag
        // dropping marks that it was handled.
        waitFor(() -> !MyTradeActivity.requesting);
        int shown = ((ViewPager) view(root(t), "sdk_vp_trade")).getCurrentItem();
        // The tab of the page actually shown must carry the highlight colour, checking that the
        // late answer did not reset the selection.
        assertEquals(0xff86bf13, ((TextView) view(root(t), TAB_IDS[shown])).getCurrentTextColor());
        return t;
    }

    @Test
    public void tradesByStatus() {
        loginBySms("13700001201");
        assertEquals("全部:您还没有交易记录！", tab(openTrades(), 0));
        // The first purchase is marked paid and the second left unpaid. The all tab lists the
        // later order first, and each status tab holds only its match.
        server.markPaid(buy("月卡"));
        buy("60钻石");
        MyTradeActivity t = openTrades();
        assertEquals("全部:60钻石 未支付;月卡 支付成功;", tab(t, 0));
        assertEquals("成功:月卡 支付成功;", tab(t, 1));
        assertEquals("不成功:60钻石 未支付;", tab(t, 2));
    }

    @Test
    public void switchAccount() {
        loginBySms("13700000901");
        UserInfoActivity c = openCentre();
        click(root(c), "rl_change_account");
        assertTrue(c.isFinishing());
        assertEquals("100001 切换账号", lastCall());
        // Switching clears the token both in the stored user and in the shared request params,
        // then the login dialog can be shown again.
        assertNull(UserInfoStore.getInstance().getUserInfo().token);
        assertEquals("", AppConfig.params.get("TOKEN"));
        accountDialog();
    }

    @Test
    public void termsShowEveryTitleWithDetail() {
        click(root(openCentre()), "tv_user_agreement");
        TermsActivity t = launchNext(centre, TermsActivity.class).get();
        String[] titles = t.getResources().getStringArray(ResourceHelper.getArrayId(t, "cqsdk_terms_title"));
        String[] details = t.getResources().getStringArray(ResourceHelper.getArrayId(t, "cqsdk_terms_detail"));
        LinearLayout box = view(root(t), "sdk_ll_container");
        // There is one child per title, and child i pairs the title and detail at index i of the
        // two resource arrays.
        assertEquals(titles.length, box.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(box.getChildAt(i), "sdk_terms_title"));
            assertEquals(details[i], text(box.getChildAt(i), "sdk_terms_detail"));
        }
    }
}
