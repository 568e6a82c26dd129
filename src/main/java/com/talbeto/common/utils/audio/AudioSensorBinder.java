/*
 * Decides whether the speakerphone is on from three inputs: the talk preference set through
 * setSpeakerForTalk, whether a wired or Bluetooth headset is in use, and the proximity sensor
 * while a stream plays or a talk is open. Sensor events and headset-plug broadcasts re-run
 * checkState, which switches the speakerphone only when its state differs and then reports the
 * result to MessageManager. Creating a new binder unbinds the previous instance, so only the
 * newest stays registered.
 */
package com.talbeto.common.utils.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.talbeto.common.AppApplication;
import com.talbeto.common.manager.MessageManager;
import com.talbeto.common.utils.StreamPlayer;

/**
 * Routes speech to the speaker, or away from it while a headset is in or while the phone is held to
 * the ear during a call or a read-aloud; MessageManager is told the speaker state.
 */
public class AudioSensorBinder implements SensorEventListener {
    private static volatile AudioSensorBinder instance;
    private final Context context;
    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkState();
        }
    };
    /**
     * The talk preference; it starts on, so the speaker is used until a caller turns it off.
     */
    private volatile boolean speaker = true;
    private volatile boolean near;

    public AudioSensorBinder(Activity activity) {
        this((Context) activity);
    }

    private AudioSensorBinder(Context context) {
        // Unregistering the previous binder first keeps only one sensor listener and one headset
        // receiver active.
        if (instance != null) {
            instance.unbind();
        }
        instance = this;
        // The application context, so neither the receiver nor the sensor listener holds on to the
        // activity.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        this.context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        // Applies the current state at once instead of waiting for the first sensor or headset
        // event.
        checkState();
    }

    /** The binder of the main screen; before that screen exists, one bound to the application. */
    public static synchronized AudioSensorBinder getInstance() {
        if (instance == null) {
            new AudioSensorBinder(AppApplication.getInstance());
        }
        return instance;
    }

    private void unbind() {
        sensorManager.unregisterListener(this);
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            // registered on an application that is gone (a test host starts one per test)
        }
    }

    public void setSpeakerForTalk(boolean on) {
        speaker = on;
        checkState();
    }

    public boolean isUsingHeadSet() {
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
    }

    public void checkState() {
        boolean speaking = StreamPlayer.playing || MessageManager.getInstance().talking_aid != null;
        // For example, with the preference on, no headset, and the phone near while a stream
        // plays, the speaker goes off; the same case with nothing playing leaves it on.
        boolean on = speaker && !isUsingHeadSet() && !(near && speaking);
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
        MessageManager.getInstance().onSwitchSpeaker(on);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any reading below the sensor's maximum range counts as near; a reading at the maximum
        // counts as far.
        near = event.values[0] < event.sensor.getMaximumRange();
        checkState();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
