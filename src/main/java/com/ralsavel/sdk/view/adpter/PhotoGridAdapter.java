/*
 * Grid adapter for local image paths, where each cell shows a thumbnail and a remove button. The
 * path list is held by reference, so the caller owns it. A remove tap only reports the position to
 * PickerCallback, and the caller has to change the list and call notifyDataSetChanged. Tapping a
 * thumbnail opens a full-screen pager over all current paths, starting at that index.
 */
package com.ralsavel.sdk.view.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsavel.sdk.image.ImageUtil;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.view.widget.photoview.ImagePagerActivity;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

    /**
     * Receives the position the user asked to remove; the adapter does not change the list itself.
     */
    public interface PickerCallback {
        void onRemove(int position);
    }

    private final Context context;
    private final List<String> paths;
    private final PickerCallback callback;

    public PhotoGridAdapter(Context context, List<String> paths, PickerCallback callback) {
        this.context = context;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the listeners below are set again on each bind to capture the
        // current position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    ResourceHelper.getLayoutId(context, "cqsdk_photo_grid_item"), parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_iv_photo"));
        View remove = convertView.findViewById(ResourceHelper.getViewId(context, "sdk_iv_photo_remove"));
        ImageUtil.display(photo, "file://" + paths.get(position),
                ResourceHelper.getDrawableId(context, "cqsdk_conversation_default"));
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPager(position);
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row can keep a stale position after the list shrinks. The bound check drops
                // taps past the end, for example position 3 when only 3 paths remain.
                if (callback != null && position < paths.size()) {
                    callback.onRemove(position);
                }
            }
        });
        return convertView;
    }

    private void openPager(int index) {
        // Builds the URL array from the list at tap time, so it reflects any removals since the
        // row was bound.
        String[] urls = new String[paths.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "file://" + paths.get(i);
        }
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", index);
        if (!(context instanceof Activity)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
