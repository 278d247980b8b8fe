/*
 * List adapter for announcements that shows a title and publish time, with read items in a lighter
 * colour.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.util.ResourceHelper;

import java.util.List;

public class AnnouncementAdapter extends ArrayAdapter<Announcement> {

    public AnnouncementAdapter(Context context, List<Announcement> list) {
        super(context, ResourceHelper.getLayoutId(context, "cqsdk_notice_item"),
                ResourceHelper.getViewId(context, "sdk_tv_notice_title"), list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the row and puts toString() into the title view,
        // which the lines below overwrite.
        View row = super.getView(position, convertView, parent);
        Announcement a = getItem(position);
        TextView title = (TextView) row.findViewById(ResourceHelper.getViewId(getContext(), "sdk_tv_notice_title"));
        title.setText(a.title);
        // Read items use the lighter 0xff999999 and unread items the darker 0xff333333.
        title.setTextColor(a.haveRead ? 0xff999999 : 0xff333333);
        ((TextView) row.findViewById(ResourceHelper.getViewId(getContext(), "sdk_tv_notice_time"))).setText(a.pushed_at);
        return row;
    }
}
