/*
 * Order history screen that fetches every order in one request and then shows three tabs built
 * from that list. Each tab is a TradeListFragment given its index and the full list to filter. The
 * pager adapter is rebuilt after each load, on success or failure. The static requesting flag is
 * true from the start of the request until either callback runs.
 */
package com.ralsavel.sdk.view.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.model.Order;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.adpter.TabPagerAdapter;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.fragment.TradeListFragment;
import com.ralsavel.sdk.view.widget.Loading;

import java.util.ArrayList;
import java.util.List;

public class MyTradeActivity extends BaseActivity {
    /**
     * Static, so it is shared by all instances and can be read without one.
     */
    public static boolean requesting;

    private static final String[] TITLES = {"全部", "成功", "不成功"};
    private static final String[] TAB_IDS = {"sdk_tv_tab_all", "sdk_tv_tab_success", "sdk_tv_tab_fail"};

    private ViewPager pager;
    private final TextView[] tabs = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_my_trade"));
        mTitleBar.setTitle("我的订单");
        pager = (ViewPager) findViewById(ResourceHelper.getViewId(this, "sdk_vp_trade"));
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i] = (TextView) findViewById(ResourceHelper.getViewId(this, TAB_IDS[i]));
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recolours directly as well as through onPageSelected, because onPageSelected
                    // does not fire when the tapped page is already current.
                    pager.setCurrentItem(index);
                    selectTab(index);
                }
            });
        }
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(0);
        loadOrders();
        EventTracker.trackPage("my_trade");
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab gets the highlight colour and the others grey; both are ARGB values
            // with full alpha.
            tabs[i].setTextColor(i == index ? 0xff86bf13 : 0xff666666);
        }
    }

    private void loadOrders() {
        requesting = true;
        Loading.show(this, false);
        // Sends no parameters and fetches all orders; the split into tabs happens on the device.
        ApiClient.getInstance().getOrderList(new RequestParams(), new HttpCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                requesting = false;
                Loading.dismiss();
                // A null list is treated as empty.
                showOrders(orders == null ? new ArrayList<Order>() : orders);
            }

            @Override
            public void onFailure(HttpError error) {
                requesting = false;
                disposeDataError(error);
                // On failure each tab is still built, with an empty list.
                showOrders(new ArrayList<Order>());
            }
        });
    }

    private void showOrders(List<Order> orders) {
        // The response can arrive after the user has left; returning then avoids building
        // fragments for a finishing Activity.
        if (isFinishing()) {
            return;
        }
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            TradeListFragment fragment = new TradeListFragment();
            // Index i selects each fragment's filter, with 0, 1 and 2 following TITLES order.
            fragment.filterOrders(i, orders);
            fragments.add(fragment);
        }
        // Each load replaces the previous adapter with a new one.
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, TITLES));
        // Re-applies the highlight to the page the pager reports after the adapter swap.
        selectTab(pager.getCurrentItem());
    }
}
