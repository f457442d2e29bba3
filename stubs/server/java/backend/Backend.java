package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.nimlib.local.LocalClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server (not the real one): a plain HTTP server on loopback that
 * answers every call as the app expects, a JSON POST answered {code, msg, data}. Its state lives
 * in memory, seeded from backend/seed.json, and each instance starts from that seed. GET
 * media/<name> serves the seed's files (classpath backend/media) and the uploaded ones.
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

    /** A parsed call: its JSON body (or multipart text parts), file parts and the caller's uid. */
    static final class Request {
        final JsonObject body;
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /** The user the token names, or null. */
        String uid;
        String msg = "ok";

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

        String need(String key) throws ApiError {
            String s = string(key);
            if (s == null || s.trim().isEmpty()) throw new ApiError(400, "缺少 " + key);
            return s;
        }

        /** A 0/1 parameter. */
        boolean flag(String key) throws ApiError {
            String s = need(key);
            if (!s.equals("0") && !s.equals("1")) throw new ApiError(400, key + " 应为 0 或 1");
            return s.equals("1");
        }

        String user() throws ApiError {
            if (uid == null) throw new ApiError(401, "请先登录");
            return uid;
        }
    }

    /** A song comment; likes maps each liker's uid to the time of the like. */
    public static final class Comment {
        public final String id, uniId, uid, content, time, playTime;
        public final Map<String, String> likes = new LinkedHashMap<>();

        Comment(String id, String uniId, String uid, String content, String time, String playTime) {
            this.id = id;
            this.uniId = uniId;
            this.uid = uid;
            this.content = content;
            this.time = time;
            this.playTime = playTime;
        }
    }

    static final int PAGE = 5;
    /** The fans and follows lists page by more than 10 rows: the app asks for their next page
     *  only once more than 10 show. */
    static final int RELATION_PAGE = 20;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Gson gson = new Gson();
    final String base;
    public final JsonObject seed;
    /** token → uid of the users logged in. */
    public final Map<String, String> tokens = new HashMap<>();
    /** uid → profile: uid, nickname, avatar, info, is_verified, netease_id, wechat_code. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** uni_id → song with its uploader's "uid" and current collect_count, comment_count. */
    public final Map<String, JsonObject> songs = new LinkedHashMap<>();
    /** uid → liked uni_ids, oldest first. */
    public final Map<String, Set<String>> likes = new HashMap<>();
    /** uid → uids that user follows. */
    public final Map<String, Set<String>> follows = new HashMap<>();
    /** comment_id → comment, oldest first. */
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    /** Records: plays {uid, uni_id}, shares {uid, uni_id, platform, type}, reports {uid, target,
     * inform_content}, feedback {uid, feedback_content}, uploads {uid, kind, name}. */
    public final List<Map<String, String>> plays = new ArrayList<>(), shares = new ArrayList<>(),
            reports = new ArrayList<>(), feedback = new ArrayList<>(), uploads = new ArrayList<>();
    /** name → bytes of the uploaded files, served as media/<name>. */
    public final Map<String, byte[]> files = new HashMap<>();
    int nextUid = 1, nextComment = 1;
    final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> successCodes = new HashMap<>();
    private HttpServer server;

    /** base: this server's own address, put where the seed's urls say {base}. */
    private Backend(String base) throws IOException {
        this.base = base;
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
            seed = new Gson().fromJson(text, JsonObject.class);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject().deepCopy();
            String uid = user.get("uid").getAsString();
            if (user.has("token")) {
                String token = user.remove("token").getAsString();
                tokens.put(token, uid);
                createImAccount(user, token);
            }
            following(uid).addAll(strings(user.remove("follows")));
            liked(uid).addAll(strings(user.remove("likes")));
            setBirthday(user, user.getAsJsonObject("info").get("birthday").getAsString());
            users.put(uid, user);
            nextUid = Math.max(nextUid, Integer.parseInt(uid) + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("songs")) {
            JsonObject song = e.getAsJsonObject().deepCopy();
            song.addProperty("collect_count", 0);
            song.addProperty("comment_count", 0);
            songs.put(song.get("uni_id").getAsString(), song);
        }
        for (Set<String> liked : likes.values()) {
            for (String id : liked) bump(id, "collect_count", 1);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment(o.get("comment_id").getAsString(), o.get("uni_id").getAsString(),
                    o.get("uid").getAsString(), o.get("comment_content").getAsString(),
                    o.get("comment_time").getAsString(), null);
            for (Map.Entry<String, JsonElement> like : o.getAsJsonObject("likes").entrySet()) {
                c.likes.put(like.getKey(), like.getValue().getAsString());
            }
            comments.put(c.id, c);
            bump(c.uniId, "comment_count", 1);
            nextComment = Math.max(nextComment, Integer.parseInt(c.id) + 1);
        }
        route("api/v1.0/boot/setting", 200, r -> seed.get("settings"));
        SongRoutes.install(this);
        UserRoutes.install(this);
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

    // ---- views: the JSON the app reads, seen by the caller `viewer` (null when anonymous) ----

    JsonObject account(String uid, String viewer) {
        JsonObject a = users.get(uid).deepCopy();
        a.remove("wechat_code");
        a.addProperty("collect_count", liked(uid).size());
        a.addProperty("music_count", uploadsOf(uid).size());
        a.addProperty("attention_count", following(uid).size());
        a.addProperty("fans_count", fansOf(uid).size());
        a.addProperty("is_attention", viewer != null && following(viewer).contains(uid) ? 1 : 0);
        a.addProperty("is_reg", 0);
        return a;
    }

    JsonObject summary(String uid, String viewer) {
        JsonObject s = pick(users.get(uid), "uid", "nickname", "info", "is_verified", "avatar");
        s.addProperty("attention_status", viewer != null && following(viewer).contains(uid) ? 1 : 0);
        s.addProperty("is_attention_me", viewer != null && following(uid).contains(viewer) ? 1 : 0);
        return s;
    }

    JsonObject song(String uniId, String viewer) {
        JsonObject s = songs.get(uniId).deepCopy();
        s.add("user", pick(users.get(s.remove("uid").getAsString()), "uid", "avatar"));
        s.addProperty("is_like", viewer != null && liked(viewer).contains(uniId) ? 1 : 0);
        return s;
    }

    JsonObject comment(Comment c, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("comment_content", c.content);
        o.addProperty("comment_time", c.time);
        o.addProperty("comment_like_count", c.likes.size());
        o.addProperty("is_like", c.likes.containsKey(viewer) ? 1 : 0);
        o.add("user", pick(users.get(c.uid), "uid", "nickname", "avatar", "is_verified", "netease_id"));
        return o;
    }

    /** As the app's server does at NetEase: the user's IM account with the user's token, nickname
     *  and avatar, unless the seed says the account was never created ("im": false). */
    void createImAccount(JsonObject user, String token) {
        if (!user.has("im") || user.get("im").getAsBoolean()) {
            LocalClient.INSTANCE.createAccount(user.get("netease_id").getAsString(), token,
                    user.get("nickname").getAsString(), user.getAsJsonObject("avatar").get("image").getAsString());
        }
    }

    /** {data: the page-th slice of size items, pagination: {next_page_number}}. */
    <T> JsonObject page(List<T> all, int page, int size, Function<T, JsonElement> view) {
        JsonArray data = new JsonArray();
        int from = Math.max(page, 0) * size;
        for (int i = from; i < Math.min(all.size(), from + size); i++) data.add(view.apply(all.get(i)));
        JsonObject pagination = new JsonObject(), o = new JsonObject();
        pagination.addProperty("next_page_number", from + size < all.size() ? page + 1 : page);
        o.add("data", data);
        o.add("pagination", pagination);
        return o;
    }

    // ---- state helpers ----

    Set<String> liked(String uid) {
        return likes.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    Set<String> following(String uid) {
        return follows.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    List<String> fansOf(String uid) {
        List<String> fans = new ArrayList<>();
        for (String u : users.keySet()) if (following(u).contains(uid)) fans.add(u);
        return fans;
    }

    List<String> uploadsOf(String uid) {
        List<String> ids = new ArrayList<>();
        for (JsonObject s : songs.values()) {
            if (s.get("uid").getAsString().equals(uid)) ids.add(s.get("uni_id").getAsString());
        }
        return ids;
    }

    void bump(String uniId, String counter, int by) {
        JsonObject s = songs.get(uniId);
        s.addProperty(counter, s.get(counter).getAsInt() + by);
    }

    void setBirthday(JsonObject user, String birthday) {
        JsonObject info = user.getAsJsonObject("info");
        info.addProperty("birthday", birthday);
        info.remove("user_age");
        if (!birthday.isEmpty()) {
            info.addProperty("user_age", Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
        }
    }

    /** The song the uni_id names, else 404. */
    String songId(Request r) throws ApiError {
        String id = r.need("uni_id");
        if (!songs.containsKey(id)) throw new ApiError(404, "歌曲不存在");
        return id;
    }

    /** The user the uid names, else 404. */
    String userId(Request r) throws ApiError {
        String uid = r.need("uid");
        if (!users.containsKey(uid)) throw new ApiError(404, "用户不存在");
        return uid;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.get(k));
        return o;
    }

    static List<String> strings(JsonElement array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) list.add(e.getAsString());
        return list;
    }

    static Map<String, String> record(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] requestBytes = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("media/")) {
            serveMedia(exchange, path.substring(6));
            return;
        }
        Route route = routes.get(path);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (route == null) {
            status = 404;
            answer.addProperty("code", 404);
            answer.addProperty("msg", "no such endpoint: " + path);
        } else {
            try {
                Request request = parse(exchange, requestBytes);
                Object data;
                synchronized (this) {
                    request.uid = request.string("token") == null ? null : tokens.get(request.string("token"));
                    data = route.handle(request);
                }
                answer.addProperty("code", successCodes.get(path));
                answer.addProperty("msg", request.msg);
                answer.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
            } catch (ApiError e) {
                answer.addProperty("code", e.code);
                answer.addProperty("msg", e.getMessage());
            } catch (RuntimeException e) {
                answer.addProperty("code", 400);
                answer.addProperty("msg", String.valueOf(e));
            }
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(name);
        }
        if (bytes == null && !name.contains("/") && !name.contains("..")) {
            try (InputStream in = Backend.class.getResourceAsStream("/backend/media/" + name)) {
                bytes = in == null ? null : in.readAllBytes();
            }
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("mp3") ? "audio/mpeg" : ext.equals("png") ? "image/png"
                : ext.equals("gif") ? "image/gif" : ext.equals("jpg") ? "image/jpeg"
                : ext.matches("lrc|txt|log") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Request parse(HttpExchange exchange, byte[] bytes) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
            return multipart(bytes, boundary.group(1));
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        JsonElement json = text.trim().isEmpty() ? new JsonObject() : gson.fromJson(text, JsonElement.class);
        return new Request(json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
    }

    /** multipart/form-data: text parts go into the body, parts with a filename into files. */
    private static Request multipart(byte[] bytes, String boundary) {
        Request r = new Request(new JsonObject());
        String all = "\r\n" + new String(bytes, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("\r\n--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || end < 0) continue;
            String head = part.substring(0, end);
            byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                r.files.put(name.group(1), content);
                r.fileNames.put(name.group(1), file.group(1));
            } else {
                r.body.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return r;
    }
}
