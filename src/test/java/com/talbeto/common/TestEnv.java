package com.talbeto.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talbeto.common.config.RuntimeConfig;
import com.talbeto.common.view.HddWebView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Starts the backend replacement once per JVM and points the app's settings at it. */
public class TestEnv {
    private static BackendServer backend;

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start(0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /**
     * Also signs the app's package, as an installed app is on a device, and drops the file
     * provider's folders cached by an earlier test's application.
     */
    public static void pointAtBackend() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(new byte[]{1})};
        BackendServer s = backend();
        RuntimeConfig c = AppApplication.runtimeConfig;
        String base = "http://127.0.0.1:" + s.httpPort();
        c.setApiUrl(base);
        c.setWssUrl("ws://127.0.0.1:" + s.wsPort() + "/ws");
        c.setWebHostUrl(base + "/h5/");
        c.setWebVerUrl(base + "/geeputao/webver");
        c.setProtocolUrl(base + "/h5/protocol.html");
        c.setPolicyUrl(base + "/h5/policy.html");
    }

    /** A page that records what it is told, a [method, args...] array a call. */
    public static class Page implements HddWebView {
        public final List<JSONArray> told = new CopyOnWriteArrayList<>();

        @Override
        public void callHandler(String method, Object[] args) {
            JSONArray call = new JSONArray();
            call.add(method);
            call.addAll((JSONArray) JSON.toJSON(args));
            told.add(call);
        }

        @Override
        public void loadUrl(String url) {
        }
    }

    /** Runs the main looper for about ms, its clock moving with real time, while other threads work. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    public static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + ms + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
