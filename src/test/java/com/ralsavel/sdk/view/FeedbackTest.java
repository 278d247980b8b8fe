/*
 * Tests the feedback centre: submitting with photos, the FAQ list, the user's own threads with
 * paging and reload, a conversation with its image viewer and follow-up, row layouts and status
 * labels, and the photo picker's limit. Pager pages are used as 0 form, 1 own threads, 2 FAQ.
 * Helpers write small temporary JPEG files to answer the album picker, seed threads straight
 * through ApiClient, and fake a finger's pull-up on a list's parent. Activities started for a
 * result are not run by Robolectric, so tests hand results back with receiveResult.
 */
package com.ralsavel.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.ParamType;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.util.FileUtils;
import com.ralsavel.sdk.view.activitys.FeedBackActivity;
import com.ralsavel.sdk.view.activitys.FeedbackConversationActivity;
import com.ralsavel.sdk.view.activitys.SubmitFeedbackActivity;
import com.ralsavel.sdk.view.adpter.FeedbackConversationAdapter;
import com.ralsavel.sdk.view.adpter.MyQuestionAdapter;
import com.ralsavel.sdk.view.adpter.TabPagerAdapter;
import com.ralsavel.sdk.view.widget.photopicker.PhotoPickerActivity;
import com.ralsavel.sdk.view.widget.photoview.ImagePagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackTest extends SdkTestBase {

    @Test
    public void submitWithPhotosThenFaqShowsAndMyFeedbackListsIt() throws Exception {
        startGame();
        loginBySms("13911500001");
        FeedBackActivity a = openCentre();
        View form = page(a, 0);
        View submit = view(form, "sdk_btn_submit_feedback");
        submit.performClick();
        // The description is checked before the feedback type, so each missing field is reported
        // in turn.
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
        type(form, "sdk_edt_desc", "充值没到账");
        submit.performClick();
        assertEquals("反馈类型，选一个呗~", ShadowToast.getTextOfLatestToast());
        click(form, "sdk_rl_feedback_type");
        // The first entry of the type dialog sets the label shown here and the request's type,
        // "pay_received".
        pick(0);
        assertEquals("充值到账问题", text(form, "sdk_tv_feedback_type"));

        click(form, "sdk_img_select_photo");
        // The first entry of the photo-source dialog starts the album picker for a result, with a
        // limit of 6.
        pick(0);
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(6, picker.intent.getIntExtra("max_num", 0));
        AdapterView<?> grid = view(form, "sdk_gv_submit_feedback");
        // One small photo plus one large one gives two grid items; removing the first leaves one.
        pickPhotos(a, picker.intent, grid, 1);
        assertEquals(2, grid.getAdapter().getCount());
        click(grid.getAdapter().getView(0, null, grid), "sdk_iv_photo_remove");
        assertEquals(1, grid.getAdapter().getCount());

        submit.performClick();
        waitForToast("提交成功！");
        // After success the form is cleared, the grid emptied and the pager moved to page 2.
        assertEquals("", text(form, "sdk_edt_desc"));
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(2, a.pager.getCurrentItem());
        assertEquals("pay_received", server.lastParams("/api/feedback/submit").get("type"));

        ListView mine = listOf(openCentre(), 1, 1);
        assertEquals("等待回复", text(mine.getChildAt(0), "sdk_tv_my_question_status"));
        FeedbackInfo sent = (FeedbackInfo) mine.getAdapter().getItem(0);
        assertEquals("最后更新时间：" + sent.updated_at, text(mine.getChildAt(0), "sdk_tv_my_question_time"));
        // files is a comma-separated list; only one photo stayed after the removal above.
        assertEquals(1, sent.files.split(",").length);
    }

    @Test
    public void seventhPhotoIsRefused() throws Exception {
        startGame();
        FeedBackActivity a = openCentre();
        View form = page(a, 0);
        click(form, "sdk_img_select_photo");
        pick(0);
        // Six photos fill the grid to the limit of 6 checked by the picker test above.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, photos(6));
        // A fixed pause, with no condition to wait on, lets the returned photos reach the grid
        // before the next tap.
        Thread.sleep(200);
        click(form, "sdk_img_select_photo");
        assertEquals("最多只能上传6张图片！", ShadowToast.getTextOfLatestToast());
        // A seventh attempt only toasts; the latest dialog is still the one closed by the first
        // pick, so no new source dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void faqTapTogglesAnswerAndPullUpLoadsMore() {
        startGame();
        ListView faq = listOf(openCentre(), 2, 10);
        // The first pass taps to show the answer and the second to hide it. Each pass first checks
        // the answer is not already in the state it expects.
        for (int shown : new int[]{View.VISIBLE, View.GONE}) {
            assertNotEquals(shown, view(faq.getChildAt(0), "sdk_ll_faq_answer").getVisibility());
            click(faq.getChildAt(0), "sdk_ll_faq_ask");
            waitFor(() -> view(faq.getChildAt(0), "sdk_ll_faq_answer").getVisibility() == shown);
        }

        // The failed request must hide the loading footer so a second pull can retry. The count
        // then reaches 12: the first page's 10 plus the next page's rows.
        server.failNext("/api/faq/list", "服务繁忙");
        pullUpAtEnd(faq);
        waitFor(() -> footer(faq).getVisibility() == View.GONE);
        pullUpAtEnd(faq);
        waitFor(() -> faq.getAdapter().getCount() == 12);
    }

    @Test
    public void myFeedbackPagesAndReloadsFromTheFirstPageAfterAReply() throws Exception {
        startGame();
        loginBySms("13911500003");
        // Eleven threads make a first page of 10 and leave one row for the second page.
        for (int i = 0; i < 11; i++) seedThread("问题" + i);
        FeedBackActivity centre = openCentre();
        ListView mine = listOf(centre, 1, 10);
        server.failNext("/api/feedback/list", "服务繁忙");
        pullUpAtEnd(mine);
        waitFor(() -> footer(mine).getVisibility() == View.GONE);
        pullUpAtEnd(mine);
        waitFor(() -> mine.getAdapter().getCount() == 11);
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        // Returning RESULT_OK from a thread makes the list reload from page 1. The request's page
        // param becomes "1" and the count drops back to 10.
        shadowOf(centre).receiveResult(shadowOf(centre).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> "1".equals(server.lastParams("/api/feedback/list").get("page")));
        waitFor(() -> mine.getAdapter().getCount() == 10);
    }

    /** Scrolls to the list's last row, then pulls its pull layout up as a finger would. */
    private static void pullUpAtEnd(ListView list) {
        // Fails on an empty adapter, where last is -1.
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        waitFor(() -> list.getLastVisiblePosition() == last);
        // Touches go to the pull layout, the list's parent.
        View pull = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at y 600, move to 400, up at 200, all at x 100 with one timestamp: a 400 px upward
        // drag.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 200}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    /** The pull layout's "loading more" footer. */
    private static View footer(ListView list) {
        ViewGroup pull = (ViewGroup) list.getParent();
        // The footer is the pull layout's last child.
        return pull.getChildAt(pull.getChildCount() - 1);
    }

    @Test
    public void threadConversationImageViewerAndFollowUp() throws Exception {
        startGame();
        loginBySms("13911500002");
        // The seeded thread has one text and two photos; with the reply added the conversation has
        // four rows.
        int thread = seedThread("登录不了");
        server.reply(thread, "请重启试试");
        FeedBackActivity centre = openCentre();
        ListView mine = listOf(centre, 1, 1);
        assertEquals("已回复", text(mine.getChildAt(0), "sdk_tv_my_question_status"));
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        IntentForResult open = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(thread, open.intent.getIntExtra("operator_id", 0));
        FeedbackConversationActivity conv = Robolectric.buildActivity(FeedbackConversationActivity.class, open.intent).setup().get();
        ListView chat = view(root(conv), "sdk_lv_conversation");
        // The adapter is set after an asynchronous load, so it may still be null.
        waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 4);
        assertEquals("登录不了", text(row(chat, 0), "sdk_content"));
        assertEquals(View.VISIBLE, view(row(chat, 0), "sdk_sendTime").getVisibility());
        assertEquals("请重启试试", text(row(chat, 3), "sdk_content"));
        assertEquals(View.GONE, view(row(chat, 3), "sdk_sendTime").getVisibility());

        // Row 2 is the thread's second photo, so the viewer opens on it and shows "2/2".
        click(row(chat, 2), "sdk_imageView");
        Activity viewer = launchNext(conv, ImagePagerActivity.class).get();
        assertEquals("2/2", text(root(viewer), "sdk_tv_image_index"));

        click(root(conv), "sdk_btn_reply");
        IntentForResult replyIntent = shadowOf(conv).getNextStartedActivityForResult();
        SubmitFeedbackActivity reply = Robolectric.buildActivity(SubmitFeedbackActivity.class, replyIntent.intent).setup().get();
        type(root(reply), "sdk_edt_desc", "还是不行");
        click(root(reply), "sdk_img_select_photo");
        pick(0);
        // With small set to 0, only the large photo is picked, and the helper returns once its
        // compressed copy is in the grid.
        pickPhotos(reply, shadowOf(reply).getNextStartedActivityForResult().intent, view(root(reply), "sdk_gv_submit_feedback"), 0);
        click(root(reply), "sdk_btn_submit_feedback");
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        shadowOf(conv).receiveResult(replyIntent.intent, Activity.RESULT_OK, null);
        // The follow-up adds a text row and a photo row, 4 + 2 = 6. The conversation also sets
        // RESULT_OK for the centre, whose reload shows the thread waiting again.
        waitFor(() -> chat.getAdapter().getCount() == 6);
        assertEquals(Activity.RESULT_OK, shadowOf(conv).getResultCode());
        shadowOf(centre).receiveResult(open.intent, Activity.RESULT_OK, null);
        waitFor(() -> "等待回复".equals(text(mine.getChildAt(0), "sdk_tv_my_question_status")));
    }

    @Test
    public void conversationRowsAndTimesFollowTheThread() {
        // A text with files yields a text row and then one row per file, and a null content yields
        // only an image row. So four entries give six rows. Times show on the first and last rows
        // and not on the three between.
        List<FeedbackInfo> thread = Arrays.asList(
                info("a", "u1,u2", "2024-01-01 12:50:00", 0),
                info("b", null, "2024-01-01 12:58:00", 1),
                info("c", null, "2024-01-01 13:03:00", 0),
                info(null, "u3", "2024-01-01 13:20:00", 1));
        ListView list = new ListView(startGame());
        list.setAdapter(new FeedbackConversationAdapter(game.get(), thread));
        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            View row = row(list, i);
            TextView time = view(row, "sdk_sendTime");
            shown[i] = (view(row, "sdk_content") != null ? "text" : "image") + (time.getVisibility() == View.VISIBLE ? " " + time.getText() : "");
        }
        assertArrayEquals(new String[]{"text 2024-01-01 12:50:00", "image", "image", "text", "text", "image 2024-01-01 13:20:00"}, shown);
    }

    @Test
    public void statusLabelsAndAnEndedThreadTakesNoReply() {
        List<FeedbackInfo> infos = Arrays.asList(info("x", null, "", 0), info("y", null, "", 0), info("z", null, "", 0));
        // Each status string maps to its own label, read back in the order over, replied,
        // needreply.
        infos.get(0).status = "over";
        infos.get(1).status = "replied";
        infos.get(2).status = "needreply";
        MyQuestionAdapter adapter = new MyQuestionAdapter(startGame(), infos);
        String labels = "";
        for (int i = 0; i < 3; i++) labels += text(adapter.getView(i, null, null), "sdk_tv_my_question_status");
        assertEquals("已结束已回复等待回复", labels);
        Intent ended = new Intent().putExtra("operator_id", 1).putExtra("feed_back_status", "over");
        Activity conv = Robolectric.buildActivity(FeedbackConversationActivity.class, ended).setup().get();
        // A thread with status over hides the reply button; the test then waits for a toast to
        // appear.
        assertEquals(View.GONE, view(root(conv), "sdk_btn_reply").getVisibility());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void pickerReturnsUpToMaxPhotos() {
        Activity g = startGame();
        for (int i = 0; i < 3; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
            g.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        Intent open = new Intent().putExtra("select_mode", 1).putExtra("max_num", 2);
        PhotoPickerActivity p = Robolectric.buildActivity(PhotoPickerActivity.class, open).setup().get();
        AdapterView<?> grid = view(root(p), "sdk_gv_photos");
        assertEquals(3, grid.getCount());
        // Taps 0 and 1 fill the limit of 2, and tap 2 is refused with a toast. Tap 0 deselects,
        // and tap 2 then succeeds, so the result is items 1 and 2.
        for (int i : new int[]{0, 1, 2, 0, 2}) grid.performItemClick(null, i, i);
        assertEquals("最多只能选择2张", ShadowToast.getTextOfLatestToast());
        click(root(p), "sdk_btn_photo_done");
        assertEquals(Arrays.asList(grid.getItemAtPosition(1), grid.getItemAtPosition(2)), shadowOf(p).getResultIntent().getStringArrayListExtra("picker_result"));
    }

    private FeedBackActivity openCentre() {
        // Launched from the game activity, so launchNext reads it from there.
        game.get().startActivity(new Intent(game.get(), FeedBackActivity.class));
        return launchNext(game.get(), FeedBackActivity.class).get();
    }

    private static View page(FeedBackActivity a, int i) {
        return ((TabPagerAdapter) a.pager.getAdapter()).getItem(i).getView();
    }

    private ListView listOf(FeedBackActivity a, int page, int rows) {
        ListView list = view(page(a, page), "lv_trade");
        // Also requires laid-out children, since tests read getChildAt(0).
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private int seedThread(String content) throws Exception {
        // A one-element array, so the anonymous callback can store into it.
        FeedbackInfo[] got = {null};
        RequestParams params = new RequestParams().put("id", -1).put("content", content);
        List<String> files = photos(2).getStringArrayListExtra("picker_result");
        // Two real JPEGs are sent as img[0] and img[1], as the form does, bypassing the UI.
        for (int i = 0; i < 2; i++) params.put(ParamType.TYPE_FILE, "img[" + i + "]", new File(files.get(i)));
        ApiClient.getInstance().submitFeedback(params,
                new HttpCallback<FeedbackInfo>() {
                    public void onSuccess(FeedbackInfo info) {
                        got[0] = info;
                    }

                    public void onFailure(HttpError e) {
                        throw new AssertionError(e.message);
                    }
                });
        waitFor(() -> got[0] != null);
        // The new thread's id, used to reply to it or open it.
        return got[0].id;
    }

    private static FeedbackInfo info(String content, String files, String at, int operatorId) {
        FeedbackInfo f = new FeedbackInfo();
        // Every entry shares id 7; only content, files, time and operator vary.
        f.id = 7;
        f.content = content;
        f.files = files;
        f.created_at = at;
        f.operator_id = operatorId;
        return f;
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row from the adapter, independent of what is laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private void pick(int position) {
        // Acts on the most recently created dialog, so the dialog must have been opened just
        // before.
        ListView list = view(root(ShadowDialog.getLatestDialog()), "sdk_listview");
        list.performItemClick(null, position, position);
    }

    /**
     * Answers the album picker with `small` photos and one over 100 KB, and waits until the grid is
     * told, on the main thread, that the big one was swapped for its compressed copy.
     */
    private static void pickPhotos(Activity host, Intent picker, AdapterView<?> grid, int small) throws Exception {
        ArrayList<String> paths = photos(small).getStringArrayListExtra("picker_result");
        File big = File.createTempFile("big", ".jpg");
        big.deleteOnExit();
        // 110 KB of zeros, over the 100 KB limit the helper's comment names.
        Files.write(big.toPath(), new byte[110 * 1024]);
        paths.add(big.getPath());
        List<Object> lastShown = new ArrayList<>();
        DataSetObserver told = new DataSetObserver() {
            public void onChanged() {
                // Only main-thread notifications are recorded, each noting the grid's last item at
                // that moment.
                if (Looper.myLooper() == Looper.getMainLooper()) lastShown.add(grid.getAdapter().getItem(grid.getAdapter().getCount() - 1));
            }
        };
        grid.getAdapter().registerDataSetObserver(told);
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", paths));
        // The wait ends once that last item's path lies under FileUtils.imageDir, meaning the
        // compressed copy replaced the picked file.
        waitFor(() -> !lastShown.isEmpty() && lastShown.get(lastShown.size() - 1).toString().startsWith(FileUtils.imageDir));
        grid.getAdapter().unregisterDataSetObserver(told);
    }

    private static Intent photos(int n) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = File.createTempFile("photo", ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file is a real 8 by 8 JPEG, so the app can decode it.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            f.deleteOnExit();
            paths.add(f.getPath());
        }
        // Shaped like the picker's own result, under "picker_result".
        return new Intent().putStringArrayListExtra("picker_result", paths);
    }
}
