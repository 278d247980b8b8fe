/*
 * Shows an image from a URL in an ImageView using Universal Image Loader. defaultRes is shown
 * while loading, for an empty URI and on failure. A null view is ignored, and a null or empty URL
 * sets defaultRes directly without touching the loader. The shared loader is initialised the first
 * time it is needed, and images are cached in memory.
 */
package com.ralsavel.sdk.image;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageUtil {

    public static void display(ImageView iv, String url, int defaultRes) {
        if (iv == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            iv.setImageResource(defaultRes);
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            // The default configuration is built from the application context, so the global
            // loader does not hold on to this view's activity.
            loader.init(ImageLoaderConfiguration.createDefault(iv.getContext().getApplicationContext()));
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes)
                .cacheInMemory(true)
                .build();
        loader.displayImage(url, iv, options);
    }
}
