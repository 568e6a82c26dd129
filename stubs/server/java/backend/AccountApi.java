package backend;

import backend.BackendServer.ApiError;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Backend replacement: device sign-in and session, app version, seq, system config and limits. */
public class AccountApi {
    /** Devices refused sign-in (code 337). */
    public static final Set<String> blockedDevices = ConcurrentHashMap.newKeySet();
    /** App versions whose config is withdrawn (code 359). */
    public static final Set<String> withdrawnVersions = ConcurrentHashMap.newKeySet();
    public static volatile long configRefresh = 600;
    public static final String REG_GIFT = "0.3";
    public static final String BLOCKED_MSG = "该设备存在异常，已被禁止登录";
    static final String APP_VERSION = "1.0.0";

    private static final Map<String, String> deviceUids = new ConcurrentHashMap<>();
    private static final Map<String, Integer> logins = new ConcurrentHashMap<>();
    private static final AtomicLong nextUid = new AtomicLong(10000);

    public static void register(BackendServer s) {
        s.route("/geeputao/login", false, (body, uid) -> login(s, body.getString("deviceId")));
        s.route("/geeputao/echo", true, (body, uid) -> null);
        s.route("/geeputao/appver", false, (body, uid) -> new JSONObject().fluentPut("version", APP_VERSION));
        // seq: the sign-in sequence number of the user
        s.route("/geeputao/seq", true, (body, uid) -> logins.getOrDefault(uid, 0));
        s.route("/geeputao/sysconfig", false, (body, uid) -> {
            if (withdrawnVersions.contains(body.getString("version"))) {
                throw new ApiError(359, "该版本配置已下线");
            }
            return new JSONObject().fluentPut("position", AdConfig.positions()).fluentPut("config_refresh", configRefresh);
        });
        s.route("/geeputao/redlimit", true, (body, uid) -> new JSONObject().fluentPut("first_cpm", "")
                .fluentPut("active_count", 0).fluentPut("pay_limit", "6").fluentPut("login_count", 5)
                .fluentPut("reg_count", 2).fluentPut("key_count", 10).fluentPut("contentFilter", true));
    }

    /** Same device, same uid; every sign-in issues a fresh token, which ends the previous one. */
    private static synchronized JSONObject login(BackendServer s, String deviceId) throws ApiError {
        if (deviceId == null || deviceId.isEmpty()) {
            throw new ApiError(400, "缺少设备号");
        }
        if (blockedDevices.contains(deviceId)) {
            throw new ApiError(337, BLOCKED_MSG);
        }
        JSONObject ret = new JSONObject();
        String uid = deviceUids.get(deviceId);
        if (uid == null) {
            uid = String.valueOf(nextUid.incrementAndGet());
            deviceUids.put(deviceId, uid);
            ret.put("gift", new JSONObject().fluentPut("money", REG_GIFT));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(uid, token);
        logins.merge(uid, 1, Integer::sum);
        return ret.fluentPut("id", uid).fluentPut("atoken", token);
    }
}
