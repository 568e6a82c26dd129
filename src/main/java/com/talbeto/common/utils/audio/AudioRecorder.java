/*
 * Runs one reader thread at a time, which pulls 16 kHz 16-bit mono PCM from its own AudioRecord
 * and passes each chunk to the listener on that thread. Starting again, or calling stopRecord,
 * replaces the thread reference. The old thread notices the change after its next read, exits, and
 * releases its recorder.
 */
package com.talbeto.common.utils.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.talbeto.common.utils.Logger;

/** Reads 16 kHz 16-bit mono PCM from the microphone on its own thread and hands it on. */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final AudioRecorder instance = new AudioRecorder();
    private volatile Thread reader;

    public static AudioRecorder getInstance() {
        return instance;
    }

    @SuppressLint("MissingPermission")
    public synchronized void startRecord(int audioSource, RecordStreamListener listener) {
        stopRecord();
        // The buffer is at least 3200 bytes, which is 100 ms of audio at 16000 samples per second
        // and 2 bytes per sample.
        int size = Math.max(3200, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        reader = new Thread(() -> {
            try {
                record.startRecording();
                byte[] data = new byte[size];
                while (true) {
                    int n = record.read(data, 0, data.length);
                    // Checked after the read, so data read after a stop or restart is never handed
                    // on.
                    if (reader != Thread.currentThread()) {
                        break;
                    }
                    if (n < 0) {
                        Logger.error(TAG, "read error:" + n);
                        break;
                    }
                    // The same array is reused for the next read, so the listener must copy any
                    // bytes it keeps.
                    listener.recordOfByte(data, 0, n);
                }
            } catch (Exception e) {
                Logger.error(TAG, "record error:" + e.getMessage());
            } finally {
                record.release();
            }
        }, TAG);
        reader.start();
    }

    public synchronized void stopRecord() {
        reader = null;
    }
}
