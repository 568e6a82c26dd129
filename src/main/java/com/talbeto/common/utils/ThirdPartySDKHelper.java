/*
 * Sets up local storage and the app's third-party SDKs. initNoPrivacy prepares preferences and
 * MMKV, and wipes local config when the configured storage key prefix differs from the saved one.
 * init runs once per process behind a flag. It sets the app root directory, X5 web core, WeChat
 * and Baidu. Only in the main process does it also start Umeng analytics and sharing, TopOn ads
 * and foreground/background forwarding. Shared static state records whether X5 finished, the X5
 * start time and the MMKV root.
 */
package com.talbeto.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.anythink.core.api.ATSDK;
import com.talbeto.common.AppApplication;
import com.talbeto.common.AppPreferences;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.VideoAdManager;
import com.talbeto.common.service.WebUpdateService;
import com.talbeto.common.utils.baidu.BaiduHelper;
import com.talbeto.common.web.FakeWebServer;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.socialize.PlatformConfig;
import com.yanzhenjie.andserver.util.IOUtils;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdPartySDKHelper {
    private static final String TAG = ThirdPartySDKHelper.class.getSimpleName();
    /**
     * Set from the X5 view-init callback; true only when that callback reports success.
     */
    public static volatile boolean isX5Finish = false;
    /**
     * Set just before initX5Environment so both X5 callbacks log their cost from the same point.
     */
    private static Long start = null;
    private static boolean inited = false;
    /**
     * MMKV root path returned by initialize; non-null means MMKV is already set up, so later calls
     * skip it.
     */
    private static volatile String mmkv_dir;


    public static void initNoPrivacy(Context context) {
        initPref(context);
        initMMKV(context);
        // An empty configured prefix skips the check. Otherwise a mismatch with the saved prefix
        // clears local config and saves the new prefix, so data saved under another prefix is not
        // reused.
        if (!StringUtils.isEmpty(CommonUtils.getStorageKeyPrefix())) {
            String prefix = AppConfig.getStoragePrefix();
            if (!CommonUtils.getStorageKeyPrefix().equals(prefix)) {
                AppConfig.clearLocalConfig();
                AppConfig.saveStoragePrefix();
            }
        }
    }

    private static void initPref(Context context) {
        AppPreferences.initPreferences(context);
    }


    public static void init(Context context) {
        if (inited) {
            return;
        }
        inited = true;
        Logger.init();
        initExternWebPath(context);
        initX5(context);
        initWeixin(context);
        BaiduHelper.init(AppApplication.getInstance(), null);

        // The remaining SDKs start only in the main process; other processes get just the root
        // directory, X5, WeChat and Baidu.
        if (UMUtils.isMainProgress(context)) {
            initUMShare(context);
            initAd(context);
            initActivityLifeCycleCallback();
        }
    }

    public static void initMMKV(Context context) {
        // MMKV is used only when the runtime config enables it.
        if (AppApplication.runtimeConfig.getUserMMKV()) {
            if (mmkv_dir == null) {
                mmkv_dir = MMKV.initialize(context);
                Log.e(TAG, "mmkv root: " + mmkv_dir);
            }
        }
    }

    public static void initAd(Context context) {
        Logger.error(TAG, "initad ");
        ATSDK.init(context, AppApplication.runtimeConfig.getToponId(), AppApplication.runtimeConfig.getToponKey());
        if (AppApplication.runtimeConfig.getDebug()) {
            ATSDK.setNetworkLogDebug(true);
        }
        // From Android P, processes cannot share a WebView data directory, so non-main processes
        // get their process name as a suffix. Any exception, such as from WebView already being in
        // use, is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            if (!context.getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Exception ignored) {
                }
            }
        }
        String channel = CommonUtils.getChannel();
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("channel", channel);
        // Passes the channel to TopOn as a custom key.
        ATSDK.initCustomMap(customMap);
        // The Handler binds to the calling thread's Looper.
        VideoAdManager.shared().setHandler(new Handler());
    }


    private static void initUMSharePlatformSDK() {
        Tencent.setIsPermissionGranted(true);
        // Each share platform is registered only when its app id is non-empty. The file provider
        // authority is the application id plus ".fileprovider", which has to match a provider
        // declared with that authority.
        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getWeiXin_Appid())) {
            PlatformConfig.setWeixin(AppApplication.runtimeConfig.getWeiXin_Appid(), AppApplication.runtimeConfig.getWeiXin_Appkey());
            PlatformConfig.setWXFileProvider(AppApplication.runtimeConfig.getApplication_id() + ".fileprovider");
        }

        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getQQ_Appid())) {
            PlatformConfig.setQQZone(AppApplication.runtimeConfig.getQQ_Appid(), AppApplication.runtimeConfig.getQQ_Appkey());
            PlatformConfig.setQQFileProvider(AppApplication.runtimeConfig.getApplication_id() + ".fileprovider");
        }
        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getSina_Appid())) {
            PlatformConfig.setSinaWeibo(AppApplication.runtimeConfig.getSina_Appid(), AppApplication.runtimeConfig.getSina_Appkey(), "http://sns.whalecloud.com"); //微博 appid appsecret
            PlatformConfig.setSinaFileProvider(AppApplication.runtimeConfig.getApplication_id() + ".fileprovider");
        }
    }

    private static void initUMShare(final Context context) {
        if (AppApplication.runtimeConfig.getDebug()) {
            UMConfigure.setLogEnabled(true);
        }
        // Umeng init and share platform setup run on a new thread, so the code below continues
        // without waiting for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UMConfigure.init(context, AppApplication.runtimeConfig.getUmengAppKey(), AnalyticsConfig.getChannel(context), UMConfigure.DEVICE_TYPE_PHONE, AppApplication.runtimeConfig.getUpushMessageSecret());
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                MobclickAgent.setCatchUncaughtExceptions(true);
                initUMSharePlatformSDK();
            }
        }).start();

        AppConfig.setChannel(CommonUtils.getChannel());
        Logger.error(TAG, "-=====================================================================");
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        String packageName = AppApplication.runtimeConfig.getApplication_id();
        try {
            // Looks up the package named by the runtime application id and logs the MD5 of its
            // first signing certificate; a missing package is only logged.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                Logger.error(TAG, "信息为 null, 包名 = " + packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "包名没有找到...");
        }
        if (packageInfo != null) {
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            String myKey = MyMd5.encryptionMD5(sign.toByteArray());
            Logger.error(TAG, "======包签名3:" + myKey);
        }
    }

    public static void initWeixin(Context context) {
        WeixinHelper.initWeixin(context);
    }

    private static void initExternWebPath(Context context) {
        // Returns early once a root directory is set, so repeated calls keep the first path.
        if (AppApplication.getRootDir() != null) {
            return;
        }
        // getExternalFilesDir returns null when external storage is unavailable.
        File externDir = context.getExternalFilesDir(null);
        String extern = externDir == null ? null : externDir.getAbsolutePath();
        if (extern == null) {
            AppApplication.setRootDir(context.getFilesDir().getAbsolutePath());
        } else {
            AppApplication.setRootDir(extern);
        }
        AppApplication.setRootDir(context.getFilesDir().getAbsolutePath());
        // Appends a hidden per-gtype folder to the internal files directory set just above; gtype
        // "3" gives ".../files/.hdd_3".
        AppApplication.setRootDir(String.format("%s/.hdd_%s", AppApplication.getRootDir(), AppApplication.runtimeConfig.getGtype()));
        File file = new File(AppApplication.getRootDir());
        // A plain file at this path would block folder creation, so it is deleted first.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        IOUtils.createFolder(file);
        // The file scan runs on its own thread so init is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FakeWebServer.tryScanFile();
            }
        }).start();
        // The web update service starts only when a version URL is configured.
        if (!TextUtils.isEmpty(ApiUtils.getWebVerUrl())) {
            Intent i = new Intent(context, WebUpdateService.class);
            context.startService(i);
        }
    }

    public static void initX5(Context context) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // TBS settings are applied before initX5Environment so they take effect for that init.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        Logger.error(TAG, "x5 version:" + QbSdk.getTbsVersion(context));

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean b) {
                isX5Finish = b;
                Logger.error(TAG, "x5 view finished cost:" + (System.currentTimeMillis() - start));
            }

            @Override
            public void onCoreInitFinished() {
                Logger.error(TAG, "x5 core finished cost:" + (System.currentTimeMillis() - start));
            }
        };
        start = System.currentTimeMillis();
        QbSdk.initX5Environment(context, cb);
        // Allows the X5 core to download over mobile data as well as Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
    }

    /**
     * Finds this process's name by matching its pid among running app processes. Returns null when
     * the list is null, when no entry with a name matches, or on any exception.
     */
    private static String getProcessName(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfo = manager.getRunningAppProcesses();
            if (processInfo == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfo) {
                if (appProcess.pid == android.os.Process.myPid()) {
                    if (appProcess.processName != null) {
                        return appProcess.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initActivityLifeCycleCallback() {
        ForegroundCallbacks.init(AppApplication.getInstance());
        // Reads AppApplication.foregroundCallbacksListener at each event, so it can be set or
        // replaced later; while it is null, events are dropped.
        ForegroundCallbacks.get().addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                if (AppApplication.foregroundCallbacksListener != null) {
                    AppApplication.foregroundCallbacksListener.onBecameForeground();
                }
            }



            @Override
            public void onBecameBackground() {
                if (AppApplication.foregroundCallbacksListener != null) {
                    AppApplication.foregroundCallbacksListener.onBecameBackground();
                }
            }
        });
    }


}
