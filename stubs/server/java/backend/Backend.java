package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server (not the real one): a plain HTTP server on loopback that
 * answers every call as the app expects, a JSON POST answered {code, msg, data}. Its state lives
 * in memory, seeded from backend/seed.json, and each instance starts from that seed.
 */
public final class Backend {

    /** One endpoint: takes the request, answers data, or throws ApiError. */
    interface Route {
        Object handle(Request request) throws ApiError;
    }

    /** An answer with a code other than the route's success code. */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A parsed call: its JSON body (or multipart form fields) and the user its token names. */
    static final class Request {
        final JsonObject body;
        final Map<String, byte[]> files = new HashMap<>();

        Request(JsonObject body) {
            this.body = body;
        }

        String string(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        int integer(String key, int fallback) {
            String s = string(key);
            return s == null || s.isEmpty() ? fallback : Integer.parseInt(s);
        }
    }

    final Gson gson = new Gson();
    public final JsonObject seed;
    final Map<String, Route> routes = new HashMap<>();
    /** token → uid of the users logged in. */
    final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> successCodes = new HashMap<>();
    private HttpServer server;

    /** base: this server's own address, put where the seed's urls say {base}. */
    private Backend(String base) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", base);
            seed = new Gson().fromJson(text, JsonObject.class);
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("token")) {
                tokens.put(user.get("token").getAsString(), user.get("uid").getAsString());
            }
        }
        route("api/v1.0/boot/setting", 200, r -> seed.get("settings"));
    }

    /** Starts a stand-in with a fresh state, listening on loopback at the given port. */
    public static Backend start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Backend backend = new Backend("http://" + loopback.getHostAddress() + ":" + port);
        backend.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    void route(String path, int successCode, Route route) {
        routes.put(path, route);
        successCodes.put(path, successCode);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] requestBytes = readAll(exchange.getRequestBody());
        Route route = routes.get(path);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (route == null) {
            status = 404;
            answer.addProperty("code", 404);
            answer.addProperty("msg", "no such endpoint: " + path);
        } else {
            try {
                Object data = route.handle(parse(exchange, requestBytes));
                answer.addProperty("code", successCodes.get(path));
                answer.addProperty("msg", "ok");
                answer.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
            } catch (ApiError e) {
                answer.addProperty("code", e.code);
                answer.addProperty("msg", e.getMessage());
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Request parse(HttpExchange exchange, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        JsonElement json = text.trim().isEmpty() ? new JsonObject() : gson.fromJson(text, JsonElement.class);
        return new Request(json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
