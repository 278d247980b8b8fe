/*
 * Shows one app-wide loading dialog with a message, a timeout and an optional dots animation, all
 * kept in static fields. show() builds the dialog when none exists, which also binds tv_msg. It
 * then sets the text, shows the dialog and starts the timeout timer and the dot cycle, and only
 * then applies whether the back key and outside touch may close it. Every close path ends in
 * dismiss(): the timeout, the dialog's own dismiss callback and callers. dismiss() stops both
 * runnables and clears the dialog, the view and the per-show settings. Calls belong on the UI
 * thread, because the timer Handler binds to the caller's Looper and the dots run through view
 * posts.
 */
package com.ralsavel.sdk.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;

public class Loading {

	private static final int DEFAULT_OVERTIME = 30000; // 默认超时时间
	/**
	 * Milliseconds, read only when startTimer posts. Every stopTimer puts it back to 30000,
	 * including the one startTimer runs on a timer that is still pending. So a value from
	 * setOvertime lasts for one show, and is lost if it is set while a timer is pending.
	 */
	private static int overtime = DEFAULT_OVERTIME; // 超时时间
	private static String overtimeTip; // 超时提示语
	private static String loadingCanNotBackTip;
	/**
	 * Only one instance is ever kept; null means no dialog. show() creates it lazily and dismiss()
	 * clears it, so a show() while visible reuses the same dialog.
	 */
	private static MyDialog dialog; // 用对话框实现加载框
	private static OnLoadingOvertimeListener onLoadingOvertimeListener; // 加载超时监听器
	/**
	 * Filled by the MyDialog constructor rather than here, and nulled by dismiss(). While it is
	 * null, setMessage does nothing.
	 */
	private static TextView tv_msg; // 加载提示语
	private static final boolean IS_SHOW_DEFAULT = true; // 默认情况下加载框是否可以被关闭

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
			// The text has to be set before startLoadingAnim, because that method decides from the
			// current text whether the dots cycle.
			tv_msg.setText(msg);
			dialog.show();

			startTimer(context); // 开启超时定时器
			startLoadingAnim(); // 开始加载动画
			// Must come after dialog.show(), because setLoadingIsOperate only acts on a dialog
			// that is already showing.
			setLoadingIsOperate(canDismiss); // 设置是否能点击取消

			// Closing by back key or outside touch also runs dismiss(), so the timer and animation
			// stop. A repeated dismiss() is harmless because each step is null-checked, and a late
			// callback from an earlier dialog leaves the current one alone.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dialog == Loading.dialog) {
						Loading.dismiss();
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/** 设置超时提示 */
	public static void setOvertimeTip(String overtimeTip) {
		Loading.overtimeTip = overtimeTip;
	}

	/**
	 * 设置加载框不能取消的提示
	 * 
	 * @param loadingCanNotBackTip
	 */
	public static void setLoadingCanNotBackTip(String loadingCanNotBackTip) {
		Loading.loadingCanNotBackTip = loadingCanNotBackTip;
	}

	private static boolean isSetTvWidth = false; // 当前提示语的控件是否设置了宽度

	private static int count; // 提示语的点的次数
	private static Runnable runnable; // 切换显示点的线程

