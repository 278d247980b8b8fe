/*
 * Creates an empty .jpg named from the current milliseconds in the app's external Pictures folder,
 * falling back to the internal files folder when that folder is null. A failed createNewFile is
 * only printed, and the File is returned either way.
 */
package com.ralsavel.sdk.view.widget.photopicker.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class OtherUtils {

    public static File createFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
