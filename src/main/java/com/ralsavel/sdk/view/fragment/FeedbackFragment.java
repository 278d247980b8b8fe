/*
 * Collects a feedback form (description, type, contact fields and up to six photos) and uploads it
 * as one request with file parts. The feedback type and the photo source are both chosen through
 * TypePickerDialog, whose items depend on which view was tapped. Photos come from the gallery
 * picker (request 100) or the camera (request 101) through onActivityResult. Camera shots are
 * compressed into FileUtils.imageDir. Gallery files over 100 KB are compressed on a background
 * pool and swapped into photoPaths on the UI thread. photoPaths is the one list the grid shows and
 * the submit sends. After a successful upload the form resets, and the host FeedBackActivity moves
 * to pager item 2 and reloads its questions.
 */
package com.ralsavel.sdk.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.ParamType;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.util.FileUtils;
import com.ralsavel.sdk.util.ImagePicker;
import com.ralsavel.sdk.util.Logger;
import com.ralsavel.sdk.util.PhoneInfo;
import com.ralsavel.sdk.util.PrefsStore;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.view.activitys.FeedBackActivity;
import com.ralsavel.sdk.view.adpter.PhotoGridAdapter;
import com.ralsavel.sdk.view.widget.Loading;
import com.ralsavel.sdk.view.widget.photopicker.PhotoPickerActivity;
import com.ralsavel.sdk.view.widget.photopicker.utils.OtherUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private String[] pickerItems;
    /**
     * typeLabels and typeCodes are parallel arrays. Picking index i shows typeLabels[i] and stores
     * typeCodes[i] as the view tag, which is what gets submitted.
     */
    private final String[] typeLabels = new String[]{"充值到账问题", "账号丢失问题",
            "游戏内容问题", "应用崩溃,无响应问题", "投诉或建议"};
    // 反馈提交接口需要类别(英文)
    private final String[] typeCodes = new String[]{"pay_received", "account_lost", "game_content",
            "not_response", "apply_advise"};

    private EditText descInput, phoneInput, emailInput;
    private TextView typeText;
    private View rootView;
    private ImageView selectPhotoButton;//添加图片
    private GridView photoGrid;//已添加的图片
    private PhotoGridAdapter photoAdapter = null;
    /**
     * Shared by reference with photoAdapter, so every change here followed by refreshPhotoGrid
     * updates the grid.
     */
    private ArrayList<String> photoPaths = new ArrayList<String>(); // 图片路径列表
    private PhotoGridAdapter.PickerCallback photoRemoveListener;
    ExecutorService compressExecutor = Executors.newCachedThreadPool();//压缩图片线程池

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initViews(inflater, container);
        bindListeners();
        // Must run before the adapter is built, because the adapter receives photoRemoveListener
        // at construction and would otherwise get null.
        setupRemoveListener();
        photoAdapter = new PhotoGridAdapter(activity, photoPaths, photoRemoveListener);
        photoGrid.setAdapter(photoAdapter);
        return rootView;
    }

    private void initViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(ResourceHelper.getLayoutId(getActivity(), "cqsdk_fragment_feedback"), container, false);
        photoGrid = (GridView) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_gv_submit_feedback"));
        typeText = (TextView) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_tv_feedback_type"));
        descInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_edt_desc"));
        phoneInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_edt_phone"));
        emailInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_edt_email"));
    }

    private void bindListeners() {
        rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_rl_feedback_type")).setOnClickListener(this);//选择反馈类型
        selectPhotoButton = (ImageView) rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_img_select_photo"));//选择图片
        selectPhotoButton.setOnClickListener(this);
        rootView.findViewById(ResourceHelper.getViewId(activity, "sdk_btn_submit_feedback")).setOnClickListener(this);//提交反馈
        //父视图触摸屏蔽输入法
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so hiding the keyboard does not
                // block the view's normal touch handling.
                return false;
            }
        });
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    public void setupRemoveListener() {
        photoRemoveListener = new PhotoGridAdapter.PickerCallback() {
            @Override
            public void onRemove(int position) {
                // Removal is by position, which matches the grid because the adapter reads this
                // same list.
                photoPaths.remove(position);
                refreshPhotoGrid();
            }
        };
    }

    /**
     * 刷新照片gridview
     */
    public void refreshPhotoGrid() {
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * 相机回调
         */
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (ImagePicker.cameraFile != null) {
                    //把图片复制到SD路径中
                    String oldPath = ImagePicker.cameraFile.getAbsolutePath();
                    // The compressed copy goes to FileUtils.imageDir under a name taken from the
                    // current time in milliseconds. That copy, not the camera file, is added to
                    // the list.
                    String sdPath = FileUtils.imageDir + File.separator + new Date().getTime() + ".jpg";
                    FileUtils.compressImage(oldPath, sdPath);
                    photoPaths.add(sdPath);
                    refreshPhotoGrid();
                }
            }
            // 照相返回后删除源照片文件
            if (ImagePicker.cameraFile != null && ImagePicker.cameraFile.exists()) {
                // This also runs when the capture was cancelled, removing the file that openCamera
                // set up for the camera.
                ImagePicker.cameraFile.delete();
            }

        }
        /**
         * 相册选择器回调
         */
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The picked paths are listed immediately, so the grid shows them while compression
            // runs in the background.
            final ArrayList<String> pickerResult = data.getStringArrayListExtra("picker_result");
            photoPaths.addAll(pickerResult);
            refreshPhotoGrid();
            for (int i = 0; i < photoPaths.size(); i++) {

                File f = new File(photoPaths.get(i));
                Logger.d("f.length压缩前===》", "" + f.length());

            }

            // Filled only on the worker thread, and read on the UI thread only after the loop has
            // finished.
            final ArrayList<String> compressedPaths = new ArrayList<>();
            compressExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The size test is strict: a file of exactly 102400 bytes is kept as is,
                        // while 102401 bytes is compressed to a new path.
                        for (int i = 0; i < pickerResult.size(); i++) {
                            //文件大于100K就压缩
                            if (new File(pickerResult.get(i)).length() > 100 * 1024) {//100K
                                //把图片压缩到SD路径中
                                String sdPath = FileUtils.imageDir + File.separator + new Date().getTime() + ".jpg";
                                FileUtils.compressImage(pickerResult.get(i), sdPath);
                                compressedPaths.add(sdPath);
                            } else {//文件小于100K不压缩
                                compressedPaths.add(pickerResult.get(i));
                            }
                        }
                        // Swapped on the UI thread, which the grid reads. Replacements are appended
                        // to the end, so the picked photos move after any photos that were already
                        // in the list.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every original picked path is removed, and the results are
                                // appended in the picked order.
                                photoPaths.removeAll(pickerResult);
                                photoPaths.addAll(compressedPaths);
                                refreshPhotoGrid();

                                for (int i = 0; i < photoPaths.size(); i++) {

                                    File f = new File(photoPaths.get(i));
                                    Logger.d("f.length压缩后===》", "" + f.length());
                                }
                            }
                        });
                    } catch (Exception e) {

                        // If compression throws, the swap never runs and the original uncompressed
                        // paths stay in photoPaths.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        //隐藏键盘
        hideKeyboard();
        final int viewId = v.getId();
        // Ids are looked up by name at runtime through ResourceHelper, so they are compared in an
        // if-chain rather than a switch.
        if (viewId == ResourceHelper.getViewId(activity, "sdk_btn_submit_feedback")) {
            if (TextUtils.isEmpty(descInput.getText())) {
                ToastUtil.show(activity, "请输入您的意见");
                return;
            } else if (TextUtils.isEmpty(typeText.getText())) {
                ToastUtil.show(activity, "反馈类型，选一个呗~");
                return;
            }
            submitFeedback();
            return;
        } else if (viewId == ResourceHelper.getViewId(activity, "sdk_rl_feedback_type")) {
            // viewId is final so the dialog listener can branch on the same view that opened it.
            pickerItems = typeLabels;
        } else if (viewId == ResourceHelper.getViewId(activity, "sdk_img_select_photo")) {
            // Six is the photo cap, and the remaining count 6 - size also limits how many the
            // gallery picker may return.
            if (6 - photoPaths.size() == 0) {
                ToastUtil.show("最多只能上传6张图片！");
                return;
            }
            pickerItems = ImagePicker.pickOptions;
        }
        //反馈类型选择,或添加图片，弹出dialog
        final TypePickerDialog dialog = new TypePickerDialog(activity, pickerItems);
        dialog.setItemListener(new TypePickerDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(AdapterView<?> parent, View view, int position, long id) {
                if (viewId == ResourceHelper.getViewId(activity, "sdk_rl_feedback_type")) {//反馈类型
                    typeText.setText(pickerItems[position]);
                    typeText.setTag(typeCodes[position]);
                } else if (viewId == ResourceHelper.getViewId(activity, "sdk_img_select_photo")) {//添加图片
                    switch (position) {
                        case 0://相册
                            // Passes the free slots; for example, with 4 photos already listed the
                            // picker allows 2 more.
                            openPhotoPicker(6 - photoPaths.size());
                            break;
                        case 1://相机
                            openCamera();
                            break;
                    }
                }
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * 打开图库
     *
     * @param count 可以选择的图片数量
     */
    private void openPhotoPicker(int count) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_show_camera", false);
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", count);
        startActivityForResult(intent, 100);
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app handles image capture, so no file is set up and a toast is
        // shown instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            //新建一个空白文件，用于存储拍摄出来的照片
            ImagePicker.cameraFile = OtherUtils.createFile(activity);
            // The camera writes into ImagePicker.cameraFile, and onActivityResult reads that same
            // static field, so it must stay unchanged between launch and result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImagePicker.cameraFile));
            startActivityForResult(intent, 101);
        } else {
            ToastUtil.show("没找到摄像头!");
        }
    }

    /**
     * 上传反馈
     */
    public void submitFeedback() {
        RequestParams params = new RequestParams();
        // The type is skipped when no tag is set; onClick already refuses to submit while the type
        // text is empty.
        if (typeText.getTag() != null)
            params.put("type", typeText.getTag().toString());
        // The email field's text is sent under the qq key.
        params.put("qq", emailInput.getText().toString().trim());
        params.put("mobile", phoneInput.getText().toString().trim());
        params.put("content", descInput.getText().toString().trim());//描述
        params.put("sdk_version", PhoneInfo.getSdkVersion(activity));
        params.put("phone_type", PhoneInfo.getPhoneModel());
        params.put("sys_type", "android");
        params.put("sys_version", PhoneInfo.getSystemVersion());
        params.put("imei", PhoneInfo.getImei(activity));
        params.put("game_name", PrefsStore.getInstance().getString("game_name", ""));
        params.put("ganme_server", PrefsStore.getInstance().getString("game_server", ""));
        params.put("game_nickname", PrefsStore.getInstance().getString("game_nickname", ""));
        for (int i = 0; i < photoPaths.size(); i++) {
            File f = new File(photoPaths.get(i));
            Logger.d("f.length()=====>", "" + f.length());
            // Each photo becomes a file part named img[0], img[1] and so on, in photoPaths order.
            params.put(ParamType.TYPE_FILE, "img[" + i + "]", f);
        }
        Loading.show(activity, "正在提交...", false);
        ApiClient.getInstance().submitFeedback(params, new HttpCallback<FeedbackInfo>() {
            @Override
            public void onSuccess(FeedbackInfo result) {
                // The success path casts activity to FeedBackActivity, so this fragment must be
                // hosted by one, and its mQuestionFragment must be created by then.
                Loading.dismiss();
                ToastUtil.show("提交成功！");
                resetForm();
                //提交成功，to常见问题界面-加载常见问题
                ((FeedBackActivity) activity).pager.setCurrentItem(2);
                ((FeedBackActivity) activity).mQuestionFragment.loadQuestions();
            }

            @Override
            public void onFailure(HttpError error) {
                // On failure only the loading dialog is closed, and the form keeps its content for
                // another attempt.
                Loading.dismiss();
            }

        });

        /***统计提交反馈次数*/
        EventTracker.trackEvent("submit_feedback");

    }


    /**
     * typeText and its tag are left as they are, so the chosen type carries over to the next
     * submission.
     */
    public void resetForm() {
        descInput.setText("");
        emailInput.setText("");
        phoneInput.setText("");
        photoPaths.clear();
        refreshPhotoGrid();

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 进入意见反馈界面,统计该页面阅读次数
        Logger.d("FeedBAckFragment==》",isVisibleToUser+"");
        if (isVisibleToUser) {
            EventTracker.trackPage("feedback");
        }
    }

    /**
     * 选择类型时弹出的dialog(带 ListView)
     */
    public static class TypePickerDialog extends Dialog {

        //接口回调接收条目点击信息
        public static interface OnItemSelectListener {
            void onItemSelect(AdapterView<?> parent, View view, int position, long id);
        }

        private String[] items;
        private Context context;
        private OnItemSelectListener itemListener;

        public void setItemListener(OnItemSelectListener itemListener) {
            this.itemListener = itemListener;
        }

        public TypePickerDialog(Context context, String[] items) {
            // The dialog style is looked up by name through ResourceHelper.
            super(context, ResourceHelper.getStyleId(context, "cqsdk_update_nick_dialog"));
            this.context = context;
            this.items = items;
            initViews();
        }

        private void initViews() {
            View rootView = LayoutInflater.from(context).inflate(
                    ResourceHelper.getLayoutId(context, "cqsdk_dialog_listview"), null);
            ListView listView = (ListView) rootView.findViewById(ResourceHelper.getViewId(context, "sdk_listview"));
            // Items appear in array order, so the clicked position indexes the same array the
            // caller passed in.
            listView.setAdapter(new ArrayAdapter<String>(context, ResourceHelper.getLayoutId(context, "cqsdk_dialog_list_item"), items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks made before a listener is set are ignored.
                    if (itemListener != null)
                        itemListener.onItemSelect(parent, view, position, id);
                }
            });
            setContentView(rootView);
            setCanceledOnTouchOutside(true);
        }
    }


}
