/*
 * Keeps the local contact store in step with the contact service and builds search text for names.
 * A full sync pulls pages starting at globalSeq and converts each item through syncItem2Contact.
 * It writes and deletes the page in one DbHelper batch, advances globalSeq, and asks for the next
 * page while the server reports more pending. Add, update, delete and detail each send one
 * request, apply the returned contact locally, and report through a JavaScript bridge handler or a
 * plain callback. Follow-up work runs on a cached thread pool created together with the singleton.
 */
package com.talbeto.common.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.apis.ContactApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.ContactResult;
import com.talbeto.common.apis.entity.ContactSyncItemDto;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.Contact;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.pinyin.PingYinUtil;
import com.talbeto.common.utils.pinyin.PinyinDto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wendu.dsbridge.CompletionHandler;

public class ContactManager {
    /**
     * Sync cursor sent with requests. A full sync moves it to the last item's seq after each page
     * is stored. syncContact waits while it is negative, and a value of zero or below at the start
     * of a sync marks a first sync.
     */
    public volatile Long globalSeq = 0L;

    /**
     * Result pages, next-page requests and post-write replays are submitted here instead of
     * running inside the network or database callback.
     */
    private static ExecutorService executorService;
    public static ContactManager instance;
    public static final String TAG = "ContactManager";

    /**
     * The thread pool is created in the same locked step as the instance, so it exists once an
     * instance has been built here.
     */
    public static ContactManager getInstance(){
        if(instance == null){
            synchronized (ContactManager.class){
                if(instance == null){
                    instance = new ContactManager();
                    executorService = Executors.newCachedThreadPool();
                }
            }
        }
        return instance;
    }

    public void setGlobalSeq(Long seq){
        globalSeq = seq;
    }

    private void addToList(List<String> list, String str){
        if(!list.contains(str)){
            list.add(str);
        }
    }

    /**
     * Puts a space before each item, so ["zhang", "san"] gives " zhang san" and an empty list
     * gives "".
     */
    public String getStringFromList(List<String> list){
        StringBuffer ret = new StringBuffer();
        for(int i = 0; i < list.size(); i++){
            ret.append(" " + list.get(i));
        }
        return ret.toString();
    }

    /**
     * Collects search tokens for one name: every substring of the joined initials, of each
     * syllable and of the original text, plus the prefixes of the joined full pinyin. Nothing is
     * added when pinyin or its original text is null or empty. Initials "zs" add z, s and zs.
     */
    private void addNameToFtsContent(List<String> result, PinyinDto pinyin){
        if(pinyin == null || pinyin.getOrig() == null || pinyin.getOrig().length() == 0){
            return;
        }

        StringBuffer initials = new StringBuffer();
        for(int i = 0; i < pinyin.getHeadPinyin().size(); i++){
            String v = pinyin.getHeadPinyin().get(i);
            initials.append(v);
        }

        addStringToFts(result, initials.toString(), true);

        StringBuffer fullPinyin = new StringBuffer();
        for(int i = 0; i < pinyin.getFullPinyin().size(); i++){
            String v = pinyin.getFullPinyin().get(i);
            fullPinyin.append(v);
            addStringToFts(result, v, true);
        }

        // Not recursive, so "zhangsan" adds each single letter and the prefixes z, zh, zha up to
        // the whole string, but no inner substrings such as "san".
        addStringToFts(result, fullPinyin.toString(), false);
        addStringToFts(result, pinyin.getOrig(), true);
    }

