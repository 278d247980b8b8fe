/*
 * Shows one feedback thread, fetched by the id passed in the operator_id extra, and lets the user
 * reply unless the thread status is "over". A reply goes through SubmitFeedbackActivity. When that
 * returns RESULT_OK, the thread is fetched again and this screen reports RESULT_OK to its own
 * caller. The list adapter is created on the first successful load and refilled on later ones.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.adpter.FeedbackConversationAdapter;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

import java.util.ArrayList;
import java.util.List;

public class FeedbackConversationActivity extends BaseActivity {
    /**
     * Ties the reply screen's result back to this screen in onActivityResult.
     */
    private static final int REQUEST_REPLY = 1;

    private int id;
    private ListView listView;
    private FeedbackConversationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_feedback_conversation"));
        mTitleBar.setTitle("我的反馈");
        // -1 when the extra is absent; the value is sent to the server as it is.
        id = getIntent().getIntExtra("operator_id", -1);
        String status = getIntent().getStringExtra("feed_back_status");

        listView = (ListView) findViewById(ResourceHelper.getViewId(this, "sdk_lv_conversation"));
        Button reply = (Button) findViewById(ResourceHelper.getViewId(this, "sdk_btn_reply"));
        // A closed thread hides the reply button; its listener is still set but cannot be tapped
        // while the button is hidden.
        if ("over".equals(status)) {
            reply.setVisibility(View.GONE);
        }
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackConversationActivity.this, SubmitFeedbackActivity.class);
                // Passes the same thread id on, so the reply belongs to this thread.
                intent.putExtra("operator_id", id);
                startActivityForResult(intent, REQUEST_REPLY);
            }
        });
        loadConversation();
    }

    private void loadConversation() {
        Loading.show(this);
        ApiClient.getInstance().getFeedbackDetail(new RequestParams().put("id", id), new HttpCallback<List<FeedbackInfo>>() {
            @Override
            public void onSuccess(List<FeedbackInfo> data) {
                Loading.dismiss();
                // A null list from the server is treated as empty.
                List<FeedbackInfo> list = data != null ? data : new ArrayList<FeedbackInfo>();
                // Reloads refill the existing adapter, so the ListView stays bound to one adapter
                // instance.
                if (adapter == null) {
                    adapter = new FeedbackConversationAdapter(context, list);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setData(list);
                }
                // Scrolls to the last item in the list, the newest entry.
                listView.setSelection(adapter.getCount() - 1);
            }

            @Override
            public void onFailure(HttpError error) {
                disposeDataError(error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REPLY && resultCode == RESULT_OK) {
            loadConversation();
            // This screen's caller also receives RESULT_OK when this screen finishes.
            setResult(RESULT_OK);
        }
    }
}
