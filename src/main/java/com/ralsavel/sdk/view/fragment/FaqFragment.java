/*
 * Shows a paged list of FAQ questions in a pull-to-refresh list, ten per page. pageIndex is the
 * shared page cursor: refresh resets it to 1, load-more increments it, and loadQuestions fetches
 * the page it names. Page 1 replaces the list, and any other page is appended. A failed load-more
 * steps the cursor back, so the next attempt asks for the same page. context is set in onAttach,
 * which runs before onCreateView resolves view ids with it.
 */
package com.ralsavel.sdk.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.Question;
import com.ralsavel.sdk.view.adpter.QuestionAdapter;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.pullable.PullToRefreshLayout;
import com.ralsavel.sdk.view.widget.pullable.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {

    private PullableListView listView;
    /**
     * Shared by reference with the adapter, so it is mutated in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<Question> questionList = new ArrayList<>();
    private Context context;
    private PullToRefreshLayout refreshLayout;
    private QuestionAdapter adapter;
    /**
     * Only the first load shows the blocking loading dialog; later loads rely on the pull layout's
     * own indicators.
     */
    private boolean firstLoad = true;
    private int pageIndex = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId(getActivity(), "cqsdk_faq_list"), null);
        initViews(rootView);
        // Fetches page 1 as soon as the view is built.
        loadQuestions();
        return rootView;
    }

    private void initViews(View view) {
        refreshLayout = (PullToRefreshLayout) view.findViewById(ResourceHelper.getViewId(context, "refresh_view"));//刷新、加载更多控件
        refreshLayout.setOnRefreshListener(this);//刷新、加载更多监听
        listView = (PullableListView) view.findViewById(ResourceHelper.getViewId(context, "lv_trade"));
        // Kept equal to the pagesize of 10 sent in loadQuestions.
        listView.setPageSize(10);
        adapter = new QuestionAdapter(getActivity(), questionList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * 加载常见问题(当前页)
     */
    public void loadQuestions() {
        if (firstLoad) {
            Loading.show(context);
            firstLoad = false;
        }
        RequestParams params = new RequestParams();
        params.put("page", pageIndex);
        params.put("pagesize", 10);
        ApiClient.getInstance().getQuestions(params, new HttpCallback<List<Question>>() {
            @Override
            public void onSuccess(List<Question> result) {
                Loading.dismiss();
                // Page 1 clears the existing items before appending, so a refresh replaces the
                // list instead of duplicating it.
                if (pageIndex == 1) {
                    questionList.clear();
                    refreshLayout.refreshFinish(0);
                } else {
                    refreshLayout.loadmoreFinish(0);
                }
                questionList.addAll(result);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpError error) {
                // Example: load-more moved pageIndex from 2 to 3, and the request fails; pageIndex
                // drops back to 2, so the next pull requests page 3 again.
                if (pageIndex != 1) {
                    pageIndex--;
                    refreshLayout.loadmoreFinish(1);
                } else {
                    refreshLayout.refreshFinish(1);
                }
                Loading.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        pageIndex = 1;
        loadQuestions();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        pageIndex++;
        loadQuestions();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 进入常见问题页面,统计该页面阅读次数
        Logger.d("FAQFragment==》",isVisibleToUser+"");
        // A page view is counted only when the fragment becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            EventTracker.trackPage("questions");
        }
    }
}
