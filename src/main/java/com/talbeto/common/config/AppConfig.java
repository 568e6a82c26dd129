/*
 * Wraps AppPreferences with typed getters and setters. Every key except the stored prefix is
 * namespaced by CommonUtils.getStorageKeyPrefix(). A missing value reads as an empty string, which
 * each getter maps to 0, null or a default, and writing null removes the key. Structured values
 * such as the system config are stored as fastjson text and parsed on read.
 * AppPreferences.initPreferences must have run first.
 */
package com.talbeto.common.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.AppPreferences;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.utils.CommonUtils;

import java.math.BigDecimal;

/**
 * Persisted settings, kept in the preferences under the storage key prefix.
 */
public class AppConfig {
    /**
     * Unlike every other key, this one is stored without the prefix, so the same slot is read
     * whatever the current prefix is.
     */
    private static final String STORAGE_PREFIX = "storage_prefix";

    /**
     * An empty string stands for a missing key in every getter below.
     */
    private static String get(String key) {
        return AppPreferences.getString(CommonUtils.getStorageKeyPrefix() + key, "");
    }

    private static void put(String key, String value) {
        AppPreferences.putString(CommonUtils.getStorageKeyPrefix() + key, value);
    }

    /**
     * An unset key gives 0; a stored non-number makes parseInt throw NumberFormatException.
     */
    private static int getInt(String key) {
        String value = get(key);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /**
     * The key includes the version name, so each new versionName reads a fresh, unset key and
     * counts as a first entry again.
     */
    public static boolean isFirstEnterApp(String versionName) {
        return TextUtils.isEmpty(get("first_enter_" + versionName));
    }

    public static void saveFirstEnterApp(String versionName) {
        put("first_enter_" + versionName, "1");
    }

    public static String getUid() {
        return get("uid");
    }

    public static void setUid(String uid) {
        put("uid", uid);
    }

    public static String getToken() {
        return get("token");
    }

    public static void setToken(String token) {
        put("token", token);
    }

    public static void setRegisterTime(String time) {
        put("register_time", time);
    }

    public static void setRegGift(String gift) {
        put("reg_gift", gift);
    }

    public static int getVideoCount() {
        return getInt("video_count");
    }

    public static void setVideoCount(int count) {
        put("video_count", String.valueOf(count));
    }

    public static int getInspireCount() {
        return getInt("inspire_count");
    }

    public static void setInspireCount(int count) {
        put("inspire_count", String.valueOf(count));
    }

    public static void setFirstCpm(String cpm) {
        put("first_cpm", cpm);
    }

    /**
     * null rather than zero marks an unset value, so callers can tell it from a stored 0.
     */
    public static BigDecimal getFirstCpm() {
        String cpm = get("first_cpm");
        return TextUtils.isEmpty(cpm) ? null : new BigDecimal(cpm);
    }

    /**
     * An unset total reads as zero.
     */
    public static BigDecimal getTotalPay() {
        String total = get("total_pay");
        return TextUtils.isEmpty(total) ? BigDecimal.ZERO : new BigDecimal(total);
    }

    public static void setTotalPay(BigDecimal total) {
        // toPlainString avoids exponent notation, e.g. a total of 1E+3 is saved as "1000".
        put("total_pay", total.toPlainString());
    }

    /**
     * Parsed fresh on each call, so edits to the returned object are not saved until
     * saveSystemCfg.
     */
    public static SystemConfigResult getSystemConfig() {
        String cfg = get("system_config");
        return TextUtils.isEmpty(cfg) ? null : JSON.parseObject(cfg, SystemConfigResult.class);
    }

    public static void saveSystemCfg(SystemConfigResult cfg) {
        put("system_config", JSON.toJSONString(cfg));
    }

    public static void removeSystemCfg() {
        // A null value removes the key, so getSystemConfig returns null afterwards.
        put("system_config", null);
    }

    public static void setSeq(Integer seq) {
        put("seq", seq == null ? null : String.valueOf(seq));
    }

    public static String getAdGroup(String adcode) {
        return get("adgroup_" + adcode);
    }

    public static void setAdGroup(String adcode, String group) {
        put("adgroup_" + adcode, group);
    }

    /**
     * Returns null when unset; setMemberId(null) removes the entry.
     */
    public static Integer getMemberId() {
        String id = get("member_id");
        return TextUtils.isEmpty(id) ? null : Integer.valueOf(id);
    }

    public static void setMemberId(Integer id) {
        put("member_id", id == null ? null : String.valueOf(id));
    }

    /**
     * One key per contact id, e.g. aid 42 uses "pending_42"; a null pending removes the entry.
     */
    public static void setPendingTime(Long aid, Long pending) {
        put("pending_" + aid, pending == null ? null : String.valueOf(pending));
    }

    /**
     * An unset entry reads as 0L rather than null.
     */
    public static Long getPendingTime(Long aid) {
        String pending = get("pending_" + aid);
        return TextUtils.isEmpty(pending) ? 0L : Long.valueOf(pending);
    }

    public static void removeSyncFlag(String uid) {
        put("sync_flag_" + uid, null);
    }

    public static String getActiveTime() {
        return get("active_time");
    }

    public static void setActiveTime(String time) {
        put("active_time", time);
    }

    public static String getChannel() {
        return get("channel");
    }

    public static void setChannel(String channel) {
        put("channel", channel);
    }

    public static String getUndupEvent(String eventName) {
        return get("undup_" + eventName);
    }

    /**
     * Stores the current time in milliseconds, so a non-empty getUndupEvent means the event was
     * already recorded.
     */
    public static void setUndupEvent(String eventName) {
        put("undup_" + eventName, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Read with the raw key, returning what saveStoragePrefix last stored.
     */
    public static String getStoragePrefix() {
        return AppPreferences.getString(STORAGE_PREFIX, "");
    }

    /**
     * Clears the whole preference file, including the stored prefix and keys under every prefix.
     */
    public static void clearLocalConfig() {
        AppPreferences.clear();
    }

    public static void saveStoragePrefix() {
        AppPreferences.putString(STORAGE_PREFIX, CommonUtils.getStorageKeyPrefix());
    }
}
