package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import backend.BackendServer.ApiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in for the contact service: each user's AI contacts with a per-user sequence number
 * (every change takes the next seq; a deleted contact stays with status -1), synced in pages.
 */
public class ContactStore {
    static final int PAGE = 2;
    /** The AI contacts the server knows, by id; aiseq is the version of each profile. */
    public static final Map<Long, JSONObject> catalogue = new ConcurrentHashMap<>();
    private static final Map<String, User> users = new ConcurrentHashMap<>();

    static {
        ai(1001L, "小云", "你好，我是小云，今天想聊点什么？", "xiaoyan");
        ai(1002L, "阿峰", "嗨，我是阿峰，很高兴认识你。", "xiaofeng");
        ai(1003L, "晓晓", "你好呀，我是晓晓。", "xiaoxiao");
    }

    private static void ai(Long id, String nick, String helloText, String voice) {
        JSONObject c = new JSONObject();
        c.put("id", id);
        c.put("nick", nick);
        c.put("helloText", helloText);
        c.put("voice", "{\"n\":\"" + voice + "\"}");
        c.put("aiseq", 1L);
        catalogue.put(id, c);
    }

    private static class User {
        long seq;
        final Map<Long, JSONObject> items = new ConcurrentHashMap<>();
    }

    public static void register(BackendServer s) {
        s.route("/geeputao/contact/sync", true, (body, uid) -> {
            User u = user(uid);
            long from = body.getLongValue("seq");
            List<JSONObject> list = new ArrayList<>();
            synchronized (u) {
                for (JSONObject item : u.items.values()) {
                    if (item.getLongValue("seq") > from) {
                        list.add((JSONObject) item.clone());
                    }
                }
            }
            list.sort(Comparator.comparingLong(i -> i.getLongValue("seq")));
            return result(list.subList(0, Math.min(PAGE, list.size())), list.size() > PAGE, null);
        });
        s.route("/geeputao/contact/add", true, (body, uid) -> {
            JSONObject ai = catalogue.get(body.getLong("aid"));
            if (ai == null) {
                throw new ApiError(404, "联系人不存在");
            }
            User u = user(uid);
            synchronized (u) {
                JSONObject item = (JSONObject) ai.clone();
                item.put("status", 1);
                u.items.put(item.getLong("id"), item);
                return change(u, item);
            }
        });
        s.route("/geeputao/contact/detail", true, (body, uid) -> {
            User u = user(uid);
            synchronized (u) {
                JSONObject item = find(u, body.getLong("aid"), true);
                JSONObject ai = catalogue.get(item.getLong("id"));
                if (ai.getLongValue("aiseq") == item.getLongValue("aiseq")) {
                    return single(item);
                }
                item.putAll(ai);
                return change(u, item);
            }
        });
        s.route("/geeputao/contact/update", true, (body, uid) -> {
            JSONObject modify;
            try {
                modify = JSON.parseObject(body.getString("modify"));
            } catch (Exception e) {
                modify = null;
            }
            if (modify == null || !modify.containsKey("remark")) {
                throw new ApiError(400, "参数错误");
            }
            User u = user(uid);
            synchronized (u) {
                JSONObject item = find(u, body.getLong("aid"), false);
                item.put("remark", modify.getString("remark"));
                return change(u, item);
            }
        });
        s.route("/geeputao/contact/delete", true, (body, uid) -> {
            User u = user(uid);
            synchronized (u) {
                JSONObject item = find(u, body.getLong("aid"), false);
                item.put("status", -1);
                return change(u, item);
            }
        });
    }

    private static User user(String uid) {
        return users.computeIfAbsent(uid, k -> new User());
    }

    private static JSONObject find(User u, Long aid, boolean deleted) throws ApiError {
        JSONObject item = aid == null ? null : u.items.get(aid);
        if (item == null || (!deleted && item.getIntValue("status") == -1)) {
            throw new ApiError(404, "联系人不存在");
        }
        return item;
    }

    private static JSONObject change(User u, JSONObject item) {
        item.put("seq", ++u.seq);
        return single(item);
    }

    private static JSONObject single(JSONObject item) {
        JSONObject copy = (JSONObject) item.clone();
        return result(Collections.singletonList(copy), false, copy.toJSONString());
    }

    private static JSONObject result(List<JSONObject> list, boolean pending, String response) {
        JSONObject r = new JSONObject();
        r.put("list", list);
        r.put("pending", pending);
        r.put("response", response);
        return r;
    }
}