	/** 启动加载动画 */
	private static void startLoadingAnim() {

		if (runnable != null) { // 已经在启动动画
			stopLoadingAnim();
		}

		if (tv_msg != null && tv_msg.getText().toString().endsWith("...")) { // 如果提示语结尾是三个点

			// Example: "Please wait..." gives the base "Please wait", and the frames append one,
			// two or three dots to it.
			final String baseText = tv_msg.getText().toString().substring(0, tv_msg.getText().toString().lastIndexOf("..."));
			runnable = new Runnable() {
				@Override
				public void run() {

					if (tv_msg == null) {
						return;
					}

					// Fixes the width on the first frame after layout, so the shorter frames do
					// not make the dialog shrink and grow. Before layout, getWidth() is 0 and the
					// check is retried on later frames.
					if (!isSetTvWidth && tv_msg.getWidth() > 0) {
						tv_msg.getLayoutParams().width = tv_msg.getWidth();
						isSetTvWidth = true;
					}

					// count runs 1, 2, 3 and then back to 0, so every 1.5 s the text shows one
					// dot, two dots and three dots.
					count++;
					switch (count) {
					case 1:
						tv_msg.setText(baseText + ".");
						break;

					case 2:
						tv_msg.setText(baseText + "..");
						break;

					case 3:
						tv_msg.setText(baseText + "...");
						count = 0;
						break;
					}

					// Reposts itself through the field, not a local. That way removeCallbacks in
					// stopLoadingAnim matches the queued instance and ends the loop.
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
			// Undoes the fixed width, so the next message sizes to its own content.
			tv_msg.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		Loading.count = 0;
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
		// Binds to the calling thread's Looper, so the timeout runs on the thread that called
		// show().
		overtimeHandler = new Handler();
		overtimeRunnable = new Runnable() {
			@Override
			public void run() {
				// The listener runs before dismiss() because dismiss() clears it and the tip.
				if (onLoadingOvertimeListener != null) {
					onLoadingOvertimeListener.onOvertime();
				}
				String tip = overtimeTip;
				Loading.dismiss();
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
		// Changes only the text and restarts the dots from the new text. The timeout keeps its
		// original deadline.
		if (tv_msg != null) {
			tv_msg.setText(msg);
			startLoadingAnim();
		}
	}

	/** 隐藏加载框 */
	public static void dismiss() {

		// These stop first because stopLoadingAnim needs tv_msg to remove its callbacks, and
		// tv_msg is nulled below.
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
		// Tips and the listener apply to one show only. Set them again before each show() that
		// needs them.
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
			dialog.setBackKeyDownIsDismiss(iscancel); 
		}
	}

	/** 设置加载超时监听器 */
	public static void setOnLoadingOvertimeListener(OnLoadingOvertimeListener overtimeListener) {
		Loading.onLoadingOvertimeListener = overtimeListener;
	}

	/**
	 * 更新加载超时时间
	 * 
	 * @param overtime
	 */
	public static void setOvertime(int overtime) {
		Loading.overtime = overtime;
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
		 * True lets the back key and an outside touch close the dialog. onCreate applies the value
		 * during the first show(), and setBackKeyDownIsDismiss then overrides it.
		 */
		private boolean isDismiss = true;

		public MyDialog(Context context) {
			super(context, ResourceHelper.getStyleId(context, "cqsdk_update_nick_dialog"));

			this.context = context;
			inflater = LayoutInflater.from(context);

			view = inflater.inflate(ResourceHelper.getLayoutId(context, "cqsdk_loading_dialog"), null);

			// Writes the outer static, so the dialog and tv_msg always come into being together.
			tv_msg = (TextView) view.findViewById(ResourceHelper.getViewId(context, "loading_tv_msg"));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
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
			// Only the back key's down event is intercepted; every other key passes to Dialog
			// unchanged.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isDismiss) {
					return super.dispatchKeyEvent(event);
				} else {

					if (!TextUtils.isEmpty(loadingCanNotBackTip)) {
						ToastUtil.show(loadingCanNotBackTip);
					} else {
						String loadingText = tv_msg.getText().toString();
						String prefix;
						// Example: "Loading..." gives the prefix "Loading", so the toast reads
						// "Loading," followed by the cqsdk_patient string. A message with no dot,
						// or one that starts with a dot (index 0), is used whole.
						if (loadingText.indexOf(".") > 0) {
							prefix = loadingText.substring(0, loadingText.indexOf("."));
						} else {
							prefix = loadingText;
						}
						ToastUtil.show(prefix + "," + context.getResources().getString(ResourceHelper.getStringId(context, "cqsdk_patient")));
					}

					// Returning true consumes the key, so Dialog never sees it and stays open.
					return true;
				}
			} else
				return super.dispatchKeyEvent(event);
		}
	}
}
