/*
 * Lists the user's feedback records, one row per FeedbackInfo, showing its content, a coloured
 * status label and the last update time. The list passed in is kept by reference and read on every
 * bind.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.FeedbackInfo;

import java.util.List;

public class MyQuestionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<FeedbackInfo> infos;
	private Context context;

	public MyQuestionAdapter(Context context, List<FeedbackInfo> infos) {
		this.inflater = LayoutInflater.from(context);
		this.infos = infos;
		this.context = context;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return getFeedbackInfo(position);
	}

	/**
	 * Typed accessor that getItem delegates to; an out-of-range index throws, as List.get does.
	 */
	public FeedbackInfo getFeedbackInfo(int index) {
		return infos.get(index);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		FeedbackInfo feedbackInfo = getFeedbackInfo(position);
		// Views are looked up once per inflated row and reused through the holder tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(ResourceHelper.getLayoutId(context, "cqsdk_my_question_list_item"), null);
			viewHolder.content = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_tv_my_question_content"));
			viewHolder.status = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_tv_my_question_status"));
			viewHolder.time = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_tv_my_question_time"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 设置bean数据到控件
		viewHolder.content.setText(feedbackInfo.content);
		String cStatus = feedbackInfo.status;// 当前状态
		// Three known status strings map to a label and a colour; comparing with the literal first
		// keeps a null status in the final branch.
		if ("over".equals(cStatus)) {
			viewHolder.status.setTextColor(Color.parseColor("#cccccc"));
			viewHolder.status.setText("已结束");
		} else if ("replied".equals(cStatus)) {
			viewHolder.status.setTextColor(Color.parseColor("#fe9218"));
			viewHolder.status.setText("已回复");
		} else if ("needreply".equals(cStatus)) {
			viewHolder.status.setTextColor(Color.parseColor("#86bf13"));
			viewHolder.status.setText("等待回复");
		} else {
			// Any other status, including null, shows an empty label.
			viewHolder.status.setText("");
		}
		viewHolder.content.setText(feedbackInfo.content);
		// A fixed prefix followed by updated_at exactly as given.
		viewHolder.time.setText("最后更新时间："+feedbackInfo.updated_at);

		return convertView;
	}

	final class ViewHolder {
		// 内容
		TextView content;
		// 状态
		TextView status;
		// 时间
		TextView time;
	}

}
