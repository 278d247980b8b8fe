/*
 * Turns a list of feedback records into a chat-style list. Each record yields one text row if it
 * has content, plus one image row per comma-separated file URL, and all of these rows share the
 * record's id and time. Rows from staff (non-zero operator_id) use the left bubble layout, and the
 * user's own rows use the right one with the avatar from UserInfoStore. A timestamp is shown on
 * the first row, on any row ten minutes or more after the previous one, and on any row whose time
 * fails to parse; a parsed decision is cached per row. Tapping an image opens ImagePagerActivity
 * on every image URL in the list, starting at the tapped one.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavel.sdk.image.ImageUtil;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.model.FeedbackMessage;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.widget.photoview.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackConversationAdapter extends BaseAdapter {

    private Context context;
    /**
     * Flattened rows built by buildMessages; positions in getView, getItem and the image click
     * handler all index this list.
     */
    private List<FeedbackMessage> messages;
    /**
     * Caches the show/hide time decision per row (id + created_at + position), so scrolling back
     * does not re-parse dates. Rows built from the same FeedbackInfo still get a decision each.
     */
    private Map<String, Boolean> timeShownMap;
    /**
     * Pattern that created_at must match for the ten-minute comparison; it is used only from
     * getView.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Read once in the constructor, so an avatar changed afterwards is not picked up by this
     * adapter.
     */
    private String userAvatar;

    /**
     * Values 0 to 3 are the view type ids returned by getItemViewType, and they must stay below
     * getViewTypeCount, which is 4.
     */
    private enum MsgViewType {
        ComeText(0),
        ToText(1),
        ComeImage(2),
        ToImage(3);

        int value;

        MsgViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public FeedbackConversationAdapter(Context context, List<FeedbackInfo> list) {
        super();
        this.context = context;
        // UserInfoStore must already hold a user here, since its avatar is read directly.
        UserInfo userInfo = UserInfoStore.getInstance().getUserInfo();
        this.userAvatar = userInfo.avatar;
        this.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.timeShownMap = new HashMap<>();

        messages = new ArrayList<>();
        buildMessages(list);
    }

    private void buildMessages(List<FeedbackInfo> list) {
        // Clearing first makes setData replace the rows rather than append to them.
        messages.clear();
        FeedbackMessage msg;
        for (FeedbackInfo info : list) {
            if (!TextUtils.isEmpty(info.content)) {
                msg = new FeedbackMessage();
                msg.id = info.id;
                msg.created_at = info.created_at;
                msg.status = info.status;
                msg.operator = info.operator;
                msg.sysMsg = info.operator_id != 0;
                msg.content = info.content;
                messages.add(msg);
            }

            if (!TextUtils.isEmpty(info.files)) {
                // Example: content "hi" with files "a.png,b.png" produces three rows in order, the
                // text, then a.png, then b.png, all with the same id and created_at.
                String[] urls = info.files.split(",");
                for (String imgUrl : urls) {
                    msg = new FeedbackMessage();
                    msg.id = info.id;
                    msg.created_at = info.created_at;
                    msg.status = info.status;
                    msg.operator = info.operator;
                    msg.sysMsg = info.operator_id != 0;
                    // Content stays null so that TextUtils.isEmpty(content) identifies this as an
                    // image row throughout the adapter.
                    msg.content = null;
                    msg.imgUrl = imgUrl;
                    messages.add(msg);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        FeedbackMessage msg = messages.get(position);
        MsgViewType msgViewType;
        // The type comes from sysMsg and from whether content is empty, the same two tests
        // createItemView uses to choose layouts, so a recycled view always has the shape its row
        // needs.
        if (TextUtils.isEmpty(msg.content)) {
            msgViewType = msg.sysMsg ? MsgViewType.ComeText : MsgViewType.ToText;
        } else {
            msgViewType = msg.sysMsg ? MsgViewType.ComeImage : MsgViewType.ToImage;
        }
        return msgViewType.getValue();
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FeedbackMessage msg = messages.get(position);

        ViewHolder holder;
        // A view is inflated only when none is recycled; the view-type split ensures a recycled
        // one already has the right bubble side and text or image slot.
        if (convertView == null) {
            convertView = createItemView(msg);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_sendTime"));
            holder.content = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_content"));
            holder.image = (ImageView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_imageView"));
            holder.avatar = (ImageView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_avatar"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the user's own rows load an avatar here.
        if (!msg.sysMsg) {
            ImageLoader.getInstance().displayImage(userAvatar, holder.avatar);
        }

        // The first row always shows its time.
        if (position == 0) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(msg.created_at);
        } else {
            // The key joins id, created_at and position; for example id 12, created_at "X" and
            // position 3 give "12X#3".
            Boolean value = timeShownMap.get(msg.id + msg.created_at + "#" + position);
            Logger.debug("value: " + value);
            if (value != null) {
                if (value) {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(msg.created_at);
                } else {
                    holder.time.setVisibility(View.GONE);
                }
            } else {
                try {
                    FeedbackMessage lastMsg = (FeedbackMessage) getItem(position - 1);

                    // Both times are parsed with timeFormat, and the gap to the previous row
                    // decides visibility.
                    long lastTimeMillis = timeFormat.parse(lastMsg.created_at).getTime();
                    long curTimeMillis = timeFormat.parse(msg.created_at).getTime();

                    //最近10分钟的只显示时间一次
                    if (curTimeMillis - lastTimeMillis < 10 * 60 * 1000) {
                        // Example: a previous row at 10:00:00 and this one at 10:09:59 differ by
                        // 599000 ms, under 600000, so the time is hidden; at 10:10:00 it would be
                        // shown. The decision is stored so later binds skip the parsing.
                        holder.time.setVisibility(View.GONE);
                        timeShownMap.put(msg.id + msg.created_at + "#" + position, false);
                    } else {
                        holder.time.setVisibility(View.VISIBLE);
                        holder.time.setText(msg.created_at);
                        timeShownMap.put(msg.id + msg.created_at + "#" + position, true);
                    }
                } catch (ParseException e) {
                    // A parse failure shows the raw string and caches nothing, so parsing is tried
                    // again on the next bind.
                    Logger.debug("format error");
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(msg.created_at);
                }
            }

        }

        // Image rows get a new click listener on each bind, capturing this row's position.
        if (TextUtils.isEmpty(msg.content)) {
            ImageUtil.display(holder.image, msg.imgUrl, ResourceHelper.getDrawableId(context, "cqsdk_conversation_default"));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Image URLs are gathered across all rows at click time, so the pager sees the
                    // list as it is now.
                    List<String> allImgUrls = new ArrayList<>();
                    for (int i = 0; i < messages.size(); i++) {
                        FeedbackMessage currentMsg = messages.get(i);
                        if (!TextUtils.isEmpty(currentMsg.imgUrl)) {
                            allImgUrls.add(currentMsg.imgUrl);
                        }
                    }
                    int startPos = 0;
                    // The start index is the first URL equal to the tapped one, so with duplicate
                    // URLs the pager opens at the first match; 0 is the fallback.
                    for (int i = 0; i < allImgUrls.size(); i++) {
                        if (allImgUrls.get(i).equals(messages.get(position).imgUrl)) {
                            startPos = i;
                            break;
                        }
                    }
                    openImagePager(startPos, allImgUrls.toArray(new String[allImgUrls.size()]));
                }
            });

        } else {
            holder.content.setText(msg.content);
        }

        return convertView;
    }

    /**
     * Builds the bubble (left for staff, right for the user) and puts one image or text body into
     * its content slot.
     */
    public View createItemView(FeedbackMessage msg) {
        View v;
        LinearLayout contentLayout;
        if (msg.sysMsg) {
            v = View.inflate(context, ResourceHelper.getLayoutId(context, "cqsdk_chat_item_base_left"), null);
            contentLayout = (LinearLayout) v.findViewById(ResourceHelper.getViewId(context, "sdk_contentLayout"));
        } else {
            v = View.inflate(context, ResourceHelper.getLayoutId(context, "cqsdk_chat_item_base_right"), null);
            contentLayout = (LinearLayout) v.findViewById(ResourceHelper.getViewId(context, "sdk_contentLayout"));
        }

        // Emptied before the body is added, so the slot ends up holding only that body.
        contentLayout.removeAllViews();

        View itemView;
        if (TextUtils.isEmpty(msg.content)) {
            // Inflated with the parent for its layout params but attached by the explicit addView
            // below.
            itemView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "cqsdk_chat_item_image"), contentLayout, false);
        } else {
            itemView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "cqsdk_chat_item_text"), contentLayout, false);
        }

        contentLayout.addView(itemView);

        return v;
    }

    /**
     * 打开图片查看器
     *
     * @param position  初始显示的图片下标
     * @param imageUrls 此client内容图片的url
     */
    private void openImagePager(int position, String[] imageUrls) {
        Intent imagePagerIntent = new Intent(context, ImagePagerActivity.class);
        imagePagerIntent.putExtra("image_urls", imageUrls);
        imagePagerIntent.putExtra("image_index", position);
        context.startActivity(imagePagerIntent);

    }

    /**
     * Rebuilds the rows from the new records and refreshes; timeShownMap is kept, so its
     * position-keyed entries carry over.
     */
    public void setData(List<FeedbackInfo> list) {
        buildMessages(list);
        notifyDataSetChanged();
    }

    /**
     * Holds the four slots, looked up once per inflated view and reused through the view tag.
     */
    static class ViewHolder {
        TextView time;
        TextView content;
        ImageView image;
        ImageView avatar;
    }

}
