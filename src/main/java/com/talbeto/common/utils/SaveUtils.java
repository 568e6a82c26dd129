/*
 * Copies an existing image file into the device's shared pictures through MediaStore. It gives
 * true when the copy was made, and false when the file is missing or any step throws.
 */
package com.talbeto.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.yanzhenjie.andserver.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveUtils {
    private static final String TAG = "SaveUtils";

    /** Copies an image file into the phone's picture album through MediaStore. */
    public static boolean saveImgFileToAlbum(Context context, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            Logger.error(TAG, "no such image:" + path);
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            // Below API 29 the legacy insertImage call copies the file itself; a null return means
            // the insert failed.
            if (Build.VERSION.SDK_INT < 29) {
                return MediaStore.Images.Media.insertImage(resolver, path, file.getName(), null) != null;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            // Only a .png ending, in any case, is labeled image/png; every other name is stored as
            // JPEG. The relative path on the next line places the entry under Pictures.
            values.put(MediaStore.Images.Media.MIME_TYPE, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // try-with-resources closes both streams even when the copy throws.
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                IOUtils.write(in, out);
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "save to album:" + e.getMessage());
            return false;
        }
    }
}
