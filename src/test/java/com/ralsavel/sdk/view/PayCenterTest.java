/*
 * Drives the pay centre screen against the test server. openPayCenter starts a game, optionally
 * logs in by SMS, and calls startPay with a fixed PayInfo. Tests then check the pay-type grid, the
 * order request and the callback answer, shaped as a status code, a space and the message. Results
 * come back two ways: the iapppay cashier, started for result with request code 10 and fed back
 * through answer, or a page opened for the other types, whose status is polled when the screen
 * resumes. pc holds the controller of the latest pay centre, so helpers can read its views and
 * tests can pause and resume it.
 */
package com.ralsavel.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.iapppay.sdk.main.IAppPay;
import com.iapppay.sdk.main.IAppPayActivity;
import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.model.PayInfo;
import com.ralsavel.sdk.view.activitys.PayCenterActivity;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

public class PayCenterTest extends SdkTestBase {
    /**
     * Replaced on each startPay, so helpers always act on the newest pay centre.
     */
    private ActivityController<PayCenterActivity> pc;

    private PayCenterActivity openPayCenter(String mobile) {
        Activity game = startGame();
        // A null mobile skips login, so the pay centre opens with no session.
        if (mobile != null) loginBySms(mobile);
        return startPay(game, mobile);
    }

    private PayCenterActivity startPay(Activity game, String mobile) {
        PayInfo info = new PayInfo();
        info.setWaresname("60钻石");
        info.setPrice(6);
        info.setZoneName("一区");
        info.setRoleName("剑客");
        info.setNotifyUrl("http://game.example/notify");
        info.setCpprivateinfo("extra");
        // The trade number is built from the mobile, e.g. "cp13977000001", or "cpnull" when no
        // mobile is given.
        info.setCpTradeNo("cp" + mobile);
        LoginManager.getInstance().startPay(game, info, callback);
        pc = launchNext(game, PayCenterActivity.class);
        return pc.get();
    }

    private View view(String id) {
        return view(root(pc.get()), id);
    }

    private String text(String id) {
        return text(root(pc.get()), id);
    }

    private GridView grid() {
        // The grid's adapter is set once the pay types arrive, so grid waits for it.
        GridView gv = (GridView) view("sdk_gv_pay_type");
        waitFor(() -> gv.getAdapter() != null);
        return gv;
    }

    private String cell(int i) {
        GridView gv = grid();
        // getView builds a fresh cell from the adapter rather than reading one on screen, so cells
        // off screen can be read too.
        return text(gv.getAdapter().getView(i, null, gv), "sdk_tv_pay_type_name");
    }

    /** Taps a pay type as a player would: not within FastClickUtil's interval of the last tap. */
    private void tapCell(int i) throws InterruptedException {
        // The fresh cell from getView is passed as the clicked view, with i as both position and
        // id.
        Thread.sleep(850);
        GridView gv = grid();
        gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
    }

