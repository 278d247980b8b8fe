/*
 * Lists the device's images from MediaStore, newest first, in a grid and lets the user tick them.
 * In single mode a tick replaces the previous choice. Multi mode (extra select_mode equal to 1)
 * allows up to max_num, which defaults to 9. The selected list drives both the check marks and the
 * count label, and each toggle refreshes the adapter and then the count. Done returns the ticked
 * paths in extra picker_result, or RESULT_CANCELED when none are ticked.
 */
package com.ralsavel.sdk.view.widget.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.sdk.image.ImageUtil;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerActivity extends Activity {
    /**
     * File paths from the DATA column, in query order; grid positions index into this list one to
     * one.
     */
    private final List<String> photos = new ArrayList<>();
    /**
     * Paths in the order they were ticked; an ArrayList so it can go into putStringArrayListExtra.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private boolean multiMode;
    private int max;
    private TextView countText;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_photo_picker"));
        multiMode = getIntent().getIntExtra("select_mode", 0) == 1;
        // Multi mode clamps to at least 1, so a max_num of 0 or -3 becomes 1; single mode is
        // always 1.
        max = multiMode ? Math.max(1, getIntent().getIntExtra("max_num", 9)) : 1;

        countText = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_photo_count"));
        GridView grid = (GridView) findViewById(ResourceHelper.getViewId(this, "sdk_gv_photos"));
        loadPhotos();
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to photos because the adapter serves that list unchanged.
                toggle(photos.get(position));
            }
        });
        findViewById(ResourceHelper.getViewId(this, "sdk_btn_photo_done")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // Shows "0/max" before any tap, for example "0/9".
        updateCount();
    }

    private void loadPhotos() {
        Cursor cursor = null;
        try {
            // Needs storage read permission; a denial surfaces as the SecurityException caught
            // below.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // The resolver can return null, leaving the grid empty.
            if (cursor == null) {
                return;
            }
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(column);
                // Rows without a path are skipped so the grid never gets blank entries.
                if (!TextUtils.isEmpty(path)) {
                    photos.add(path);
                }
            }
        } catch (SecurityException e) {
            // Clears any partial list so a denied query shows an empty grid.
            photos.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void toggle(String path) {
        // Tapping a ticked photo unticks it in either mode.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (!multiMode) {
            selected.clear();
            selected.add(path);
        } else if (selected.size() >= max) {
            ToastUtil.show(this, "最多只能选择" + max + "张");
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        // For example two ticked out of nine shows "2/9".
        countText.setText(selected.size() + "/" + max);
    }

    private void done() {
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // Copies the selection so the result does not share the activity's list.
            data.putStringArrayListExtra("picker_result", new ArrayList<>(selected));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private class PhotoAdapter extends BaseAdapter {
        /**
         * One third of the screen width, read once per adapter and used as each image's height.
         */
        private final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity ctx = PhotoPickerActivity.this;
            // Reuses recycled cells and inflates only when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(
                        ResourceHelper.getLayoutId(ctx, "cqsdk_photo_picker_item"), parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(ResourceHelper.getViewId(ctx, "sdk_iv_photo_item"));
            TextView check = (TextView) convertView.findViewById(ResourceHelper.getViewId(ctx, "sdk_tv_photo_check"));
            image.getLayoutParams().height = cellSize;
            String path = photos.get(position);
            ImageUtil.display(image, "file://" + path, ResourceHelper.getDrawableId(ctx, "cqsdk_conversation_default"));
            // Each cell's check mark is recomputed from selected because recycled views keep the
            // old state.
            check.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
