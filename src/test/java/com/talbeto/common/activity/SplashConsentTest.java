/*
 * Checks the first-run consent dialog on the splash screen: its two links, what agreeing records,
 * the sign-in that follows, and that a second start neither asks again nor signs anyone in when
 * auto-login is off.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.config.AppConfig;
import com.talbeto.geeputao.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SplashConsentTest {
    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
    }

    @Test
    public void firstRunAsksConsentOnceAndItsLinksOpenTheChildScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Clicking the policy link starts NewWebActivity with the policy URL in its url extra.
        links[1].onClick(content);
        Intent child = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewWebActivity.class.getName(), child.getComponent().getClassName());
        assertEquals(AppApplication.runtimeConfig.getPolicyUrl(), child.getStringExtra("url"));
        for (String url : new String[]{AppApplication.runtimeConfig.getProtocolUrl(), AppApplication.runtimeConfig.getPolicyUrl()}) {
            // Both documents must actually be served by the test backend.
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }

        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing records the first entry for version 1.0.0, so the dialog is skipped from then
        // on.
        assertFalse(AppConfig.isFirstEnterApp("1.0.0"));
        // signing in then opens the main screen
        TestEnv.waitFor(() -> {
            // Each poll pops one started intent, so intents for other screens are consumed until
            // the main screen's intent appears.
            Intent next = shadowOf(splash).getNextStartedActivity();
            return next != null && WebViewActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000);

        // with auto-login off and no one signed in, the next start opens the main screen as it is
        AppApplication.runtimeConfig.setAutoLogin(false);
        AppConfig.setUid("");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No new dialog is shown, because the consent given above still holds.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        TestEnv.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 5000);
        // The main screen opened with the uid still empty, so no sign-in took place.
        assertEquals("", AppConfig.getUid());
    }
}
