/*
 * Shows a two-option chooser over an Activity and launches either the in-app photo picker or the
 * system camera for a result. Gallery picks return with request code 100 and camera shots with
 * 101, so the Activity's result handling has to tell them apart by those codes. A camera shot is
 * written to the file held in cameraFile.
 */
package com.ralsavel.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.ralsavel.sdk.view.fragment.FeedbackFragment;
import com.ralsavel.sdk.view.widget.photopicker.PhotoPickerActivity;
import com.ralsavel.sdk.view.widget.photopicker.utils.OtherUtils;

import java.io.File;

public class ImagePicker {
    /**
     * Static, so it outlives open(); it holds the file the camera was asked to write, and each
     * later camera choice replaces it.
     */
    public static File cameraFile;
    public static final String[] pickOptions = {"相册", "拍照"};

    public static void open(final Activity activity, final int count) {
        final FeedbackFragment.TypePickerDialog dialog = new FeedbackFragment.TypePickerDialog(activity, pickOptions);
        dialog.setItemListener(new FeedbackFragment.TypePickerDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(AdapterView<?> parent, View view, int position, long id) {
                // Position follows pickOptions order: index 0 is the gallery picker and index 1 is
                // the camera.
                if (position == 0) {
                    Intent intent = new Intent(activity, PhotoPickerActivity.class);
                    intent.putExtra("is_show_camera", false);
                    intent.putExtra("select_mode", 1);
                    // Passes count as max_num to the picker.
                    intent.putExtra("max_num", count);
                    activity.startActivityForResult(intent, 100);
                } else if (position == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Checks that some app can handle the capture intent before creating a file;
                    // with none, only a toast is shown.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        cameraFile = OtherUtils.createFile(activity);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        activity.startActivityForResult(intent, 101);
                    } else {
                        ToastUtil.show("没找到摄像头!");
                    }
                }
                // Runs after either branch, including when no camera app was found.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
