/*
 * Converts between sp, dp and pixels with the context's display metrics, and reads the screen's
 * width and height in pixels.
 */
package com.ralsavel.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int spToPx(Context context, int sp) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g. 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (sp * metrics(context).scaledDensity + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int pxToDp(Context context, int px) {
        // E.g. 100 px at density 3 gives 33.33 + 0.5, truncated to 33.
        return (int) (px / metrics(context).density + 0.5f);
    }
}
