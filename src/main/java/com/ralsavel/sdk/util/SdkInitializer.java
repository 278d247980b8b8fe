/*
 * Stores the SDK's shared Context and loads the config and the image loader. PrefsStore and
 * ToastUtil read this context, so init must run before they can do any work.
 */
package com.ralsavel.sdk.util;

import android.app.Activity;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralsavel.sdk.config.AppConfig;

public class SdkInitializer {
    private static Context context;

    public static void init(Activity activity) {
        // The application context outlives the Activity; the Activity itself is kept only when
        // that call returns null.
        context = activity.getApplicationContext();
        if (context == null) {
            context = activity;
        }
        AppConfig.getInstance().load(context);
        // On repeated init calls, the first ImageLoader configuration stays in place.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public static Context getContext() {
        return context;
    }
}