    /** The cashier the pay centre started for result, run until it answers; returns its answer. */
    private Intent runCashier() {
        // The pay centre starts the cashier for result with request code 10 once the iapppay type
        // is chosen.
        waitFor(() -> shadowOf(pc.get()).peekNextStartedActivityForResult().requestCode == 10);
        ShadowActivity.IntentForResult started = shadowOf(pc.get()).getNextStartedActivityForResult();
        assertEquals(IAppPayActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building the cashier from the started intent runs it through setup, which sets its
        // result. That result intent is what the pay centre is then fed.
        IAppPayActivity cashier = Robolectric.buildActivity(IAppPayActivity.class, started.intent).setup().get();
        return shadowOf(cashier).getResultIntent();
    }

    private void answer(Intent result) {
        // Delivers the cashier's answer as RESULT_OK; the extras in result decide paid, unpaid or
        // cancelled.
        shadowOf(pc.get()).receiveResult(new Intent(pc.get(), IAppPayActivity.class), Activity.RESULT_OK, result);
    }

    @Test
    public void playerPaysThroughCashier() {
        server.setPayTypesOn("wx", "alipay", "iapppay");
        openPayCenter("13977000001");
        assertEquals("60钻石", text("sdk_tv_waresname"));
        assertEquals("6", text("sdk_tv_pay_money"));
        // Three types are on, but iapppay is not a grid cell; it sits behind the more-pay row
        // instead.
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("微信支付", cell(0));
        assertEquals("支付宝", cell(1));
        assertEquals(View.VISIBLE, view("sdk_rl_more_pay").getVisibility());
        // lastParams maps each parameter of the latest request to that path to its value.
        Map<String, String> order = server.lastParams("/api/pay/order");
        assertEquals("60钻石", order.get("wares_name"));
        assertEquals("6", order.get("spend"));
        assertEquals("一区", order.get("server_name"));
        assertEquals("剑客", order.get("role_name"));
        assertEquals("extra", order.get("return_data"));

        // Makes the cashier answer as paid.
        IAppPay.answerPaidForTest(true);
        view("sdk_rl_more_pay").performClick();
        Intent result = runCashier();
        Map<String, String> pay = server.lastParams("/api/pay/pay");
        assertEquals("iapppay", pay.get("pay_type"));
        // The pay request reuses the order number the server created for the order.
        assertEquals(server.lastOrderSn(), pay.get("order_sn"));
        answer(result);
        waitForToast("支付成功!");
        assertEquals("0 支付成功!", lastCall());
        assertTrue(pc.get().isFinishing());
    }

    @Test
    public void cashierUnpaidGives3AndCancelGives5() {
        server.setPayTypesOn("wx", "iapppay");
        openPayCenter("13977000002");
        waitFor(() -> view("sdk_rl_more_pay").getVisibility() == View.VISIBLE);
        view("sdk_rl_more_pay").performClick();
        // The unpaid cashier answer gives status 3, and the screen stays open for another try.
        answer(runCashier());
        waitForToast("支付失败!");
        assertEquals("3 支付失败!", lastCall());
        assertFalse(pc.get().isFinishing());

        // A cancel result gives status 5 and also leaves the screen open.
        answer(new Intent().putExtra("pay_result", "cancel"));
        waitForToast("支付取消!");
        assertEquals("5 支付取消!", lastCall());
        assertFalse(pc.get().isFinishing());
    }

    @Test
    public void wxStatusIsPolledWhenPlayerReturns() throws InterruptedException {
        server.setPayTypesOn("wx");
        openPayCenter("13977000003");
        assertEquals("微信支付", cell(0));
        tapCell(0);
        waitFor(() -> shadowOf(pc.get()).peekNextStartedActivity() != null);
        Intent page = shadowOf(pc.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().endsWith("order_sn=" + server.lastOrderSn()));
        assertEquals("wx", server.lastParams("/api/pay/pay").get("pay_type"));

        // Pausing and resuming stands in for the player coming back from the page. On resume the
        // order status is polled, and an unpaid order answers 3.
        pc.pause().resume();
        waitForCall();
        assertEquals("3 支付失败!", lastCall());
        assertFalse(pc.get().isFinishing());

        tapCell(0);
        waitFor(() -> shadowOf(pc.get()).peekNextStartedActivity() != null);
        // Once the order is marked paid, the next resume answers 0 and closes the screen.
        server.markPaid(server.lastOrderSn());
        pc.pause().resume();
        waitForCall();
        assertEquals("0 支付成功!", lastCall());
        assertTrue(pc.get().isFinishing());
    }

    @Test
    public void lastUsedPayTypeIsListedFirst() throws InterruptedException {
        server.setPayTypesOn("wx", "alipay");
        openPayCenter("13977000004");
        assertEquals("支付宝", cell(1));
        tapCell(1);
        waitFor(() -> shadowOf(pc.get()).peekNextStartedActivity() != null);
        assertEquals("alipay", server.lastParams("/api/pay/pay").get("pay_type"));
        // Closes this pay centre before opening a new one from the same game.
        pc.get().finish();

        // The type paid with last moves to the front of the grid for the next payment.
        startPay(game.get(), "13977000004");
        assertEquals("支付宝", cell(0));
        assertEquals("微信支付", cell(1));
    }

    @Test
    public void leavingAsksToConfirm() {
        server.setPayTypesOn("wx");
        openPayCenter("13977000005");
        grid();
        // Leaving asks for confirmation. The negative button keeps the screen, and the
        // return-to-game button asks again.
        view("sdk_ib_go_back").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付尚未完成，确定要离开吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog asked = ask;
        waitFor(() -> !asked.isShowing());
        assertFalse(pc.get().isFinishing());

        view("sdk_bt_go_back_game").performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pc.get().isFinishing());
    }

    @Test
    public void payNoticeShowsAndOpens() {
        server.setPayTypesOn("wx");
        // Server state is shared by all tests, so finally clears this notice for the "zf" place.
        server.setPlaceNotice("zf", "充值双倍", "<p>今日充值双倍返利</p>");
        try {
            openPayCenter("13977000006");
            waitFor(() -> view("sdk_ll_pay_announcement").getVisibility() == View.VISIBLE);
            assertEquals("充值双倍", text("sdk_tv_announcement"));
            view("sdk_ll_pay_announcement").performClick();
            assertTrue(AnnouncementDialog.dialog.isShowing());
            TextView title = view(root(AnnouncementDialog.dialog), "sdk_tv_ann_title");
            assertEquals("充值双倍", title.getText().toString());
        } finally {
            server.setPlaceNotice("zf", null, null);
        }
    }

    @Test
    public void onlyIapppayOnStartsCashierAtOnce() {
        server.setPayTypesOn("iapppay");
        openPayCenter("13977000007");
        // With iapppay the only type, the cashier starts without a tap and the screen's own
        // pay-type section is hidden.
        runCashier();
        assertEquals(View.GONE, view("sdk_self_pay_type").getVisibility());
        assertEquals("iapppay", server.lastParams("/api/pay/pay").get("pay_type"));
    }

    @Test
    public void noPayTypeOnClosesScreen() {
        // With no type on, the screen closes itself.
        server.setPayTypesOn();
        openPayCenter("13977000008");
        waitFor(() -> pc.get().isFinishing());
    }

    @Test
    public void failedOrderRequestToasts() {
        server.setPayTypesOn("wx");
        // With no login, the pay-type request fails: a toast shows and the screen stays open.
        openPayCenter(null);
        waitForToast("获取支付列表失败!");
        assertFalse(pc.get().isFinishing());
    }
}
