package backend;

import backend.Backend.ApiError;
import backend.Backend.Comment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The backend stand-in's song routes: feed, discover, likes, plays, shares and comments. */
final class SongRoutes {

    private SongRoutes() {
    }

    static void install(Backend b) {
        b.route("api/v1.0/song/list", 200, r -> {
            int page = r.integer("page", 0);
            JsonObject o = b.page(new ArrayList<>(b.songs.keySet()), page, Backend.PAGE, id -> b.song(id, r.uid));
            // The feed's last page names no next page (-1), which ends its paging.
            JsonObject pagination = o.getAsJsonObject("pagination");
            if (pagination.get("next_page_number").getAsInt() == page) pagination.addProperty("next_page_number", -1);
            return o;
        });
        b.route("api/v1.0/song/recommend", 200, r -> all(b, Backend.strings(b.seed.get("recommend")), r.uid));
        b.route("api/v1.0/song/info", 200, r -> b.song(b.songId(r), r.uid));
        b.route("api/v1.0/modules/index", 200, r -> {
            JsonArray modules = new JsonArray(), covers = new JsonArray();
            for (JsonElement e : b.seed.getAsJsonArray("modules")) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                m.add("songs", all(b, Backend.strings(m.get("songs")), r.uid).get("data"));
                modules.add(m);
            }
            for (String id : Backend.strings(b.seed.get("recommend"))) covers.add(b.songs.get(id).get("cover_img"));
            JsonObject o = new JsonObject();
            o.add("data", modules);
            o.add("recommend", covers);
            return o;
        });
        b.route("api/v1.0/modules/songs", 200, r -> {
            String type = r.need("module_type");
            for (JsonElement e : b.seed.getAsJsonArray("modules")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("module_type").getAsString().equals(type)) {
                    return all(b, Backend.strings(m.get("songs")), r.uid);
                }
            }
            throw new ApiError(404, "模块不存在");
        });
        b.route("api/v1.0/user/collect", 200, r -> {
            String uid = r.user(), id = b.songId(r);
            boolean like = r.flag("type");
            if (like ? b.liked(uid).add(id) : b.liked(uid).remove(id)) b.bump(id, "collect_count", like ? 1 : -1);
            return new JsonArray();
        });
        b.route("api/v1.0/user/heard", 200, r -> {
            b.plays.add(Backend.record("uid", r.user(), "uni_id", b.songId(r)));
            return new JsonArray();
        });
        b.route("api/v1.0/user/random/collect", 200, r -> {
            String uid = r.user(), type = r.need("type");
            if (!type.equals("1") && !type.equals("2")) throw new ApiError(400, "type 应为 1 或 2");
            List<String> ids = new ArrayList<>(type.equals("1") ? b.liked(uid) : b.uploadsOf(uid));
            Collections.shuffle(ids);
            return all(b, ids, uid);
        });
        b.route("api/v1.1/user/collect-songs", 200, r -> likedPage(b, r.user(), r));
        b.route("api/v1.0/user/other-collect", 200, r -> likedPage(b, b.userId(r), r));
        b.route("api/v1.0/user/show-upload-songs", 200, r -> b.page(b.uploadsOf(b.userId(r)), r.integer("page", 0),
                Backend.PAGE, id -> b.song(id, r.uid)));
        b.route("api/v1.0/song/song-share", 200, r -> {
            b.shares.add(Backend.record("uid", r.user(), "uni_id", b.songId(r), "platform", r.need("platform"),
                    "type", r.string("type")));
            return new JsonArray();
        });

        b.route("api/v1.0/song/comments", 200, r -> {
            String id = b.songId(r);
            List<Comment> list = new ArrayList<>();
            for (Comment c : b.comments.values()) if (c.uniId.equals(id)) list.add(0, c);
            return b.page(list, r.integer("page", 0), Backend.PAGE, c -> b.comment(c, r.uid));
        });
        b.route("api/v1.0/user/comment", 201, r -> {
            String uid = r.user(), id = b.songId(r);
            Comment c = new Comment(String.valueOf(b.nextComment++), id, uid, r.need("comment_content"), Backend.now(),
                    r.string("song_play_time"));
            b.comments.put(c.id, c);
            b.bump(id, "comment_count", 1);
            return b.comment(c, uid);
        });
        b.route("api/v1.0/user/comment/destroy", 204, r -> {
            Comment c = comment(b, r);
            if (!c.uid.equals(r.uid)) throw new ApiError(403, "只能删除自己的弹幕");
            b.comments.remove(c.id);
            b.bump(c.uniId, "comment_count", -1);
            return new JsonArray();
        });
        b.route("api/v1.0/user/comment/like", 200, r -> {
            Comment c = comment(b, r);
            if (r.flag("type")) {
                c.likes.putIfAbsent(r.uid, Backend.now());
                r.msg = "点赞成功";
            } else {
                c.likes.remove(r.uid);
                r.msg = "取消点赞";
            }
            return new JsonArray();
        });
        b.route("api/v1.0/user/comment/like-list", 200, r -> {
            String uid = r.user();
            List<String[]> list = new ArrayList<>();
            for (Comment c : b.comments.values()) {
                if (!c.uid.equals(uid)) continue;
                for (Map.Entry<String, String> like : c.likes.entrySet()) {
                    if (!like.getKey().equals(uid)) list.add(0, new String[]{like.getKey(), c.uniId, like.getValue()});
                }
            }
            list.sort((x, y) -> y[2].compareTo(x[2]));
            return b.page(list, r.integer("page", 0), Backend.PAGE, like -> {
                JsonObject o = new JsonObject();
                o.add("user", b.summary(like[0], uid));
                o.add("song", b.song(like[1], uid));
                o.addProperty("add_time", like[2]);
                return o;
            });
        });
    }

    /** A MusicResponse holding all the given songs. */
    private static JsonObject all(Backend b, List<String> ids, String viewer) {
        return b.page(ids, 0, Math.max(ids.size(), 1), id -> b.song(id, viewer));
    }

    /** A page of the songs uid liked, newest like first. */
    private static JsonObject likedPage(Backend b, String uid, Backend.Request r) {
        List<String> ids = new ArrayList<>(b.liked(uid));
        Collections.reverse(ids);
        return b.page(ids, r.integer("page", 0), Backend.PAGE, id -> b.song(id, r.uid));
    }

    /** The caller must be logged in and the comment_id must name a comment. */
    private static Comment comment(Backend b, Backend.Request r) throws ApiError {
        r.user();
        Comment c = b.comments.get(r.need("comment_id"));
        if (c == null) throw new ApiError(404, "弹幕不存在");
        return c;
    }
}
