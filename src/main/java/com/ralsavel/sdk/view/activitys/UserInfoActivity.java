/*
 * Shows the signed-in user's profile from UserInfoStore and routes each row tap: nickname edits go
 * through a dialog and ApiClient, password change or phone binding opens UpdatePwdActivity for a
 * result, and account switching logs out and reports code 100001 through AppConfig.SDKCallback.
 * The userInfo field is loaded in onCreate before bindUserInfoData runs, since binding and the
 * dialog both read it. A successful nickname update or phone binding changes that same object and
 * writes it back to the store, so the screen and the saved data stay in step.
 */
package com.ralsavel.sdk.view.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.alibaba.fastjson.JSON;
import com.ralsavel.sdk.image.ImageUtil;
import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.util.GlobalInfoStore;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.model.GlobalInfo;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

/**
 * 描述：用户中心
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * One row serves two actions: bindUserInfoData picks its title and icon from is_tourist, while
	 * onClick always opens UpdatePwdActivity.
	 */
	private RelativeLayout updatePwd; // 修改密码/绑定手机
	private RelativeLayout myTrade; // 我的订单
	private RelativeLayout changeAccount; // 切换账号
	private Button updateNick; // 修改用户昵称
	private TextView nickName, userId; // 用户昵称，用户id

	private ImageView avatar;
	private TextView userAgreement; // 用户协议
	private ImageView updatePwdLogo; // 修改密码/绑定手机Logo
	private TextView updatePwdTitle; // 修改密码/绑定手机标题

	/**
	 * Cached copy of the stored user; it must be set before bindUserInfoData or
	 * showUpdateNickDialog runs, because both read its fields directly.
	 */
	private UserInfo userInfo;

	/**
	 * Request code that lets onActivityResult pick out the result coming back from
	 * UpdatePwdActivity.
	 */
	private static final int TO_UPDATEPWD = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceHelper.getLayoutId(this, "cqsdk_userinfo"));
		// Views must be looked up before listeners are attached and before bindUserInfoData writes
		// to them.
		initView();
		initListener();

		userInfo = UserInfoStore.getInstance().getUserInfo();
		bindUserInfoData();

		EventTracker.trackPage("ucenter");
	}

	private void initView() {

		mTitleBar.setTitle(getString(ResourceHelper.getStringId(this, "cqsdk_all_name")));
		updatePwd = (RelativeLayout) findViewById(ResourceHelper.getViewId(this, "rl_update_pwd"));
		myTrade = (RelativeLayout) findViewById(ResourceHelper.getViewId(this, "rl_mytrade"));
		changeAccount = (RelativeLayout) findViewById(ResourceHelper.getViewId(this, "rl_change_account"));
		updateNick = (Button) findViewById(ResourceHelper.getViewId(this, "btn_edit_nickname"));
		nickName = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_userinfo_nickname"));
		userId = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_userinfo_userid"));
		avatar = (ImageView) findViewById(ResourceHelper.getViewId(this, "sdk_iv_userinfo_avatar"));
		userAgreement = (TextView) findViewById(ResourceHelper.getViewId(this, "tv_user_agreement"));
		updatePwdLogo = (ImageView) findViewById(ResourceHelper.getViewId(this, "iv_update_pwd"));
		updatePwdTitle = (TextView) findViewById(ResourceHelper.getViewId(this, "tv_update_pwd"));
	}

	private void initListener() {
		updatePwd.setOnClickListener(this);
		myTrade.setOnClickListener(this);
		changeAccount.setOnClickListener(this);
		updateNick.setOnClickListener(this);
		userAgreement.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by view identity against the fields set in initView.
		if (v == updateNick) {
			showUpdateNickDialog();
		} else if (v == updatePwd) {// 修改密码
			startActivityForResult(new Intent(this, UpdatePwdActivity.class), TO_UPDATEPWD);
		} else if (v == myTrade) {// 我的订单

			startActivity(new Intent(this, MyTradeActivity.class));

		} else if (v == changeAccount) {// 切换账号
			EventTracker.trackEvent("switch_account");

			// Clears the login and marks a pending login choice, then tells the host app through
			// the callback with code 100001; this screen does not finish itself here.
			LoginManager.getInstance().logout();
			LoginManager.pendingLoginChoice = true;
			AppConfig.SDKCallback.callback(100001, "切换账号");
		} else if (v == userAgreement) {// 用户协议
			startActivity(new Intent(this, TermsActivity.class));
		}
	}

	/**
	 * 修改昵称dialog
	 */
	public void showUpdateNickDialog() {

		// A new dialog is built on each call and prefilled with the current nickname.
		final Dialog dialog = new Dialog(this, ResourceHelper.getStyleId(this, "cqsdk_update_nick_dialog"));
		View rootView = getLayoutInflater().inflate(ResourceHelper.getLayoutId(this, "cqsdk_update_nickname"), null);

		Button btnClose = (Button) rootView.findViewById(ResourceHelper.getViewId(this, "btn_close"));
		Button btnCancel = (Button) rootView.findViewById(ResourceHelper.getViewId(this, "btn_cancel"));
		Button btnUpdate = (Button) rootView.findViewById(ResourceHelper.getViewId(this, "btn_update"));
		final EditText etnick = (EditText) rootView.findViewById(ResourceHelper.getViewId(this, "et_nick"));
		etnick.setText(userInfo.nickname);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text decides the outcome: empty shows a toast and keeps the dialog
				// open, an unchanged name just closes it, and only a changed name is sent to the
				// server.
				final String nick = etnick.getText().toString().trim();

				if (TextUtils.isEmpty(nick)) {
					ToastUtil.show("昵称不能为空！");
				} else {
					if (nick.equals(userInfo.nickname)) {
						dialog.cancel();
					} else {
						dialog.cancel();

						// 请求网络，更新用户昵称，成功再更新ui
						final RequestParams params = new RequestParams();
						params.put("nickname", nick);

						// Loading stays up until the callback; success dismisses it here, while
						// failure hands the error to disposeDataError.
						Loading.show(context, false);
						ApiClient.getInstance().updateNickname(params, new HttpCallback<Object>() {
							@Override
							public void onSuccess(Object data) {
								Loading.dismiss();

								// 成功
								nickName.setText(nick);

								// 更新本地的用户信息
								userInfo.nickname = nick;
								// The label and the cached object change only after the server
								// accepts the name, then the object is saved so later screens read
								// the new nickname.
								UserInfoStore.getInstance().saveUserInfo(userInfo);
							}

							@Override
							public void onFailure(HttpError error) {
								disposeDataError(error);
							}
						});

						// Tracked when the request is sent, before its result is known.
						EventTracker.trackEvent("reset_nick");
					}

				}

			}
		});

		dialog.setContentView(rootView);
		dialog.show();
	}

	public void bindUserInfoData() {
		nickName.setText(userInfo.nickname);

		// The user id is inserted into a format string resource.
		userId.setText(String.format(getResources().getString(ResourceHelper.getStringId(this, "cqsdk_userinfo_userid")),
				userInfo.id));

		// An is_tourist of 1 makes the row offer phone binding; any other value makes it offer
		// password change.
		if (userInfo.is_tourist == 1) {
			updatePwdTitle.setText(ResourceHelper.getStringId(this, "cqsdk_userinfo_bind_phone"));
			updatePwdLogo.setBackgroundResource(ResourceHelper.getDrawableId(this, "cqsdk_user_bind"));
		} else {
			updatePwdTitle.setText(ResourceHelper.getStringId(this, "cqsdk_userinfo_update_pwd"));
			updatePwdLogo.setBackgroundResource(ResourceHelper.getDrawableId(this, "cqsdk_user_update_pwd"));
		}
		// Passes the avatar URL together with the default avatar drawable id.
		ImageUtil.display(avatar, userInfo.avatar, ResourceHelper.getDrawableId(this, "cqsdk_default_avatar"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK coming back from the password or bind screen is handled.
		if (requestCode == TO_UPDATEPWD && resultCode == RESULT_OK) {

			// Reloads from the store, applies the bound phone from the result extras and sets
			// is_tourist to 0, so bindUserInfoData switches the row from phone binding (1) to
			// password change.
			userInfo = UserInfoStore.getInstance().getUserInfo();
			userInfo.mobile = data.getStringExtra("phone");
			userInfo.is_tourist = 0;
			bindUserInfoData();

			// The updated user is serialized with fastjson and stored as a JSON string.
			String jsonUser = JSON.toJSONString(userInfo);
			UserInfoStore.getInstance().saveUserJson(jsonUser);

			GlobalInfo gInfo = GlobalInfoStore.getGlobalInfo();

			// The global info's visitor id is set to 0 and saved, in step with the user no longer
			// being a tourist.
			gInfo.setVisitor_id(0);
			Logger.i("dev=bindPhone即将写入的globalInfo=>" + gInfo.toString());
			GlobalInfoStore.saveGlobalInfo(gInfo);
		}
	}

}
