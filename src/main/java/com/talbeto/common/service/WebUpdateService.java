/*
 * Runs one update per start command on its own thread, then stops itself with that start id
 * whether the update succeeded or threw. The installed version is the number in the version file,
 * 0 when the file is empty. Nothing is downloaded unless the server's number is higher. The new
 * number is recorded only after every zip entry is written; then the web server rescans and the
 * previous version's folder is removed.
 */
package com.talbeto.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.web.FakeWebServer;
import com.yanzhenjie.andserver.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Installs a newer web package: asks the web version URL for {version, url}, downloads the zip,
 * unpacks it into <root>/web/<version>/, records the version in <root>/web/version and rescans.
 */
public class WebUpdateService extends Service {
    private static final String TAG = "WebUpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            try {
                update();
            } catch (Exception e) {
                Logger.error(TAG, "update failed:" + e.getMessage());
            }
            stopSelf(startId);
        }).start();
        // A process killed mid-update does not recreate the service; the next start command tries
        // again.
        return START_NOT_STICKY;
    }

    private void update() throws Exception {
        OkHttpClient client = new OkHttpClient();
        HttpUrl verUrl = HttpUrl.get(ApiUtils.getWebVerUrl());
        Request req = new Request.Builder().url(verUrl)
                .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8"))).build();
        JSONObject data;
        try (Response r = client.newCall(req).execute()) {
            data = JSON.parseObject(r.body().string()).getJSONObject("data");
        }
        File web = new File(AppApplication.getRootDir(), "web");
        File versionFile = new File(web, "version");
        String version = FileUtils.readFileData(versionFile.getAbsolutePath()).trim();
        long installed = version.isEmpty() ? 0 : Long.parseLong(version);
        // getLongValue gives 0 for a missing version, which never exceeds the installed number.
        long latest = data.getLongValue("version");
        Logger.trace(TAG, "web version installed:" + installed + " latest:" + latest);
        // For example, installed 12 and latest 15 unpack into web/15, write 15, rescan and delete
        // web/12, while latest 12 returns here.
        if (latest <= installed) {
            return;
        }
        File dir = new File(web, String.valueOf(latest));
        // The package url is resolved against the version URL, so a relative path works.
        try (Response r = client.newCall(new Request.Builder().url(verUrl.resolve(data.getString("url"))).build()).execute();
             ZipInputStream zip = new ZipInputStream(r.body().byteStream())) {
            if (!r.isSuccessful()) {
                throw new Exception("download " + r.code());
            }
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                if (e.isDirectory()) {
                    IOUtils.createFolder(f);
                    continue;
                }
                IOUtils.createFolder(f.getParentFile());
                try (OutputStream out = new FileOutputStream(f)) {
                    // Copies only the current entry's bytes, up to the end of that entry.
                    IOUtils.write(zip, out);
                }
            }
        }
        FileUtils.writeFileData(versionFile.getAbsolutePath(), String.valueOf(latest));
        FakeWebServer.tryScanFile();
        if (installed > 0) {
            // The trimmed text read earlier names the old folder; it is deleted only when there
            // was a previous install.
            IOUtils.delFileOrFolder(new File(web, version));
        }
    }
}
