/*
 * Checks sign-in on the splash screen, and the server config that follows it, against the test
 * backend. Each test gets a random ANDROID_ID and marks the first entry done, so the consent
 * dialog stays away. startSplash and waitMain build a splash, wait for it to start the main
 * screen, and return that intent after checking that the splash finished. The tests cover a new
 * device's first login with its gift, reuse and renewal of the stored token, retry after a failed
 * request, the server's warning for a blocked device, and the caching, refresh and dropping of the
 * system config.
 */
package com.talbeto.common.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.TestEnv;
import com.talbeto.common.activity.SplashActivity;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.apis.entity.RegistResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.SysconfigHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import backend.AccountApi;

@RunWith(RobolectricTestRunner.class)
public class SessionConfigTest {
    private AppApplication app;

    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
        app = AppApplication.getInstance();
        // A fresh random ANDROID_ID for every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        AppConfig.saveFirstEnterApp(CommonUtils.getSoftwareVersionName(app));
    }

    private Intent startSplash() {
        return waitMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    private Intent waitMain(Activity splash) {
        // Polling with peek leaves the intent in place for the get below.
        TestEnv.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return main;
    }

    @Test
    public void signInKeepsSessionAndRenewsInvalidToken() {
        String host = AppApplication.runtimeConfig.getWebHostUrl();
        Intent main = startSplash();
        String uid = AppConfig.getUid();
        String token = AppConfig.getToken();
        assertEquals(uid, TestEnv.backend().tokenOwner(token));
        // A new device's first login carries the registration gift in the main URL.
        assertEquals(host + "index.html?gift=" + AccountApi.REG_GIFT, main.getStringExtra(WebViewActivity.MAIN_URL));

        // stored valid token: echo, same session, no gift any more
        assertEquals(host + "index.html", startSplash().getStringExtra(WebViewActivity.MAIN_URL));
        assertEquals(token, AppConfig.getToken());

        // stored token the server no longer knows: fresh login of the same device
        AppConfig.setToken("stale");
        startSplash();
        // Same device, so the server gives back the same uid, now with a new token.
        assertEquals(uid, AppConfig.getUid());
        assertNotEquals("stale", AppConfig.getToken());
        assertEquals(uid, TestEnv.backend().tokenOwner(AppConfig.getToken()));
    }

    @Test
    public void failedSignInIsRetried() {
        // Loopback port 1 refuses the connection, so the first sign-in fails.
        AppApplication.runtimeConfig.setApiUrl("http://127.0.0.1:1");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 1.5 s nobody is signed in yet.
        TestEnv.idle(1500);
        assertTrue(AppConfig.getUid().isEmpty());
        // The backend is restored without rebuilding the splash, so only a retry by this same
        // splash can now start the main screen.
        TestEnv.pointAtBackend();
        waitMain(splash);
        assertEquals(AppConfig.getUid(), TestEnv.backend().tokenOwner(AppConfig.getToken()));
    }

    @Test
    public void blockedDeviceGetsServerWarning() {
        String device = CommonUtils.getDeviceId(app);
        // The static set is shared by all tests, hence the removal in finally.
        AccountApi.blockedDevices.add(device);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(AccountApi.BLOCKED_MSG, shadowOf(dialog).getMessage().toString());
            // Even a second later, no main screen has been started while the warning stands.
            TestEnv.idle(1000);
            assertNull(shadowOf(splash).peekNextStartedActivity());
        } finally {
            AccountApi.blockedDevices.remove(device);
        }
    }

    @Test
    public void configCachedRefreshedAndDroppedOn359() {
        // Signs in directly through LoginApi, with no splash, so only the config helpers run after
        // it.
        new LoginApi(CommonUtils.getDeviceId(app), "m").sendRequest(new Response<RegistResult>() {
            @Override
            public void onSuccess(ResponseResult<RegistResult> result) {
                AppConfig.setUid(result.getData().getId());
                AppConfig.setToken(result.getData().getAtoken());
            }

            @Override
            public void onError(Integer code, String msg) {
            }
        });
        TestEnv.waitFor(() -> !AppConfig.getToken().isEmpty(), 5000);
        RedLimitHelper.init();
        RedLimitHelper.fetchRedLimit();
        TestEnv.waitFor(() -> RedLimitHelper.redLimitResult != null, 5000);
        // The test backend's limits give a login count of 5.
        assertEquals(5, (int) RedLimitHelper.redLimitResult.getLogin_count());

        AtomicInteger saved = new AtomicInteger();
        // Counts callback runs; the test expects exactly one, from this first fetch.
        SysconfigHelper.fetchSysConfig(saved::incrementAndGet);
        TestEnv.waitFor(() -> saved.get() == 1, 5000);
        // The saved config holds the red-hint-complete ad position.
        assertNotNull(AppConfig.getSystemConfig().getPos(CommonConsts.AdPosition.Pos_Red_Hint_Complete.getKey()));

        String version = CommonUtils.getSoftwareVersionName(app);
        // Listing this version as withdrawn makes the backend answer config requests with 359.
        AccountApi.withdrawnVersions.add(version);
        try {
            // inside its interval the cached config is kept without asking the server
            SysconfigHelper.fetchSysConfig(saved::incrementAndGet);
            TestEnv.idle(500);
            // Still present: had the server been asked, the 359 would have removed it.
            assertNotNull(AppConfig.getSystemConfig());
            // once the interval has passed (its start moved back by it) the scheduled refresh asks
            // again; 359 drops the config
            SysconfigHelper.lastUpdateTime -= AccountApi.configRefresh;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AccountApi.configRefresh));
            TestEnv.waitFor(() -> AppConfig.getSystemConfig() == null, 5000);
            // Neither the cached fetch nor the drop ran the callback again.
            assertEquals(1, saved.get());
        } finally {
            AccountApi.withdrawnVersions.remove(version);
        }
    }
}
