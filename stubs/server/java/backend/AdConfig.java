package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the product's ad settings: the ad positions of the system config, and the ad event
 * route, which records each event and picks the user's bidding group of a code from the eCPM shown.
 */
public class AdConfig {
    /** name → {name, adconfig:[{code, sub_type, style, startIndex}]}; a test may change it. */
    public static final JSONObject POSITIONS = new JSONObject(true);
    /** Every event received, with the uid that sent it. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** eCPM floors of groups 0, 1, ...; an eCPM under the last floor gets the next group. */
    private static final double[] GROUP_FLOORS = {50, 10};
    private static final Map<String, Integer> groups = new ConcurrentHashMap<>();

    static {
        position("Pos_Red_Banner", ad("b_red_banner", "N_BANNER", null));
        position("Pos_Red_Info", ad("n_red_info", "N_NATIVE", "{\"w\":320,\"h\":240}"));
        position("Pos_Red_Hint_Complete", ad("i_red_hint", "N_FULL_VIDEO", null));
        position("Pos_Red_Reward", ad("r_red_reward", "N_INSPIRE", null));
        position("Pos_Red_Combine", ad("combine_red", "N_INSPIRE", "[\"r_red_c0\",\"r_red_c1\",\"r_red_c2\"]").fluentPut("startIndex", 0));
    }

    public static JSONObject ad(String code, String subType, String style) {
        return new JSONObject().fluentPut("code", code).fluentPut("sub_type", subType).fluentPut("style", style);
    }

    public static void position(String name, JSONObject... ads) {
        JSONArray list = new JSONArray();
        for (JSONObject ad : ads) {
            list.add(ad);
        }
        POSITIONS.put(name, new JSONObject().fluentPut("name", name).fluentPut("adconfig", list));
    }

    public static JSONObject positions() {
        return JSON.parseObject(POSITIONS.toJSONString());
    }

    static int groupOf(double ecpm) {
        int group = 0;
        while (group < GROUP_FLOORS.length && ecpm < GROUP_FLOORS[group]) {
            group++;
        }
        return group;
    }

    public static void register(BackendServer s) {
        s.route("/geeputao/event", true, (body, uid) -> {
            body.put("uid", uid);
            events.add(body);
            String key = uid + "/" + body.getString("code");
            String extra = body.getString("extra");
            if ("Show".equals(body.getString("action")) && extra != null && extra.startsWith("{")) {
                Double cpm = JSON.parseObject(extra).getDouble("cpm");
                if (cpm != null) {
                    groups.put(key, groupOf(cpm));
                }
            }
            JSONObject data = new JSONObject();
            Integer group = groups.get(key);
            if (group != null) {
                data.put("app", new JSONObject().fluentPut("group", String.valueOf(group)).toJSONString());
            }
            return data;
        });
    }
}