    /**
     * Adds every single character and every prefix of str. When recursive is set, it repeats for
     * each suffix, so every substring ends up in the list. For "abc" that gives a, ab, abc, b, bc, c.
     * The work grows about cubically with length, and addToList's contains check keeps the list
     * free of duplicates.
     */
    private void addStringToFts(List<String> result, String str, boolean recursive){
        if(str == null || str.length() < 0 ){
            return;
        }

        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < str.length(); i++){
            buffer.append(str.charAt(i));
            addToList(result, str.charAt(i) + "");
            addToList(result, buffer.toString());
            if(recursive && i + 1 < str.length()){
                addStringToFts(result, str.substring(i + 1), recursive);
            }
        }
    }

    /**
     * The firstChar key starts with the pinyin first character. If that is empty, it starts with
     * the original first character when that is an ASCII letter, and with "#" otherwise. The full
     * pinyin is then appended and the key lowercased: first char "Z" with ["zhang", "san"] gives
     * "z zhang san". Outside full mode seq becomes 1.
     */
    private Contact syncItem2Contact(boolean fullmode, ContactSyncItemDto item) throws Exception{
        Contact contact = item.toContact();
        contact.seq = item.getSeq();
        contact.aiseq = item.getAiseq();
        PinyinDto pinyin = PingYinUtil.getPinYin(contact.getShowNick());

        if(pinyin != null && !TextUtils.isEmpty(pinyin.getFirstChar())){
            contact.firstChar = pinyin.getFirstChar();
        }else{
            // This branch also runs when pinyin is null, so a null pinyin result throws here and
            // reaches the caller's catch.
            char firstCh = pinyin.getOrig().charAt(0);
            // In this fallback only ASCII letters are kept, so "9abc" starts its key with "#".
            if((firstCh <= 'z' && firstCh >= 'a')){
                contact.firstChar = "" + firstCh;
            }else if((firstCh <= 'Z' && firstCh >= 'A')){
                contact.firstChar = "" + firstCh;
            }else{
                contact.firstChar = "#";
            }
        }

        contact.firstChar = contact.firstChar + this.getStringFromList(pinyin.getFullPinyin());
        contact.firstChar = contact.firstChar.toLowerCase();
        contact.content = contact.getShowNick();
        // addContact and updateContact overwrite this 1 with 0 afterwards.
        if(!fullmode){
            contact.seq = 1L;
        }
        return contact;
    }

    public static void main(String[] args){
        List<String> result = new ArrayList<>();
        PinyinDto pinyin = PingYinUtil.getPinYin("一二三四");
        ContactManager.getInstance().addNameToFtsContent(result, pinyin);
        System.out.println(JSON.toJSONString(pinyin));
        System.out.println(ContactManager.getInstance().getStringFromList(result));
    }


    /**
     * Applies one page of sync items. An empty page counts as success. Status -1 items go to the
     * delete list by id, others are upserted, and both lists are written in one syncContacts call.
     * Only after that write does full mode advance globalSeq and, while the server marks more
     * pending, fetch the next page with the same cb, so cb fires once at the end of the run.
     */
    private void handleSyncResponse(boolean fullmode, String _uid, ContactResult contactResult, SyncListener cb){
        if(contactResult == null || contactResult.getList().size() == 0){
            Logger.trace(TAG, "handleSyncResponse, list is empty");
            if(cb != null){
                cb.onFinish(true, "");
            }
            return ;
        }
        List<Contact> list = new ArrayList<>();
        List<Long> delete_ids = new ArrayList<>();

        // Ends as the seq of the last item. An item that fails to convert is skipped, with its
        // seq still counted, so it blocks neither the rest of the page nor later syncs.
        Long lastSeq = null;
        for (int i = 0; i < contactResult.getList().size(); i++) {
            try {
                Contact contact = syncItem2Contact(fullmode, contactResult.getList().get(i));
                lastSeq = contact.seq;
                if(contactResult.getList().get(i).getStatus() == -1){
                    delete_ids.add(contact.id);
                }else{
                    list.add(contact);
                }
            }catch (Exception e){
                Logger.error(TAG, "handleSync error:" + e.getMessage());
                lastSeq = contactResult.getList().get(i).getSeq();
            }
        }
        Long _seq = lastSeq;
        // A null seq leaves no cursor to move, so the page is reported as failed and nothing is
        // written.
        if(_seq == null){
            if(cb != null){
                cb.onFinish(false, "");
            }
            return;
        }
        DbHelper.syncContacts(list, delete_ids, new DbHelper.CompleteCallback() {
            @Override
            public void onComplete(Object o) {
                // Because the cursor moves only here, it never passes a page whose write has not
                // completed.
                if(fullmode){
                    globalSeq = _seq;
                }
                if(fullmode && contactResult.isPending()){
                    // The next page goes back through triggerSyncContact, which rechecks the uid
                    // and reads the globalSeq just set.
                    executorService.submit(()->{
                        triggerSyncContact(_uid, cb);
                    });
                }else{
                    if(cb != null){
                        cb.onFinish(true, "");
                    }
                }
            }
        });
    }

    /**
     * Receives the outcome of a sync run: true with an empty message, or false with an error text
     * or an empty one.
     */
    public  interface SyncListener {
        void onFinish(boolean result, String msg);
    }

    /**
     * Requests one page with globalSeq as the cursor. If the signed-in uid no longer matches, it
     * stops without calling cb. A null payload reports failure; otherwise the page goes to the
     * pool in full mode.
     */
    private void triggerSyncContact(String _uid, SyncListener cb){
        if(!_uid.equals(AppConfig.getUid())){
            Logger.error(TAG, "uid is changed, abort");
            return;
        }
        ContactApi api = new ContactApi(_uid, null, null, globalSeq+"");
        api.sendRequest("/geeputao/contact/sync", new Response() {
            @Override
            public void onSuccess(ResponseResult responseResult) {
                ContactResult contactResult = (ContactResult)responseResult.getData();
                if(contactResult == null ){
                    if(cb != null){
                        cb.onFinish(false, "empty response");
                    }
                    return;
                }
                executorService.submit(()->{
                    handleSyncResponse(true, _uid, contactResult, cb);
                });
            }

            @Override
            public void onError(Integer errno, String error) {
                String msg = "sync error:" + errno + "    msg:" + error;
                Logger.error(TAG, msg);
                if(cb != null){
                    cb.onFinish(false, msg);
                }
            }
        });
    }

    /**
     * Sends {"result": ..., "msg": ...} to the bridge handler; a null handler gets nothing.
     */
    public void callComplete(boolean retValue, String msg, CompletionHandler<JSONObject> handler){
        if(handler != null){
            JSONObject ret = new JSONObject();
            ret.put("result", retValue);
            ret.put("msg", msg);
            handler.complete(ret);
        }
    }

    /**
     * Parses the returned item JSON, converts it outside full mode and saves it with seq 0. Only
     * after the save does the handler get the raw response text. The page is then replayed through
     * handleSyncResponse in non-full mode, which leaves globalSeq alone.
     */
    public void addContact(Long aid, CompletionHandler<JSONObject> handler){
        String _uid = AppConfig.getUid();
        ContactApi api = new ContactApi(_uid, aid, null, globalSeq+"");
        api.sendRequest("/geeputao/contact/add", new Response() {
            @Override
            public void onSuccess(ResponseResult responseResult) {
                ContactResult contactResult = (ContactResult)responseResult.getData();
                if(contactResult == null || TextUtils.isEmpty(contactResult.getResponse())){
                    callComplete(false, "未知错误", handler);
                    return;
                }
                try {
                    Contact contact = syncItem2Contact(false, JSON.parseObject(contactResult.getResponse(), ContactSyncItemDto.class));
                    contact.seq = 0L;
                    DbHelper.saveContact(contact, new DbHelper.CompleteCallback() {
                        @Override
                        public void onComplete(Object o) {
                            callComplete(true, contactResult.getResponse(), handler);
                            executorService.submit(()->{
                                handleSyncResponse(false, _uid, contactResult, null);
                            });
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "addContact error:" + e.getMessage());
                    callComplete(false, "未知错误", handler);
                }
            }

            @Override
            public void onError(Integer errno, String error) {
                callComplete(false, error, handler);
            }
        });
    }

    /**
     * cb runs when the contact is not stored, when it was checked within 300000 ms (1000 * 60 * 5)
     * and force is false, and after the request succeeds or fails.
     */
    public void contactDetail(Long aid, boolean force, Runnable cb){
        String uid = AppConfig.getUid();
        DbHelper.getContactById(aid, new DbHelper.CompleteCallback() {
            @Override
            public void onComplete(Object o) {
                Contact c = (Contact)o;
                if(c == null){
                    if(cb != null){
                        cb.run();
                    }
                    return;
                }
                // A contact checked 120000 ms ago is skipped unless forced; one checked 400000 ms
                // ago is fetched again.
                if(!force && c.lastcheck != null && System.currentTimeMillis() - c.lastcheck < 1000 * 60 * 5){
                    if(cb != null){
                        cb.run();
                    }
                    return;
                }
                c.lastcheck = System.currentTimeMillis(); //update时间搓, 避免短时间多次检查
                // The stamp is saved before the request goes out, so calls made while it is in
                // flight already fall inside the window.
                DbHelper.saveContact(c, new DbHelper.CompleteCallback() {
                    @Override
                    public void onComplete(Object o) {

                        // The cursor here is this contact's aiseq, not globalSeq.
                        ContactApi api = new ContactApi(uid, aid, null, c.aiseq+"");
                        api.sendRequest("/geeputao/contact/detail", new Response() {
                            @Override
                            public void onSuccess(ResponseResult responseResult) {
                                ContactResult contactResult = (ContactResult)responseResult.getData();
                                if(contactResult == null || TextUtils.isEmpty(contactResult.getResponse())){
                                    Logger.error(TAG, "contactDetail 未知错误");
                                    if(cb != null){
                                        cb.run();
                                    }
                                    return;
                                }
                                try {
                                    ContactSyncItemDto dto = JSON.parseObject(contactResult.getResponse(), ContactSyncItemDto.class);
                                    Contact contact = syncItem2Contact(false, dto);
                                    // Status -1 deletes the contact locally. Otherwise it is saved
                                    // with seq 1 and the lastcheck stamped above, so the throttle
                                    // still sees it.
                                    if(dto.getStatus() == -1){
                                        DbHelper.deleteContact(contact.id, null);
                                    }else{
                                        contact.seq = 1L;
                                        contact.lastcheck = c.lastcheck;
                                        DbHelper.saveContact(contact, null);
                                    }
                                }catch (Exception e){
                                    Logger.error(TAG, "contactDetail error:" + e.getMessage());
                                }
                                if(cb != null){
                                    cb.run();
                                }
                        }

                        @Override
                        public void onError(Integer errno, String error) {
                            Logger.error(TAG, "contactDetail on error:" + errno + "   msg:" + error);
                            if(cb != null){
                                cb.run();
                            }
                        }
                    });
                    }
                });
            }
        });
    }

    /**
     * Writes the returned contact with seq 0 through DbHelper.updateContact, then reports the raw
     * response. If the signed-in uid changed during the request, the store is not touched.
     */
    public void updateContact(Long id, String modify, CompletionHandler<JSONObject> handler){
        String _uid = AppConfig.getUid();
        ContactApi api = new ContactApi(_uid, id, modify, globalSeq+"");
        api.sendRequest("/geeputao/contact/update", new Response() {
            @Override
            public void onError(Integer errno, String error) {
                callComplete(false, error, handler);
            }

            @Override
            public void onSuccess(ResponseResult responseResult) {
                ContactResult contactResult = (ContactResult)responseResult.getData();
                if(contactResult == null || TextUtils.isEmpty(contactResult.getResponse())){
                    callComplete(false, "未知错误", handler);
                    return;
                }
                try {
                    Contact contact = syncItem2Contact(false, JSON.parseObject(contactResult.getResponse(), ContactSyncItemDto.class));
                    contact.seq = 0L;
                    if(!_uid.equals(AppConfig.getUid())){
                        return;
                    }
                    DbHelper.updateContact(contact, new DbHelper.CompleteCallback() {
                        @Override
                        public void onComplete(Object o) {
                            callComplete(true, contactResult.getResponse(), handler);
                            executorService.submit(()->{
                                handleSyncResponse(false, _uid, contactResult, null);
                            });
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "updateContact error:" + e.getMessage());
                    callComplete(false, "未知错误", handler);
                }
            }
        });
    }

    /**
     * After the server replies, the same id is removed locally before success is reported. As in
     * updateContact, a changed uid leaves the store untouched.
     */
    public void deleteContact(Long id, CompletionHandler<JSONObject> handler){
        String _uid = AppConfig.getUid();
        ContactApi api = new ContactApi(_uid, id, null, globalSeq+"");
        api.sendRequest("/geeputao/contact/delete", new Response() {
            @Override
            public void onError(Integer errno, String error) {
                callComplete(false, error, handler);
            }

            @Override
            public void onSuccess(ResponseResult responseResult) {
                ContactResult contactResult = (ContactResult)responseResult.getData();
                if(contactResult == null || TextUtils.isEmpty(contactResult.getResponse())){
                    callComplete(false, "未知错误", handler);
                    return;
                }
                try {
                    if(!_uid.equals(AppConfig.getUid())){
                        return;
                    }
                    DbHelper.deleteContact(id, new DbHelper.CompleteCallback() {
                        @Override
                        public void onComplete(Object o) {
                            callComplete(true, contactResult.getResponse(), handler);
                            executorService.submit(()->{
                                handleSyncResponse(false, _uid, contactResult, null);
                            });
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "deleteContact error:" + e.getMessage());
                    callComplete(false, "未知错误", handler);
                }
            }
        });
    }

    /**
     * While globalSeq is negative it retries every second through a Handler on the calling
     * thread's Looper. On success it clears the uid's sync flag. A run that began at zero or below
     * starts the chat session service and reports when that completes; other runs report at once.
     */
    public void syncContact(CompletionHandler<JSONObject> handler){
        if(globalSeq < 0L){
            new Handler().postDelayed(()->{syncContact(handler);}, 1000);
            return;
        }
        String _uid = AppConfig.getUid();
        // Read before the run, because globalSeq moves as pages are applied.
        Long startSeq = globalSeq;
        triggerSyncContact(_uid, new SyncListener() {
            @Override
            public void onFinish(boolean result, String msg) {
                if(result){
                    AppConfig.removeSyncFlag(_uid);
                    if(startSeq <= 0L){
                        //启动会话服务
                        DbHelper.beginChatSession(10000L, new CompletionHandler<JSONObject>() {
                            @Override
                            public void complete(JSONObject retValue) {
                                callComplete(result, msg, handler);
                            }

                            @Override
                            public void complete() {

                            }

                            @Override
                            public void setProgressData(JSONObject value) {

                            }
                        });
                    }else{
                        callComplete(result, msg, handler);
                    }
                }else{
                    callComplete(result, msg, handler);
                }
            }
        });
    }
}
