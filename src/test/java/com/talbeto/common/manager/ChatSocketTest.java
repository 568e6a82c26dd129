/*
 * Runs chat over the WebSocket against the test backend and checks what the page is told. The page
 * is a TestEnv.Page that records each call as a JSON array of name and payload. told(name) picks
 * out the payloads, and result finds the reply parts tied to a sent msgid through their replyIds.
 * setUp signs in a fresh account, points the MessageManager singleton at the recorder, registers
 * it as the socket's data listener and waits for the connected status before any test sends. The
 * tests cover streamed replies, image and caption answers, member checks, unknown contacts,
 * session takeover, the client content filter, mixed frames and stopping a reply.
 */
package com.talbeto.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.dsbridge.JSApi;
import com.talbeto.common.servertunnel.GeeputaoEnumType;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.servertunnel.WebChatMsg;
import com.talbeto.common.utils.RedLimitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class ChatSocketTest {
    /**
     * Every bridge call made to the page lands in this recorder, in order.
     */
    private final TestEnv.Page page = new TestEnv.Page();
    private final List<JSONArray> told = page.told;
    private MessageManager mm;
    private String uid;

    private List<JSONObject> told(String name) {
        // Entries without a payload are skipped, so getJSONObject(1) never reads past the end.
        return told.stream().filter(c -> c.getString(0).equals(name) && c.size() > 1)
                .map(c -> c.getJSONObject(1)).collect(Collectors.toList());
    }

    private JSONObject result(long replyTo, boolean finished) {
        for (JSONObject r : told("chatResult")) {
            // With finished false, the first part for that reply is returned, whatever its finish
            // flag.
            if (r.getJSONArray("replyIds").contains(replyTo) && (!finished || r.getBooleanValue("finish"))) {
                return r;
            }
        }
        return null;
    }

    private void waitResult(long replyTo) {
        TestEnv.waitFor(() -> result(replyTo, true) != null, 5000);
    }

    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
        uid = "c" + System.nanoTime();
        TestEnv.backend().tokens.put(uid, "t" + uid);
        AppConfig.setUid(uid);
        AppConfig.setToken("t" + uid);
        // No cached limits at the start; contentFilterRejectsUnlessTurnedOff sets and clears them
        // itself.
        RedLimitHelper.redLimitResult = null;
        mm = MessageManager.getInstance();
        // Initialised with no activity here; chatOverSocket initialises again with its own screen.
        mm.init(AppApplication.getInstance(), page, null);
        // The singleton keeps state between tests, so any member id set by an earlier test is
        // cleared.
        mm.setMemberId(null);
        WSManager.getInstance().registerWSDataListener(mm);
        WSManager.getInstance().init(AppApplication.runtimeConfig.getWssUrl());
        // Waits for wsStatus true, so every test starts with a connected socket.
        TestEnv.waitFor(() -> told.stream().anyMatch(c -> c.getString(0).equals("wsStatus") && c.getBooleanValue(1)), 5000);
    }

    /** The main screen, with its exit recorded instead of ending the process. */
    public static class Main extends WebViewActivity {
        /**
         * volatile so the polling in waitFor sees a write made on another thread.
         */
        volatile boolean exited;

        @Override
        protected void exitApp() {
            exited = true;
        }
    }

    @Test
    public void chatOverSocket() {
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra(WebViewActivity.MAIN_URL,
                AppApplication.runtimeConfig.getWebHostUrl() + "index.html")).setup().get();
        // Initialised again with this screen as the activity, so the takeover's exit reaches
        // Main.exitApp.
        mm.init(main, page, main);
        JSApi js = new JSApi(AppApplication.getInstance(), null);
        js.sendChat(JSON.parseObject("{\"aid\":1001,\"msgid\":11,\"content\":\"你好\"}"));
        waitResult(11L);
        // The server acknowledges the sent message id.
        assertEquals(11L, told("chatAck").get(0).getLongValue("msgid"));
        List<JSONObject> parts = told("chatResult");
        assertTrue(parts.size() > 2);
        for (int i = 1; i < parts.size(); i++) {
            // Each streamed part extends the previous one and all parts share one msgid, so the
            // content is cumulative rather than a delta.
            assertTrue(parts.get(i).getString("content").startsWith(parts.get(i - 1).getString("content")));
            assertEquals(parts.get(0).getLong("msgid"), parts.get(i).getLong("msgid"));
        }
        assertEquals("你说的是：你好。我明白了，谢谢你告诉我。", result(11L, true).getString("content"));

        for (long id = 15; id <= 16; id++) {
            // For both 15 and 16 the reply comes as two parts: first one with no content, then an
            // image part whose content is a fileserver URL.
            mm.sendChat(WebChatMsg.newChatMsg(1001L, id, id == 15 ? "画一只猫" : "画链接一只狗"));
            long replyTo = id;
            TestEnv.waitFor(() -> told("chatResult").stream().filter(r -> r.getJSONArray("replyIds").contains(replyTo)).count() == 2, 5000);
            assertNull(result(id, false).getString("content"));
            // The newest chatResult is the image part of this round.
            JSONObject image = told("chatResult").get(told("chatResult").size() - 1);
            assertEquals(GeeputaoEnumType.ChatType.Image.getType(), image.getString("type"));
            assertTrue(image.getString("content").startsWith(AppApplication.runtimeConfig.getWebHostUrl() + "fileserver/"));
        }

        String url = AppApplication.runtimeConfig.getApiUrl() + "/geeputao/img?p=x";
        // The caption request names an image URL on the test backend, and its caption reports a
        // 64x64 image.
        mm.sendChat(WebChatMsg.newChatMsg(1001L, 13L, "识图" + url));
        TestEnv.waitFor(() -> !told("imageCaptionResult").isEmpty(), 5000);
        assertTrue(told("imageCaptionResult").get(0).getString("caption").startsWith("一张64x64的图片"));

        // With member id 7, the page is told memberInvalid and the stored member id is cleared.
        mm.setMemberId(7);
        mm.sendChat(WebChatMsg.newChatMsg(1001L, 14L, "会员"));
        TestEnv.waitFor(() -> told.stream().anyMatch(c -> c.getString(0).equals("memberInvalid")), 5000);
        assertNull(AppConfig.getMemberId());

        // a chat to a contact the server does not know is answered with a system frame
        mm.sendChat(WebChatMsg.newChatMsg(9L, 17L, "你好"));
        TestEnv.waitFor(() -> !told("systemMsg").isEmpty(), 5000);
        assertEquals(17L, told("systemMsg").get(0).getLongValue("msgid"));
        assertEquals(404, told("systemMsg").get(0).getIntValue("errCode"));

        // a second sign-in of the same account (a new token) takes the session over
        TestEnv.backend().tokens.put(uid, "t2" + uid);
        // A second socket for the same uid using the new token; its listener does nothing.
        new OkHttpClient().newWebSocket(new Request.Builder().url(AppApplication.runtimeConfig.getWssUrl()
                + "?uid=" + uid + "&token=t2" + uid).build(), new WebSocketListener() { });
        TestEnv.waitFor(() -> main.exited, 5000);
        assertTrue(told.stream().anyMatch(c -> c.getString(0).equals("wsStatus") && !c.getBooleanValue(1)));
        // After 4 s, the first socket has still not returned to ready.
        TestEnv.idle(4000);
        assertFalse(WSManager.getInstance().getStatus() == WSManager.STATUS_READY);
    }

    @Test
    public void contentFilterRejectsUnlessTurnedOff() {
        // Filtered on the client: the page gets a systemMsg with the content-filter code and there
        // is no chatAck.
        mm.sendChat(WebChatMsg.newChatMsg(1001L, 21L, "赌博"));
        TestEnv.waitFor(() -> !told("systemMsg").isEmpty(), 5000);
        JSONObject sys = told("systemMsg").get(0);
        assertEquals(GeeputaoEnumType.ERRCODE_CLIENT_CONTENT_FILTER, sys.getInteger("errCode"));
        assertEquals(21L, sys.getLongValue("msgid"));
        assertTrue(told("chatAck").isEmpty());

        // Limits with the filter turned off let the same text through to a full reply.
        RedLimitHelper.redLimitResult = new RedLimitResult();
        RedLimitHelper.redLimitResult.setContentFilter(false);
        mm.sendChat(WebChatMsg.newChatMsg(1001L, 22L, "赌博"));
        waitResult(22L);

        RedLimitHelper.redLimitResult = null;
        // With no cached limits and the API unreachable, even plain text is answered with the
        // network error code.
        AppApplication.runtimeConfig.setApiUrl("http://127.0.0.1:1");
        mm.sendChat(WebChatMsg.newChatMsg(1001L, 23L, "你好"));
        TestEnv.waitFor(() -> told("systemMsg").size() > 1, 5000);
        assertEquals(GeeputaoEnumType.ERRCODE_CLIENT_NETWORK, told("systemMsg").get(1).getInteger("errCode"));
    }

    @Test
    public void newStreamFlushesUnfinishedChatAndSystemFramesPass() {
        // Each frame is a four-letter tag followed by JSON. An unfinished reply followed by a new
        // one makes the first reply get flushed as finished before the new one passes on.
        mm.onWebSocketData("CHAT{\"aid\":5,\"msgid\":100,\"replyIds\":[1],\"type\":\"chat\",\"content\":\"半句\",\"finish\":false}");
        mm.onWebSocketData("CHAT{\"aid\":5,\"msgid\":101,\"replyIds\":[2],\"type\":\"chat\",\"content\":\"新\",\"finish\":false}");
        mm.onWebSocketData("SYSM{\"type\":\"chat\",\"aid\":5,\"errCode\":3,\"content\":\"系统\"}");
        TestEnv.idle(100);
        List<JSONObject> parts = told("chatResult");
        // Three parts: the partial for 100, its flushed finished copy, and the start of 101.
        assertEquals(3, parts.size());
        assertEquals("半句", parts.get(1).getString("content"));
        assertTrue(parts.get(1).getBooleanValue("finish"));
        assertEquals(101L, parts.get(2).getLongValue("msgid"));
        assertEquals("新", parts.get(2).getString("content"));
        assertEquals(3, told("systemMsg").get(0).getIntValue("errCode"));
    }

    @Test
    public void stopGenerateEndsTheReplyAtOnce() {
        mm.sendChat(WebChatMsg.newChatMsg(1002L, 31L, "讲个很长的故事"));
        TestEnv.waitFor(() -> result(31L, false) != null, 5000);
        // With istalk false, this stops the text reply for contact 1002 once its first part has
        // arrived.
        new JSApi(AppApplication.getInstance(), null).stopGenerate(JSON.parseObject("{\"aid\":1002,\"istalk\":false}"));
        TestEnv.idle(1500);
        JSONObject last = told("chatResult").get(told("chatResult").size() - 1);
        assertTrue(last.getBooleanValue("finish"));
        // Stopped early, so the content is shorter than the full echo the backend sends.
        assertTrue(last.getString("content").length() < "你说的是：讲个很长的故事。我明白了，谢谢你告诉我。".length());
        // Exactly one finished part, so the stop does not produce a second ending.
        assertEquals(1, told("chatResult").stream().filter(r -> r.getBooleanValue("finish")).count());
    }
}
