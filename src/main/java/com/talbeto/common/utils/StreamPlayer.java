/*
 * Speaks text that arrives in growing pieces, one phrase-sized chunk at a time, through
 * XunfeiHelper. startStreamPlay picks the voice for the contact aid, and innerStartStreamPlay cuts
 * complete phrases at the splitter strings into sb. tryPlay synthesizes the queued text into the
 * cache file msgid plus seq, and its completion starts the next chunk or, after the final one,
 * calls endStreamPlay. endStreamPlay merges the chunk files, passes path and duration to the
 * callback, and resets the per-stream state.
 */
package com.talbeto.common.utils;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.audio.AiVoiceManager;
import com.talbeto.common.utils.audio.AudioSensorBinder;
import com.talbeto.common.utils.audio.PcmHelper;
import com.talbeto.common.utils.audio.VoiceConfigDto;

import java.util.ArrayList;
import java.util.List;

import wendu.dsbridge.CompletionHandler;

public class StreamPlayer {
    private static final String TAG = StreamPlayer.class.getSimpleName();

    public static volatile boolean playing = false;
    private static volatile VoiceConfigDto voiceConfigDto = null;
    private static volatile Long prevAid = null;
    private static volatile StringBuffer sb;
    private static volatile int seq = -1;
    /**
     * Position in the caller's text up to which phrases have been queued. It persists across
     * calls, so each call must pass the whole text so far with the earlier part unchanged.
     */
    private static volatile int speakIndex;
    /**
     * Appended only to the final chunk; tryPlay recognizes the last chunk by this suffix.
     */
    private static final String VoiceEndFlag = "\n\n\n\n\n\n\n";
    private static volatile String msgid;
    private static volatile boolean speakend = true;
    private static volatile CompletionHandler<JSONObject> callback;
    /**
     * Set when any chunk reports an error message; endStreamPlay then neither merges files nor
     * calls the callback.
     */
    private static volatile boolean errorFlag;
    public static String[] splitter = {"\n", "。", ".", ",", "，", ";", "；", "!", "！", "?", "？", " ", "　", "、", "……"};

    private static String getCacheFilePrefix(String msgid) {
        return AppApplication.getInstance().getCacheDir().getAbsolutePath() + "/" + msgid;
    }

    private static synchronized void endStreamPlay() {
        try {
            // Reporting needs at least one chunk file, a callback still set and no synthesis
            // error. Files msgid+0 through msgid+seq are merged in order. Time is the total
            // divided by 32000 and rounded up: 64001 gives (64001+31999)/32000 = 3.
            if ((seq >= 0) && (callback != null) && (!errorFlag)) {
                List<String> files = new ArrayList<>();
                String prefix = getCacheFilePrefix(msgid);
                for (int i = 0; i <= seq; i++) {
                    String pcmfile = prefix + i;
                    files.add(pcmfile);
                }
                String dir = CommonUtils.getFileServerForUser(AppApplication.getInstance());
                String filename = CommonUtils.prepareFileServerFile(dir);
                String output = dir + "/" + filename;
                long total = PcmHelper.mergePCMFiles(files, output);
                JSONObject param = new JSONObject();
                param.put("path", filename);
                param.put("time", (total + 31999) / 32000);
                callback.complete(param);
            }
            XunfeiHelper.stopTextToVoice();
        } catch (Exception e) {
            Logger.error(TAG, "endStreamPlay error:" + e.getMessage());
        }
        playing = false;
        AudioSensorBinder.getInstance().checkState();
        sb = null;
        msgid = null;
        speakend = true;
        seq = -1;
        callback = null;
        speakIndex = 0;
    }

