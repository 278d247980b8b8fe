/*
 * Drop-down popup that lists saved accounts by user name. The caller supplies the list and an item
 * click listener, and a touch outside closes the popup.
 */
package com.ralsavel.sdk.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsavel.sdk.model.UserBaseInfo;
import com.ralsavel.sdk.util.ResourceHelper;

import java.util.List;

public class AccountPopup extends PopupWindow {
    private final ListView listView;

    public AccountPopup(Activity activity, List<UserBaseInfo> users) {
        super(activity);
        // The inflated layout's root must be the ListView itself, because it is cast directly.
        listView = (ListView) activity.getLayoutInflater().inflate(ResourceHelper.getLayoutId(activity, "cqsdk_account_popup"), null);
        listView.setAdapter(new ArrayAdapter<UserBaseInfo>(activity, ResourceHelper.getLayoutId(activity, "cqsdk_account_item"),
                ResourceHelper.getViewId(activity, "sdk_tv_account"), users) {
            // ArrayAdapter would show each item's toString(); this replaces that with the user
            // name on the row the superclass inflated or recycled.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(getItem(position).getUserName());
                return tv;
            }
        });
        setContentView(listView);
        // Sized to its content in both directions.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable, together with a background drawable, lets a touch
        // outside dismiss the popup; 0xffffffff is opaque white.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
    }

    /**
     * Forwards to the list; positions follow the order of the users list passed to the
     * constructor.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
