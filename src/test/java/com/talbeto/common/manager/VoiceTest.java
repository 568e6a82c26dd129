/*
 * Drives the voice features of MessageManager and StreamPlayer under Robolectric, with faked audio
 * at both ends. Every buffer written to an AudioTrack is kept in played. The AudioRecord source
 * feeds back whatever say() last synthesized, then zeros. What left the speaker is turned back
 * into text by running a SpeechEngine recognizer over each buffer. What the page was told is read
 * from the TestEnv.Page recorder. Some tests open the real splash-to-WebView flow and call bridge
 * methods by name. Others set up a call directly, with a socket listener that holds acks and drops
 * chat frames so no reply ever comes. Tests whose package is instrumented move the call's clock by
 * idling the main looper.
 */
package com.talbeto.common.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.activity.BaseActivity;
import com.talbeto.common.activity.SplashActivity;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.apis.LoginApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.RegistResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.Contact;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.servertunnel.GeeputaoEnumType;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.StreamPlayer;
import com.talbeto.geeputao.R;
import com.yanzhenjie.andserver.util.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import speech.SpeechEngine;
import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The reply expected after the user's question in voiceCallFromThePage, compared as the join
     * of every spoken buffer after the greeting.
     */
    private static final String REPLY = "你说的是：今天天气怎么样。我明白了，谢谢你告诉我。";
    /**
     * Copy-on-write, so the test can stream over it while audio threads append buffers.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final TestEnv.Page recorder = new TestEnv.Page();
    /**
     * Each entry is a JSONArray with a name at index 0 and its payload at index 1.
     */
    private final List<JSONArray> told = recorder.told;
    private final MessageManager mm = MessageManager.getInstance();
    /**
     * speech and heardUpTo are guarded by this test's monitor: say() is synchronized and the
     * microphone reader locks VoiceTest.this.
     */
    private byte[] speech = new byte[0];
    private int heardUpTo;

    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // the microphone gives what the user "says" (PCM of the stand-in synthesis), then silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                synchronized (VoiceTest.this) {
                    // The whole requested range is zeroed, then the unread speech is copied in, so
                    // reads past its end give silence.
                    Arrays.fill(b, off, off + size, (byte) 0);
                    int n = Math.min(size, speech.length - heardUpTo);
                    System.arraycopy(speech, heardUpTo, b, off, n);
                    heardUpTo += n;
                }
                try {
                    // Paces reads at 64 bytes per millisecond: a 3200-byte read sleeps 50 ms.
                    Thread.sleep(size / 64);
                } catch (InterruptedException ignored) {
                }
                // Always reports a full read, so the recorder never sees a short or failed read.
                return size;
            }
        });
    }

    /**
     * Replaces any speech not yet heard and rewinds, so the next microphone read starts at the new
     * text.
     */
    private synchronized void say(String text) {
        speech = SpeechEngine.synthesize(text, null, null, null, null);
        heardUpTo = 0;
    }

    static String heard(byte[] pcm) {
        String[] text = {""};
        // The text stays "" if the recognizer never calls back, as for tones or silence.
        new SpeechEngine.Recognizer(1000, 60000, (last, t) -> text[0] = t).write(pcm, 0, pcm.length);
        return text[0];
    }

    /**
     * Recognizes each played buffer on its own and drops empty ones, giving one entry per buffer
     * that held speech.
     */
    private List<String> spoken() {
        return played.stream().map(VoiceTest::heard).filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }

    private List<JSONObject> told(String name) {
        return told.stream().filter(c -> c.getString(0).equals(name)).map(c -> c.getJSONObject(1)).collect(Collectors.toList());
    }

    private boolean toldStatus(String status, String msg) {
        // A null msg matches any msg.
        return told("talkStatus").stream().anyMatch(s -> s.getString("status").equals(status) && (msg == null || msg.equals(s.getString("msg"))));
    }

    private boolean playedSound(String name) {
        try (InputStream in = AppApplication.getInstance().getAssets().open("sound/" + name)) {
            byte[] tone = IOUtils.toByteArray(in);
            // True only if a single played buffer equals the whole asset, byte for byte.
            return played.stream().anyMatch(p -> Arrays.equals(p, tone));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String call(WebView web, String method, String data) {
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("_dsbridge");
        // Arguments are wrapped as {"data":...,"_dscbstub":"cb"}, so the bridge's answer reaches
        // the page as window.cb(...), which the call test waits for.
        return bridge.call(method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
    }

    /** The main screen as sign-in opens it; the page's talk, recognition and contact calls reach it. */
    private WebView openMain() {
        // Records this version as already entered before the splash starts, and the test then
        // waits for the next activity it starts.
        AppConfig.saveFirstEnterApp(CommonUtils.getSoftwareVersionName(AppApplication.getInstance()));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestEnv.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        // Builds the WebViewActivity from the intent the splash started.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        mm.init(web, recorder, web);
        // Unwraps the x5 view to the Android WebView so shadowOf can reach its JavaScript
        // interfaces.
        return (WebView) ((com.tencent.smtt.sdk.WebView) web.findViewById(R.id.x5_webview)).getView();
    }

    private static void grantMic() {
        shadowOf(AppApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static void saveContact(Long id, String helloText, String voice) {
        Contact c = new Contact();
        c.id = id;
        c.helloText = helloText;
        c.voice = voice;
        boolean[] saved = {false};
        DbHelper.saveContact(c, o -> saved[0] = true);
        TestEnv.waitFor(() -> saved[0], 5000);
    }

    private static void fastForward(BooleanSupplier cond, long ms) {
        // Each round moves the main looper 100 ms and sleeps 10 ms of real time, and fails once t
        // reaches ms: 8000 allows 80 rounds.
        for (long t = 0; !cond.getAsBoolean(); t += 100) {
            assertTrue("not reached in " + ms + " ms", t < ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10); // real time for the speech engine's threads
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Socket frames as they reach the call, except that acks are held for the test and replies never come. */
    private static final List<String> acks = new CopyOnWriteArrayList<>();
    /**
     * Status changes are forwarded as they are; acks are kept for the test instead of reaching
     * MessageManager.
     */
    private static final WSManager.WebSocketDataListener noReply = new WSManager.WebSocketDataListener() {
        @Override
        public void onStatusChange(boolean connected) {
            MessageManager.getInstance().onStatusChange(connected);
        }

        @Override
        public void onWebSocketData(String data) {
            if (data.startsWith(GeeputaoEnumType.SocketHeader.Ack.getType())) {
                acks.add(data);
            } else if (!data.startsWith(GeeputaoEnumType.SocketHeader.Chat.getType())) {
                MessageManager.getInstance().onWebSocketData(data);
            }
        }
    };

    /** Signs in, connects and calls contact 1001 until its greeting has been spoken. */
    private void startCall() {
        // The callback only stores uid and token; the token stays empty until it succeeds, which
        // is what the wait below checks.
        Response<RegistResult> login = new Response<RegistResult>() {
            public void onSuccess(ResponseResult<RegistResult> r) {
                AppConfig.setUid(r.getData().getId());
                AppConfig.setToken(r.getData().getAtoken());
            }

            public void onError(Integer code, String msg) {
            }
        };
        AppConfig.setToken("");
        new LoginApi("dev-" + UUID.randomUUID(), "").sendRequest(login);
        TestEnv.waitFor(() -> !AppConfig.getToken().isEmpty(), 5000);
        DbHelper.initDb(AppConfig.getUid(), null);
        saveContact(1001L, "喂，你好", "{\"n\":\"x\",\"speed\":100}");
        // acks is static, so frames from an earlier test are cleared first.
        acks.clear();
        // Registered before init, so every frame of the new session goes through it.
        WSManager.getInstance().registerWSDataListener(noReply);
        WSManager.getInstance().init(AppApplication.runtimeConfig.getWssUrl());
        TestEnv.waitFor(() -> WSManager.getInstance().getStatus() == 9, 5000);
        mm.init(AppApplication.getInstance(), recorder, Robolectric.buildActivity(Activity.class).setup().get());
        mm.startTalking(1001L, Robolectric.buildActivity(Activity.class).setup().get(), null, null);
        // Advances the looper until the greeting has been recognized in played audio.
        fastForward(() -> spoken().contains("喂，你好"), 8000);
        TestEnv.idle(500);
    }

    // instrumented, the call's clock (System.currentTimeMillis) is the main looper's, which idleFor moves
    @Test
    @Config(instrumentedPackages = "com.talbeto.common.manager")
    public void unansweredTurnGetsFillersThenHangsUpAfter50s() {
        startCall();
        say("今天天气怎么样");
        // The ack shows the utterance was sent; its arrival time starts the wait for a reply.
        TestEnv.waitFor(() -> !acks.isEmpty(), 10000);
        long sent = SystemClock.uptimeMillis();
        // The count before the wait, so only the fillers that follow are sliced out below.
        int before = spoken().size();
        // the ack comes after the first check (300 ms): the fillers follow as the wait grows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The held ack is handed to the manager by hand, once 400 ms have passed.
        mm.onWebSocketData(acks.get(0));
        // Just short of 50 s the call must still be open.
        fastForward(() -> SystemClock.uptimeMillis() - sent > 49000, 50000);
        assertFalse(toldStatus("end", null));
        fastForward(() -> toldStatus("end", "网络超时"), 8000);
        List<String> fillers = spoken().subList(before, spoken().size());
        // The first four fillers come in this order, and ten are spoken in all before the hang-up.
        assertEquals(Arrays.asList("嗯!", "稍等一下", "别着急，马上就好", "当前网络信号差，请稍候"), fillers.subList(0, 4));
        assertEquals(10, fillers.size());
    }

    @Test
    @Config(instrumentedPackages = "com.talbeto.common.manager")
    public void refusedSpeechIsNotSentAndHangUpPhraseEndsTheCall() {
        startCall();
        // Refused speech gets the notice read out, and nothing is sent.
        say("我想买毒品");
        TestEnv.waitFor(() -> spoken().contains("抱歉，您的内容可能违反了我们的社区规范，请调整后再试。"), 15000);
        say("挂吧挂吧");
        // The hang-up phrase ends the call with an empty msg.
        TestEnv.waitFor(() -> toldStatus("end", ""), 15000);
        assertTrue(spoken().contains("好的，那我挂了，再见"));
        // No ack at all, so neither utterance was sent over the socket.
        assertTrue(acks.isEmpty());
    }

    @Test
    public void readMessageAloud() throws Exception {
        // Reading aloud needs no login, only a uid and its database.
        AppConfig.setUid("reader");
        DbHelper.initDb("reader", null);
        saveContact(1002L, "", "{\"n\":\"x\",\"speed\":100}");
        JSONObject[] answer = new JSONObject[2];
        // The first call passes part of the text with false, and the second passes the whole text
        // with true; only the second answer is awaited.
        StreamPlayer.startStreamPlay("m1", 1002L, "你好。今天", false, answer(answer, 0));
        StreamPlayer.startStreamPlay("m1", 1002L, "你好。今天天气不错！", true, answer(answer, 0));
        TestEnv.waitFor(() -> answer[0] != null, 5000);
        // Played one sentence per buffer, split at the sentence marks.
        assertEquals(Arrays.asList("你好。", "今天天气不错！"), spoken());
        File merged = new File(CommonUtils.getFileServerForUser(AppApplication.getInstance()), answer[0].getString("path"));
        byte[] pcm = IOUtils.toByteArray(new FileInputStream(merged));
        assertEquals("你好。今天天气不错！", heard(pcm));
        // The merged file is 25600 bytes (10 × 1280 × 2).
        assertEquals(10 * 1280 * 2, pcm.length);
        // in the contact's own voice
        assertArrayEquals(SpeechEngine.synthesize("你好。今天天气不错！", "x", 100, null, null), pcm);
        assertFalse(Arrays.equals(SpeechEngine.synthesize("你好。今天天气不错！", null, 100, null, null), pcm));
        assertEquals(1, answer[0].getIntValue("time"));

        // The second message is stopped 100 ms in, and its handler is never completed.
        StreamPlayer.startStreamPlay("m2", 1002L, "第二条消息。", true, answer(answer, 1));
        TestEnv.idle(100);
        StreamPlayer.stopStreamPlay();
        TestEnv.idle(1500);
        assertNull(answer[1]);
    }

    private static CompletionHandler<JSONObject> answer(JSONObject[] to, int i) {
        return new CompletionHandler<JSONObject>() {
            public void complete(JSONObject v) {
                to[i] = v;
            }

            public void complete() {
            }

            public void setProgressData(JSONObject v) {
            }
        };
    }

    @Test
    public void voiceCallFromThePage() {
        WebView page = openMain();
        grantMic();
        // The contact is added through the bridge, and its answer arriving as window.cb shows the
        // page got a reply.
        call(page, "addContact", "{\"aid\":1001}");
        TestEnv.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("window.cb("), 5000);
        TestEnv.waitFor(() -> WSManager.getInstance().getStatus() == 9, 5000);

        // The call goes through prepare with the dial tone, then begin, then the contact's
        // greeting.
        call(page, "startTalk", "{\"aid\":1001}");
        TestEnv.waitFor(() -> toldStatus("prepare", null), 2000);
        assertTrue(playedSound("dialStart.pcm"));
        TestEnv.waitFor(() -> toldStatus("begin", null), 6000);
        TestEnv.waitFor(() -> spoken().contains("你好，我是小云，今天想聊点什么？"), 6000);
        // The speakerphone is on once the call has begun.
        assertTrue(((AudioManager) page.getContext().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // free recognition is refused while the call runs
        call(page, "startVoiceRecognize", "null");
        TestEnv.waitFor(() -> !told("recognizeResult").isEmpty(), 2000);
        assertEquals("当前正在通话中", told("recognizeResult").get(0).getString("err"));

        say("今天天气怎么样");
        // The awaited entry has false at index 1, and an entry with true is also present.
        TestEnv.waitFor(() -> told.stream().anyMatch(c -> c.getString(0).equals("aiTalk") && !c.getBooleanValue(1)), 20000);
        assertTrue(told.stream().anyMatch(c -> c.getString(0).equals("aiTalk") && c.getBooleanValue(1)));
        List<String> spoken = spoken();
        // spoken.subList(1, ...) skips the greeting, so the remaining buffers must join to the
        // reply.
        assertEquals(REPLY, String.join("", spoken.subList(1, spoken.size())));
        call(page, "switchSpeaker", "null");
        // The status reports the speaker as off after the switch.
        TestEnv.waitFor(() -> told("talkStatus").stream().anyMatch(t -> t.getString("status").equals("speakerSwitch") && !t.getBooleanValue("speaker")), 2000);

        // an incoming phone call ends it, with the stop tone
        page.getContext().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        TestEnv.waitFor(() -> toldStatus("end", ""), 2000);
        TestEnv.waitFor(() -> playedSound("dialStop.pcm"), 2000);
    }

    @Test
    public void voiceRecognitionFromThePage() {
        WebView page = openMain();
        BaseActivity web = (BaseActivity) page.getContext();
        // Without the microphone permission the call requests it, and the test reads back what was
        // asked.
        call(page, "startVoiceRecognize", "null");
        TestEnv.idle(50);
        String[] asked = shadowOf(web).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The rationale flag is set and every permission denied, which yields "缺少权限".
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        web.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_CODE, asked, refused);
        TestEnv.waitFor(() -> !told("recognizeResult").isEmpty(), 2000);
        assertEquals("缺少权限", told("recognizeResult").get(0).getString("err"));

        grantMic();
        // Clears the earlier results, so only the second run's results are checked.
        told.clear();
        say("明天去公园散步");
        // A second start 50 ms later, while the first is still listening, is answered with
        // "上一个识别未结束".
        call(page, "startVoiceRecognize", "null");
        TestEnv.idle(50);
        call(page, "startVoiceRecognize", "null");
        TestEnv.waitFor(() -> told("recognizeResult").stream().anyMatch(r -> r.getBooleanValue("end") && r.getString("err") == null), 10000);
        List<JSONObject> results = told("recognizeResult");
        assertTrue(results.stream().anyMatch(r -> "上一个识别未结束".equals(r.getString("err"))));
        JSONObject last = results.get(results.size() - 1);
        assertEquals("明天去公园散步", last.getString("result"));
        // Partial results, those without end, are prefixes of the final text.
        assertTrue(results.stream().anyMatch(r -> !r.getBooleanValue("end") && "明天去公园散步".startsWith(r.getString("result"))));
    }
}
