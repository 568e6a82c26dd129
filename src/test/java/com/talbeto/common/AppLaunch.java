/*
 * Runs the app end to end against the test backend. It resolves the launcher activity from the
 * manifest, builds it and accepts the privacy dialog if one shows. It then waits up to 15 s for
 * the launcher to start its next screen, opens that as WebViewActivity, and prints each new script
 * the page is given over about 50 polling rounds.
 */
package com.talbeto.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.config.AppConfig;
import com.talbeto.geeputao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn test -Dtest=AppLaunch): starts the backend replacement and launches the
 * app from its launcher activity on the Robolectric host, printing each screen reached and what
 * the page was told.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        TestEnv.pointAtBackend();
        System.out.println("backend on 127.0.0.1:" + TestEnv.backend().httpPort() + ", socket on " + TestEnv.backend().wsPort());
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the test follows whatever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        System.out.println("screen: " + splash.getClass().getSimpleName());
        // The dialog is null when none was created.
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            System.out.println("privacy dialog shown; agreeing");
            privacy.findViewById(R.id.tv_agree).performClick();
        }
        TestEnv.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("signed in as uid " + AppConfig.getUid());
        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // getView yields the system WebView inside the X5 view; its shadow records loaded URLs and
        // evaluated scripts.
        WebView page = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.x5_webview)).getView();
        System.out.println("screen: WebViewActivity, page " + shadowOf(page).getLastLoadedUrl());
        String told = null;
        for (int i = 0; i < 50; i++) {
            TestEnv.idle(50);
            String now = shadowOf(page).getLastEvaluatedJavascript();
            // Only changes are printed, so a script evaluated again right after itself is shown
            // once.
            if (now != null && !now.equals(told)) {
                System.out.println("page told: " + now);
                told = now;
            }
        }
    }
}
