/*
 * Works like Loading, but renders messages as HTML and adds a success state. dismiss(String) swaps
 * the progress bar for a success icon, shows a final message and closes the dialog 500 ms later.
 * State lives in static fields shared by show(), the timeout and dots runnables and the dialog's
 * key handling. The MyDialog constructor fills tv_msg, iv_login and progressBar. Both dismiss
 * methods null the dialog, so the next show() builds a fresh one and binds those views again.
 */
package com.ralsavel.sdk.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;

public class LoginLoading {

	private static final int DEFAULT_OVERTIME = 30000; // 默认超时时间
	/**
	 * Read only when startTimer posts. Each stopTimer puts it back to 30000, so setOvertime has to
	 * be repeated before each show() that should use another value.
	 */
	private static int overtime = DEFAULT_OVERTIME; // 超时时间
	private static String overtimeTip; // 超时提示语
	private static String loadingCanNotBackTip;
	/**
	 * One shared instance, created lazily by show(). Both dismiss methods null it, and
	 * dismiss(String) does so while the old dialog is still closing on screen.
	 */
	private static MyDialog dialog; // 用对话框实现加载框
	private static OnLoadingOvertimeListener onLoadingOvertimeListener; // 加载超时监听器
	private static TextView tv_msg; // 加载提示语
	/**
	 * These two views are only touched by dismiss(String). They are bound together with tv_msg in
	 * the MyDialog constructor.
	 */
	private static ImageView iv_login; // 登录成功图标
	private static final boolean IS_SHOW_DEFAULT = true; // 默认情况下加载框是否可以被关闭
	private static ProgressBar progressBar;

	public static void show(Context context) {
		show(context, context.getString(ResourceHelper.getStringId(context, "cqsdk_later")), IS_SHOW_DEFAULT); // 默认加载框点击外部可以被关闭时
	}

	public static void show(Context context, int msg_res_id) {
		show(context, context.getString(msg_res_id), IS_SHOW_DEFAULT); // 默认加载框点击外部可以被关闭时
	}

	public static void show(Context context, String msg) {
		show(context, msg, IS_SHOW_DEFAULT); // 默认加载框点击外部可以被关闭时
	}

	public static void show(Context context, boolean canDismiss) {
		show(context, context.getString(ResourceHelper.getStringId(context, "cqsdk_later")), canDismiss); 
	}

	public static void show(Context context, int msg_res_id, boolean canDismiss) {
		// 提示语资源id
		show(context, context.getString(msg_res_id), canDismiss);
	}

