/*
 * Displays orders filtered by status; it does not load data itself but is fed through
 * filterOrders. filterOrders rebuilds the orders list that TradeAdapter displays and notifies the
 * adapter once it exists. When the view is built, an empty-state placeholder replaces the list if
 * no orders are held and MyTradeActivity.requesting is false.
 */
package com.ralsavel.sdk.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.Order;
import com.ralsavel.sdk.view.activitys.MyTradeActivity;
import com.ralsavel.sdk.view.adpter.TradeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示交易记录内容的Fragment
 */
public class TradeListFragment extends Fragment {
    private TradeAdapter tradeAdapter;
    private ListView listView;
    private int statusFilter = 0;// 0:全部,1:状态2或3,2:状态1或4
    /**
     * The same list is handed to TradeAdapter, and filterOrders clears and refills it in place.
     */
    private List<Order> orders = new ArrayList<>();
    Activity activity;
    ViewStub emptyStub;
    TextView emptyTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceHelper.getLayoutId(activity, "cqsdk_my_trade_list"), container, false);
        listView = (ListView) view.findViewById(ResourceHelper.getViewId(activity, "lv_trade"));
        emptyStub = (ViewStub) view.findViewById(ResourceHelper.getViewId(activity, "sdk_stub_empty"));
        // This check runs only when the view is created; filterOrders does not change the
        // visibility set here.
        if (orders.size() == 0 && !MyTradeActivity.requesting) {
            emptyStub.inflate();
            emptyTip = (TextView) view.findViewById(ResourceHelper.getViewId(activity, "sdk_stub_empty_tip"));
            listView.setVisibility(View.GONE);
            emptyTip.setText("您还没有交易记录！");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tradeAdapter = new TradeAdapter(activity, orders);
        listView.setAdapter(tradeAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Rebuilds orders from tempOrders: type 0 keeps all, 1 keeps status 2 or 3, and 2 keeps status
     * 1 or 4. For example, statuses [1,2,3,4,2] with type 1 give [2,3,2], and any other type
     * leaves the list empty.
     */
    public void filterOrders(int filterType, List<Order> tempOrders) {
        this.statusFilter = filterType;
        orders.clear();
        switch (filterType) {
            case 0:
                orders.addAll(tempOrders);
                break;
            case 1:
                for (int i = 0; i < tempOrders.size(); i++) {
                    if (tempOrders.get(i).status == 2 || tempOrders.get(i).status == 3) {
                        orders.add(tempOrders.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < tempOrders.size(); i++) {
                    if (tempOrders.get(i).status == 1 || tempOrders.get(i).status == 4) {
                        orders.add(tempOrders.get(i));
                    }
                }
                break;
        }
        // tradeAdapter is created in onActivityCreated; if this runs earlier, the list is still
        // updated and the adapter picks it up when it is built.
        if (tradeAdapter != null) {
            tradeAdapter.notifyDataSetChanged();
        }
    }

}
