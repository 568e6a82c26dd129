/*
 * Decides, for each WebView request, whether to answer it from local storage instead of the
 * network. Under the file-server URL, a path is looked up first in the exact-file map and then by
 * folder prefix. Such a request always gets a response, the file or an empty 404. Under the web
 * host, a path is looked up in the webFiles index built by tryScanFile; an unknown path returns
 * null so the WebView fetches it itself. The mappings and server URL come from the static setters,
 * and tryScanFile must run before the package can be served. Responses are built as X5 or system
 * WebResourceResponse objects, chosen by isX5.
 */
package com.talbeto.common.web;

import android.content.Context;
import android.text.TextUtils;

import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the WebView's requests from local files: <webHost>/fileserver/... from the mapped folders
 * (404 when missing) and other <webHost> files from the installed web package, <root>/web/<version>/.
 */
public class FakeWebServer {
    private static final String TAG = "FakeWebServer";
    private static final Map<String, String> dirMap = new ConcurrentHashMap<>();
    private static final Map<String, String> fileMap = new ConcurrentHashMap<>();
    private static volatile Map<String, File> webFiles = new HashMap<>();
    private static volatile String fileServerUrl;

    public static Object filterWithFakeWeb(Context context, String url, boolean isX5) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The query and fragment are dropped before matching, so "…/a.txt?v=1" is looked up as
        // "…/a.txt".
        String path = url.split("[?#]")[0];
        String server = fileServerUrl;
        if (server != null && path.startsWith(server + "/")) {
            String rpath = path.substring(server.lastIndexOf('/'));
            String file = fileMap.get(rpath);
            // An exact file entry wins. Otherwise the first folder prefix met while iterating is
            // used: key "/fileserver" with folder "/d/u1" turns "/fileserver/img/a.txt" into
            // "/d/u1/img/a.txt".
            for (Map.Entry<String, String> e : dirMap.entrySet()) {
                if (file == null && rpath.startsWith(e.getKey() + "/")) {
                    file = e.getValue() + rpath.substring(e.getKey().length());
                }
            }
            return response(file == null ? null : new File(file), isX5);
        }
        String host = ApiUtils.getWebHostUrl();
        if (!TextUtils.isEmpty(host) && path.startsWith(host)) {
            String rpath = path.substring(host.length());
            // The bare host URL maps to index.html.
            File file = webFiles.get(rpath.isEmpty() ? "index.html" : rpath);
            return file == null ? null : response(file, isX5);
        }
        return null;
    }

    /**
     * Any failure to open the file, including a null file, gives a 404 with an empty body while
     * the MIME type stays text/html.
     */
    private static Object response(File file, boolean isX5) {
        int code = 200;
        String reason = "OK";
        String mime = "text/html";
        InputStream in;
        try {
            in = new FileInputStream(file);
            mime = mimeOf(file.getName());
        } catch (Exception e) {
            code = 404;
            reason = "Not Found";
            in = new ByteArrayInputStream(new byte[0]);
        }
        Map<String, String> headers = new HashMap<>();
        // Lets pages served from another origin read these responses.
        headers.put("Access-Control-Allow-Origin", "*");
        if (isX5) {
            return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(mime, "UTF-8", code, reason, headers, in);
        }
        return new android.webkit.WebResourceResponse(mime, "UTF-8", code, reason, headers, in);
    }

    private static String mimeOf(String name) {
        // The extension is whatever follows the last dot; a name without a dot is used whole. js
        // and css are mapped here, and anything the generic guess does not know becomes
        // application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("js")) {
            return "application/javascript";
        } else if (ext.equals("css")) {
            return "text/css";
        }
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime == null ? "application/octet-stream" : mime;
    }

    public static void putInnerDirMap(String urlPrefix, String dir) {
        dirMap.put(urlPrefix, dir);
    }

    public static void putInnerFileMap(String urlPath, String file) {
        fileMap.put(urlPath, file);
    }

    public static void setFileServerUrl(String url) {
        fileServerUrl = url;
    }

    /** Indexes the files of the installed package, named by <root>/web/version. */
    public static void tryScanFile() {
        // The index is built in a new map and swapped in whole at the end, so readers never see a
        // half-built index.
        Map<String, File> files = new HashMap<>();
        File web = new File(AppApplication.getRootDir(), "web");
        // The version file's contents name the folder to index; an empty version leaves the index
        // empty.
        String version = FileUtils.readFileData(new File(web, "version").getAbsolutePath()).trim();
        if (!version.isEmpty()) {
            File dir = new File(web, version);
            // cut skips the folder path and its separator, so keys are relative, such as
            // "js/app.js".
            scan(dir, dir.getAbsolutePath().length() + 1, files);
        }
        Logger.trace(TAG, "web package " + version + ": " + files.size() + " files");
        webFiles = files;
    }

    private static void scan(File dir, int cut, Map<String, File> files) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isDirectory()) {
                scan(list[i], cut, files);
            } else {
                // Separators become '/' so that keys match URL paths on any platform.
                files.put(list[i].getAbsolutePath().substring(cut).replace(File.separatorChar, '/'), list[i]);
            }
        }
    }
}
