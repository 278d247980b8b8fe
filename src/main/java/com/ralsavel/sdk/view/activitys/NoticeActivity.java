/*
 * Shows a paged list of announcements with pull-to-refresh and load-more, fetching ten per page
 * through ApiClient and merging a read-state list kept in CacheStore under
 * "notice_have_read_cache". The shared page counter drives both the request and how its response
 * is applied: page 1 clears and replaces the list, later pages append. Tapping an item opens
 * NoticeDetailActivity with its id, marks it read in memory and in the cache, and reports position
 * zero to AnnouncementDialog as the top announcement. When a load leaves the list empty, the
 * refresh layout is hidden and the empty-state stub is inflated.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.CacheStore;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.adpter.AnnouncementAdapter;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.pullable.PullToRefreshLayout;
import com.ralsavel.sdk.view.widget.pullable.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Class: NoticeActivity
 * @Description: 公告列表Activity
 */
public class NoticeActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

    private PullableListView listView;//公告列表
    private PullToRefreshLayout ptrl;//下拉刷新

    /**
     * Backing list handed to the adapter and changed in place, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<Announcement> mAnnouncementList = new ArrayList<>();
    /**
     * Makes the blocking Loading indicator appear only for the first request; later refreshes and
     * load-more requests run without it.
     */
    private boolean isFirstIn = true;
    /**
     * 1-based page of the latest request; the callback reads it to choose clear-and-replace or
     * append, and to pick refreshFinish or loadmoreFinish.
     */
    private int page = 1;
    /**
     * Sent as "pagesize" and also given to the list view, so both use the same page size.
     */
    private static final int pageSize = 10;

    private AnnouncementAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_notice"));
        initView();
        initListView();
        getNoticeListApi();

        EventTracker.trackPage("push_list");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    ViewStub emptyStub;
    TextView emptyTip;

    /**
     * Inflates the empty-state stub; once inflated, the stub is replaced in the view hierarchy and
     * can no longer be found by its id, so this works only on its first call.
     */
    public void showEmptyView() {
        emptyStub = (ViewStub) findViewById(ResourceHelper.getViewId(this, "sdk_stub_empty"));
        emptyStub.inflate();
        emptyTip = (TextView) findViewById(ResourceHelper.getViewId(this,"sdk_stub_empty_tip"));
        emptyTip.setText("暂无公告");
    }

    private void initView() {
        mTitleBar.setTitle(getString(ResourceHelper.getStringId(this, "cqsdk_all_name")));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 初始化公告列表
     */
    private void initListView() {
        ptrl = (PullToRefreshLayout) findViewById(ResourceHelper.getViewId(this, "refresh_view"));
        ptrl.setOnRefreshListener(this);
        listView = (PullableListView) findViewById(ResourceHelper.getViewId(this, "content_view"));
        listView.setPageSize(pageSize);
        adapter = new AnnouncementAdapter(this, mAnnouncementList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                // The id goes under the "id" extra, which NoticeDetailActivity reads with
                // getIntExtra.
                intent.putExtra("id", mAnnouncementList.get(position).id);
                startActivity(intent);

                //设置已读
                mAnnouncementList.get(position).haveRead = true;
                adapter.notifyDataSetChanged();

                List<String> nos = (List<String>) CacheStore.read("notice_have_read_cache");
                if (nos == null) {
                    nos = new ArrayList<>();
                }
                // Stored as a string via + "" because onSuccess compares cached entries against id
                // + "". Tapping the same item again appends a duplicate, which only makes the
                // later match run twice.
                nos.add(mAnnouncementList.get(position).id + "");
                CacheStore.save("notice_have_read_cache", nos);

                //判断是否是置顶
                if (position == 0) {
                    AnnouncementDialog.onTopAnnouncementRead(mAnnouncementList.get(0));
                }
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Resetting to 1 makes the callback clear the list instead of appending.
        page = 1;
        getNoticeListApi();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Advanced before the request; onFailure rolls it back.
        page++;
        getNoticeListApi();
    }

    private void getNoticeListApi() {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("pagesize", pageSize);
        if (isFirstIn) {
            Loading.show(this);
            isFirstIn = false;
        }
        ApiClient.getInstance().getNoticeList(params, new HttpCallback<List<Announcement>>() {
            @Override
            public void onSuccess(List<Announcement> announcementList) {
                Loading.dismiss();
                // For page 1, the list is cleared right before addAll, so a refresh replaces the
                // contents. Code 0 marks success for the refresh and load-more indicators, and
                // onFailure passes 1.
                if (page == 1) {
                    mAnnouncementList.clear();
                    ptrl.refreshFinish(0);
                } else {
                    ptrl.loadmoreFinish(0);
                }

                // Each cached id is compared with each fetched item. For example, cache ["5","9"]
                // and a page with ids 3, 5, 7 mark only item 5 as read. The cost is cache size
                // times page size.
                List<String> nos = (List<String>) CacheStore.read("notice_have_read_cache");
                if (nos != null) {
                    //设置已读
                    for (int i = 0; i < nos.size(); i++) {
                        for (int j = 0;j<announcementList.size();j++){
                            if (nos.get(i).equals(announcementList.get(j).id+"")){
                                announcementList.get(j).haveRead = true;
                            }

                        }
                    }
                }

                mAnnouncementList.addAll(announcementList);
                adapter.notifyDataSetChanged();
                // Checked after merging, so an empty later page never triggers the empty state
                // while earlier items remain.
                if (mAnnouncementList.size() == 0) {
                    ptrl.setVisibility(View.GONE);
                    showEmptyView();
                }

            }

            @Override
            public void onFailure(HttpError error) {
                // Rolling back means the next load-more asks for the same page again. For example,
                // a failed page 3 sets page to 2, and the next load-more requests page 3.
                if (page != 1) {
                    page--;
                    ptrl.loadmoreFinish(1);
                } else {
                    ptrl.refreshFinish(1);
                }
                disposeDataError(error);
            }
        });
    }


}
