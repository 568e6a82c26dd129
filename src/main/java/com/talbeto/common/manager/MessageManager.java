/*
 * Runs the app's text chat and voice calls over a WebSocket as one process-wide instance, and
 * pushes results to the web view through callHandler. Incoming frames reach onWebSocketData, which
 * routes them by header prefix to handlers that parse the JSON after a four-character header. Chat
 * chunks are gathered per assistant and mode in receiveCtl, so the web side gets the text so far
 * each time. Talk chunks are cut into sentences, queued in mSpeakQueue and spoken by tryPlay under
 * speakLock. A call runs startTalking, innerStartTalk, talk session, greeting, startMic,
 * recognition, afterContentFilter, sendTalk and startServerReplyCheck; onAiTalkEnd reopens the mic
 * and stopTalking ends it.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.Contact;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.servertunnel.GeeputaoEnumType;
import com.talbeto.common.servertunnel.ImageCaptionResultDTO;
import com.talbeto.common.servertunnel.SystemMsg;
import com.talbeto.common.servertunnel.TalkSessionMsg;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.servertunnel.WebChatAck;
import com.talbeto.common.servertunnel.WebChatMsg;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.StreamPlayer;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.utils.XunfeiHelper;
import com.talbeto.common.utils.audio.AiVoiceManager;
import com.talbeto.common.utils.audio.AudioRecorder;
import com.talbeto.common.utils.audio.AudioSensorBinder;
import com.talbeto.common.utils.audio.PcmManager;
import com.talbeto.common.utils.audio.RecordStreamListener;
import com.talbeto.common.utils.audio.VoiceConfigDto;
import com.talbeto.common.utils.baidu.BaiduHelper;
import com.talbeto.common.view.HddWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the socket's listener, so connection changes and raw frames arrive through
 * onStatusChange and onWebSocketData.
 */
public class MessageManager implements WSManager.WebSocketDataListener {
    private static final String TAG = "MessageManager";
    /**
     * Appended after the last text of a talk reply; tryPlay checks endsWith on it to tell the
     * final batch from a middle one and then calls onAiTalkEnd.
     */
    private static final String VoiceEndFlag = "\n\n\n\n\n\n\n\n\n";
    /**
     * Spoken hang-up phrases; startMic only honours them when the whole recognised result is
     * shorter than 8 characters.
     */
    private static final String ShutDownCommand0 = "挂断挂断";
    private static final String ShutDownCommand1 = "挂吧挂吧";
    /**
     * Milliseconds of user silence, counted from waitUserSpeakBeginTime, after which checkForIdle
     * speaks IdlePrompt and checkForShutdown hangs up.
     */
    private static final long ShutdownIdleTime = 60000;
    private static final String ServerErrorPrompt = "当前网络信号差，请重新打给我";
    private static final String CONTENT_FORBID_CHAT = "抱歉，您的内容可能违反了我们的社区规范，请调整后再试。";
    private static final String CONTENT_FORBID_TALK = "抱歉，您的内容可能违反了我们的社区规范，请调整后再试。";
    private static final String AskRed = "抱歉呀，当前找我的人特别多，您可以选择以下方式获得回复，1、红包打赏。2、成为神机会员无广告秒回。3、看视频立即回复。";
    private static final String IdlePrompt = "你还在么? 这么半天没有理我，那我就先挂了，有事你再call我，拜拜";
    private static final String ShutDownPrompt = "好的，那我挂了，再见";
    private static final String PleaseWait = "当前排队人数较多，请稍候";
    /**
     * Time when the app began waiting for the user to speak; 0 means the user has said something
     * since. It is set at call start and at each onAiTalkEnd.
     */
    private static volatile long waitUserSpeakBeginTime = 0;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile MessageManager instance;
    private Context context;
    private Activity mainActivity;
    private HddWebView mWebView;
    private Handler mHandler;
    private Activity mActivity;
    private volatile VoiceConfigDto mVoiceConfigDto;
    private volatile Contact mContact;
    private volatile Runnable afterTalkCb;
    private volatile Integer mMemberId;
    private volatile boolean mMute;
    /**
     * Ack for the utterance now in flight. It is cleared before each talk send, and
     * startServerReplyCheck reads null as no ack yet.
     */
    private volatile WebChatAck mLastAck;
    /**
     * Non-null only between startTalking and stopTalking; most call callbacks check it first, so
     * they do nothing once the call has been hung up.
     */
    public volatile Long talking_aid = null;
    private volatile boolean recording = false;
    /**
     * Stream state per assistant and mode, keyed by generateCtlKey, so a chat and a talk stream
     * for one assistant never share a buffer or stop flag. It is read from the socket callback and
     * from posted main-thread work.
     */
    private Map<String, MsgReceiveCtl> receiveCtl = new ConcurrentHashMap<>();
    private volatile boolean enableMic = true;
    public volatile boolean enableSpeaker = true;
    /**
     * Msgid of the talk reply that was last announced with aiTalk true, so the web view gets one
     * begin signal per reply, not one per chunk.
     */
    private volatile Long currentServerMsgId = null;
    /**
     * Send time in ms of the current utterance; it also goes out as the message's msgid and is
     * matched against ack msgids. 0 means no reply is awaited, and that ends the
     * startServerReplyCheck loop.
     */
    private volatile long talkSeq = 0;
    /**
     * Utterances sent in this call; talk chunks are voiced only once it is above zero.
     */
    private volatile long talkCount = 0;

    /**
     * The Handler is bound to the main looper, so all work posted through mHandler runs on the UI
     * thread. The member id is read from AppConfig only once, when the instance is created.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    // The instance is filled in through a local variable and published last, so
                    // another thread never sees it without its handler.
                    MessageManager created = new MessageManager();
                    created.mHandler = new Handler(AppApplication.getInstance().getMainLooper());
                    created.mMemberId = AppConfig.getMemberId();
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any web-bound handler: several handlers call mWebView without a null check.
     */
    public void init(Context context, HddWebView webView, Activity activity) {
        mWebView = webView;
        this.context = context;
        mainActivity = activity;
    }

