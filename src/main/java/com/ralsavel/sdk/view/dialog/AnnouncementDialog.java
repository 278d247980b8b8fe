/*
 * Fetches the newest announcement and shows it in a dialog unless its id is recorded as read.
 * Otherwise it fetches the newest feedback thread and shows a reply notice if that thread is
 * "replied" and not yet seen. Read and seen marks live in PrefsStore keys plus a cached read list.
 * The static dialog field holds the dialog shown last, so each new one dismisses the old one
 * first. A failed request does nothing, so neither a dialog nor the follow-up request happens.
 */
package com.ralsavel.sdk.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.util.CacheStore;
import com.ralsavel.sdk.util.PrefsStore;
import com.ralsavel.sdk.util.ResourceHelper;

import java.util.List;

public class AnnouncementDialog {
    /**
     * Static so only one announcement or reply dialog is tracked across calls; the test base reads
     * it to see whether the announcement was shown.
     */
    public static Dialog dialog;

    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ApiClient.getInstance().getNoticeList(firstPage(), new HttpCallback<List<Announcement>>() {
            @Override
            public void onSuccess(List<Announcement> list) {
                // Only the first item matters, because the request asks for page 1 with one item
                // per page; a null or empty list, or a read first item, falls through to the
                // feedback check.
                if (list != null && list.size() > 0 && list.get(0) != null && !isRead(list.get(0))) {
                    show(activity, list.get(0));
                } else if (!activity.isFinishing()) {
                    checkFeedback(activity);
                }
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void show(Activity activity, Announcement announcement) {
        if (announcement != null) {
            // Null content becomes an empty string so Html.fromHtml always gets text.
            String html = announcement.content == null ? "" : announcement.content;
            showDialog(activity, announcement.title, Html.fromHtml(html));
        }
    }

    public static void onTopAnnouncementRead(Announcement a) {
        // Holds only the latest read id and overwrites any earlier one; isRead compares against
        // this single value.
        PrefsStore.getInstance().putString("cqsdk_top_notice_read", String.valueOf(a.id));
    }

    public static void onFeedbackOpened(FeedbackInfo info) {
        // The mark combines id and updated_at, so a thread whose updated_at changes counts as
        // unseen again.
        PrefsStore.getInstance().putString("cqsdk_feedback_seen", info.id + info.updated_at);
    }

    private static RequestParams firstPage() {
        // Page 1 with page size 1 asks for just the newest entry.
        return new RequestParams().put("page", 1).put("pagesize", 1);
    }

    private static boolean isRead(Announcement a) {
        String id = String.valueOf(a.id);
        // The cached list must hold ids as strings, because contains compares with the String form
        // of the id.
        Object cached = CacheStore.read("notice_have_read_cache");
        return (cached instanceof List && ((List<?>) cached).contains(id))
                || id.equals(PrefsStore.getInstance().getString("cqsdk_top_notice_read", ""));
    }

    private static void checkFeedback(final Activity activity) {
        ApiClient.getInstance().getFeedbackList(firstPage(), new HttpCallback<List<FeedbackInfo>>() {
            @Override
            public void onSuccess(List<FeedbackInfo> list) {
                // Nothing is shown for an empty answer or a closing activity.
                if (list == null || list.size() == 0 || list.get(0) == null || activity.isFinishing()) {
                    return;
                }
                FeedbackInfo info = list.get(0);
                String seen = PrefsStore.getInstance().getString("cqsdk_feedback_seen", "");
                // Only replied threads qualify, and recording the mark right after showing makes
                // each reply appear once.
                if ("replied".equals(info.status) && !(info.id + info.updated_at).equals(seen)) {
                    showDialog(activity, "客服回复", "您的反馈有新的回复，请到意见反馈中查看：" + info.content);
                    onFeedbackOpened(info);
                }
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    private static void showDialog(Activity activity, String title, CharSequence content) {
        // A Dialog needs a live activity window, so finishing or destroyed activities are skipped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            // Errors while dismissing the previous dialog are swallowed so they never block the
            // new one.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        final Dialog d = new Dialog(activity, ResourceHelper.getStyleId(activity, "cqsdk_update_nick_dialog"));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = activity.getLayoutInflater().inflate(ResourceHelper.getLayoutId(activity, "cqsdk_announcement_dialog"), null);
        ((TextView) root.findViewById(ResourceHelper.getViewId(activity, "sdk_tv_ann_title"))).setText(title);
        ((TextView) root.findViewById(ResourceHelper.getViewId(activity, "sdk_tv_ann_content"))).setText(content);
        root.findViewById(ResourceHelper.getViewId(activity, "sdk_btn_ann_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.setContentView(root);
        // The field is set before show so it always names the newest dialog.
        dialog = d;
        d.show();
    }
}
