/*
 * Payment screen for the purchase described by the PayInfo parcelable in the "buy_info" extra. On
 * create it shows the ware name and price, requests the placement announcement "zf", and creates
 * an order whose response gives the order number and the pay methods. Enabled methods other than
 * "iapppay" fill the grid, with the last chosen code from PrefsStore moved to the front; an
 * enabled "iapppay" instead reveals the more-pay row and, if it is the only enabled method, starts
 * at once. Outcomes reach LoginManager's payCallback from onActivityResult for the iapppay request
 * or, after "wx", from a status query when the screen resumes.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.util.FastClickUtil;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.PrefsStore;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.SignUtil;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.model.PayInfo;
import com.ralsavel.sdk.model.PayTypeInfo;
import com.ralsavel.sdk.model.TcAnnouncement;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.dialog.AnnouncementDialog;
import com.ralsavel.sdk.view.dialog.ConfirmDialog;
import com.ralsavel.sdk.view.adpter.PayTypeAdapter;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

import java.util.ArrayList;
import java.util.List;

/**
 * @Class: PayCenterActivity
 * @Description: 支付中心
 */
public class PayCenterActivity extends BaseActivity {
	private GridView gvPayType;
	/**
	 * Static, so every instance shares it; set when the order is created and read by toRealPay
	 * calls and getPayStatusApi.
	 */
	private static String orderSn;
	/**
	 * Set when a "wx" payment starts; onResume clears it and queries the status once on return.
	 */
	private boolean isWxPay = false;
	private PayInfo mBuyInfo;
	private LinearLayout llSelfPayTypes;
	/**
	 * PrefsStore key holding the last pay code the user picked.
	 */
	private final String PAY_TYPE_CODE = "payTypeCode";
	private RelativeLayout mRlMorePay;
	private TextView mTvAnnouncement;
	private LinearLayout mLlPayMessage;
	/**
	 * Assigned only when the response has non-empty place content, which is also the only case
	 * where the success callback makes the message row visible.
	 */
	private TcAnnouncement annData;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used without a null check by the views and the order request below, so callers must pass
		// "buy_info".
		mBuyInfo = getIntent().getParcelableExtra("buy_info");
		setContentView(ResourceHelper.getLayoutId(this, "cqsdk_view_pay_center"));
		
		mTitleBar.setTitle("支付中心");
		// Both title-bar buttons use the same confirm-before-leaving handler.
		mTitleBar.getmGoBackGameBt().setOnClickListener(new myOnClickLis());
		llSelfPayTypes = (LinearLayout) findViewById(ResourceHelper.getViewId(this, "sdk_self_pay_type"));
		gvPayType = (GridView) findViewById(ResourceHelper.getViewId(this, "sdk_gv_pay_type"));
		// A transparent selector removes the grid's default press highlight.
		gvPayType.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//商品信息
		TextView tvWaresName = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_waresname"));
		tvWaresName.setText(mBuyInfo.getWaresname());
		final TextView tvPayMoney = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_pay_money"));
		tvPayMoney.setText(mBuyInfo.getPrice()+"");

