/*
 * Keeps one app-wide WebSocket and passes its frames to registered listeners on the main thread.
 * init builds the sign-in URL and opens the socket. Each OkHttp callback first checks that its
 * socket is still the current one, so events from a replaced or dropped socket are ignored. A drop
 * clears the socket and reports disconnection. Unless the server answered the handshake, it then
 * reconnects to the same URL after a delay.
 */
package com.talbeto.common.servertunnel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WSManager {
    private static final String TAG = "WSManager";
    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_CONNECTING = 1;
    /**
     * Listeners hear only about moves into or out of READY; CONNECTING is not reported.
     */
    public static final int STATUS_READY = 9;
    private static final long RECONNECT_DELAY = 3000;
    private static volatile WSManager instance;
    /**
     * The 30-second ping lets OkHttp notice a dead connection and report it through onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<WebSocketDataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile WebSocket socket;
    private volatile String url;
    private volatile int status = STATUS_CLOSED;

    public interface WebSocketDataListener {
        void onStatusChange(boolean connected);

        void onWebSocketData(String data);
    }

    public static WSManager getInstance() {
        if (instance == null) {
            synchronized (WSManager.class) {
                if (instance == null) {
                    instance = new WSManager();
                }
            }
        }
        return instance;
    }

    // Signs in with the stored uid and token; a new uid or token replaces the current socket.
    public synchronized void init(String wssUrl) {
        // The uid and token are URL-encoded and appended with '?' or '&', depending on whether the
        // base already has a query.
        String newUrl = wssUrl + (wssUrl.contains("?") ? "&" : "?") + "uid=" + Uri.encode(AppConfig.getUid()) + "&token=" + Uri.encode(AppConfig.getToken());
        // The same credentials with a live socket need nothing; after a drop, the same URL
        // reconnects.
        if (newUrl.equals(url) && socket != null) {
            return;
        }
        url = newUrl;
        WebSocket old = socket;
        // Cleared before closing, so the old socket's callbacks fail the identity check and cannot
        // change status or retry.
        socket = null;
        if (old != null) {
            old.close(1000, "reinit");
        }
        connect();
    }

    private synchronized void connect() {
        // Blocks a second socket, for example a delayed retry firing after init already connected.
        if (socket != null) {
            return;
        }
        Logger.trace(TAG, "connect " + url);
        setStatus(STATUS_CONNECTING);
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (WSManager.this) {
                    if (webSocket == socket) {
                        setStatus(STATUS_READY);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (webSocket == socket) {
                    handler.post(() -> {
                        for (WebSocketDataListener l : listeners) {
                            l.onWebSocketData(text);
                        }
                    });
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close handshake with a normal close code, then drops and
                // retries.
                webSocket.close(1000, null);
                dropped(webSocket, "closed " + code + " " + reason, true);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A handshake the server answered (a refused sign-in) is not retried.
                dropped(webSocket, "failure " + t.getMessage(), response == null);
            }
        });
    }

    private synchronized void dropped(WebSocket webSocket, String why, boolean retry) {
        if (webSocket != socket) {
            return;
        }
        Logger.error(TAG, "socket " + why);
        socket = null;
        setStatus(STATUS_CLOSED);
        if (retry) {
            // Captured so the retry is skipped if init moved to another URL during the 3000 ms
            // wait.
            String dropUrl = url;
            handler.postDelayed(() -> {
                if (dropUrl.equals(url)) {
                    connect();
                }
            }, RECONNECT_DELAY);
        }
    }

    private void setStatus(int newStatus) {
        // For example, CLOSED to CONNECTING notifies no one, CONNECTING to READY posts true, and
        // READY to CLOSED posts false.
        boolean changed = (status == STATUS_READY) != (newStatus == STATUS_READY);
        status = newStatus;
        if (changed) {
            boolean connected = newStatus == STATUS_READY;
            handler.post(() -> {
                for (WebSocketDataListener l : listeners) {
                    l.onStatusChange(connected);
                }
            });
        }
    }

    public int getStatus() {
        return status;
    }

    public void registerWSDataListener(WebSocketDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A listener added while already connected gets onStatusChange(true) at once, since no
            // transition will announce it; one already in the list is ignored.
            if (status == STATUS_READY) {
                handler.post(() -> listener.onStatusChange(true));
            }
        }
    }

    public boolean send(String frame) {
        WebSocket ws = socket;
        // A socket still CONNECTING counts as not ready, so the frame is logged and dropped rather
        // than queued; otherwise the result is OkHttp's, false when it will not enqueue the frame.
        if (ws == null || status != STATUS_READY) {
            Logger.error(TAG, "socket not ready, drop:" + frame);
            return false;
        }
        return ws.send(frame);
    }
}
