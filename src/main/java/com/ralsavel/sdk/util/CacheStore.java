/*
 * Caches Java objects by key as files in cqsdk_cache under the app's cache directory, using Java
 * serialization. save writes the whole object and read returns it, or null. Both need
 * SdkInitializer's context. Without it, or with a null key, save does nothing and read returns
 * null. Errors never reach the caller: a failed save is only logged, and a failed read returns
 * null, the same as a missing key.
 */
package com.ralsavel.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheStore {
    private static final String DIR = "cqsdk_cache";

    private static File file(String key) {
        Context context = SdkInitializer.getContext();
        if (context == null || key == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The key is used directly as the file name, so it must be a valid single file name.
        return new File(dir, key);
    }

    public static void save(String key, Object value) {
        File file = file(key);
        if (file == null) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            // FileOutputStream overwrites any earlier file for the key. A value that cannot be
            // serialized throws here; the exception is caught and logged, and the file may be left
            // partly written.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(value);
        } catch (Exception e) {
            Logger.d("CacheStore", "save failed: " + e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Object read(String key) {
        File file = file(key);
        // A missing file returns null without opening anything.
        if (file == null || !file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // The caller casts the result. If the stored class has changed incompatibly,
            // readObject throws and the method returns null.
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
