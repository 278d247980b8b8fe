/*
 * Shows feedback items fetched from ApiClient page by page in a pull-to-refresh list, and opens
 * FeedbackConversationActivity for a tapped row. currentPage drives every request: pull-down
 * resets it to 1, load-more advances it, and the callback replaces the list for page 1 or appends
 * to it otherwise. feedbackList is the same list MyQuestionAdapter holds, so the screen changes
 * when that list is modified and the adapter is notified. Together, firstLoad and isLoading decide
 * whether the blocking Loading indicator appears, across loadFeedbacks and setUserVisibleHint.
 */
package com.ralsavel.sdk.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.activitys.FeedbackConversationActivity;
import com.ralsavel.sdk.view.adpter.MyQuestionAdapter;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.pullable.PullToRefreshLayout;
import com.ralsavel.sdk.view.widget.pullable.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackListFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private MyQuestionAdapter adapter;
    /**
     * firstLoad stays true until the fragment is first reported visible; isLoading is true from
     * the start of a request until its callback runs.
     */
    private boolean firstLoad = true, isLoading;
    /**
     * This is the instance the adapter is built with; it is cleared and refilled, never replaced,
     * so the adapter keeps seeing the current rows.
     */
    private List<FeedbackInfo> feedbackList = new ArrayList<FeedbackInfo>();
    private ViewStub emptyStub;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // activity is assigned in onAttach, which runs before onCreateView, so it is already set
        // here.
        rootView = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId(activity, "cqsdk_my_question_list"), null);
        emptyStub = (ViewStub) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_stub_empty"));
        initViews(rootView);
        loadFeedbacks();
        return rootView;
    }

    private Activity activity;

    private void initViews(View root) {
        refreshLayout = (PullToRefreshLayout) root.findViewById(ResourceHelper.getViewId(activity, "refresh_view"));
        refreshLayout.setOnRefreshListener(this);
        listView = (PullableListView) root.findViewById(ResourceHelper.getViewId(activity, "lv_trade"));
        // Page size 10 matches the pagesize sent in loadFeedbacks; the two must change together.
        listView.setPageSize(10);
        adapter = new MyQuestionAdapter(activity, feedbackList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                FeedbackInfo info = feedbackList.get(position);
                Intent intent = new Intent(activity, FeedbackConversationActivity.class);
                intent.putExtra("operator_id", info.id);
                intent.putExtra("feed_back_status", info.status);
                // Request code 100 is what onActivityResult checks to trigger a reload.
                startActivityForResult(intent, 100);
                EventTracker.trackEvent("feedback_detail");
                // Only the top row, and only when its status is not "needreply", is passed to
                // AnnouncementDialog.
                if (position == 0 && !"needreply".equals(info.status)) {
                    AnnouncementDialog.onFeedbackOpened(info);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", requestCode + "==" + resultCode);
        // Reloads from page 1 only when the conversation screen returns RESULT_OK for request 100.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Resetting to page 1 makes the success callback clear the list, so the reload
            // replaces the rows instead of appending them.
            currentPage = 1;
            loadFeedbacks();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The page of the next request, starting at 1; onLoadMore advances it first, and onFailure
     * rolls it back.
     */
    private int currentPage = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public void loadFeedbacks() {
        isLoading = true;
        if (firstLoad) {
            // Only the first load blocks with Loading; later refreshes rely on the pull-to-refresh
            // header and footer.
            Loading.show(activity);
        }
        RequestParams params = new RequestParams();
        params.put("page", currentPage);
        params.put("pagesize", 10);
        ApiClient.getInstance().getFeedbackList(params, new HttpCallback<List<FeedbackInfo>>() {

            @Override
            public void onSuccess(List<FeedbackInfo> feedbackList) {
                isLoading = false;
                Loading.dismiss();
                // Page 1 means a refresh, so old rows are dropped and the refresh header is
                // closed; any other page closes the load-more footer instead.
                if (currentPage == 1) {
                    // The qualified name is needed because the callback parameter shadows the
                    // field.
                    FeedbackListFragment.this.feedbackList.clear();
                    refreshLayout.refreshFinish(0);
                } else {
                    refreshLayout.loadmoreFinish(0);
                }
                // The empty placeholder appears only when the response and the kept rows are both
                // empty, so an empty later page leaves the existing rows visible.
                if (feedbackList.size() == 0 && FeedbackListFragment.this.feedbackList.size() == 0) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyStub.inflate();
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    FeedbackListFragment.this.feedbackList.addAll(feedbackList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpError errObj) {
                isLoading = false;
                if (currentPage != 1) {
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page again; for example, a failed page 3 leaves currentPage at 2, and the
                    // next attempt requests 3.
                    currentPage--;
                    refreshLayout.loadmoreFinish(1);
                } else {
                    refreshLayout.refreshFinish(1);
                }
                Loading.dismiss();
            }
        });
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d("MyquestionFragment==》", isVisibleToUser + "");
        if (isVisibleToUser) {
            // If the first request is still running when the fragment first becomes visible,
            // Loading is shown now; clearing firstLoad keeps later visits and reloads from
            // blocking.
            if (isLoading && firstLoad)
                Loading.show(activity);
            firstLoad = false;
            EventTracker.trackPage("my_feed");
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        currentPage = 1;
        loadFeedbacks();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        currentPage++;
        loadFeedbacks();
    }


}