		mRlMorePay = (RelativeLayout) findViewById(ResourceHelper.getViewId(this, "sdk_rl_more_pay"));
		// Stays hidden unless the order response lists an enabled "iapppay".
		mRlMorePay.setVisibility(View.GONE);
		mTvAnnouncement = (TextView) findViewById(ResourceHelper.getViewId(this,"sdk_tv_announcement"));
		mLlPayMessage = (LinearLayout) findViewById(ResourceHelper.getViewId(this,"sdk_ll_pay_announcement"));
		getPayMessage();
		mLlPayMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (annData.place!=null&&!TextUtils.isEmpty(annData.place.content)){
					AnnouncementDialog.show(PayCenterActivity.this,annData.place);
					EventTracker.trackClick("pay_push");
				}
			}
		});

		getOrderAndPayList();


		mTitleBar.getmGoBackIb().setOnClickListener(new myOnClickLis());
	}


	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first start. It clears any loading indicator left from launching a
		// payment.
		Loading.dismiss();
		// Re-enables the row, which is made unclickable when iapppay starts automatically.
		mRlMorePay.setClickable(true);
		if(isWxPay){
			isWxPay=false;
			getPayStatusApi();
		}
	}

	/**
	 * 获取支付状态
	 */
	public void getPayStatusApi(){
		Loading.show(this,false);
		RequestParams params = new RequestParams();
		params.put("order_sn",orderSn);
		ApiClient.getInstance().getPayStatus(params, new HttpCallback<Object>() {
			@Override
			public void onSuccess(Object s) {
				Loading.dismiss();
				// The response is expected to be a String; any other type makes the cast throw.
				String status = (String) s;
				// "2" or "3" counts as paid: code 0 is reported and the screen closes. Any other
				// status reports code 3 and keeps the screen open.
				if("2".equals(status) || "3".equals(status)){
					ToastUtil.show("支付成功");
					LoginManager.getInstance().payCallback.callback(0,"支付成功!");
					finish();
				}else{
					ToastUtil.show("支付失败!");
					LoginManager.getInstance().payCallback.callback(3,"支付失败!");
				}

			}

			@Override
			public void onFailure(HttpError error) {
				disposeDataError(error);
			}
		});

	}



	private void toRealPay(String payType, String orderID) {
		// Set before the request, so onResume after returning from the payment knows to poll the
		// status.
		isWxPay="wx".equals(payType);
		Loading.show(context,false);
		RequestParams params = new RequestParams();
		params.put("pay_type", payType);
		params.put("order_sn", orderID);

		// The success callback does nothing; outcomes arrive through onResume or onActivityResult.
		ApiClient.getInstance().pay(this, params, new HttpCallback<Object>() {
			@Override
			public void onSuccess(Object iapppayInfo) {
			}

			@Override
			public void onFailure(HttpError ltErrorInfo) {
				Loading.dismiss();
			}
		});
	}

	/**
	 * 获取支付订单号及支付列表
	 */
	private void getOrderAndPayList() {

		Loading.show(context,false);
		RequestParams params = new RequestParams();
		params.put("server_name", mBuyInfo.getZoneName());
		params.put("role_name", mBuyInfo.getRoleName());
		params.put("channel", AppConfig.getInstance().channel);
		params.put("spend", mBuyInfo.getPrice());
		params.put("wares_name", mBuyInfo.getWaresname());
		params.put("return_url", mBuyInfo.getNotifyUrl());
		params.put("return_data", mBuyInfo.getCpprivateinfo());
		params.put("cp_order_sn", mBuyInfo.getCpTradeNo());
		UserInfo userInfo = UserInfoStore.getInstance().getUserInfo();

		// The signature input concatenates, without separators, the token, cp_id, cp trade number,
		// notify URL and price, in that order.
		params.put("sign", SignUtil.sign(userInfo.token + AppConfig.getInstance().cp_id + mBuyInfo.getCpTradeNo() + mBuyInfo.getNotifyUrl() + mBuyInfo.getPrice()));


		ApiClient.getInstance().createOrder(params, new HttpCallback<PayTypeInfo>() {
			@Override
			public void onSuccess(PayTypeInfo s) {
				Loading.dismiss();
				orderSn = s.getOrder_sn();
				//支付列表
				List<PayTypeInfo.PaycontrollBean> allPayTypes = s.getPaycontroll();
				String payTypeCode = PrefsStore.getInstance().getString(PAY_TYPE_CODE, "");
				final List<PayTypeInfo.PaycontrollBean> payTypes = new ArrayList<>();
				// Installed before the loop, but the row stays hidden unless an enabled "iapppay"
				// is found.
				mRlMorePay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						toRealPay("iapppay", orderSn);
					}
				});
				// Only enabled items count; "iapppay" goes to the more-pay row, and every other
				// enabled code goes to the grid list.
				for (PayTypeInfo.PaycontrollBean payItem : allPayTypes) {
					if (payItem.isIsOn()) {
						if(payItem.getPayCode().equals("iapppay")){
							mRlMorePay.setVisibility(View.VISIBLE);
						}else{
							payTypes.add(payItem);
						}
					}
				}
				// Example: if only "iapppay" is enabled, the grid is hidden, iapppay starts
				// immediately and the row is made unclickable. If nothing is enabled, the screen
				// finishes without calling payCallback.
				if (payTypes.size() == 0) {
					if(mRlMorePay.getVisibility()==View.VISIBLE){
						Logger.debug("size: "+allPayTypes.size());
						llSelfPayTypes.setVisibility(View.GONE);
						toRealPay("iapppay",orderSn);
						mRlMorePay.setClickable(false);
					}else{
						finish();
					}
					return;
				}
				mRlMorePay.setClickable(true);
				// Moves the first item matching the saved code to the front; for example, [ali,
				// wx, union] with saved "wx" becomes [wx, ali, union]. With no match, the order
				// stays as received.
				for (int i = 0; i < payTypes.size(); i++) {
					if (payTypes.get(i).getPayCode().equals(payTypeCode)) {
						PayTypeInfo.PaycontrollBean payType = payTypes.get(i);
						payTypes.remove(i);
						payTypes.add(0, payType);
						break;
					}
				}
				gvPayType.setAdapter(new PayTypeAdapter(PayCenterActivity.this, payTypes));
				gvPayType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// FastClickUtil drops rapid repeat taps so one tap starts only one payment
						// request.
						if (!FastClickUtil.isFastClick()) {
							String payType = payTypes.get(position).getPayCode();
							// Saved before paying, so the choice moves to the front next time
							// whatever the outcome.
							PrefsStore.getInstance().putString(PAY_TYPE_CODE, payType);
							toRealPay(payType, orderSn);
						}
					}
				});
			}

			@Override
			public void onFailure(HttpError error) {
				Loading.dismiss();
				ToastUtil.show(context,"获取支付列表失败!");

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the iapppay request is handled. Its Intent is read for a "pay_result" extra:
		// success reports code 0 and closes only when payCallback is set, fail and cancel report
		// codes 3 and 5 and keep the screen open, and other values are ignored.
		switch (requestCode) {
			case ApiClient.IAPPPAY_REQUEST:
				// 支付页面返回处理
				Bundle bundle = data.getExtras();
				String result = bundle.getString("pay_result");
				if ("success".equalsIgnoreCase(result)) {
					if (LoginManager.getInstance().payCallback != null){
						ToastUtil.show("支付成功!");
						LoginManager.getInstance().payCallback.callback(0,"支付成功!");
						finish();
					}

				} else if ("fail".equalsIgnoreCase(result)) {
					ToastUtil.show("支付失败!");
					LoginManager.getInstance().payCallback.callback(3,"支付失败!");
				} else if ("cancel".equalsIgnoreCase(result)) {
					ToastUtil.show("支付取消!");
					LoginManager.getInstance().payCallback.callback(5,"支付取消!");
				}
				break;
			default:
				break;
		}
	}

	public void getPayMessage() {
		RequestParams params = new RequestParams();
		params.put("place", "zf");
		// Fire-and-forget; the message row is shown only if the placement has content.
		ApiClient.getInstance().getPlaceAnnouncement(params, new HttpCallback<TcAnnouncement>() {
			@Override
			public void onSuccess(TcAnnouncement txtContentResult) {
				if (txtContentResult.place!=null&&!TextUtils.isEmpty(txtContentResult.place.content)) {
					annData = txtContentResult;
					mLlPayMessage.setVisibility(View.VISIBLE);
					mTvAnnouncement.setText(annData.place.title);
				} else {
					mLlPayMessage.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(HttpError error) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing Home clears the "wx" flag, so returning does not trigger a status query.
		if (keyCode == KeyEvent.KEYCODE_HOME){
			isWxPay=false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides any loading indicator when the screen is no longer visible.
		Loading.dismiss();

	}

	/**
	 * Finishes the screen only after the user confirms the dialog; no payCallback is reported on
	 * this path.
	 */
	public class myOnClickLis implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ConfirmDialog.create(context)
					.setCallback(new ConfirmDialog.DialogCallback() {
						@Override
						public void onConfirm() {
							finish();
						}
					})
					.show();
		}
	}
}
