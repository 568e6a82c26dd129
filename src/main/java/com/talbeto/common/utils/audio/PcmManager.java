/*
 * Each instance holds at most one static-mode AudioTrack and one pending end callback, which is
 * timed from the buffer length and posted on the main looper. pause records the time left and
 * removes the post; resume posts it again. stop, which play also calls, cancels the post and
 * releases the track, so a stopped or replaced playback never reports its end. The static methods
 * read a file or asset into memory for the shared player.
 */
package com.talbeto.common.utils.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talbeto.common.AppApplication;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.Logger;
import com.yanzhenjie.andserver.util.IOUtils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Plays 16 kHz 16-bit mono PCM on an audio stream type; the end is told on the main looper. The
 * static methods drive the app's one file player ("resource:x" paths are assets).
 */
public class PcmManager {
    private static final String TAG = "PcmManager";
    private static final String RESOURCE = "resource:";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final PcmManager player = new PcmManager();
    private AudioTrack track;
    private Runnable end;
    private long endAt;
    /**
     * Milliseconds left at pause, or -1 while not paused; pause and resume test it so they do not
     * act twice.
     */
    private long left = -1;

    public synchronized void play(byte[] pcm, int streamType, Runnable onEnd) {
        stop();
        // An empty buffer creates no track but still schedules the end callback, which then fires
        // almost at once.
        if (pcm.length > 0) {
            track = new AudioTrack(streamType, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.play();
        }
        end = new Runnable() {
            @Override
            public void run() {
                synchronized (PcmManager.this) {
                    // A runnable left over from an earlier play is ignored, so only the current
                    // one stops the track; onEnd runs outside the lock.
                    if (end != this) {
                        return;
                    }
                    stop();
                }
                onEnd.run();
            }
        };
        // 16000 samples per second at 2 bytes each is 32 bytes per ms, so 64000 bytes end 2000 ms
        // from now.
        endAt = SystemClock.uptimeMillis() + pcm.length / 32;
        handler.postAtTime(end, endAt);
    }

    public synchronized void stop() {
        handler.removeCallbacks(end);
        end = null;
        left = -1;
        if (track != null) {
            track.release();
            track = null;
        }
    }

    public synchronized void pause() {
        if (end != null && left < 0) {
            // Clamped at 0, so a pause just after the end time leads, on resume, to an immediate
            // end.
            left = Math.max(0, endAt - SystemClock.uptimeMillis());
            handler.removeCallbacks(end);
            if (track != null) {
                track.pause();
            }
        }
    }

    public synchronized void resume() {
        if (end != null && left >= 0) {
            if (track != null) {
                track.play();
            }
            endAt = SystemClock.uptimeMillis() + left;
            left = -1;
            handler.postAtTime(end, endAt);
        }
    }

    public static void startPlay(String file, int streamType, DbHelper.OpComplete<String> cb) {
        startPlay(AppApplication.getInstance(), null, file, streamType, cb);
    }

    /** extra is not used. */
    public static void startPlay(Context context, Object extra, String path, int streamType, DbHelper.OpComplete<String> cb) {
        byte[] pcm;
        // A path with the resource prefix has the prefix stripped and the rest opened from assets;
        // any other path is opened as a file.
        try (InputStream in = path.startsWith(RESOURCE) ? context.getAssets().open(path.substring(RESOURCE.length())) : new FileInputStream(path)) {
            pcm = IOUtils.toByteArray(in);
        } catch (Exception e) {
            Logger.error(TAG, "play error:" + e.getMessage());
            // A read failure stops the current playback and reports null on the main looper.
            player.stop();
            handler.post(() -> cb.complete(null));
            return;
        }
        player.play(pcm, streamType, () -> cb.complete(path));
    }

    public static void stopPlay() {
        player.stop();
    }

    public static void pausePlay() {
        player.pause();
    }

    public static void resumePlay() {
        player.resume();
    }
}
