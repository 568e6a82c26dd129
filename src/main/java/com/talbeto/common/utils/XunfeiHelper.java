/*
 * Wraps SpeechEngine for two jobs. Synthesis turns text into PCM, writes it to a file, then plays
 * it through one shared PcmManager, whose pause, resume and stop methods act on that playback.
 * Recognition creates a Recognizer that writeRecognizeData feeds. A session counter makes sure
 * that, once stopVoiceRecognize or a new start runs, results from the old recognizer are dropped.
 */
package com.talbeto.common.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.common.AppApplication;
import com.talbeto.common.utils.audio.PcmManager;
import com.talbeto.common.utils.audio.VoiceConfigDto;

import java.io.FileOutputStream;

import speech.SpeechEngine;

/**
 * Speech synthesis (spoken while it is written to PCM) and recognition over the speech engine.
 * Every callback comes on the main looper.
 */
public class XunfeiHelper {
    private static final String TAG = "XunfeiHelper";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final PcmManager ttsPlayer = new PcmManager();
    private static volatile SpeechEngine.Recognizer recognizer;
    private static volatile int session;

    public interface TtsListener {
        /** err is empty when the text was spoken to the end. */
        void onEnd(Boolean ok, String err);
    }

    public interface RecognizeListener {
        void onRecognizeResult(boolean isLast, String err, String content);
    }

    public static void InitRecognize(Context context) {
        Logger.trace(TAG, "InitRecognize");
    }

    public static String getDefaultTtsPath() {
        return AppApplication.getInstance().getExternalFilesDir("msc").getAbsolutePath() + "/tts.pcm";
    }

    /** Speaks text on the given audio stream and keeps its PCM in pcmOutPath (the default path when null). */
    public static void startTextToVoice(VoiceConfigDto voice, String text, String pcmOutPath, int streamType, TtsListener cb) {
        // Synthesis runs on the caller's thread before anything is written or played.
        byte[] pcm = SpeechEngine.synthesize(text, voice.getN(), voice.getSpeed(), voice.getPitch(), voice.getVolume());
        try (FileOutputStream out = new FileOutputStream(pcmOutPath == null ? getDefaultTtsPath() : pcmOutPath)) {
            out.write(pcm);
        } catch (Exception e) {
            Logger.error(TAG, "tts write error:" + e.getMessage());
            // After a write failure nothing plays, and the listener gets false with a message that
            // carries the exception text.
            handler.post(() -> cb.onEnd(false, "合成失败:" + e.getMessage()));
            return;
        }
        // The end callback is posted on the main looper with a null err. If the playback is
        // stopped or replaced first, the callback never runs.
        ttsPlayer.play(pcm, streamType, () -> cb.onEnd(true, null));
    }

    public static void pauseTextToVoice() {
        ttsPlayer.pause();
    }

    public static void resumeTextToVoice() {
        ttsPlayer.resume();
    }

    public static void stopTextToVoice() {
        ttsPlayer.stop();
    }

    public static void startVoiceRecognize(String vadBos, String vadEos, RecognizeListener listener) {
        stopVoiceRecognize();
        // The session is captured after the stop above has already incremented it, so only a later
        // stop or start makes this recognizer's results stale.
        int s = session;
        recognizer = new SpeechEngine.Recognizer(Integer.parseInt(vadBos), Integer.parseInt(vadEos), (isLast, text) -> handler.post(() -> {
            // The check runs on the main thread at delivery time, so a result that was queued just
            // before a stop is still dropped.
            if (s == session) {
                listener.onRecognizeResult(isLast, null, text);
            }
        }));
    }

    public static int getRecognizeAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    public static void writeRecognizeData(byte[] data, int begin, int end) {
        // The volatile field is read once, so a concurrent stop cannot null it between the check
        // and the write; audio that arrives with no active recognizer is discarded.
        SpeechEngine.Recognizer r = recognizer;
        if (r != null) {
            r.write(data, begin, end);
        }
    }

    /** Ends the session; no further result is given. */
    public static void stopVoiceRecognize() {
        recognizer = null;
        session++;
    }
}