    private static synchronized void innerStartStreamPlay(String msgid, Long aid, String text, boolean completed, CompletionHandler<JSONObject> handler) {
        // A new msgid abandons the previous stream unreported, because callback is cleared before
        // endStreamPlay.
        if (StreamPlayer.msgid != null && !StreamPlayer.msgid.equals(msgid)) {
            callback = null;
            endStreamPlay();
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        playing = true;
        errorFlag = false;
        AudioSensorBinder.getInstance().checkState();
        StreamPlayer.msgid = msgid;
        callback = handler;
        if (sb == null) {
            sb = new StringBuffer();
        }
        int i;
        do {
            i = -1;
            // Splitters are tried in array order and the first one found wins, not the earliest
            // position. With "Hi, there. Ok" from index 0, "." at 9 is taken before "," at 2. A
            // match at index 0 is ignored because of i > 0.
            for (int j = 0; j < splitter.length; j++) {
                i = text.indexOf(splitter[j], speakIndex);
                if (i > 0) {
                    break;
                }
            }
            if (i > 0) {
                sb.append(text.substring(speakIndex, i + 1));
                speakIndex = i + 1;
            }
        } while (i > 0);
        if (completed) {
            sb.append(text.substring(speakIndex));
            sb.append(VoiceEndFlag);
            speakIndex = 0;
        } else {
            // Before completion, with nothing queued, more than 30 unsplit characters are queued
            // anyway, so long text without punctuation is still spoken.
            if (sb.length() <= 0) {
                if (text.length() - speakIndex > 30) {
                    sb.append(text.substring(speakIndex));
                    speakIndex = text.length();
                }
            }
        }
        tryPlay();
    }

    public static synchronized void startStreamPlay(String msgid, Long aid, String text, boolean completed, CompletionHandler<JSONObject> handler) {
        if (aid == null) {
            voiceConfigDto = AiVoiceManager.defaultVoice;
            innerStartStreamPlay(msgid, aid, text, completed, handler);
        } else if (!aid.equals(prevAid)) {
            // prevAid is updated only when parsing does not throw, so after a failure the contact
            // is looked up again on the next call; a null result falls back to defaultVoice.
            DbHelper.getContactById(aid, c -> {
                try {
                    voiceConfigDto = JSONObject.parseObject(c.voice, VoiceConfigDto.class);
                    prevAid = aid;
                } catch (Exception e) {
                    voiceConfigDto = null;
                }
                if (voiceConfigDto == null) {
                    voiceConfigDto = AiVoiceManager.defaultVoice;
                }
                innerStartStreamPlay(msgid, aid, text, completed, handler);
            });
        } else {
            innerStartStreamPlay(msgid, aid, text, completed, handler);
        }
    }

    private static synchronized void tryPlay() {
        if (!speakend) {
            return;
        }
        String text = null;
        if (sb != null) {
            text = sb.toString();
            sb = null;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        speakend = false;
        seq++;
        String pcmfile = getCacheFilePrefix(msgid) + seq;
        Logger.trace(TAG, "stream play text:" + text);
        String speaktext = text;
        XunfeiHelper.startTextToVoice(voiceConfigDto, text, pcmfile, 3, (r, errmsg) -> {
            if (!TextUtils.isEmpty(errmsg)) {
                errorFlag = true;
            }
            // For the final chunk, speakend stays false until the delayed task runs, so no new
            // chunk can start before endStreamPlay. Any other chunk frees speakend and tries the
            // queued text 10 ms later.
            if (speaktext.endsWith(VoiceEndFlag)) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    speakend = true;
                    endStreamPlay();
                }, 10);
            } else {
                speakend = true;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    tryPlay();
                }, 10);
            }
        });
    }

    public static void pauseStreamPlay() {
        XunfeiHelper.pauseTextToVoice();
    }

    public static void resumeStreamPlay() {
        XunfeiHelper.resumeTextToVoice();
    }

    /**
     * Clearing callback first makes endStreamPlay skip the merge, so a stopped stream is not
     * reported.
     */
    public static void stopStreamPlay() {
        callback = null;
        endStreamPlay();
    }
}
