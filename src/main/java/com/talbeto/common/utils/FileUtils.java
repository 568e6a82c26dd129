/*
 * Static helpers for files: checking external storage, finding the cache directory, deleting,
 * reading and writing whole files as text (optionally XOR-masked), and copying from a content Uri
 * or another file. The delete, read, write and copy methods catch their own exceptions and only
 * print or log them. Failures therefore show up only as empty results or missing or partial files.
 */
package com.talbeto.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.talbeto.common.AppApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Key byte used by xor; it is public and mutable, and files written under one value read back
     * wrongly under another.
     */
    public static byte XOR = (byte) 0x53;

    /**
     * Returns a new array with each byte XORed with XOR. Applying it twice restores the input,
     * which is how readFileDataXor undoes writeFileDataXor.
     */
    private static byte[] xor(byte[] data) {
        byte[] data2 = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            data2[i] = (byte) (data[i] ^ XOR);
        }
        return data2;
    }

    /**
     * 检测外部存储器是否可写
     *
     */
    public static boolean storageAvailable() {
        // Returns true only when the state is MEDIA_MOUNTED and the external storage root itself
        // is writable; a read-only mount gives false.
        String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            File path = new File(sdcard.getAbsolutePath());
            return path.canWrite();
        }
        return false;
    }

    /**
     * 获取内部存储临时目录
     *
     */
    public static String getCachePath(Context ctx) {
        File dir = ctx.getCacheDir();
        if (dir == null) {
            return null;
        }
        return dir.getAbsolutePath() + "/";
    }

    public static void removeFile(String fileName) {
        try {
            File file = new File(fileName);
            // The boolean from delete is ignored, so a missing or undeletable file goes unnoticed.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFileData(String fileName, String message) {
        // Opening the stream truncates any existing file; nothing is appended.
        try (FileOutputStream stream = new FileOutputStream(new File(fileName))) {
            byte[] content = message.getBytes();
            stream.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFileDataXor(String fileName, String message) {
        try (FileOutputStream stream = new FileOutputStream(new File(fileName))) {
            byte[] content = xor(message.getBytes());
            stream.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFileData(String fileName) {
        String result = "";
        try {
            try (FileInputStream urlStream = new FileInputStream(new File(fileName))) {
                // The buffer is sized from available() and filled with a single read call. Any
                // exception leaves the result as the empty string, the same as for an empty file.
                int length = urlStream.available();
                byte[] buffer = new byte[length];
                urlStream.read(buffer);
                result = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String readFileDataXor(String fileName) {
        String result = "";
        try {
            try (FileInputStream urlStream = new FileInputStream(new File(fileName))) {
                int length = urlStream.available();
                byte[] buffer = new byte[length];
                urlStream.read(buffer);
                // Unmasking happens on the raw bytes before UTF-8 decoding, mirroring
                // writeFileDataXor, which masks after encoding.
                buffer = xor(buffer);
                result = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 复制文件流
     *
     * @param srcUri  源文件
     * @param tgtFile 目标文件
     */
    public static void copyStream(Uri srcUri, File tgtFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = AppApplication.getInstance().getContentResolver().openInputStream(srcUri);
            out = new FileOutputStream(tgtFile);
            byte[] buffer = new byte[100 * 1024];
            int length;
            // Copies in 100 KB chunks until read returns -1 or 0; a failure midway leaves a
            // partial target file and only logs the error.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Logger.error(TAG, "get input stream error:" + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // not handler
            }
        }
    }

    /**
     * 复制文件
     *
     * @param srcFile 源文件
     * @param tgFile  目标文件
     */
    public static void copyFile(File srcFile, File tgFile) {
        FileChannel in = null;
        FileChannel out = null;

        try {
            FileInputStream fis = new FileInputStream(srcFile);
            in = fis.getChannel();//得到对应的文件通道
            out = new FileOutputStream(tgFile).getChannel();//得到对应的文件通道
            // Copies in.size() bytes into the target starting at position 0. Closing each channel
            // in finally also closes the stream it came from.
            out.transferFrom(in, 0, in.size());//连接两个通道，并且从in通道读取，然后写入out通道

        } catch (Exception e) {
            Logger.error(TAG, "file copy error:" + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                Logger.error(TAG, "file copy close channel error:" + e.getMessage());
            }
        }
    }
}
