/*
 * Checks the real-name verification flow on the main screen. After the page reports it has loaded,
 * a dialog asks for a name and ID number, and a verified minor then gets a notice that depends on
 * the local time. Each test resets WebViewActivity's static real flag through reflection so the
 * check runs again, and it fakes the clock by replacing the default time zone; tearDown restores
 * both. The static helpers sign in, open the screen and play the page's bridge calls for the other
 * tests in this package.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.dialog.RealNameDialog;
import com.talbeto.common.utils.RealNameHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import wendu.dsbridge.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /**
     * Reflective handle on WebViewActivity's static real field. It is read and written with a null
     * target because the field is static.
     */
    private Field real;
    private Object wasReal;
    /**
     * Default zone captured when the test object is built, so tearDown can undo localTime.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestEnv.pointAtBackend();
        signIn();
        real = WebViewActivity.class.getDeclaredField("real");
        real.setAccessible(true);
        wasReal = real.get(null);
        real.set(null, false);
    }

    @After
    public void tearDown() throws Exception {
        real.set(null, wasReal);
        TimeZone.setDefault(zone);
    }

    /** Makes the device's local time now the given weekday and time, by its time zone's offset (java.time keeps UTC). */
    private static void localTime(int weekday, int hour, int minute) {
        long now = System.currentTimeMillis();
        // Works in UTC so the fields set below are the target clock face. Setting DAY_OF_WEEK
        // stays inside the current Calendar week.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_WEEK, weekday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        // The zone's offset is target minus now. If now is Monday 10:00 UTC and the target is
        // Thursday 20:30, the offset is +3 days 10 h 30 min, so local time reads Thursday 20:30.
        // Staying within one week keeps the offset's size under 604,800,000 ms, which fits the int
        // cast.
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "UTC"));
    }

    /** A signed-in account: its uid (the token is "t" + uid). */
    static String signIn() {
        // nanoTime makes every uid new, so no server state from an earlier test applies to it.
        String uid = "u" + System.nanoTime();
        // Registers the pair with the test backend, which then accepts this token.
        TestEnv.backend().tokens.put(uid, "t" + uid);
        AppConfig.setUid(uid);
        AppConfig.setToken("t" + uid);
        return uid;
    }

    static WebViewActivity open() {
        Intent i = new Intent(AppApplication.getInstance(), WebViewActivity.class)
                .putExtra(WebViewActivity.MAIN_URL, AppApplication.runtimeConfig.getWebHostUrl() + "index.html");
        // setup() runs create, start and resume, so the WebView and its bridge exist when this
        // returns.
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    /** The page's side of the bridge: the X5 view's system WebView and its "_dsbridge" object. */
    static android.webkit.WebView view(WebViewActivity a) {
        return (android.webkit.WebView) a.mWebView_x5.getView();
    }

    static void page(WebViewActivity a, String method, String argJson) {
        ((JsBridge) shadowOf(view(a)).getJavascriptInterface("_dsbridge")).call(method, argJson);
        TestEnv.idle(50);
    }

    private static void submit(Dialog d, String name, String id) {
        // The form is the first child of the dialog's content view. Its children 1 and 2 are the
        // name and ID fields, and child 3 is the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(1)).setText(name);
        ((TextView) form.getChildAt(2)).setText(id);
        form.getChildAt(3).performClick();
    }

    @Test
    public void minorVerifiedAfterLoadGetsTheNoticeOutsidePlayHours() throws Exception {
        // Thursday 20:30 local time, when the notice has to show.
        localTime(Calendar.THURSDAY, 20, 30);
        WebViewActivity a = open();
        page(a, "loadOk", "{}");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RealNameDialog);

        // The two numbers differ only in their last digit. The first is refused with the
        // invalid-ID toast and the dialog stays open; the second is accepted.
        submit(d, "张三", "110101201501011234");
        TestEnv.waitFor(() -> "身份证号码无效".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(d.isShowing());

        submit(d, "张三", "110101201501011233");
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertFalse(d.isShowing());
        // The accepted ID marks the account as one to limit.
        assertTrue(RealNameHelper.shouldBeLimited());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("知道了", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // next start (the check runs once a process): verified, so no dialog; on Friday 20:59 the
        // notice waits for the minute left
        real.set(null, false);
        localTime(Calendar.FRIDAY, 20, 59);
        WebViewActivity b = open();
        page(b, "loadOk", "{}");
        // Right after the load, no new dialog has been shown.
        assertSame(notice, ShadowDialog.getLatestDialog());
        // Idling 61 s moves past the remaining minute, and a new notice then replaces the old one
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotSame(notice, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
