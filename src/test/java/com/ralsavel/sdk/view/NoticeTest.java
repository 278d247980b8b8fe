/*
 * Exercises the notice list, detail and web pages in Robolectric against the test server. open
 * launches the list from a game activity and waits for a given row count. swipe and pull send
 * finger drags to the pull-to-refresh view to load the next page or reload the first, and page
 * reads the page parameter of the latest list request. player is kept across open calls in a test,
 * so a reopened list hangs off the same game, and read state is checked through the title text
 * colour.
 */
package com.ralsavel.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.view.activitys.NoticeActivity;
import com.ralsavel.sdk.view.activitys.NoticeDetailActivity;
import com.ralsavel.sdk.view.activitys.WebViewActivity;
import com.ralsavel.sdk.view.base.ActivityStack;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.widget.pullable.PullableListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


public class NoticeTest extends SdkTestBase {
    /**
     * Path of the list request on the test server, used to read its parameters and to make it
     * fail.
     */
    private static final String LIST = "/api/notice/list";
    private Activity player;
    private NoticeActivity notices;
    private PullableListView list;

    /**
     * count is the number of rows the list must reach before the test goes on; waitFor polls
     * because rows arrive after a network answer.
     */
    private void open(int count) {
        if (player == null) player = startGame();
        player.startActivity(new Intent(player, NoticeActivity.class));
        notices = launchNext(player, NoticeActivity.class).get();
        // launchNext brings up the NoticeActivity the game just started, and open keeps it and its
        // list view in fields.
        list = view(root(notices), "content_view");
        waitFor(() -> list.getCount() == count);
    }

    private String page() {
        return server.lastParams(LIST).get("page");
    }

