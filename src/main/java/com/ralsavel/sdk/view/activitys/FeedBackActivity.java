/*
 * Feedback screen with three swipeable pages and a matching row of tab labels. Index i ties
 * together TITLES[i], TAB_IDS[i] and the i-th fragment added to the pager, so all three must stay
 * in the same order. Tapping a tab only moves the pager, and the page-change listener recolours
 * the tabs, so both paths end in the same colouring.
 */
package com.ralsavel.sdk.view.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.adpter.TabPagerAdapter;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.fragment.FaqFragment;
import com.ralsavel.sdk.view.fragment.FeedbackFragment;
import com.ralsavel.sdk.view.fragment.FeedbackListFragment;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends BaseActivity {
    /**
     * Used both as tab labels and as page titles for the adapter.
     */
    private static final String[] TITLES = {"意见反馈", "我的反馈", "常见问题"};
    private static final String[] TAB_IDS = {"sdk_tv_tab_feedback", "sdk_tv_tab_mine", "sdk_tv_tab_faq"};

    public ViewPager pager;
    /**
     * The third page, kept in a public field so it can be reached outside onCreate.
     */
    public FaqFragment mQuestionFragment;
    private final TextView[] tabs = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_feedback_activity"));
        mTitleBar.setTitle("意见反馈");
        pager = (ViewPager) findViewById(ResourceHelper.getViewId(this, "sdk_vp_feedback"));

        mQuestionFragment = new FaqFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new FeedbackFragment());
        fragments.add(new FeedbackListFragment());
        fragments.add(mQuestionFragment);
        // With three pages, a limit of 2 keeps every fragment alive whichever page is showing, so
        // switching tabs does not recreate them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, TITLES));

        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i] = (TextView) findViewById(ResourceHelper.getViewId(this, TAB_IDS[i]));
            tabs[i].setText(TITLES[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; recolouring comes from onPageSelected.
                    pager.setCurrentItem(index);
                }
            });
        }
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The first page is shown without onPageSelected firing, so the first tab is coloured by
        // hand.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab gets the highlight colour and the others grey.
            tabs[i].setTextColor(Color.parseColor(i == position ? "#86bf13" : "#666666"));
        }
    }
}
