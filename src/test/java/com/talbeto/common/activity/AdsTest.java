/*
 * Robolectric tests of the main screen's ads, run against the test backend whose AdConfig holds ad
 * positions and records ad events. Each test signs in a new device through start(). start()
 * replaces the activity's mWebView with an object that collects "adresult" calls. Tests then act
 * as the page by calling bridge handlers through page(). Checks read the server's events for this
 * test's uid, log counts from ShadowLog, and the views' layout. setUp and tearDown save and
 * restore AdConfig.POSITIONS, so a test that replaces positions does not affect later ones.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anythink.nativead.api.ATNativeAdView;
import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.VideoAdManager;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.ScreenUtil;
import com.talbeto.common.utils.SysconfigHelper;
import com.talbeto.common.view.HddWebView;
import com.talbeto.geeputao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import backend.AdConfig;
import wendu.dsbridge.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A thread-safe list, because the bridge replacement fills it while waitFor polls it from the
     * test.
     */
    private final List<JSONObject> adResults = new CopyOnWriteArrayList<>();
    private JSONObject shippedPositions;
    private WebViewActivity act;
    private JsBridge bridge;

    @Before
    public void setUp() {
        shippedPositions = (JSONObject) AdConfig.POSITIONS.clone();
    }

    @After
    public void tearDown() {
        // Stops any interstitial timer before the next test. page does nothing when start never
        // ran.
        page("clearInterval", "{}");
        AdConfig.POSITIONS.clear();
        AdConfig.POSITIONS.putAll(shippedPositions);
    }

    /** Signs a new device in through the splash screen and opens the main screen it leads to. */
    private void start() {
        TestEnv.pointAtBackend();
        Application app = AppApplication.getInstance();
        // A random ANDROID_ID makes the backend see a new device, so each test gets its own uid
        // for events() to filter on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        AppConfig.saveFirstEnterApp(CommonUtils.getSoftwareVersionName(app));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Both conditions are needed: the next screen and the system config that carries the ad
        // positions.
        TestEnv.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && AppConfig.getSystemConfig() != null, 10000);
        act = Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The "_dsbridge" object is the Java side the page calls. Calling it directly runs the
        // native handlers just as the page would.
        bridge = (JsBridge) shadowOf((WebView) act.mWebView_x5.getView()).getJavascriptInterface("_dsbridge");
        // Set after setup, so every later callHandler reaches this object and not the real page;
        // only "adresult" is recorded.
        act.mWebView = new HddWebView() {
            @Override
            public void callHandler(String method, Object[] args) {
                if (method.equals("adresult")) {
                    adResults.add((JSONObject) JSON.toJSON(args[0]));
                }
            }

            @Override
            public void loadUrl(String url) {
            }
        };
    }

    private void page(String method, String arg) {
        if (bridge != null) {
            // The argument is wrapped as the page sends it: page("setInterval",
            // "{\"interval\":0}") sends {"data":{"interval":0}}.
            bridge.call(method, "{\"data\":" + arg + "}");
        }
    }

    private JSONObject adResult(String pos) {
        // Waits up to 15 s. The first match is removed, so a second display of the same position
        // waits for a new result.
        TestEnv.waitFor(() -> adResults.stream().anyMatch(r -> r.getString("name").equals(pos)), 15000);
        JSONObject r = adResults.stream().filter(x -> x.getString("name").equals(pos)).findFirst().get();
        adResults.remove(r);
        return r;
    }

    /** "action code" of this user's ad events at pos (null: all), in the order the server got them. */
    private List<String> events(String pos) {
        // Filtering on uid ignores events of other tests' users kept by the shared backend.
        // Entries read like "Show r_red_reward".
        return AdConfig.events.stream().filter(e -> e.getString("uid").equals(AppConfig.getUid()) && (pos == null || e.getString("pos").equals(pos)))
                .map(e -> e.getString("action") + " " + e.getString("code")).collect(Collectors.toList());
    }

    private static long logs(String tag, String prefix) {
        // Counts every line with this tag and prefix logged so far in the test.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    private static void position(String name, String code, String... list) {
        // Builds an N_INSPIRE ad. The list is a JSON array string, or null when no codes are
        // given: ("r_list_a", "", "r_list_b") gives "[\"r_list_a\",\"\",\"r_list_b\"]".
        AdConfig.position(name, AdConfig.ad(code, "N_INSPIRE", list.length == 0 ? null : JSON.toJSONString(list)));
    }

    @Test
    public void rewardAndFullScreenVideosTellThePage() {
        start();
        // Gives the ads loaded at start time to finish before the first display.
        TestEnv.idle(300);
        page("displayAd", "{\"pos\":\"Pos_Red_Reward\"}");
        JSONObject r = adResult("Pos_Red_Reward");
        assertTrue(r.getBooleanValue("display"));
        // a reward is reported as Finish before the Close
        assertEquals(Arrays.asList("Show r_red_reward", "Finish r_red_reward", "Close r_red_reward"), events("Pos_Red_Reward"));
        assertEquals(1, AppConfig.getVideoCount());

        // a full-screen video counts as rewarded on its close alone
        page("displayAd", "{\"pos\":\"Pos_Red_Hint_Complete\"}");
        assertTrue(adResult("Pos_Red_Hint_Complete").getBooleanValue("display"));
        assertEquals(Arrays.asList("Show i_red_hint", "Close i_red_hint"), events("Pos_Red_Hint_Complete"));
        assertEquals(1, AppConfig.getVideoCount());

        page("displayAd", "{\"pos\":\"Pos_Red_None\"}");
        // Pos_Red_None is answered with display false.
        assertFalse(adResult("Pos_Red_None").getBooleanValue("display"));
    }

    @Test
    public void bannerAndInfoAdAreShownAndRemoved() {
        start();
        RelativeLayout main = act.findViewById(R.id.activity_main);
        // flag shows the banner, and inBottom chooses bottom or top alignment within
        // activity_main.
        page("bannerControl", "{\"flag\":true,\"inBottom\":true}");
        TestEnv.waitFor(() -> events("Pos_Red_Banner").contains("Show b_red_banner"), 5000);
        assertEquals(main, act.mBannerView.getParent());
        int[] rules = ((RelativeLayout.LayoutParams) act.mBannerView.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        page("bannerControl", "{\"flag\":true,\"inBottom\":false}");
        TestEnv.idle(50);
        rules = ((RelativeLayout.LayoutParams) act.mBannerView.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        // Moving to the top also clears the bottom rule, so the two rules are never set together.
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        page("bannerControl", "{\"flag\":false,\"inBottom\":false}");
        TestEnv.idle(50);
        assertNull(act.mBannerView.getParent());

        page("infoAdControl", "{\"enable\":true,\"bottomH\":40}");
        TestEnv.waitFor(() -> events("Pos_Red_Info").contains("Show n_red_info"), 5000);
        View info = nativeView(main);
        // bottomH is taken in dp: 40 becomes a bottom margin of dp2px(40) px, while the height is
        // fixed at 240 dp.
        assertEquals(ScreenUtil.dp2px(act, 40), ((ViewGroup.MarginLayoutParams) info.getLayoutParams()).bottomMargin);
        assertEquals(ScreenUtil.dp2px(act, 240), info.getLayoutParams().height);
        page("infoAdControl", "{\"enable\":false}");
        TestEnv.idle(50);
        assertNull(nativeView(main));
    }

    /**
     * Returns the first direct child that is a native ad view, or null when there is none.
     */
    private static View nativeView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ATNativeAdView) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void interstitialEveryIntervalNeverOverAPlayingVideo() {
        start();
        TestEnv.idle(300);
        // With an interval of 0 an interstitial is due at once, yet it must wait for the reward
        // video to close.
        page("setInterval", "{\"interval\":0}");
        page("displayAd", "{\"pos\":\"Pos_Red_Reward\"}");
        TestEnv.waitFor(() -> events("Pos_Red_Hint_Complete").contains("Show i_red_hint"), 15000);
        List<String> order = events(null);
        assertTrue(order.indexOf("Close r_red_reward") < order.indexOf("Show i_red_hint"));
        assertTrue(adResult("Pos_Red_Reward").getBooleanValue("display"));

        page("clearInterval", "{}");
        // After clearInterval, 7 s of idling must bring no second interstitial; the event list
        // stays at one show and close pair.
        TestEnv.idle(7000);
        assertEquals(Arrays.asList("Show i_red_hint", "Close i_red_hint"), events("Pos_Red_Hint_Complete"));
    }

    @Test
    public void videoListFallsThroughAndFollowsTheServerGroup() {
        // nanoTime makes the code unique, so its ad group and log lines cannot match those of
        // earlier tests in the same JVM.
        String code = "combine_" + System.nanoTime();
        AdConfig.POSITIONS.clear();
        position("Pos_Red_List", code, "r_list_a", "", "r_list_b");
        position("Pos_Red_Dead", code + "_dead", "", "");
        AdConfig.position("Pos_Red_Empty", AdConfig.ad(code + "_empty", "N_INSPIRE", "[]"));
        start();
        TestEnv.idle(500);
        // every code of the list failed: one failure reaches the manager; an empty list fails as it is
        assertEquals(2, logs("VideoWrapper", "onRewardedVideoAdFailed:"));
        assertEquals(1, logs("VideoAdManager", "onVideoAdLoadFail, code[" + code + "_dead]"));
        assertEquals(1, logs("VideoAdManager", "onVideoAdLoadFail, code[" + code + "_empty]"));

        page("displayAd", "{\"pos\":\"Pos_Red_List\"}");
        assertTrue(adResult("Pos_Red_List").getBooleanValue("display"));
        // shown at eCPM 20, the server moves the user to group 1, whose code fails and falls to the next
        TestEnv.waitFor(() -> "1".equals(AppConfig.getAdGroup(code)), 5000);
        page("displayAd", "{\"pos\":\"Pos_Red_List\"}");
        assertTrue(adResult("Pos_Red_List").getBooleanValue("display"));
        List<String> shown = new ArrayList<>();
        for (JSONObject e : AdConfig.events) {
            if (e.getString("code").equals(code) && e.getString("action").equals("Show")) {
                shown.add(JSON.parseObject(e.getString("extra")).getString("adcode"));
            }
        }
        // The first show used index 0 of the list. Group 1 points at index 1, the empty code, so
        // the second show falls through to r_list_b.
        assertEquals(Arrays.asList("r_list_a", "r_list_b"), shown);
    }

    @Test
    public void failedLoadRetriesBackOffThenStopAndNothingShows() {
        AdConfig.POSITIONS.clear();
        // A position whose only code is empty, so every load fails.
        position("Pos_Red_Broken", "");
        start();
        // each failure retries after 3 s, one second later for every third retry, up to MAX_LOAD_COUNT retries
        List<Long> failedAt = new ArrayList<>();
        // 600 steps of 250 ms advance the looper clock by 150 s without real waiting. Each new
        // failure log is stamped with that clock, to within 250 ms.
        for (int i = 0; i < 600; i++) {
            long n = logs("VideoAdManager", "onVideoAdLoadFail, code[]");
            while (failedAt.size() < n) {
                failedAt.add(SystemClock.uptimeMillis());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < 7; i++) {
            // Gaps are rounded to whole seconds. Per the comment above, retries 1–3 come 3 s apart
            // and retries 4–6 come 4 s apart, giving 3,3,3,4,4,4.
            gaps.add(Math.round((failedAt.get(i) - failedAt.get(i - 1)) / 1000.0));
        }
        assertEquals(Arrays.asList(3L, 3L, 3L, 4L, 4L, 4L), gaps);
        // One initial load plus MAX_LOAD_COUNT retries.
        assertEquals(VideoAdManager.MAX_LOAD_COUNT + 1, failedAt.size());

        page("displayAd", "{\"pos\":\"Pos_Red_Broken\"}");
        assertFalse(adResult("Pos_Red_Broken").getBooleanValue("display"));

        // a code that a display asks for first (its config came after the screen opened) shows
        // again after each failure, up to the same limit
        String late = "combine_late_" + System.nanoTime();
        AdConfig.position("Pos_Red_Late", AdConfig.ad(late, "N_INSPIRE", "[\"\"]"));
        SysconfigHelper.lastUpdateTime = 0;
        // The config is fetched again on each poll until the new position appears in it.
        TestEnv.waitFor(() -> {
            SysconfigHelper.fetchSysConfig(null);
            return AppConfig.getSystemConfig().getPos("Pos_Red_Late") != null;
        }, 5000);
        page("displayAd", "{\"pos\":\"Pos_Red_Late\"}");
        assertFalse(adResult("Pos_Red_Late").getBooleanValue("display"));
        // 100 is above the limit, so this runs all 400 steps (100 s of looper time) unless the
        // count overshoots.
        for (int i = 0; i < 400 && logs("VideoAdManager", "onVideoAdLoadFail, code[" + late + "]") < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Here the count is MAX_LOAD_COUNT, one fewer than for the code loaded at start.
        assertEquals(VideoAdManager.MAX_LOAD_COUNT, logs("VideoAdManager", "onVideoAdLoadFail, code[" + late + "]"));
    }
}
