/*
 * Collects a phone number or an email for password recovery and, once the server accepts it, opens
 * RetrievePwdSetActivity with the code the server returns. Two header icons set isMobile and
 * choose which input block is visible, and the next button then checks the matching fields. A
 * successful SMS send stamps the static codeTime and tempAccount. checkCode then posts itself
 * through codeHandler once a second to count the send button down for 60 seconds. Because that
 * state is static, every instance of this screen shares it.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.util.RegexUtils;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

public class RetrievePwdActivity extends BaseActivity {

	private ImageView ivPhoneRetrieve;
	private ImageView ivEmailRetrieve;
	private LinearLayout llPhoneRetrieve;
	private LinearLayout llEmailRetrieve;

	/**
	 * Chooses the branch in the next button's handler: true checks the phone and code fields,
	 * false submits the email.
	 */
	private boolean isMobile = true;

	private Button btnNext;
	private EditText etPhoneNumber;
	private EditText etVerificationCode;

	private EditText etEmail;

	private Button btnSendVerificationCode;

	/**
	 * Time in milliseconds of the last successful code send, and checkCode measures its 60-second
	 * window from it. While it is 0 the elapsed time is huge, so checkCode takes the reset branch.
	 */
	public static long codeTime = 0;
	/**
	 * Phone number the last code was sent to. The first tick writes it back into the phone field,
	 * and it is cleared when the window ends.
	 */
	public static String tempAccount = "";
	/**
	 * Makes that write-back happen once per countdown rather than on every tick.
	 */
	public static boolean isSetAccounted = false;
	/**
	 * Each delayed message carries the button in obj, so every tick updates the same button.
	 * Returning false lets Handler fall through to its own handleMessage.
	 */
	private Handler codeHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			checkCode((Button) msg.obj);
			return false;
		}
	});

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayoutId(this, "cqsdk_view_retrieve_pwd"));
		mTitleBar.setTitle("找回密码");

		btnNext = (Button) findViewById(ResourceHelper.getViewId(this, "sdk_btn_next"));
		etPhoneNumber = (EditText) findViewById(ResourceHelper.getViewId(this, "sdk_et_phone_number"));

		etEmail = (EditText) findViewById(ResourceHelper.getViewId(this, "sdk_et_email"));
		etVerificationCode = (EditText) findViewById(ResourceHelper.getViewId(this, "sdk_et_verification_code"));
		btnSendVerificationCode = (Button) findViewById(ResourceHelper.getViewId(this, "sdk_btn_send_verification_code"));

		btnSendVerificationCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String phone = etPhoneNumber.getText().toString();
				if (!RegexUtils.isMobile(phone))
					ToastUtil.show("请输入正确的手机号");
				else {
					Loading.show(context, "验证码发送中...");
					ApiClient.getInstance().sendVerificationCode(new RequestParams().put("mobile", phone), new HttpCallback<Object>() {
						@Override
						public void onSuccess(Object result) {
							Loading.dismiss();
							// Stamped before checkCode runs, so the first tick shows the full 60
							// seconds.
							codeTime = System.currentTimeMillis();
							tempAccount = phone;
							checkCode(btnSendVerificationCode);

							ToastUtil.show("验证码已发送的手机，请注意查收！");
						}

						@Override
						public void onFailure(HttpError error) {
							disposeDataError(error);
						}
					});
				}
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String phone = etPhoneNumber.getText().toString();
				String code = etVerificationCode.getText().toString();
				final String email = etEmail.getText().toString();

				RequestParams params = new RequestParams();
				if (isMobile) {
					// Checks run in order: phone format, empty code, then length. The code must be
					// exactly four characters, so "123" or "12345" stops with a toast and sends no
					// request.
					if (!RegexUtils.isMobile(phone)) {
						ToastUtil.show("请输入正确的手机号");
					} else if (TextUtils.isEmpty(code)) {
						ToastUtil.show("验证码不能为空");
					} else if (code.length() != 4) {
						ToastUtil.show("验证码长度必须为4位");
					} else {
						params.put("mobile", phone);
						params.put("code", code);
						// The string the server returns is forwarded as "code", and
						// RetrievePwdSetActivity sends it with the new password.
						ApiClient.getInstance().verifyMobileCode(params,new HttpCallback<String>() {
							@Override
							public void onSuccess(String result) {
								Intent intent = new Intent(RetrievePwdActivity.this, RetrievePwdSetActivity.class);
								intent.putExtra("from", RetrievePwdSetActivity.FROM_MOBILE);
								intent.putExtra("code", result);
								startActivity(intent);
							}

							@Override
							public void onFailure(HttpError error) {
								disposeDataError(error);
							}
						});
					}
				} else if (TextUtils.isEmpty(email)) {
					ToastUtil.show("请输入正确的邮箱");
				} else {
					// Any non-empty email reaches this point, since that is the only check this
					// branch applies.
					params.put("email", email);
					// On success the returned string is forwarded as "code" together with the
					// address, which the next screen shows as its title text.
					ApiClient.getInstance().sendEmailCode(params, new HttpCallback<String>() {
						@Override
						public void onSuccess(String result) {
							Intent intent = new Intent(RetrievePwdActivity.this, RetrievePwdSetActivity.class);
							intent.putExtra("from", RetrievePwdSetActivity.FROM_EMAIL);
							intent.putExtra("code", result);
							intent.putExtra("email", email);
							startActivity(intent);
						}

						@Override
						public void onFailure(HttpError error) {
							disposeDataError(error);
						}
					});
				}
			}
		});

		ivPhoneRetrieve = (ImageView) findViewById(ResourceHelper.getViewId(this, "sdk_iv_phone_retrieve"));
		ivEmailRetrieve = (ImageView) findViewById(ResourceHelper.getViewId(this, "sdk_iv_email_retrieve"));
		llPhoneRetrieve = (LinearLayout) findViewById(ResourceHelper.getViewId(this, "sdk_ly_phone"));
		llEmailRetrieve = (LinearLayout) findViewById(ResourceHelper.getViewId(this, "sdk_ly_email"));

		ivPhoneRetrieve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isMobile = true;
				// Only one input block shows at a time, matching isMobile.
				llEmailRetrieve.setVisibility(View.GONE);
				ivPhoneRetrieve.setImageResource(ResourceHelper.getDrawableId(RetrievePwdActivity.this,
						"cqsdk_view_retrieve_pwd_pitch_on"));
				llPhoneRetrieve.setVisibility(View.VISIBLE);
				ivEmailRetrieve.setImageResource(ResourceHelper.getDrawableId(RetrievePwdActivity.this,
						"cqsdk_view_retrieve_pwd_pitch_off"));
			}
		});
		ivEmailRetrieve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isMobile = false;
				llEmailRetrieve.setVisibility(View.VISIBLE);
				ivPhoneRetrieve.setImageResource(ResourceHelper.getDrawableId(RetrievePwdActivity.this,
						"cqsdk_view_retrieve_pwd_pitch_off"));
				llPhoneRetrieve.setVisibility(View.GONE);
				ivEmailRetrieve.setImageResource(ResourceHelper.getDrawableId(RetrievePwdActivity.this,
						"cqsdk_view_retrieve_pwd_pitch_on"));
			}
		});
	}

	public void checkCode(Button button) {
		// After onDestroy has nulled the handler, a tick still queued on it lands here and ends
		// the chain without touching the views.
		if (codeHandler == null) {
			return;
		}

		long now = System.currentTimeMillis();
		// Inside the window, 12345 ms after a send gives 12345 / 1000 = 12, so the label reads
		// "48s后重试". Right after the send it reads "60s后重试". Integer division keeps the label the
		// same for a whole second.
		if (now - codeTime < 60000L) {
			if (!isSetAccounted) {
				etPhoneNumber.setText(tempAccount);
				isSetAccounted = true;
			}
			button.setEnabled(false);
			button.setText(60L - (now - codeTime) / 1000L + "s后重试");
			// Schedules the next tick one second later with the same button. The chain ends once
			// the window has passed or codeHandler is null.
			codeHandler.sendMessageDelayed(codeHandler.obtainMessage(0, button), 1000L);
		} else {
			// Once the window is over, the button is enabled again and the shared account is
			// cleared, so the next countdown writes the phone number back again.
			button.setText("获取验证码");
			button.setEnabled(true);
			tempAccount = "";
			isSetAccounted = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		codeHandler = null;
	}
}
