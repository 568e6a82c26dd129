package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Backend replacement: a small HTTP server on 127.0.0.1 answering the app's API
 * ({"code","msg","data"} to a POST of a JSON body, uid and token in headers), plus the socket
 * server of SocketHub. Each area registers its routes: AccountApi, ContactStore, WebApi, AdConfig.
 */
public class BackendServer {
    public interface Handler {
        Object handle(JSONObject body, String uid) throws ApiError;
    }

    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** uid → its current token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final int wsPort;
    private Runnable onStop = () -> { };

    private BackendServer(int httpPort, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        this.wsPort = wsPort;
    }

    public static BackendServer start(int httpPort, int wsPort) throws IOException {
        if (wsPort == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                wsPort = s.getLocalPort();
            }
        }
        BackendServer s = new BackendServer(httpPort, wsPort);
        AccountApi.register(s);
        ContactStore.register(s);
        WebApi.register(s);
        AdConfig.register(s);
        s.http.start();
        SocketHub.start(s);
        return s;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return wsPort;
    }

    public void onStop(Runnable r) {
        onStop = r;
    }

    public void stop() {
        http.stop(0);
        onStop.run();
    }

    public String tokenOwner(String token) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void raw(String path, HttpHandler h) {
        http.createContext(path, h);
    }

    public void route(String path, boolean auth, Handler h) {
        http.createContext(path, ex -> {
            JSONObject answer = new JSONObject();
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String uid = ex.getRequestHeaders().getFirst("uid");
                String token = ex.getRequestHeaders().getFirst("token");
                if (auth && (uid == null || token == null || !token.equals(tokens.get(uid)))) {
                    throw new ApiError(401, "token invalid");
                }
                answer.put("data", h.handle(body.isEmpty() ? new JSONObject() : JSON.parseObject(body), uid));
                answer.put("code", 200);
                answer.put("msg", "ok");
            } catch (ApiError e) {
                answer.put("code", e.code);
                answer.put("msg", e.getMessage());
            } catch (Exception e) {
                answer.put("code", 500);
                answer.put("msg", String.valueOf(e));
            }
            send(ex, 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(18080, 18081);
        System.out.println("backend on http://127.0.0.1:" + s.httpPort() + " and ws://127.0.0.1:" + s.wsPort());
    }
}
