/*
 * List adapter for payment options that shows each option's name.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsavel.sdk.model.PayTypeInfo;
import com.ralsavel.sdk.util.ResourceHelper;

import java.util.List;

public class PayTypeAdapter extends ArrayAdapter<PayTypeInfo.PaycontrollBean> {

    public PayTypeAdapter(Context context, List<PayTypeInfo.PaycontrollBean> list) {
        super(context, ResourceHelper.getLayoutId(context, "cqsdk_pay_type_item"),
                ResourceHelper.getViewId(context, "sdk_tv_pay_type_name"), list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the row and fills the name view with toString();
        // setText then replaces that with getName().
        View cell = super.getView(position, convertView, parent);
        ((TextView) cell.findViewById(ResourceHelper.getViewId(getContext(), "sdk_tv_pay_type_name")))
                .setText(getItem(position).getName());
        return cell;
    }
}
