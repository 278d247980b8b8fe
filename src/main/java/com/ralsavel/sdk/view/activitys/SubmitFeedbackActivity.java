/*
 * Builds a feedback message from a text description and up to six images, then uploads them all in
 * one request. Images return through onActivityResult, from the camera or from a picker, and are
 * added to mSelectList, which the photo grid shows. Large picked images are compressed on a worker
 * thread and swapped into the list on the UI thread. Removing a thumbnail goes through the picker
 * callback, which edits the same list and refreshes the grid. A successful upload finishes the
 * screen with RESULT_OK.
 */
package com.ralsavel.sdk.view.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.ParamType;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.FileUtils;
import com.ralsavel.sdk.util.ImagePicker;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.view.adpter.PhotoGridAdapter;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.widget.Loading;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubmitFeedbackActivity extends BaseActivity implements View.OnClickListener {
	private ImageView sdk_img_select_photo;
	private GridView sdk_gv_submit_feedback;
	private EditText sdk_edt_desc;
	private String sdk_edt_desc_value;
	private Button sdk_btn_submit_feedback;
	private PhotoGridAdapter adapter = null;
	/**
	 * Paths of the chosen images, in upload order. The select-photo check caps the list at six.
	 */
	private ArrayList<String> mSelectList = new ArrayList<String>();
	private PhotoGridAdapter.PickerCallback mPickerCallback;

	/**
	 * Runs the compression of picked images off the UI thread.
	 */
	ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * Sent as "id" with the feedback. It stays -1 when the intent has no "operator_id" extra.
	 */
	int operator_id = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayoutId(this, "cqsdk_submit_feedback"));
		initView();
		initListener();
		// Must run before the adapter is built below, because the adapter receives
		// mPickerCallback.
		initPickerCallback();

		operator_id = getIntent().getIntExtra("operator_id", -1);
		adapter = new PhotoGridAdapter(this, mSelectList,mPickerCallback);
		sdk_gv_submit_feedback.setAdapter(adapter);
		EventTracker.trackEvent("write_feedback");
	}

	public void initPickerCallback(){
		mPickerCallback = new PhotoGridAdapter.PickerCallback() {
			@Override
			public void onRemove(int position) {
				// position indexes mSelectList, so the image leaves the upload as well as the
				// grid.
				mSelectList.remove(position);
				notifyAdapter();
			}
		};
	}

	public void notifyAdapter(){
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		sdk_img_select_photo = (ImageView) findViewById(ResourceHelper.getViewId(this, "sdk_img_select_photo"));
		sdk_gv_submit_feedback = (GridView) findViewById(ResourceHelper.getViewId(this, "sdk_gv_submit_feedback"));
		sdk_edt_desc = (EditText) findViewById(ResourceHelper.getViewId(this, "sdk_edt_desc"));
		sdk_btn_submit_feedback = (Button) findViewById(ResourceHelper.getViewId(this, "sdk_btn_submit_feedback"));
		mTitleBar.setTitle("我的反馈");
	}

	private void initListener() {
		sdk_img_select_photo.setOnClickListener(this);
		sdk_btn_submit_feedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == sdk_img_select_photo) {
			// With 4 images chosen the picker opens for 2 more. At 6 only the toast shows.
			if ((6 - mSelectList.size()) == 0) {
				ToastUtil.show("最多只能上传6张图片！");
			} else {
				ImagePicker.open(this, 6 - mSelectList.size());
			}
		} else if (v == sdk_btn_submit_feedback) {
			// Kept in a field because checkInput and feedBackApi both read it. Trimming makes a
			// description of only spaces count as empty.
			sdk_edt_desc_value = sdk_edt_desc.getText().toString().trim();
			if (checkInput()) {
				feedBackApi();
			}
		}
	}

	public void feedBackApi() {
		RequestParams params = new RequestParams();
		params.put("id", operator_id);
		params.put("content", sdk_edt_desc_value);

		for (int i = 0; i < mSelectList .size(); i++) {
			File file = new File(mSelectList.get(i));
			Logger.d("file.length==>", file.length()+"");
			// Each image is sent as a file part named by its index: img[0], img[1] and so on.
			params.put(ParamType.TYPE_FILE, "img[" + i + "]", file);
		}
		Loading.show(context, "正在提交...",false);
		ApiClient.getInstance().submitFeedback(params,new HttpCallback<FeedbackInfo>() {
			@Override
			public void onSuccess(FeedbackInfo data) {
				Loading.dismiss();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(HttpError error) {
				disposeDataError(error);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 is handled as a camera result read from ImagePicker.cameraFile, and 100 as a
		// list from "picker_result".
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				if (ImagePicker.cameraFile != null) {
					String oriPath = ImagePicker.cameraFile.getAbsolutePath();
					// The compressed copy gets a timestamp name in FileUtils.imageDir, and that
					// new path is the one uploaded.
					String newPath = FileUtils.imageDir + File.separator + new Date().getTime() + ".jpg";
					FileUtils.compressImage(oriPath, newPath);
					mSelectList.add(newPath);
					notifyAdapter();
				}
			}
			// The camera file is deleted whatever the result code, since only the compressed copy
			// is kept.
			if (ImagePicker.cameraFile != null && ImagePicker.cameraFile.exists()) {
				ImagePicker.cameraFile.delete();
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				final List<String> pickedPaths = data.getStringArrayListExtra("picker_result");

				final List<String> compressedPaths = new ArrayList<>();
				// Picked paths show in the grid at once and are replaced once compression
				// finishes.
				mSelectList.addAll(pickedPaths);
				notifyAdapter();
				cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							for (int i = 0; i < pickedPaths.size(); i++) {
								// The limit is 100 * 1024 = 102400 bytes. A 150 KB image gets a
								// compressed copy, while an 80 KB one keeps its own path.
								File file = new File(pickedPaths.get(i));
								// 压缩大于100kb的图片
								if (file.length() > 100 * 1024) {
									String newPath = FileUtils.imageDir + File.separator + new Date().getTime() + ".jpg";
									FileUtils.compressImage(pickedPaths.get(i), newPath);
									compressedPaths.add(newPath);
								} else {
									compressedPaths.add(pickedPaths.get(i));
								}
							}
							// Swapped on the UI thread, which the grid reads. removeAll drops every
							// equal path, so the swapped entries move to the end of the list.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSelectList.removeAll(pickedPaths);
									mSelectList.addAll(compressedPaths);
									notifyAdapter();
								}
							});
						}catch (Exception e){
							// A failure anywhere in the loop skips the swap, so the list keeps the
							// original picked paths.
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	private boolean checkInput() {
		if (TextUtils.isEmpty(sdk_edt_desc_value)) {
			ToastUtil.show("请输入您要反馈的问题描述！");
			return false;
		}
		return true;
	}
}