	/**
	 * 显示加载框
	 * 
	 * @param context
	 * @param msg 提示语
	 * @param canDismiss 是否能点击取消
	 */
	public static void show(Context context, String msg, boolean canDismiss) {
		try {
			if (dialog == null) {
				dialog = new MyDialog(context);
			}
			// The message is parsed as HTML, so markup such as bold tags renders. Plain text
			// passes through as text.
			tv_msg.setText(Html.fromHtml(msg));
			dialog.show();

			startTimer(context); // 开启超时定时器
			// The raw message is passed on, because the dots need the unparsed markup to build
			// each frame.
			startLoadingAnim(msg); // 开始加载动画
			setLoadingIsOperate(canDismiss); // 设置是否能点击取消

			// Any close, by back key or outside touch, runs dismiss(), which is null-checked and
			// safe to repeat. A late callback from an earlier dialog leaves the current one alone.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dialog == LoginLoading.dialog) {
						LoginLoading.dismiss();
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/** 设置超时提示 */
	public static void setOvertimeTip(String overtimeTip) {
		LoginLoading.overtimeTip = overtimeTip;
	}

	/**
	 * 设置加载框不能取消的提示
	 * 
	 * @param loadingCanNotBackTip
	 */
	public static void setLoadingCanNotBackTip(String loadingCanNotBackTip) {
		LoginLoading.loadingCanNotBackTip = loadingCanNotBackTip;
	}

	private static boolean isSetTvWidth = false; // 当前提示语的控件是否设置了宽度

	private static int count; // 提示语的点的次数
	private static Runnable runnable; // 切换显示点的线程

	/** 启动加载动画 */
	private static void startLoadingAnim(final String msg) {

		if (runnable != null) { // 已经在启动动画
			stopLoadingAnim();
		}

		// Tests the rendered text. For example, "<b>Wait</b>..." renders as "Wait...", which
		// passes.
		if (tv_msg != null && tv_msg.getText().toString().endsWith("...")) { // 如果提示语结尾是三个点

			// Cut from the raw HTML msg rather than the rendered text, so tags stay in baseText
			// and each frame is re-parsed. Example: "<b>Logging in</b>..." yields "<b>Logging
			// in</b>". The "..." test above uses the rendered text, and the cut is at the last dots.
			final String baseText = msg.substring(0, msg.lastIndexOf("..."));
			runnable = new Runnable() {
				@Override
				public void run() {

					if (tv_msg == null) {
						return;
					}

					// The width is fixed once the view has been laid out, so the changing dot
					// count does not resize the dialog. It is restored to WRAP_CONTENT in
					// stopLoadingAnim.
					if (!isSetTvWidth && tv_msg.getWidth() > 0) {
						tv_msg.getLayoutParams().width = tv_msg.getWidth();
						isSetTvWidth = true;
					}

					// Frames repeat every 500 ms: base plus ".", base plus "..", then base plus
					// "..." and count back to 0.
					count++;
					Logger.d("str", baseText);
					switch (count) {
					case 1:
						tv_msg.setText(Html.fromHtml(baseText + "."));
						break;

					case 2:
						tv_msg.setText(Html.fromHtml(baseText + ".."));
						break;

					case 3:
						tv_msg.setText(Html.fromHtml(baseText + "..."));
						count = 0;
						break;
					}

					// Reposts the same field instance, so stopLoadingAnim's removeCallbacks can
					// find it and stop the loop.
					tv_msg.postDelayed(runnable, 500);
				}
			};

			tv_msg.postDelayed(runnable, 500);
		}
	}

	/** 关闭加载动画 */
	private static void stopLoadingAnim() {
		if (tv_msg != null && runnable != null) {
			tv_msg.removeCallbacks(runnable);
			tv_msg.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		LoginLoading.count = 0;
		runnable = null;
		isSetTvWidth = false;
	}

	/** 定时器 */
	private static Handler overtimeHandler;
	private static Runnable overtimeRunnable;

	private static void startTimer(final Context context) {
		if (overtimeHandler != null) {
			stopTimer();
		}
		overtimeHandler = new Handler();
		overtimeRunnable = new Runnable() {
			@Override
			public void run() {
				// Called before dismiss() because dismiss() clears the listener and the tip.
				if (onLoadingOvertimeListener != null) {
					onLoadingOvertimeListener.onOvertime();
				}
				String tip = overtimeTip;
				LoginLoading.dismiss();
				ToastUtil.show(TextUtils.isEmpty(tip) ? context.getString(ResourceHelper.getStringId(context, "cqsdk_overtime"))
						: tip);
			}
		};
		overtimeHandler.postDelayed(overtimeRunnable, overtime);
	}

	private static void stopTimer() {
		if (overtimeHandler != null) {
			overtimeHandler.removeCallbacks(overtimeRunnable);
		}
		// Putting the default back here means a custom timeout never carries over from one show to
		// the next.
		overtime = DEFAULT_OVERTIME;
		overtimeHandler = null;
		overtimeRunnable = null;
	}

	/**
	 * 修改加载框中的信息
	 * 
	 * @param msg
	 */
	public static void setMessage(String msg) {
		if (tv_msg != null) {
			// Only acts while a dialog exists. The timeout is not restarted, so the original
			// deadline still holds.
			tv_msg.setText(Html.fromHtml(msg));
			startLoadingAnim(msg);
		}
	}

	/** 隐藏加载框 */
	public static void dismiss() {

		stopTimer(); // 停止超时定时器
		stopLoadingAnim(); // 停止加载动画

		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
		}

		tv_msg = null;
		dialog = null;
		overtimeTip = null;
		loadingCanNotBackTip = null;
		onLoadingOvertimeListener = null;
	}
	
	/** 隐藏加载框 */
	public static void dismiss(String msg) {

		// Stopped before the null check, so a pending timeout or dot frame is cancelled even when
		// no dialog is left to change.
		stopTimer(); 
		stopLoadingAnim(); 

		// tv_msg is null after either dismiss method or before any show(). In that case nothing is
		// shown.
		if (tv_msg == null) { // 已关闭或未显示
			return;
		}

		// Switches to the success state: the icon appears, the spinner hides and the final message
		// stays readable for the 500 ms before closing.
		iv_login.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		tv_msg.setText(Html.fromHtml(msg));

		if (dialog != null) {
			// Posted on the view before tv_msg is cleared below. The runnable closes this dialog,
			// even when dismiss() or a new show() comes first.
			final MyDialog closing = dialog;
			tv_msg.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Closing this dialog fires its dismiss listener, which sees that
					// LoginLoading.dialog no longer points here and skips dismiss(). Any dialog
					// shown in the meantime stays open.
					closing.dismiss();
				}
			}, 500);

		}

