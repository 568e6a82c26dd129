package com.talbeto.common.utils;

import android.text.TextUtils;

import com.talbeto.common.AppPreferences;
import com.talbeto.common.config.AppConfig;

import java.util.Calendar;

/**
 * Real-name state of the signed-in user (kept in the preferences) and the minors' play hours:
 * Friday, Saturday and Sunday 20:00-21:00.
 */
public class RealNameHelper {
    private static final String ADULT = "adult";
    private static final String MINOR = "minor";

    private static String key() {
        return CommonUtils.getStorageKeyPrefix() + "real_name_" + AppConfig.getUid();
    }

    public static void saveRealName(boolean adult) {
        AppPreferences.putString(key(), adult ? ADULT : MINOR);
    }

    public static boolean shouldRealAuth() {
        return TextUtils.isEmpty(AppPreferences.getString(key(), null));
    }

    public static boolean shouldBeLimited() {
        return MINOR.equals(AppPreferences.getString(key(), null));
    }

    /** Seconds of play left now; 0 outside the allowed hours. */
    public static int isPlayTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int day = c.get(Calendar.DAY_OF_WEEK);
        if ((day != Calendar.FRIDAY && day != Calendar.SATURDAY && day != Calendar.SUNDAY) || c.get(Calendar.HOUR_OF_DAY) != 20) {
            return 0;
        }
        return 3600 - c.get(Calendar.MINUTE) * 60 - c.get(Calendar.SECOND);
    }
}
