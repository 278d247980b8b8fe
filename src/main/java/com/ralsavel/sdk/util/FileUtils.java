/*
 * Prepares images for feedback. imageDir picks a feedback folder once, when the class loads.
 * compressImage writes a JPEG copy scaled so its longer side is at most 1280 pixels, and falls
 * back to a plain byte copy whenever decoding or encoding fails.
 */
package com.ralsavel.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * The folder is chosen at class initialisation, so SdkInitializer's context must exist before
     * FileUtils is first touched; otherwise the temp-directory fallback is used for the rest of
     * the process.
     */
    public static String imageDir = initImageDir();

    /**
     * Tries external files/feedback first, then internal files/feedback, then
     * java.io.tmpdir/feedback.
     */
    private static String initImageDir() {
        File dir = null;
        try {
            Context context = SdkInitializer.getContext();
            if (context != null) {
                dir = context.getExternalFilesDir("feedback");
                if (dir == null) {
                    dir = new File(context.getFilesDir(), "feedback");
                }
            }
        } catch (RuntimeException e) {
            dir = null;
        }
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "feedback");
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void compressImage(String src, String dst) {
        Bitmap bitmap = null;
        try {
            File parent = new File(dst).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels. For an unreadable
            // file the sizes are -1, sample stays 1, and the full decode below returns null, which
            // leads to the copy.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            int side = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            // The sample doubles until the longer side fits, e.g. 4000 px: 4000/2 = 2000 > 1280,
            // 4000/4 = 1000 ≤ 1280, so the sample is 4 and the output is about 1000 px.
            while (side / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null) {
                throw new IllegalStateException("decode failed: " + src);
            }
            try (OutputStream out = new FileOutputStream(dst)) {
                // Quality 70; if compress returns false, the byte copy is used as well.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
                    throw new IllegalStateException("compress failed: " + src);
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, so an OutOfMemoryError while decoding a large image also falls
            // back to the copy, as does a failed write.
            copy(src, dst);
        } finally {
            if (bitmap != null) {
                // Pixel memory is freed whether or not compression succeeded.
                bitmap.recycle();
            }
        }
    }

    private static void copy(String src, String dst) {
        // Copy failures are only printed, so dst may be missing or partial and the caller of
        // compressImage is not told.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