    public boolean isEnableMic() {
        return enableMic;
    }

    /**
     * The mic is restarted only on an off-to-on change, but turning it off always stops recording.
     * startMic still refuses outside a call or while the assistant is speaking.
     */
    public void setEnableMic(boolean isOn) {
        boolean oldEnable = enableMic;
        enableMic = isOn;
        if (isOn) {
            if (!oldEnable) {
                startMic();
            }
        } else {
            stopMic();
        }
    }

    public void setMemberId(Integer memberId) {
        mMemberId = memberId;
    }

    /**
     * Flips relative to enableSpeaker, which only onSwitchSpeaker and startTalking update.
     */
    public void switchSpeaker() {
        switchSpeaker(!enableSpeaker);
    }

    public void switchSpeaker(boolean isOn) {
        AudioSensorBinder.getInstance().setSpeakerForTalk(isOn);
    }

    /**
     * Acts only for the assistant in the current call. When display is true it cuts any speech in
     * progress and sends an empty utterance through afterContentFilter, which starts a new reply
     * cycle with its own wait prompts.
     */
    public void onAdResult(Long aid, boolean display) {
        if (aid.equals(talking_aid)) {
            if (display) {
                if (!mSpeakend) {
                    XunfeiHelper.stopTextToVoice();
                    PcmManager.stopPlay();
                    mSpeakend = true;
                }
                afterContentFilter("");
            }
        }
    }

    public void mute(boolean isMute) {
        mMute = isMute;
    }

    /**
     * Appends the chunk to the stream's buffer and returns the whole text so far. For example,
     * chunks "Hel" and then "lo" return "Hel" and then "Hello". An empty chunk leaves the buffer
     * as it is, so an empty final chunk still returns the full text.
     */
    private String combineMessage(WebChatMsg m, MsgReceiveCtl ctl) {
        if (ctl.getSb() == null) {
            ctl.setSb(new StringBuffer());
        }
        if (!TextUtils.isEmpty(m.getContent())) {
            ctl.getSb().append(m.getContent());
        }
        return ctl.getSb().toString();
    }

