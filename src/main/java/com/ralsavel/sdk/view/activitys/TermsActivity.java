/*
 * Shows the terms of service as rows built at runtime. Each title in one string array is paired
 * with the detail at the same index in another, and the pair is inflated into its own row.
 */
package com.ralsavel.sdk.view.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.base.BaseActivity;

public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayoutId(this, "cqsdk_view_terms"));
		
		mTitleBar.setTitle("用户服务条款");
		
		LinearLayout llContainer = (LinearLayout) findViewById(ResourceHelper.getViewId(this, "sdk_ll_container"));
		
		String[] arrTitle = getResources().getStringArray(ResourceHelper.getArrayId(this, "cqsdk_terms_title"));
		String[] arrDetail = getResources().getStringArray(ResourceHelper.getArrayId(this, "cqsdk_terms_detail"));
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The title array sets the row count, so the detail array needs at least as many entries.
		for(int i = 0; i < arrTitle.length; i++) {
			// Inflated against llContainer without attaching, so the row gets the container's
			// layout params. The addView call below then attaches it.
			View view = inflater.inflate(ResourceHelper.getLayoutId(this, "cqsdk_view_terms_item"), llContainer,false);
			TextView tvTitle = (TextView) view.findViewById(ResourceHelper.getViewId(this, "sdk_terms_title"));
			TextView tvDetail = (TextView) view.findViewById(ResourceHelper.getViewId(this, "sdk_terms_detail"));
			tvTitle.setText(arrTitle[i]);
			tvDetail.setText(arrDetail[i]);
			llContainer.addView(view);
		}
	}

}
