/*
 * Sets a new password after recovery, with the layout chosen by the "from" extra. In FROM_MOBILE
 * mode it posts the twice-typed password and the code from the previous screen to resetPassword.
 * In FROM_EMAIL mode it only shows the email address, and its button leaves through
 * exitSDKActivity.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.view.base.BaseActivity;

public class RetrievePwdSetActivity extends BaseActivity {

	public static final int FROM_MOBILE = 1;
	public static final int FROM_EMAIL = 2;

	private int from;
	private Intent intent;
	private String code;

	private Button btn_finish;
	private EditText et_pwd;
	private EditText et_re_pwd;

	private TextView sdk_tv_mail_title;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		// When the "from" extra is missing, the screen falls back to the mobile layout.
		from = intent.getIntExtra("from", FROM_MOBILE);
		code = intent.getStringExtra("code");
		// Only the mobile layout looks up the password fields. In email mode et_pwd and et_re_pwd
		// stay null, and the click handler reads them only in its mobile branch.
		if (from == FROM_MOBILE) {
			setContentView(ResourceHelper.getLayoutId(this, "cqsdk_view_retrieve_pwd_confirm"));
			btn_finish = (Button) findViewById(ResourceHelper.getViewId(this, "btn_finish"));
			et_pwd = (EditText) findViewById(ResourceHelper.getViewId(this, "et_new_pwd"));
			et_re_pwd = (EditText) findViewById(ResourceHelper.getViewId(this, "et_new_pwd_confirm"));
		} else if (from == FROM_EMAIL) {
			setContentView(ResourceHelper.getLayoutId(this, "cqsdk_view_retrieve_pwd_mail_confirm"));
			btn_finish = (Button) findViewById(ResourceHelper.getViewId(this, "btn_finish"));
			sdk_tv_mail_title = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_mail_title"));

			sdk_tv_mail_title.setText(intent.getStringExtra("email"));
		}
		mTitleBar.setTitle("找回密码");

		btn_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (from == FROM_MOBILE) {
					final String pwd = et_pwd.getText().toString();
					String rePwd = et_re_pwd.getText().toString();
					// Only equality is checked, so matching entries, two empty ones included, go
					// straight to the request.
					if (!pwd.equals(rePwd))
						ToastUtil.show("两次密码不一致");
					else {
						RequestParams params = new RequestParams();
						params.put("new_password", pwd);
						params.put("code", code);
						ApiClient.getInstance().resetPassword(params,new HttpCallback<Object>() {
							@Override
							public void onSuccess(Object result) {
								ToastUtil.show("密码已重置，请使用新密码登录");
								// Leaves through exitSDKActivity, the same exit the email branch
								// uses.
								exitSDKActivity();
							}

							@Override
							public void onFailure(HttpError error) {
								disposeDataError(error);
							}
						});
					}
				} else if (from == FROM_EMAIL) {
					exitSDKActivity();
				}
			}
		});
	}
}
