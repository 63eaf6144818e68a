// Stand-in for the app's backend server (which cannot be had here): starts the REST server
// (JDK HttpServer) and the Socket.IO server (netty-socketio, Engine.IO v3) on 127.0.0.1.
package com.belberia.adamdateseve.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a Socket.IO server, where a client sending subscribe-to-channel with a userId joins room
 * "user:<id>", and an HTTP server on eight daemon threads that routes every request through one
 * Store. A request for /photos/<name> is answered from the store's files; any other path, minus
 * its leading slashes, goes to Store.call with the query and form fields (urlencoded or multipart)
 * merged. A Store.Text result is sent as plain text and anything else as JSON; an ApiError gives
 * its status and body, and any other exception gives 500. reset() swaps the volatile store while
 * both servers keep running, and each request reads it only once.
 */
public final class Backend {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8080;
    public static final int SOCKET_PORT = 3000;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final String baseUrl;
    private volatile Store store;
    private final SocketIOServer io;
    private final HttpServer http;
    private final ExecutorService pool;

    /** Starts both servers on the fixed ports (8080 REST, 3000 Socket.IO) with a fresh store. */
    public static Backend start() {
        return start(HTTP_PORT, SOCKET_PORT);
    }

    public static Backend start(int httpPort, int socketPort) {
        return new Backend(httpPort, socketPort);
    }

    private Backend(int httpPort, int socketPort) {
        System.setProperty("java.awt.headless", "true");
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketPort);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        io = new SocketIOServer(config);
        io.addEventListener("subscribe-to-channel", Object.class, (client, data, ack) -> {
            String userId = userIdOf(data);
            if (userId != null) client.joinRoom(room(userId));
        });
        baseUrl = "http://" + HOST + ":" + httpPort + "/";
        reset();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        io.start();
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 50);
        } catch (IOException e) {
            io.stop();
            pool.shutdownNow();
            throw new IllegalStateException("cannot listen on " + HOST + ":" + httpPort, e);
        }
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** The in-memory state, for test hooks (acceptSubscriptions, accounts, addLike, ...). */
    public Store store() {
        return store;
    }

    /** Replaces the state with a freshly seeded store, keeping both servers running; answers the new store. */
    public Store reset() {
        store = new Store(baseUrl,
                (userId, event, payload) -> io.getRoomOperations(room(String.valueOf(userId))).sendEvent(event, payload));
        return store;
    }

    /** Stops both servers and releases their ports. */
    public void stop() {
        http.stop(0);
        // netty-socketio's stop() waits netty's 2 s quiet period per event loop group: shut them down without one first
        try {
            for (String name : new String[] {"bossGroup", "workerGroup"}) {
                java.lang.reflect.Field field = SocketIOServer.class.getDeclaredField(name);
                field.setAccessible(true);
                ((io.netty.channel.EventLoopGroup) field.get(io)).shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall back to the slow stop below
        }
        io.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        Backend backend = start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend stand-in: REST on http://" + HOST + ":" + HTTP_PORT
                + "/, Socket.IO on http://" + HOST + ":" + SOCKET_PORT);
        Thread.currentThread().join();
    }

    private static String room(String userId) {
        return "user:" + userId;
    }

    /** The app sends {"userId": "5"} as a JSON string; other clients may send an object. */
    private static String userIdOf(Object data) {
        try {
            JsonElement json = data instanceof String s ? JsonParser.parseString(s) : GSON.toJsonTree(data);
            JsonElement id = json.isJsonObject() ? json.getAsJsonObject().get("userId") : null;
            return id == null || id.isJsonNull() ? null : id.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Store store = this.store;
            if (path.startsWith("/photos/")) {
                Store.StoredFile f = store.files.get(path.substring("/photos/".length()));
                if (f == null) send(ex, 404, "application/json", GSON.toJson(Store.err(404, "Not found.").body).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.contentType(), f.data());
                return;
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, Store.Part> files = new HashMap<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (type.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(body, m.group(1), params, files);
            }
            int status = 200;
            Object result;
            try {
                result = store.call(path.replaceFirst("^/+", ""), params, files);
            } catch (Store.ApiError e) {
                status = e.status;
                result = e.body;
            }
            if (result instanceof Store.Text text) send(ex, status, "text/plain; charset=utf-8", text.text().getBytes(StandardCharsets.UTF_8));
            else send(ex, status, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json", "{\"message\":\"Server error.\"}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Text parts go to params, parts with a filename to files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Store.Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start), hEnd = indexOf(body, headerEnd, start);
            if (next < 0 || hEnd < 0 || hEnd > next) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
            String name = header(headers, "[;\\s]name=\"([^\"]*)\""), filename = header(headers, "[;\\s]filename=\"([^\"]*)\"");
            if (name != null && filename != null)
                files.put(name, new Store.Part(filename, header(headers, "(?im)^content-type:\\s*(\\S+)"), data));
            else if (name != null) params.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
