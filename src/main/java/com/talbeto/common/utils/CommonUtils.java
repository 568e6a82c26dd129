/*
 * Static helpers for device and app identity, the per-user folder of served files, bitmap saving
 * and loading, logout and opening a new web screen. Helpers that take a callback deliver their
 * result on the main thread through one shared Handler. File work runs on the calling thread, and
 * URL loading runs on a new thread.
 */
package com.talbeto.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.talbeto.common.AppApplication;
import com.talbeto.common.AppPreferences;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Random random = new Random();

    public static String getSoftwareVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name instead of an exception.
            return "";
        }
    }

    /** The system's Android id, or a random id kept in the preferences where it has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = AppPreferences.getString("device_id", "");
            // The UUID is generated once and stored, so later calls on a device without an Android
            // id return the same value.
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                AppPreferences.putString("device_id", id);
            }
        }
        return id;
    }

    public static String getMuid(Context context) {
        return MyMd5.encryptionMD5(getDeviceId(context).getBytes());
    }

    /** The channel from the manifest's UMENG_CHANNEL meta-data. */
    public static String getChannel() {
        try {
            Context context = AppApplication.getInstance();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                // String.valueOf is used because a numeric meta-data value comes back as a number;
                // a missing entry or failed lookup gives an empty string.
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "channel: " + e.getMessage());
        }
        return "";
    }

    public static String getStorageKeyPrefix() {
        return AppApplication.runtimeConfig.getGtype() + "_";
    }

    public static String getFileServerForUser(Context context) {
        // Falls back to the app's files directory while no root directory is set; the folder is
        // <root>/fileserver/<uid>, and mkdirs is harmless when it already exists.
        String root = AppApplication.getRootDir() == null ? context.getFilesDir().getAbsolutePath() : AppApplication.getRootDir();
        File dir = new File(root + "/fileserver/" + AppConfig.getUid());
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A new file name, relative to dir. */
    public static String prepareFileServerFile(String dir) {
        new File(dir).mkdirs();
        // The current milliseconds, an underscore and a random number from 1000 to 9999, such as
        // <millis>_4821.pcm; two calls in the same millisecond share one of 9000 suffixes.
        return System.currentTimeMillis() + "_" + randomInt(1000, 9999) + ".pcm";
    }

    /**
     * Copies the file into the user's file server under a new name, with a copy buffer of bufferKb
     * KB, removing the source when asked, and gives the URL the page loads it from.
     */
    public static String saveToFileServer(String filePath, boolean deleteSource, int bufferKb) {
        File src = new File(filePath);
        String name = System.currentTimeMillis() + "_" + src.getName();
        File dst = new File(getFileServerForUser(AppApplication.getInstance()), name);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // A bufferKb of 8 gives an 8192-byte buffer.
            byte[] buf = new byte[bufferKb * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Logger.error(TAG, "saveToFileServer: " + e.getMessage());
            // On any failure the caller gets null and the source is kept, since deletion follows
            // only a finished copy.
            return null;
        }
        if (deleteSource) {
            src.delete();
        }
        return ApiUtils.getWebHostUrl() + "fileserver/" + name;
    }

    public static void saveBitmap2file(Bitmap bmp, Bitmap.CompressFormat format, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 100 is the highest setting for lossy formats; PNG ignores it.
            bmp.compress(format, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, "saveBitmap2file: " + e.getMessage());
        }
    }

    public static void saveStream2File(byte[] data, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (Exception e) {
            Logger.error(TAG, "saveStream2File: " + e.getMessage());
        }
    }

    /** Scales the bitmap down so that its longer side is at most maxSize. */
    public static Bitmap bitmapThumbnail(Bitmap bitmap, int maxSize) {
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= maxSize) {
            return bitmap;
        }
        // Both sides scale by maxSize/max in integer math, so 4000x3000 with maxSize 1000 gives
        // 1000x750; a small enough bitmap is returned as the same instance.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / max, bitmap.getHeight() * maxSize / max, true);
    }

    public static void loadBitmapFromByte(byte[] data, DbHelper.OpComplete<Bitmap> cb) {
        // Null data gives a null bitmap without decoding, and bytes BitmapFactory cannot decode
        // also give null.
        Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        mainHandler.post(() -> cb.complete(bmp));
    }

    public static void loadBitmapFromUrl(String url, DbHelper.OpComplete<Bitmap> cb) {
        new Thread(() -> {
            byte[] data = null;
            // A failed request, a non-2xx status or a missing body leaves data null, so the
            // callback still runs, with null.
            try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    data = response.body().bytes();
                }
            } catch (Exception e) {
                Logger.error(TAG, "loadBitmapFromUrl: " + e.getMessage());
            }
            loadBitmapFromByte(data, cb);
        }).start();
    }

    public static void logout(DbHelper.OpComplete cb) {
        AppConfig.setUid("");
        AppConfig.setToken("");
        // Posted, so it runs on the main thread after the uid and token are cleared.
        mainHandler.post(() -> cb.complete(null));
    }

    public static void newUrl(Context context, String url, String title, boolean ad, boolean needWeixin, boolean bar, boolean x5) {
        Intent intent = new Intent(context, CommonConsts.NewWebClass);
        intent.putExtra("url", url);
        intent.putExtra("needad", ad);
        intent.putExtra("need_weixin", needWeixin);
        intent.putExtra("bar", bar);
        intent.putExtra("x5", x5);
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a non-activity context without the
            // new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static int randomInt(int min, int max) {
        // Both bounds are inclusive: randomInt(1000, 9999) draws nextInt(9000), giving 1000 to
        // 9999; a max below min makes nextInt throw.
        return min + random.nextInt(max - min + 1);
    }
}