		// Cleared at once, so the next show() builds a new dialog while this one closes.
		tv_msg = null;
		dialog = null;
		iv_login = null;
		progressBar = null;
		overtimeTip = null;
		loadingCanNotBackTip = null;
		onLoadingOvertimeListener = null;
	}

	/**
	 * 设置加载框是否能取消
	 * 
	 * @param iscancel
	 */
	public static void setLoadingIsOperate(boolean iscancel) {
		if (dialog != null && dialog.isShowing()) { 
			// Does nothing unless the dialog is already showing, which is why show() calls it
			// after dialog.show().
			dialog.setBackKeyDownIsDismiss(iscancel); 
		}
	}

	/** 设置加载超时监听器 */
	public static void setOnLoadingOvertimeListener(OnLoadingOvertimeListener overtimeListener) {
		LoginLoading.onLoadingOvertimeListener = overtimeListener;
	}

	/**
	 * 更新加载超时时间
	 * 
	 * @param overtime
	 */
	public static void setOvertime(int overtime) {
		LoginLoading.overtime = overtime;
	}

	/**
	 * SDK内部处理加载超时的接口
	 */
	public static interface OnLoadingOvertimeListener {
		public void onOvertime(); // 超时回调
	}

	/**
	 * SDK自定义加载框
	 */
	private static class MyDialog extends Dialog {

		private Context context;
		private LayoutInflater inflater;
		private View view;
		private WindowManager.LayoutParams lp;
		/**
		 * Read by onCreate on the first show and by dispatchKeyEvent on each back press.
		 * setBackKeyDownIsDismiss updates it together with the outside-touch setting.
		 */
		private boolean isDismiss = true;

		public MyDialog(Context context) {
			super(context, ResourceHelper.getStyleId(context, "cqsdk_update_nick_dialog"));

			this.context = context;
			inflater = LayoutInflater.from(context);

			view = inflater.inflate(ResourceHelper.getLayoutId(context, "cqsdk_login_loading_dialog"), null);

			tv_msg = (TextView) view.findViewById(ResourceHelper.getViewId(context, "loading_tv_msg"));
			iv_login = (ImageView) view.findViewById(ResourceHelper.getViewId(context, "sdk_iv_login_success"));
			// Both lookups depend on cqsdk_login_loading_dialog defining these ids.
			// dismiss(String) uses the results without a null check.
			progressBar = (ProgressBar) view.findViewById(ResourceHelper.getViewId(context, "progressBar"));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			// Uses the flag's current value. setBackKeyDownIsDismiss runs after show() and
			// replaces it.
			setCanceledOnTouchOutside(isDismiss);

			lp = getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.dimAmount = 0.2f;
			lp.alpha = 1f;
			getWindow().setAttributes(lp);

		}

		public MyDialog setBackKeyDownIsDismiss(boolean flag) {
			this.isDismiss = flag;
			setCanceledOnTouchOutside(flag);
			return this;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isDismiss) {
					return super.dispatchKeyEvent(event);
				} else {

					if (!TextUtils.isEmpty(loadingCanNotBackTip)) {
						ToastUtil.show(loadingCanNotBackTip);
					} else {
						// Looks the text view up in this dialog's own layout instead of using the
						// static field. During dismiss(String)'s 500 ms window the static tv_msg
						// is already null while this dialog can still get a back press.
						String loadingText = ((TextView) view.findViewById(ResourceHelper.getViewId(context, "loading_tv_msg"))).getText().toString();
						String prefix;
						// Example: a rendered "Logging in..." gives "Logging in" as the prefix.
						// Text with no dot, or one starting with a dot, is used whole.
						if (loadingText.indexOf(".") > 0) {
							prefix = loadingText.substring(0, loadingText.indexOf("."));
						} else {
							prefix = loadingText;
						}
						ToastUtil.show(prefix + "," + context.getResources().getString(ResourceHelper.getStringId(context, "cqsdk_patient")));
					}

					// Consumes the back key down event, so the dialog stays open while closing is
					// disabled.
					return true;
				}
			} else
				return super.dispatchKeyEvent(event);
		}
	}
}
