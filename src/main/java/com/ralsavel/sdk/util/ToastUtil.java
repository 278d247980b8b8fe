/*
 * Shows short toasts, defaulting to the context stored by SdkInitializer.
 */
package com.ralsavel.sdk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String msg) {
        // Before init the stored context is null, so the toast is skipped.
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(String msg) {
        show(SdkInitializer.getContext(), msg);
    }
}