    /**
     * The content is the whole reply text so far; mSpeakIndex marks how much of it has already
     * been queued. Each pass searches from mSpeakIndex for the splitters in array order and takes
     * the first one found, not the nearest. It queues text up to and including that splitter,
     * moves the index past it, and loops until none is found.
     */
    private void handleAiTalk(String content, boolean isFinish) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        synchronized (speakLock) {
            String ctlKey = generateCtlKey(talking_aid, true);
            MsgReceiveCtl ctl = receiveCtl.get(ctlKey);
            if (ctl != null && Boolean.TRUE.equals(ctl.getStopped())) { //收到的消息，因为语音合成还没有结束，导致被停止了,pass, 防止多线程的问题
                onAiTalkEnd();
                return;
            }
            if (mSpeakQueue == null) {
                mSpeakQueue = new StringBuffer();
            }
            // With '.' as a splitter, "Hi. How" from index 0 finds index 2, queues "Hi." and sets
            // the index to 3. The next pass finds nothing; if isFinish is set, " How" plus
            // VoiceEndFlag is queued and the index resets to 0.
            while (true) {
                int index = -1;
                for (int i = 0; i < StreamPlayer.splitter.length; i++) {
                    index = content.indexOf(StreamPlayer.splitter[i], mSpeakIndex);
                    // A match at position 0 counts as no match, because only index > 0 ends the
                    // search.
                    if (index > 0) {
                        break;
                    }
                }
                if (index > 0) {
                    mSpeakQueue.append(content.substring(mSpeakIndex, index + 1));
                    mSpeakIndex = index + 1;
                }
                if (index <= 0) {
                    if (isFinish) {
                        mSpeakQueue.append(content.substring(mSpeakIndex));
                        mSpeakQueue.append(VoiceEndFlag);
                        mSpeakIndex = 0;
                    } else {
                        // While the reply is still streaming and nothing else is waiting, an
                        // unsplit tail longer than 30 characters is queued whole. For example, 35
                        // characters with no splitter go out at once instead of waiting for one.
                        if (mSpeakQueue.length() <= 0 && content.length() - mSpeakIndex > 30) {
                            mSpeakQueue.append(content.substring(mSpeakIndex));
                            mSpeakIndex = content.length();
                        }
                    }
                    break;
                }
            }
        }
        tryPlay();
    }

    /**
     * Text waiting to be spoken; tryPlay takes all of it at once and sets it to null, and
     * handleAiTalk creates it again.
     */
    private volatile StringBuffer mSpeakQueue;
    //speak text directly, bypassing mSpeakQueue
    private void directPlay(String text, Runnable cb) {
        synchronized (speakLock) {
            if (mSpeakend && !TextUtils.isEmpty(text)) {
                mSpeakend = false;
                Logger.trace(TAG, "play text:" + text);
                String voiceFile = AiVoiceManager.getInstance().get(mVoiceConfigDto.getN(), text);
                if (TextUtils.isEmpty(voiceFile)) {
                    XunfeiHelper.startTextToVoice(mVoiceConfigDto, text, null, 0, (succ, file) -> {
                        mSpeakend = true;
                        AiVoiceManager.getInstance().put(mVoiceConfigDto.getN(), text, XunfeiHelper.getDefaultTtsPath());
                        if (cb != null) {
                            cb.run();
                        }
                    });
                } else {
                    PcmManager.startPlay(voiceFile, 0, ret -> {
                        mSpeakend = true;
                        if (cb != null) {
                            cb.run();
                        }
                    });
                }
            } else if (TextUtils.isEmpty(text) && cb != null) {
                // Nothing to speak: the next step runs at once.
                cb.run();
            }
        }
    }

    /**
     * After the prompt ends, the queue is drained 10 ms later, so reply text that arrived during
     * the prompt is still spoken.
     */
    private void directPlay(String text) {
        directPlay(text, () -> {
            mHandler.postDelayed(() -> tryPlay(), 10);
        });
    }

    /**
     * Does nothing while speech is playing or the queue is empty; outside a call it also discards
     * the queue. Otherwise it speaks all queued text as one synthesis and sets talkSeq to 0, which
     * ends the wait-prompt loop once reply audio begins.
     */
    private void tryPlay() {
        if (talking_aid == null) {
            mSpeakQueue = null;
            return;
        }
        synchronized (speakLock) {
            if (!mSpeakend) {
                return;
            }
            String text = null;
            if (mSpeakQueue != null) {
                text = mSpeakQueue.toString();
                mSpeakQueue = null;
            }
            if (TextUtils.isEmpty(text)) {
                return;
            }
            mSpeakend = false;
            talkSeq = 0;
            Logger.trace(TAG, "play text:" + text);
            String playedText = text;
            // If the stream was stopped meanwhile, it returns without touching mSpeakend, because
            // the stop path calls onAiTalkEnd itself. Text ending in VoiceEndFlag ends the
            // assistant's turn; any other batch frees the speaker and drains text queued during
            // playback. Both steps are posted to the main thread.
            XunfeiHelper.startTextToVoice(mVoiceConfigDto, text, null, 0, (succ, file) -> {
                Logger.trace(TAG, "startTextToVoice end here:");
                String ctlKey = generateCtlKey(talking_aid, true);
                MsgReceiveCtl ctl = receiveCtl.get(ctlKey);
                if (ctl != null && Boolean.TRUE.equals(ctl.getStopped())) { //收到的消息，因为语音合成还没有结束，导致被停止了,pass, 防止多线程的问题
                    Logger.trace(TAG, "current stream is stop generate");
                    return;
                }
                Logger.trace(TAG, "continue handle");
                if (playedText.endsWith(VoiceEndFlag)) {
                    mHandler.postDelayed(() -> {
                        onAiTalkEnd();
                    }, 10);
                } else {
                    mSpeakend = true;
                    mHandler.postDelayed(() -> {
                        tryPlay();
                    }, 10);
                }
            });
        }
    }

    /**
     * Losing the connection during a call ends the call. The status is sent to the web view in any
     * case, if one is set.
     */
    @Override
    public void onStatusChange(boolean connected) {
        if (talking_aid != null && !connected) {
            stopTalking("连接中断");
        }
        if (mWebView != null) {
            mHandler.post(() -> {
                Logger.trace(TAG, "wsStatus:" + connected);
                mWebView.callHandler("wsStatus", new Object[]{connected});
            });
        }
    }

    /**
     * Plain chat-type result with no prompt or image size.
     */
    public void sendChatResult(Long aid, Long msgid, String content, List<Long> replyIds, Long tm, boolean finish) {
        sendChatResult(aid, msgid, GeeputaoEnumType.ChatType.Chat.getType(), content, null, null, null, replyIds, tm, finish);
    }

    /**
     * Optional keys are left out when prompt is empty or width, height or tm is null. The call to
     * the web view is posted to the main thread.
     */
    public void sendChatResult(Long aid, Long msgid, String type, String content, String prompt, Integer width, Integer height, List<Long> replyIds, Long tm, boolean finish) {
        JSONObject chatResult = new JSONObject();
        chatResult.put("aid", aid);
        chatResult.put("msgid", msgid);
        chatResult.put("replyIds", replyIds);
        chatResult.put("type", type);
        chatResult.put("content", content);
        if (!TextUtils.isEmpty(prompt)) {
            chatResult.put("prompt", prompt);
        }
        if (width != null) {
            chatResult.put("width", width);
        }
        if (height != null) {
            chatResult.put("height", height);
        }
        chatResult.put("finish", finish);
        if (tm != null) {
            chatResult.put("tm", tm);
        }

        mHandler.post(() -> {
            Logger.trace(TAG, "chatResult:" + chatResult.toJSONString());
            mWebView.callHandler("chatResult", new Object[]{chatResult});
        });
    }

    /**
     * Sends whatever a chat stream has buffered as a finished result, then clears the buffer. The
     * empty finishing message adds nothing, so the text sent is the buffer as it stands, and
     * nothing is sent if it is empty.
     */
    private void forceChatFinish(Long aid, MsgReceiveCtl ctl, Long tm, String ctlKey) {
        WebChatMsg msg = new WebChatMsg();
        msg.setAid(aid);
        msg.setType(GeeputaoEnumType.ChatType.Chat.getType());
        msg.setContent("");
        msg.setFinish(true);
        String content = combineMessage(msg, ctl);
        if (content != null && content.length() > 0) {
            sendChatResult(aid, ctl.getMsgId(), content, ctl.getReplyIds(), tm, true);
        }
        ctl.setSb(null);
    }

    /**
     * Each frame carries the full stream identity, aid plus mode. A new msgid for the same key
     * means a new stream: unfinished chat text left over from the old one is first sent as
     * finished, then its state is replaced. A frame for a stopped stream with the same msgid is
     * dropped.
     */
    private void handleChatMsg(String data) {
        try {
            String content = data.substring(4); //skip header
            WebChatMsg msg = JSON.parseObject(content, WebChatMsg.class);
            if (msg == null || msg.getAid() == null) {
                Logger.error(TAG, "msg or msg.aid is null");
                return;
            }
            boolean istalk = GeeputaoEnumType.ChatType.Talk.getType().equals(msg.getType());
            String ctlKey = generateCtlKey(msg.getAid(), istalk);
            MsgReceiveCtl ctl = receiveCtl.get(ctlKey);
            if (ctl == null) {
                ctl = new MsgReceiveCtl(msg.getMsgid(), msg.getReplyIds());
                receiveCtl.put(ctlKey, ctl);
            } else {
                if (!ctl.getMsgId().equals(msg.getMsgid())) { //new stream arrived
                    if (!istalk && ctl.getSb() != null && ctl.getSb().length() > 0) {
                        Logger.error(TAG, "prev msg is not finished, force end");
                        forceChatFinish(msg.getAid(), ctl, msg.getTm(), ctlKey);
                    }
                    ctl = new MsgReceiveCtl(msg.getMsgid(), msg.getReplyIds());
                    receiveCtl.put(ctlKey, ctl);
                } else {
                    if (Boolean.TRUE.equals(ctl.getStopped())) { //stop generating, ignore all
                        Logger.trace(TAG, "stop generating, ignore");
                        return;
                    }
                }
            }
            String combined = combineMessage(msg, ctl);

            // Talk chunks are voiced only for the assistant in the current call and only after at
            // least one utterance has been sent. The first chunk of each new msgid tells the web
            // view that the assistant started talking.
            if (istalk) {
                if (msg.getAid().equals(talking_aid) && talkCount > 0) {
                    if (!msg.getMsgid().equals(currentServerMsgId)) {
                        currentServerMsgId = msg.getMsgid();
                        Logger.trace(TAG, "aiTalk: Begin");
                        mWebView.callHandler("aiTalk", new Object[]{true});
                    }
                    // Checked again because stopGenerate may have set the flag after the check
                    // above.
                    if(Boolean.TRUE.equals(ctl.getStopped())){
                        return;
                    }
                    boolean finish = msg.getFinish();
                    // The finish flag is copied out of msg before the post, and handleAiTalk then
                    // runs on the main thread in order with tryPlay.
                    mHandler.postDelayed(() -> {
                        handleAiTalk(combined, finish);
                    }, 0);
                }
            } else {
                // Image results go through imageHandle. Other chat types send the full text so far
                // on every chunk, so the web side receives growing text, not deltas.
                if (GeeputaoEnumType.ChatType.Image.getType().equals(msg.getType())) {
                    imageHandle(msg);
                } else {
                    sendChatResult(msg.getAid(), msg.getMsgid(), combined, msg.getReplyIds(), msg.getTm(), msg.getFinish());
                }
                // The buffer is cleared once the stream finishes, so a later new stream does not
                // force-finish text that was already sent.
                if (msg.getFinish()) {
                    ctl.setSb(null);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "handle msg error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends a result right away with no content and only the image size, then loads the bitmap
     * from base64 or a URL. The bitmap is saved as PNG, uploaded, and the returned URL is sent as
     * a finished result with its prompt. For any other subtype only the first result is sent.
     */
    private void imageHandle(WebChatMsg msg) {
        sendChatResult(msg.getAid(), msg.getMsgid(), msg.getType(), null, null, msg.getWidth(), msg.getHeight(), msg.getReplyIds(), msg.getTm(), msg.getFinish());
        DbHelper.OpComplete<Bitmap> cb = (Bitmap bmp) -> {
            if (bmp != null) {
                String filePath = AppApplication.getInstance().getExternalFilesDir("msc").getAbsolutePath() + "/text2image.png";
                CommonUtils.saveBitmap2file(bmp, Bitmap.CompressFormat.PNG, filePath);
                String url = CommonUtils.saveToFileServer(filePath, true, 256);
                bmp.recycle();
                sendChatResult(msg.getAid(), msg.getMsgid(), msg.getType(), url, msg.getPrompt(), msg.getWidth(), msg.getHeight(), msg.getReplyIds(), msg.getTm(), true);
            }
        };
        if (msg.getSubtype().equals("base64")) {
            byte[] bytes = null;
            try {
                // A decode failure is only logged; bytes stays null and is still passed to the
                // loader.
                bytes = Base64.decode(msg.getContent(), Base64.DEFAULT);
            } catch (Exception e) {
                Logger.trace(TAG, "base64 decode error:" + e.getMessage());
            }
            CommonUtils.loadBitmapFromByte(bytes, cb);
        } else if (msg.getSubtype().equals("url")) {
            CommonUtils.loadBitmapFromUrl(msg.getContent(), cb);
        }

    }

    /**
     * Every ack updates the stored member id and the pending time for its assistant. An ack whose
     * msgid equals talkSeq belongs to the utterance in flight: it becomes mLastAck and has its
     * msgid set to null before it goes to the web view.
     */
    private void handleAckMsg(String data) {
        try {
            String content = data.substring(4); //skip header
            WebChatAck msg = JSON.parseObject(content, WebChatAck.class);
            if (msg == null || msg.getAid() == null) {
                Logger.error(TAG, "msg or msg.aid is null");
                return;
            }
            AppConfig.setMemberId(msg.getMember());
            AppConfig.setPendingTime(msg.getAid(), msg.getPending());
            if (msg.getMsgid() != null && msg.getMsgid().equals(talkSeq)) { //当前的呼叫

                mLastAck = msg;
                msg.setMsgid(null);
            }
            Logger.trace(TAG, "chatAck:" + content);
            mWebView.callHandler("chatAck", new Object[]{JSONObject.toJSON(msg)});
        } catch (Exception e) {
            Logger.error(TAG, "handle msg error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Caption results are passed to the web view unchanged in content, re-serialised from the
     * parsed object.
     */
    private void handleImageCaption(String data) {
        try {
            Logger.trace(TAG, "handleImageCaption:");
            String content = data.substring(4); //skip header
            ImageCaptionResultDTO msg = JSONObject.parseObject(content, ImageCaptionResultDTO.class);
            if (mWebView != null) {
                Logger.trace(TAG, "imageCaptionResult:" + content);
                mWebView.callHandler("imageCaptionResult", new Object[]{JSON.toJSON(msg)});
            }

        } catch (Exception e) {
            Logger.error(TAG, "handleImageCaption msg error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ends any call first, then logs out 500 ms later on the main thread.
     */
    private void handleTokenChange() {
        stopTalking("");
        mHandler.postDelayed(() -> {
            WebViewActivity.logout();
        }, 500);
    }

    /**
     * The parsed message only confirms that there is an assistant id. The call starts for real
     * with the contact's greeting, and the mic opens when it ends, or at once if the greeting is
     * empty.
     */
    private void handleTalkSessionMsg(String data) {
        try {
            TalkSessionMsg msg = JSON.parseObject(data.substring(4), TalkSessionMsg.class);
            if (msg == null || msg.getAid() == null) {
                Logger.error(TAG, "msg or msg.aid is null");
                return;
            }
            directPlay(mContact.helloText, ()->{
                startMic();
            });
        } catch (Exception e) {
            Logger.error(TAG, "handleTalkSessionMsg msg error:" + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Setting talkSeq to 0 ends the reply-check loop. During a call, speech is cut, the error
     * prompt is played after 1 s, and the call is hung up when the prompt ends.
     */
    private void handleServerError(){
        Logger.trace(TAG, "handleServerError:");
        talkSeq = 0;
        if (talking_aid != null) {
            XunfeiHelper.stopTextToVoice();
            mSpeakend = true;
            mHandler.postDelayed(() -> {
                directPlay(ServerErrorPrompt, () -> {
                    stopTalking("");
                });
            }, 1000);
        }
    }
    /**
     * A talk-type system message is treated as a server error for the call; any other type is
     * passed to the web view as raw JSON.
     */
    private void handleSystemMsg(String data) {
        try {
            Logger.trace(TAG, "handleSystemMsg:");
            String content = data.substring(4); //skip header
            SystemMsg msg = JSONObject.parseObject(content, SystemMsg.class);
            if(GeeputaoEnumType.ChatType.Talk.getType().equals(msg.getType())) {
                handleServerError();
            }
            else{
                sendSystemMsgToWeb(content);
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleSystemMsg msg error:" + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Clears the member id both here and in AppConfig, so later sends carry a null member until an
     * ack sets it again.
     */
    private void handleMemberInvalidMsg(String data) {
        mMemberId = null;
        AppConfig.setMemberId(null);
        mWebView.callHandler("memberInvalid", new Object[]{});
    }

    /**
     * Headers are checked in this order and the first match wins; each handler strips the header
     * itself.
     */
    @Override
    public void onWebSocketData(String data) {
        Logger.trace(TAG, "onWebSocketData:" + data);
        if (data.startsWith(GeeputaoEnumType.SocketHeader.Chat.getType())) {
            handleChatMsg(data);
        } else if (data.startsWith(GeeputaoEnumType.SocketHeader.Ack.getType())) {
            handleAckMsg(data);
        }
        else if (data.startsWith(GeeputaoEnumType.SocketHeader.TalkSession.getType())) {
            handleTalkSessionMsg(data);
        } else if (data.startsWith(GeeputaoEnumType.SocketHeader.TokenChange.getType())) {
            handleTokenChange();
        } else if (data.startsWith(GeeputaoEnumType.SocketHeader.ImageCaptionResult.getType())) {
            handleImageCaption(data);
        } else if (data.startsWith(GeeputaoEnumType.SocketHeader.System.getType())){
            handleSystemMsg(data);
        } else if (data.startsWith(GeeputaoEnumType.SocketHeader.MemberInvalid.getType())) {
            handleMemberInvalidMsg(data);
        }
        else {
            Logger.error(TAG, "unknow msg type");
        }
    }

    /**
     * One-shot dictation outside calls. It is refused while another recognition or a call is
     * running, and the refusal is reported as a final result with an error. The recorder feeds PCM
     * to the recogniser, and the last result stops both and clears recording.
     */
    public void startVoiceRecognize() {
        if (recording) {
            Logger.trace(TAG, "previous record is not finish");
            notifyRecognizeResult(true, "上一个识别未结束", "");
            return;
        }
        if (talking_aid != null) {
            Logger.trace(TAG, "previous talking is not finish");
            notifyRecognizeResult(true, "当前正在通话中", "");
            return;
        }
        recording = true;
        XunfeiHelper.startVoiceRecognize("10000", "10000", new XunfeiHelper.RecognizeListener() {
            @Override
            public void onRecognizeResult(boolean isLast, String err, String content) {
                MessageManager.this.notifyRecognizeResult(isLast, err, content);
                if (isLast) {
                    MessageManager.this.stopVoiceRecognize();
                }
            }
        });
        AudioRecorder.getInstance().startRecord(XunfeiHelper.getRecognizeAudioSource(), new RecordStreamListener() {
            public void recordOfByte(byte[] data, int begin, int end) {
                XunfeiHelper.writeRecognizeData(data, begin, end);
            }
        });
    }

    /**
     * Also called from the recognition listener on the last result, which allows the next
     * startVoiceRecognize.
     */
    public void stopVoiceRecognize() {
        AudioRecorder.getInstance().stopRecord();
        XunfeiHelper.stopVoiceRecognize();
        recording = false;
    }

    /**
     * Stores the reported speaker state and tells the web view only when it actually changed.
     */
    public void onSwitchSpeaker(boolean isOn) {
        boolean changed = enableSpeaker != isOn;
        enableSpeaker = isOn;
        if (changed) {
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.SpeakerSwitch.getType(), "");
        }
    }

    /**
     * The web view receives end, err and result keys; nothing is sent before init sets the web
     * view.
     */
    public void notifyRecognizeResult(boolean isLast, String err, String content) {
        JSONObject result = new JSONObject();
        result.put("end", isLast);
        result.put("err", err);
        result.put("result", content);

        if (mWebView != null) {
            Logger.trace(TAG, "recognizeResult:" + result.toJSONString());
            mWebView.callHandler("recognizeResult", new Object[]{result});
        }
    }

    /**
     * Each status carries the current speaker flag along with the status and message.
     */
    public void notifyTalkStatus(String status, String msg) {
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("speaker", enableSpeaker);
        result.put("msg", msg);

        if (mWebView != null) {
            Logger.trace(TAG, "talkStatus:" + result.toJSONString());
            mWebView.callHandler("talkStatus", new Object[]{result});
        }
    }

    /**
     * A polling loop for one utterance, identified by its talkSeq. It stops once a newer utterance
     * replaces it, once reply audio starts (talkSeq 0), or once the call ends. lastPending carries
     * the pending value from the previous round; since talkSeq is a send timestamp, curts - ts is
     * the time waited in ms.
     */
    void startServerReplyCheck(long talkSeq, Long lastPending) {
        Logger.trace(TAG, String.format("startServerReplyCheck: seq:%s, talkSeq:%s", talkSeq, this.talkSeq));
        if (this.talkSeq != talkSeq || this.talkSeq == 0 || talking_aid == null) {
            return;
        }
        long delay = 10000;
        long curts = System.currentTimeMillis();
        long ts = this.talkSeq;
        Long pending = AppConfig.getPendingTime(talking_aid);

        // No ack yet: check again in 200 ms and keep lastPending unchanged.
        if (mLastAck == null) {
            pending = lastPending;
            delay = 200; //要处理暂停的状态
        } else if (pending > 0) {
            if (lastPending == 0) {
                directPlay(AskRed);
                delay = 15000;
            } else {
                pending = lastPending;
                long past = curts - ts;
                if (past < 10000) {
                    delay = 10000 - past;
                } else if (!mMute) {
                    directPlay(AskRed);
                }
            }
        } else {
            pending = lastPending;
            long past = curts - ts;
            if (past > 50000) {
                stopTalking("网络超时");
                return;
            } else if (mMute) { //no voice output
                // When muted, 1 s checks let the 50 s timeout be noticed without waiting on prompt
                // delays.
                delay = 1000; //to hangup fast when mute when no network
            } else if (past > 8000) {
                directPlay("当前网络信号差，请稍候");
                delay = 6500;
            } else if (past >= 5500) {
                directPlay("别着急，马上就好");
                delay = 5000;
            } else if (past >= 2500) {
                directPlay("稍等一下");
                delay = ts + 5500 - curts;
            } else if (past >= 500) {
                directPlay("嗯!");
                delay = ts + 2500 - curts;
            } else {
                delay = ts + 500 - curts;
            }
        }
        // An effectively final copy, so the lambda can capture it.
        long pendingTime = pending;
        mHandler.postDelayed(() -> {
            startServerReplyCheck(talkSeq, pendingTime);
        }, delay);
    }

    /**
     * Starts a reply cycle. The new timestamp is both talkSeq and the outgoing msgid, so acks and
     * reply checks match this utterance. mLastAck is cleared before sending, so an ack that
     * arrives quickly is not wiped out.
     */
    private void afterContentFilter(String content){
        if (talking_aid != null) {
            talkSeq = System.currentTimeMillis();
            talkCount++;
            mHandler.postDelayed(() -> {
                startServerReplyCheck(talkSeq, 0L);
            }, 300);
            mLastAck = null;
            sendTalk(WebChatMsg.newChatMsg(talking_aid, talkSeq, content));
        }
    }
    /**
     * Opens recognition only during a call, with the mic enabled and the assistant silent. Any
     * recogniser error hangs up, and any text marks the user as having spoken. On the last result
     * the mic is closed first, then the text is handled. A short hang-up phrase gets a goodbye and
     * ends the call, other text is filtered and sent, and empty text reopens the mic.
     */
    private void startMic() {
        if (talking_aid == null || !enableMic || !mSpeakend) {
            Logger.trace(TAG, "not in talk or not enableMic or ai is speaking");
            return;
        }
        Logger.trace(TAG, "打开mic");
        XunfeiHelper.startVoiceRecognize("10000", "1500", new XunfeiHelper.RecognizeListener() {
            @Override
            public void onRecognizeResult(boolean isLast, String err, String content) {
                if (!TextUtils.isEmpty(err)) {
                    MessageManager.this.stopTalking("设备错误");
                    return;
                }
                if (!TextUtils.isEmpty(content)) {
                    waitUserSpeakBeginTime = 0;
                }
                if (isLast) {
                    if (talking_aid == null) {
                        return;
                    }
                    MessageManager.this.stopMic();
                    if (!TextUtils.isEmpty(content)) {
                        // Each hang-up phrase is four characters, so it counts only when the whole
                        // result is under 8 characters: the phrase plus at most three more.
                        if((content.indexOf(ShutDownCommand0) >= 0 || content.indexOf(ShutDownCommand1) >= 0) && content.length() < 8){
                            MessageManager.this.directPlay(ShutDownPrompt, ()->{
                                MessageManager.this.stopTalking("");
                            });
                        }
                        else{
                            // The filter runs unless a limit result exists whose contentFilter is
                            // explicitly false; a null result or a null flag both mean filter. A
                            // null verdict hangs up, and a rejection plays the warning and then
                            // listens again.
                            if(RedLimitHelper.redLimitResult == null ||
                                    RedLimitHelper.redLimitResult.getContentFilter() == null
                                    || RedLimitHelper.redLimitResult.getContentFilter()){
                                BaiduHelper.contentFilter(content, b -> {
                                    if(b == null){
                                        MessageManager.this.stopTalking("连接中断");
                                    }
                                    else if (b) {
                                        afterContentFilter(content);
                                    } else {
                                        MessageManager.this.directPlay(CONTENT_FORBID_TALK, () -> {
                                            MessageManager.this.startMic();
                                        });
                                    }
                                });
                            }
                            else{
                                afterContentFilter(content);
                            }
                        }
                    } else {
                        MessageManager.this.startMic();
                    }
                }
            }
        });
        AudioRecorder.getInstance().startRecord(XunfeiHelper.getRecognizeAudioSource(), new RecordStreamListener() {
            public void recordOfByte(byte[] data, int begin, int end) {
                XunfeiHelper.writeRecognizeData(data, begin, end);
            }
        });
    }

    /**
     * Stops the recorder before the recogniser, the same order stopVoiceRecognize uses.
     */
    private void stopMic() {
        Logger.trace(TAG, "关闭mic");
        AudioRecorder.getInstance().stopRecord();
        XunfeiHelper.stopVoiceRecognize();
    }

    /**
     * True from startTalking until innerStartTalk or stopTalking. It keeps the dial-tone loop
     * running and blocks a second startTalking.
     */
    private volatile boolean dialing = false;
    /**
     * True when nothing is being spoken. startMic, directPlay and tryPlay all depend on it, so
     * each path that ends or cuts speech sets it back to true.
     */
    private volatile Boolean mSpeakend = true;
    // Guards mSpeakend's checks and the playback they start; mSpeakend itself flips, so it can't.
    private final Object speakLock = new Object();
    /**
     * Offset into the current talk reply text up to which it has been queued; reset when a reply
     * ends and when a call starts or stops.
     */
    private volatile int mSpeakIndex = 0;

    /**
     * Runs after the random dial delay. Clearing dialing ends the tone loop at its next restart.
     * The voice config is read from the contact's JSON and falls back to the default on a parse
     * failure or null. The tone is stopped, and 200 ms later the web view is told the call began
     * and a talk session is sent. The server's answer to that session triggers the greeting.
     */
    private void innerStartTalk() {
        dialing = false;
        if (talking_aid == null) { //已经挂断了
            Logger.error(TAG, "通话已挂断？");
            return;
        }
        try {
            mVoiceConfigDto = JSONObject.parseObject(mContact.voice, VoiceConfigDto.class);
        } catch (Exception e) {
            mVoiceConfigDto = null;
        }
        if (mVoiceConfigDto == null) {
            mVoiceConfigDto = AiVoiceManager.defaultVoice;
        }
        dialVoiceControl(null, false, ret -> {
        });
        mHandler.postDelayed(() -> {
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.Begin.getType(), "通话开始");
            sendTalkSession(TalkSessionMsg.newMsg(talking_aid, System.currentTimeMillis() + ""));
        }, 200);
    }

    /**
     * With cycle true, plays the named resource sound and calls cb when it ends; with false, stops
     * playback, and voice and cb are ignored.
     */
    private void dialVoiceControl(String voice, boolean cycle, DbHelper.OpComplete<String> cb) {
        if (cycle) {
            PcmManager.startPlay(context, null, String.format("%ssound/%s", "resource:", voice), 0, cb);
        } else {
            PcmManager.stopPlay();
        }
    }

    /**
     * Replays the dial tone 300 ms after each play ends, for as long as dialing stays true.
     */
    private void dialVoiceStart() {
        if (dialing) {
            dialVoiceControl("dialStart.pcm", true, ret -> {
                mHandler.postDelayed(() -> dialVoiceStart(), 300);
            });
        }
    }

    /**
     * Each refusal (recognition running, call active, dialing, socket not ready) is reported as an
     * End status and changes no state. Otherwise the per-call state is reset and the screen is
     * kept on. Then the contact is loaded, and once it arrives the idle check is set for 10 s and
     * innerStartTalk for a random 2.5 to 4.5 s.
     */
    public void startTalking(Long aid, Activity activity, Runnable preCb, Runnable afterCb) {
        if (recording) {
            Logger.trace(TAG, "previous record is not finish");
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), "上一个语音识别未结束");
            return;
        }
        if (talking_aid != null) {
            Logger.trace(TAG, "previous talking is not finish");
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), "上一个通话未结束");
            return;
        }
        if (dialing) {
            Logger.trace(TAG, "previous talking is dialing");
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), "上一个通话未结束");
            return;
        }
        if (WSManager.getInstance().getStatus() != WSManager.STATUS_READY) { //socket not ready for talk
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), "无法接通");
            return;
        }

        // Set before preCb runs, so preCb already sees the call as active.
        talking_aid = aid;
        if (preCb != null) {
            preCb.run();
        }
        afterTalkCb = afterCb;
        dialing = true;
        mMute = false;
        dialVoiceStart();
        talkCount = 0;
        enableMic = true;
        mSpeakQueue = new StringBuffer();
        mSpeakIndex = 0;
        mSpeakend = true;
        XunfeiHelper.stopTextToVoice();
        waitUserSpeakBeginTime = System.currentTimeMillis();
        // With a headset plugged in, the call starts with the speaker off.
        enableSpeaker = !AudioSensorBinder.getInstance().isUsingHeadSet();
        notifyTalkStatus(GeeputaoEnumType.TalkStatus.Prepare.getType(), "拨号ing");
        // Drops any talk stream state left for this assistant, so an old stopped flag or msgid
        // cannot affect the new call.
        receiveCtl.remove(generateCtlKey(aid, true));
        mActivity = activity;
        mHandler.post(() -> {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        DbHelper.getContactById(aid, contact -> {
            mContact = contact;
            mHandler.postDelayed(()->checkForIdle(), 10000);
            mHandler.postDelayed(() -> innerStartTalk(), CommonUtils.randomInt(2500, 4500));
        });
    }

    /**
     * Runs 5 s after the idle prompt ends. That prompt does not reset waitUserSpeakBeginTime, so
     * unless the user has spoken (time 0) the threshold is still passed and the call is hung up.
     * Otherwise idle polling resumes.
     */
    private void checkForShutdown() {
        if (talking_aid == null) { //已经挂断了
            return;
        }
        if (waitUserSpeakBeginTime > 0 && System.currentTimeMillis() - waitUserSpeakBeginTime > ShutdownIdleTime) {
            stopTalking("");
        }
        else {
            mHandler.postDelayed(() -> checkForIdle(), 10000);
        }
    }

    /**
     * Polls every 10 s, so the idle prompt comes 60 to 70 s after waiting began. It then reopens
     * the mic and schedules checkForShutdown.
     */
    private void checkForIdle() {
        if (talking_aid == null) { //已经挂断了
            return;
        }
        if (waitUserSpeakBeginTime > 0 && System.currentTimeMillis() - waitUserSpeakBeginTime > ShutdownIdleTime){
            directPlay(IdlePrompt, ()->{
                startMic();
                mHandler.postDelayed(()->checkForShutdown(), 5000);
            });
        } else {
            mHandler.postDelayed(() -> checkForIdle(), 10000);
        }
    }

    private void stopSpeak() {
        XunfeiHelper.stopTextToVoice();
        PcmManager.stopPlay();
    }

    /**
     * Runs only once per call. talking_aid is cleared first, so pending callbacks and reply checks
     * see the call as over. A null reason becomes the default text, while an empty one is passed
     * as is. The hang-up sound plays and the speaker is switched on once it ends.
     */
    public void stopTalking(String reason) {
        if (talking_aid != null) {
            talking_aid = null;
            if (afterTalkCb != null) {
                afterTalkCb.run();
            }
            dialing = false;
            stopMic();
            stopSpeak();
            if (reason == null) {
                reason = "通话结束";
            }
            mSpeakQueue = null;
            mSpeakIndex = 0;
            talkSeq = 0;
            notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), reason);
            dialVoiceControl("dialStop.pcm", true, ret -> {
                switchSpeaker(true);
            });
            if (mActivity != null) {
                mHandler.post(() -> {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                });
            }
        }
    }

    /**
     * For example, aid 42 in talk mode gives "42.true", and in chat mode "42.false".
     */
    private String generateCtlKey(Long aid, boolean istalk) {
        return String.format("%s.%s", aid, istalk);
    }

    /**
     * Marks the stream as stopped, so later chunks with its msgid are dropped, and sends a finish
     * message to the server. For talk it cuts synthesis and ends the assistant's turn, which
     * reopens the mic. For chat it sends the buffered text as a finished result. Nothing happens
     * if no stream is known for the key.
     */
    public void stopGenerate(Long aid, boolean istalk) {
        Logger.trace(TAG, "stopGenerate " + aid + "   istalk:" + istalk);
        String ctlKey = generateCtlKey(aid, istalk);
        MsgReceiveCtl ctl = receiveCtl.get(ctlKey);
        if (ctl == null) {
            return;
        }
        Logger.trace(TAG, "set ctl to stop:" + ctl);
        ctl.setStopped(true);
        WebChatMsg msg = new WebChatMsg();
        msg.setAid(aid);
        msg.setFinish(true);
        if (istalk) {
            sendTalk(msg);
        } else {
            sendChat(msg);
        }
        if (istalk) {
            synchronized (speakLock) {
                Logger.trace(TAG, "check spead end:" + mSpeakend);
                if (!mSpeakend) {
                    Logger.trace(TAG, "call stop TextToVoice");
                    XunfeiHelper.stopTextToVoice();
                }
                onAiTalkEnd();
            }
        } else {
            forceChatFinish(aid, ctl, null, ctlKey);
        }
    }

    /**
     * Resets speech state, starts the user idle timer, tells the web view the assistant stopped
     * and reopens the mic. It must run on the main thread or under speakLock with mWebView set.
     */
    private void onAiTalkEnd() {
        Logger.trace(TAG, "onAiTalkEnd");
        mSpeakend = true;
        mSpeakQueue = null;
        mSpeakIndex = 0;
        waitUserSpeakBeginTime = System.currentTimeMillis();
        Logger.trace(TAG, "aiTalk: end");
        mWebView.callHandler("aiTalk", new Object[]{false});
        startMic();
    }

    /**
     * Both chat and talk go out under the chat header; only the type field tells them apart.
     * Messages without an assistant id are dropped. The current member id is stamped on each
     * message.
     */
    private void _sendChat(WebChatMsg m, String type) {
        if (m == null || m.getAid() == null) {
            Logger.trace(TAG, "chat with empty assistant, return");
            return;
        }
        m.setType(type);
        m.setMember(mMemberId);
        String content = GeeputaoEnumType.SocketHeader.Chat.getType() + JSONObject.toJSONString(m);
        Logger.trace(TAG, "send chat message:" + content);
        TrackingHelper.onChat();
        WSManager.getInstance().send(content);
    }

    /**
     * Empty content, such as a stop message, skips the filter. Otherwise a null verdict or a
     * rejection is reported to the web view as a system message whose replyIds hold the message's
     * own msgid.
     */
    public void sendChat(WebChatMsg m) {
        if(TextUtils.isEmpty(m.getContent())){
            _sendChat(m, GeeputaoEnumType.ChatType.Chat.getType());
            return;
        }
        if(RedLimitHelper.redLimitResult == null || RedLimitHelper.redLimitResult.getContentFilter() == null
                || RedLimitHelper.redLimitResult.getContentFilter()){
            BaiduHelper.contentFilter(m.getContent(), b -> {
                SystemMsg errMsg = new SystemMsg();
                errMsg.setType(GeeputaoEnumType.ChatType.Chat.getType());
                errMsg.setAid(m.getAid());
                errMsg.setMsgid(m.getMsgid());
                errMsg.setReplyIds(new ArrayList<>());
                errMsg.getReplyIds().add(m.getMsgid());
                if(b == null){
                    errMsg.setErrCode(GeeputaoEnumType.ERRCODE_CLIENT_NETWORK);
                    sendSystemMsgToWeb(JSON.toJSONString(errMsg));
                }else if (b) {
                    _sendChat(m, GeeputaoEnumType.ChatType.Chat.getType());
                } else {
                    errMsg.setErrCode(GeeputaoEnumType.ERRCODE_CLIENT_CONTENT_FILTER);
                    errMsg.setContent(CONTENT_FORBID_CHAT);
                    sendSystemMsgToWeb(JSON.toJSONString(errMsg));
                }
            });
        }
        else{
            _sendChat(m, GeeputaoEnumType.ChatType.Chat.getType());
        }
    }
    /**
     * Re-parses the JSON text, so the web view gets an object, not a string.
     */
    public void sendSystemMsgToWeb(String content){
        if (mWebView != null) {
            JSONObject jsonObject = JSONObject.parseObject(content);
            Logger.trace(TAG, "systemMsg:" + content);
            mWebView.callHandler("systemMsg", new Object[]{jsonObject});
        }
    }

    public void sendTalk(WebChatMsg m) {
        _sendChat(m, GeeputaoEnumType.ChatType.Talk.getType());
    }

    /**
     * Messages with no assistant or no content are not sent; innerStartTalk always sends a
     * timestamp as content.
     */
    public void sendTalkSession(TalkSessionMsg m) {
        if (m == null || m.getAid() == null || TextUtils.isEmpty(m.getContent())) {
            Logger.trace(TAG, "sendTalkSession with empty message, return");
            return;
        }
        String content = GeeputaoEnumType.SocketHeader.TalkSession.getType() + JSONObject.toJSONString(m);
        Logger.trace(TAG, "send talk session message:" + content);
        WSManager.getInstance().send(content);
    }
}
