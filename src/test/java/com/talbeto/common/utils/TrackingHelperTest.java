/*
 * Robolectric tests of TrackingHelper. They read the static event lists of AppLog and Tracking to
 * see which events reached each SDK.
 */
package com.talbeto.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.applog.AppLog;
import com.reyun.tracking.sdk.Tracking;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {
    /**
     * Each test starts with inited set to null, empty event lists and no cached red limits, so no
     * state leaks from an earlier test.
     */
    @Before
    public void reset() throws Exception {
        Field inited = TrackingHelper.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(null, null);
        AppLog.events.clear();
        Tracking.events.clear();
        RedLimitHelper.redLimitResult = null;
    }

    @Test
    public void sdksStartOnlyOnceTheLimitsAllow() {
        RedLimitResult limits = new RedLimitResult();
        limits.setFirst_cpm("1.24");
        limits.setActive_count(3);
        // These three calls must not start the SDKs: the first has no limits, the second has a
        // first eCPM of 1.239 under the 1.24 floor, and the third has a count of 2 under
        // active_count 3.
        TrackingHelper.checkSdkInit(null, null, 5);
        AppConfig.setFirstCpm("1.239");
        TrackingHelper.checkSdkInit(null, limits, 5);
        AppConfig.setFirstCpm("1.24");
        TrackingHelper.checkSdkInit(null, limits, 2);
        TrackingHelper.triggerEvent("probe");
        assertTrue(AppLog.events.isEmpty());
        assertEquals("", AppConfig.getActiveTime());

        // A count of 3 meets active_count, and a first eCPM of 1.24 equals the floor, so the SDKs
        // start and an active time is stored.
        TrackingHelper.checkSdkInit(null, limits, 3);
        TrackingHelper.triggerEvent("probe");
        assertEquals("[probe]", AppLog.events.toString());
        assertFalse(AppConfig.getActiveTime().isEmpty());
    }

    @Test
    public void eventsFireAtExactCountsPayOverLimitAndRetentionOnce() {
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // This sets the active time to 1 ms after the previous UTC day's midnight, because now -
        // now % day gives today's UTC midnight. For example, now = 2.5 days gives 1 day + 1 ms.
        AppConfig.setActiveTime(String.valueOf(now - now % day - day + 1));
        TrackingHelper.checkSdkInit(null, null, 0);
        RedLimitResult limits = new RedLimitResult();
        limits.setReg_count(1);
        limits.setLogin_count(2);
        limits.setPay_limit("10");
        RedLimitHelper.redLimitResult = limits;
        // Inspire counts 1 and 2 match reg_count and login_count, so register and then login fire
        // once each. A pay of 9.99 stays under the pay_limit of 10 and fires nothing.
        AppConfig.setInspireCount(1);
        TrackingHelper.onCheck(null);
        AppConfig.setInspireCount(2);
        TrackingHelper.onCheck(new java.math.BigDecimal("9.99"));
        AppConfig.setInspireCount(3);
        TrackingHelper.lastPayAmount = "10";
        TrackingHelper.onPaySucceed();
        // The repeated onPaySucceed must add nothing: total pay stays 10 and purchase fires once.
        TrackingHelper.onPaySucceed();
        assertEquals(new java.math.BigDecimal("10"), AppConfig.getTotalPay());
        TrackingHelper.intervalCheck();
        // ciliu and ciliu24h each fire once across the two interval checks.
        TrackingHelper.intervalCheck();
        assertEquals("[grown_attribution_event_register, login, grown_attribution_event_purchase, ciliu, ciliu24h]", AppLog.events.toString());
        assertEquals("payment 10.0", Tracking.events.get(2));
    }
}
