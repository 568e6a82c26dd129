/*
 * Exercises ContactManager against the backend that TestEnv points at, under Robolectric. Before
 * each test a new random device id signs in through LoginApi, and its uid and token go into
 * AppConfig before that user's database is opened. Each helper turns an async callback into a
 * blocking call by polling TestEnv.waitFor for up to 5 s. Among them, otherDevice changes the
 * server's contact list through ContactApi behind the manager's back, so the next syncContact has
 * to pick the change up. The tests then check sync paging by seq, the add, update and delete
 * answers, how often detail refreshes, and the pinyin output of ContactManager.main.
 */
package com.talbeto.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.apis.ContactApi;
import com.talbeto.common.apis.LoginApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.ContactResult;
import com.talbeto.common.apis.entity.RegistResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.Contact;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.servertunnel.WSManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import backend.ContactStore;
import wendu.dsbridge.CompletionHandler;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The singleton manager; the sync test reads its globalSeq field directly.
     */
    private final ContactManager cm = ContactManager.getInstance();

    /**
     * Keeps the last JSON given to complete(JSONObject); the field is volatile so the polling
     * thread sees a value written on another thread.
     */
    static class Answer implements CompletionHandler<JSONObject> {
        volatile JSONObject value;

        public void complete(JSONObject v) { value = v; }

        public void complete() { }

        public void setProgressData(JSONObject v) { }
    }

    /**
     * Sets done on both success and error, so a wait ends either way; after an error, data stays
     * null.
     */
    static class Done<T> implements Response<T> {
        volatile boolean done;
        volatile T data;

        public void onSuccess(ResponseResult<T> r) { data = r.getData(); done = true; }

        public void onError(Integer code, String msg) { done = true; }
    }

    @Before
    public void signIn() {
        TestEnv.pointAtBackend();
        AppConfig.setToken("");
        Done<RegistResult> login = new Done<>();
        // A random id per test, so no test signs in as a device another test used.
        new LoginApi("dev-" + UUID.randomUUID(), "").sendRequest(login);
        TestEnv.waitFor(() -> login.done, 5000);
        AppConfig.setUid(login.data.getId());
        AppConfig.setToken(login.data.getAtoken());
        // Opened only after setUid, because it is keyed by that uid.
        DbHelper.initDb(AppConfig.getUid(), null);
    }

    /**
     * Gives op a fresh Answer, waits until it has been completed and returns that JSON.
     */
    private JSONObject call(Consumer<Answer> op) {
        Answer a = new Answer();
        op.accept(a);
        TestEnv.waitFor(() -> a.value != null, 5000);
        return a.value;
    }

    /**
     * The one-element arrays let the callback hand its result out; the tests expect null here once
     * a contact is deleted.
     */
    private Contact stored(Long id) {
        Contact[] box = new Contact[1];
        boolean[] done = {false};
        DbHelper.getContactById(id, c -> { box[0] = c; done[0] = true; });
        TestEnv.waitFor(() -> done[0], 5000);
        return box[0];
    }

    private void detail(Long aid, boolean force) {
        boolean[] done = {false};
        cm.contactDetail(aid, force, () -> done[0] = true);
        TestEnv.waitFor(() -> done[0], 5000);
    }

    /**
     * The path is appended to /geeputao/contact/, with "add" or "delete" as used below.
     */
    private void otherDevice(String path, Long aid) {
        Done<ContactResult> d = new Done<>();
        new ContactApi(AppConfig.getUid(), aid, null, "0").sendRequest("/geeputao/contact/" + path, d);
        TestEnv.waitFor(() -> d.done, 5000);
    }

    @Test
    public void syncPagesBySeqThenBeginsChatSession() {
        // Port 1 on localhost accepts no socket, so the chat session cannot come up yet.
        WSManager.getInstance().init("ws://127.0.0.1:1/ws"); // session not up yet
        for (long aid = 1001; aid <= 1003; aid++) {
            otherDevice("add", aid);
        }
        DbHelper.initDb(AppConfig.getUid(), null); // sync waits while the DB opens
        Answer a = new Answer();
        cm.syncContact(a);
        TestEnv.waitFor(() -> cm.globalSeq == 3L, 5000); // two pages: seq 1,2 then 3
        // firstChar is lower-case pinyin: initial letter, then the syllables, space-separated.
        assertEquals("x xiao yun", stored(1001L).firstChar);
        assertEquals(2L, (long) stored(1002L).seq);
        TestEnv.idle(500);
        // The sync has written its data but holds its answer back while the session is down.
        assertNull(a.value);
        // Connecting to the real socket URL releases the held answer.
        WSManager.getInstance().init(AppApplication.runtimeConfig.getWssUrl());
        TestEnv.waitFor(() -> a.value != null, 5000);
        assertEquals(9, WSManager.getInstance().getStatus());
        assertTrue(a.value.getBoolean("result"));

        // The delete raises the server seq to 4, and the next sync removes the stored row.
        otherDevice("delete", 1002L);
        assertTrue(call(cm::syncContact).getBoolean("result"));
        assertEquals(4L, (long) cm.globalSeq);
        assertNull(stored(1002L));

        // a contact that can't be read (no nickname) is skipped: the rest of its page and the next pages are written
        ContactStore.catalogue.put(1009L, new JSONObject().fluentPut("id", 1009L).fluentPut("nick", "").fluentPut("aiseq", 1L));
        // These three adds take seqs 5, 6 and 7, so 1003 at seq 7 can only be stored if the sync
        // went past the unreadable 1009.
        for (long aid : new long[]{1002, 1009, 1003}) {
            otherDevice("add", aid);
        }
        assertTrue(call(cm::syncContact).getBoolean("result"));
        assertEquals(7L, (long) cm.globalSeq);
        assertEquals("阿峰", stored(1002L).content);
        assertEquals(7L, (long) stored(1003L).seq);
    }

    @Test
    public void addUpdateDeleteAnswerResultAndMsg() {
        JSONObject r = call(h -> cm.addContact(1001L, h));
        assertTrue(r.getBoolean("result"));
        // msg is a JSON string holding the server's contact, whose nick becomes the stored
        // content.
        assertEquals("小云", JSON.parseObject(r.getString("msg")).getString("nick"));
        assertEquals("小云", stored(1001L).content);

        assertTrue(call(h -> cm.updateContact(1001L, "{\"remark\":\"Tom哥\"}", h)).getBoolean("result"));
        Contact c = stored(1001L);
        assertEquals("Tom哥", c.content);
        // The remark replaces content, and firstChar is recomputed from it: Tom哥 gives "t tom ge".
        assertEquals("t tom ge", c.firstChar);

        assertTrue(call(h -> cm.deleteContact(1001L, h)).getBoolean("result"));
        assertNull(stored(1001L));
        r = call(h -> cm.deleteContact(1001L, h));
        assertFalse(r.getBoolean("result"));
        assertEquals("联系人不存在", r.getString("msg"));
        // Adding aid 42 fails, and so does updating 1002, which this fresh user never added.
        assertFalse(call(h -> cm.addContact(42L, h)).getBoolean("result"));
        assertFalse(call(h -> cm.updateContact(1002L, "{\"remark\":\"x\"}", h)).getBoolean("result"));
    }

    @Test
    public void detailRefreshedAtMostEveryFiveMinutesUnlessForced() {
        call(h -> cm.addContact(1003L, h));
        JSONObject ai = ContactStore.catalogue.get(1003L);
        String hello = ai.getString("helloText");
        try {
            // Each round bumps aiseq and changes helloText; only the first unforced refresh is
            // written, as the second comes within the refresh window.
            for (String text : new String[]{"第一版", "第二版"}) {
                ai.put("helloText", text);
                ai.put("aiseq", ai.getLongValue("aiseq") + 1);
                detail(1003L, false);
            }
            assertEquals("第一版", stored(1003L).helloText);
            detail(1003L, true);
            assertEquals("第二版", stored(1003L).helloText);
        } finally {
            // The catalogue is shared with the other tests, so the greeting is put back; aiseq
            // stays raised.
            ai.put("helloText", hello);
        }
    }

    @Test
    public void pinyinDemoPrintsJsonAndSearchKeys() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to stdout, so it is captured in buf and the real stream is restored in
        // finally.
        System.setOut(new PrintStream(buf, true));
        try {
            ContactManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> lines = Arrays.asList(buf.toString().split("\n"));
        int i = lines.indexOf("{\"firstChar\":\"Y\",\"fullPinyin\":[\"yi\",\"er\",\"san\",\"si\"],\"headPinyin\":[\"y\",\"e\",\"s\",\"s\"],\"orig\":\"一二三四\"}");
        assertTrue(buf.toString(), i >= 0);
        // The line after the JSON holds the search keys, space-separated: full pinyin, initials
        // and their tail, single syllables, the text itself and its substrings.
        List<String> keys = Arrays.asList(lines.get(i + 1).trim().split(" "));
        assertTrue(keys.containsAll(Arrays.asList("yess", "ess", "yi", "si", "yiersansi", "一二三四", "二三")));
    }
}
