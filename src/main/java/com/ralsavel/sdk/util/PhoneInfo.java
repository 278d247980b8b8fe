/*
 * Reports a fixed SDK version string and device details read from Build and Settings.Secure.
 */
package com.ralsavel.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PhoneInfo {
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Returns the constant whatever context is passed.
     */
    public static String getSdkVersion(Context context) {
        return SDK_VERSION;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID value. A null result, or any Throwable such as one
     * from a null context, gives an empty string.
     */
    public static String getImei(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }
}
