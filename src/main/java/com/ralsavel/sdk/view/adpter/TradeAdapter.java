/*
 * List adapter for orders that shows the name, the amount with a unit suffix, the creation time
 * and a status label.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsavel.sdk.model.Order;
import com.ralsavel.sdk.util.ResourceHelper;

import java.util.List;

public class TradeAdapter extends ArrayAdapter<Order> {
    /**
     * Indexed by order.status; index 0 is an empty placeholder so that codes 1 to 4 map directly.
     */
    private static final String[] STATUS = {"", "未支付", "支付成功", "已发货", "支付失败"};

    public TradeAdapter(Context context, List<Order> list) {
        super(context, ResourceHelper.getLayoutId(context, "cqsdk_trade_item"),
                ResourceHelper.getViewId(context, "sdk_tv_trade_name"), list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Order order = getItem(position);
        text(row, "sdk_tv_trade_name", order.wares_name);
        // Appends a fixed unit suffix to spend.
        text(row, "sdk_tv_trade_money", order.spend + "元");
        text(row, "sdk_tv_trade_time", order.created_at);
        // Codes outside 1 to 4 show blank instead of indexing past the array: status 2 gives
        // STATUS[2], while status 0 or 5 gives "".
        text(row, "sdk_tv_trade_status", order.status >= 1 && order.status <= 4 ? STATUS[order.status] : "");
        return row;
    }

    /**
     * Resolves the view id by name on each call; if the row layout lacks that id, findViewById
     * returns null.
     */
    private void text(View row, String id, String value) {
        ((TextView) row.findViewById(ResourceHelper.getViewId(getContext(), id))).setText(value);
    }
}
