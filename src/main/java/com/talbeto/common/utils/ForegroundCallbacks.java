/*
 * Counts started activities so that registered listeners hear of a move to the foreground when the
 * count leaves zero, and of a move to the background when it returns to zero. init must run with
 * the Application before get returns anything but null; the single instance sits in a static field
 * and is registered as the lifecycle callbacks. The stop handler stamps lastBackground before it
 * notifies the listeners.
 */
package com.talbeto.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's first activity starts and when its last one stops.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static ForegroundCallbacks instance;
    /** Epoch ms of the last move to the background; null until then. */
    public static Long lastBackground;
    /**
     * Copy-on-write, so a listener added while events are being delivered does not disturb the
     * loop in progress.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities between start and stop. For example, A starts (1), B starts (2), A stops (1) and
     * nothing fires; then B stops (0) and background fires.
     */
    private int started = 0;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new ForegroundCallbacks();
        }
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static ForegroundCallbacks get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the step from 0 to 1 notifies.
        if (started++ == 0) {
            for (Listener l : listeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            lastBackground = System.currentTimeMillis();
            for (Listener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
