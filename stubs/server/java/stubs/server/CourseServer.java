/*
 * Stand-in for the course server and the chat server that the app talks to (they can't be had
 * here). One small program: the JDK's HTTP server answers every app.php?s=/Controller/action.html
 * call from the seed data in stubs/server/seed.json and the users' own state in memory, and
 * ChatServer serves the live class chat over WebSocket.
 * Start: mvn -q test-compile exec:java (see README); ports: -Dserver.port, -Dchat.port.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.lang.model.SourceVersion;

public final class CourseServer {
    public final Store store;
    private final HttpServer http;
    private final Map<String, Object> apis = new HashMap<>();

    private CourseServer(int httpPort, int chatPort) throws Exception {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        store.chat = new ChatServer(new InetSocketAddress("127.0.0.1", chatPort), store);
        store.chat.start();
        store.chat.awaitStart();
    }

    public static CourseServer start(int httpPort, int chatPort) throws Exception {
        return new CourseServer(httpPort, chatPort);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int chatPort() {
        return store.chat.getPort();
    }

    public String appUrl() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    public String chatUrl() {
        return "ws://127.0.0.1:" + chatPort();
    }

    public void stop() throws Exception {
        http.stop(0);
        store.chat.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonElement reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Call.failure("服务器错误");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement dispatch(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String s = parse(query == null ? "" : query).getOrDefault("s", "");
        String[] parts = s.replaceFirst("^/", "").replaceFirst("\\.html$", "").split("/");
        if (parts.length != 2 || parts[0].isEmpty()) {
            return Call.failure("unknown call");
        }
        String uid = header(ex, "apud");
        String token = header(ex, "aptk");
        if (!token.equals(Store.token("")) && !(uid.length() > 0 && token.equals(Store.token(uid)))) {
            return Call.failure("token错误");
        }
        Object api;
        Method method;
        try {
            api = api(Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1) + "Api");
            // a call named by a Java keyword (Test/short) has "_" added to its method
            method = api.getClass().getMethod(SourceVersion.isKeyword(parts[1]) ? parts[1] + "_" : parts[1], Call.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return Call.failure("unknown call");
        }
        try {
            return (JsonElement) method.invoke(api, new Call(store, form, uid));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Call.Fail) {
                return Call.failure(e.getCause().getMessage());
            }
            throw e;
        }
    }

    private synchronized Object api(String name) throws Exception {
        Object api = apis.get(name);
        if (api == null) {
            api = Class.forName("stubs.server." + name).getConstructor(Store.class).newInstance(store);
            apis.put(name, api);
        }
        return api;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        CourseServer server = start(Integer.getInteger("server.port", 8787), Integer.getInteger("chat.port", 5858));
        System.out.println("course server on " + server.appUrl() + ", chat server on " + server.chatUrl());
    }
}