    private void swipe(int dir) {
        View l = view(root(notices), "refresh_view");
        // dir 1 drags down from a quarter of the height to three quarters (pull at the top); dir
        // -1 drags up from three quarters to a quarter. For a height of 400: dir 1 goes 100 to
        // 300, dir -1 goes 300 to 100.
        float x = l.getWidth() / 2f, y = l.getHeight() * (2 - dir) / 4f, dy = dir * l.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart, idling after each so the view handles every step before the
        // next.
        for (int i = 1; i <= 20; i++) {
            l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lifting at the full distance is what lets the pull view decide to load or reload.
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls to the list's end (dir -1) or top (1) as a finger would, then pulls once more. */
    private void pull(int dir) {
        // At most nine swipes scroll until the last row (dir -1) or the first row (dir 1) is
        // visible. The extra swipe then pulls past the edge to trigger the load.
        for (int i = 0; i < 9 && (dir < 0 ? list.getLastVisiblePosition() < list.getCount() - 1 : list.getFirstVisiblePosition() > 0); i++) swipe(dir);
        swipe(dir);
    }

    private TextView title(int position) {
        // getChildAt indexes only visible rows, so position is shifted by the first visible one:
        // position 5 with row 3 first visible is child 2.
        return view(list.getChildAt(position - list.getFirstVisiblePosition()), "sdk_tv_notice_title");
    }

    @Test
    public void listsPagesAndReloads() throws Exception {
        open(10);
        assertEquals("五一活动开启", title(0).getText().toString());
        assertEquals("2024-05-01 10:00:00", text(list.getChildAt(0), "sdk_tv_notice_time"));
        // The first page has 10 rows and the second adds 2, requested as page 2.
        pull(-1);
        waitFor(() -> list.getCount() == 12);
        assertEquals("2", page());
        // The second page was short, so a further pull sends no request; the sleep and idle give
        // any stray request time to show up.
        pull(-1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the last page was short: no more", "2", page());
        // Pulling at the top reloads page 1 and replaces the 12 rows with its 10.
        pull(1);
        waitFor(() -> list.getCount() == 10);
        assertEquals("1", page());
    }

    @Test
    public void noNoticesShowsEmptyTip() {
        // Server state is shared by all tests, so finally turns it back off.
        server.setNoNotices(true);
        try {
            open(0);
            waitFor(() -> view(root(notices), "sdk_stub_empty_tip") != null);
            assertEquals("暂无公告", text(root(notices), "sdk_stub_empty_tip"));
            assertEquals(View.GONE, view(root(notices), "refresh_view").getVisibility());
        } finally {
            server.setNoNotices(false);
        }
    }

    @Test
    public void failedLoadShowsMessageAndKeepsPage() {
        open(10);
        // Only the next list request fails, with this message.
        server.failNext(LIST, "公告服务繁忙");
        pull(-1);
        waitForToast("公告服务繁忙");
        // The failed load keeps the rows and hides the load-more footer, the last child of the
        // pull view; the next pull then loads page 2 as usual.
        assertEquals(10, list.getCount());
        ViewGroup pulled = view(root(notices), "refresh_view");
        assertEquals("the load-more footer is let go", View.GONE, pulled.getChildAt(pulled.getChildCount() - 1).getVisibility());
        pull(-1);
        waitFor(() -> list.getCount() == 12);
        assertEquals("2", page());
    }

    @Test
    public void tapOpensDetailAndStaysRead() throws Exception {
        open(10);
        // Tapping row 1 starts the detail screen, which loads HTML holding the title, time, body
        // and the image-scaling script from assets.
        shadowOf(list).performItemClick(1);
        NoticeDetailActivity detail = launchNext(notices, NoticeDetailActivity.class).get();
        WebView web = view(root(detail), "sdk_tv_notice_detail_html");
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (String part : new String[]{"客服时间调整", "2024-05-01 09:00:00", "<p>客服在线时间调整为 9:00-22:00。</p>",
                "file:///android_asset/scaleImg.js"}) assertTrue(part, html.contains(part));
        // Opening the asset fails the test if the script the HTML refers to is not packaged.
        detail.getAssets().open("scaleImg.js").close();
        // Read titles turn 0xff999999 while unread ones stay 0xff333333.
        assertEquals(0xff999999, title(1).getCurrentTextColor());
        assertEquals(0xff333333, title(0).getCurrentTextColor());
        // Closing every screen and reopening the list shows that read state is kept, not just held
        // in the open list.
        ActivityStack.getInstance().finishAll();
        open(10);
        assertEquals(0xff999999, title(1).getCurrentTextColor());
        assertEquals(0xff333333, title(0).getCurrentTextColor());
    }

    private static boolean announced() {
        return AnnouncementDialog.dialog != null && AnnouncementDialog.dialog.isShowing();
    }

    @Test
    public void readTopNoticeIsNotAnnouncedAtLogin() {
        open(10);
        // Reading row 0 before login means login announces nothing.
        shadowOf(list).performItemClick(0);
        loginBySms("13900008801");
        assertFalse(announced());
    }

    @Test
    public void linkOpensWebViewKeepingWebSchemes() {
        open(10);
        // Row 5's body holds a web link. The detail page's client takes it over (returns true) and
        // opens WebViewActivity on it.
        shadowOf(list).performItemClick(5);
        NoticeDetailActivity detail = launchNext(notices, NoticeDetailActivity.class).get();
        WebView web = view(root(detail), "sdk_tv_notice_detail_html");
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String link = "https://example.com/news";
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(link));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        WebViewActivity page = launchNext(detail, WebViewActivity.class).get();
        WebView inner = view(root(page), "sdk_tv_notice_detail_html");
        assertEquals(link, shadowOf(inner).getLastLoadedUrl());
        // Inside WebViewActivity, http and https URLs are not taken over, so they load in place.
        assertFalse(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "http://example.com/a"));
        assertFalse(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, link));
        // Other schemes are taken over and sent out as an ACTION_VIEW intent with the same data.
        assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "tel:10086"));
        Intent sys = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sys.getAction());
        assertEquals("tel:10086", sys.getDataString());
        // From here startActivity throws for intents no activity resolves, and a scheme nothing
        // handles must still return true without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("a short scheme that no app takes", shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "ab:c"));
    }
}
