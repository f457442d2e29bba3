package backend;

import backend.Backend.ApiError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.UUID;

/** The backend stand-in's user routes: login, profiles, follows, reports, feedback, search, uploads. */
final class UserRoutes {

    private UserRoutes() {
    }

    static void install(Backend b) {
        b.route("api/v1.0/auth/wechat", 200, r -> {
            String code = r.need("code"), uid = null;
            for (JsonObject u : b.users.values()) {
                if (code.equals(u.get("wechat_code").getAsString())) uid = u.get("uid").getAsString();
            }
            boolean fresh = uid == null;
            if (fresh) {
                uid = String.valueOf(b.nextUid++);
                JsonObject u = new JsonObject(), avatar = new JsonObject(), info = new JsonObject();
                avatar.addProperty("image", "");
                info.addProperty("sex", 0);
                info.addProperty("user_introduction", "");
                u.addProperty("uid", uid);
                u.addProperty("nickname", "用户" + uid);
                u.add("avatar", avatar);
                u.add("info", info);
                u.addProperty("is_verified", 0);
                u.addProperty("netease_id", "nim" + uid);
                u.addProperty("wechat_code", code);
                b.setBirthday(u, "");
                b.users.put(uid, u);
            }
            String token = UUID.randomUUID().toString();
            b.tokens.put(token, uid);
            b.createImAccount(b.users.get(uid), token);
            JsonObject account = b.account(uid, uid);
            account.addProperty("token", token);
            account.addProperty("is_reg", fresh ? 1 : 0);
            return account;
        });
        b.route("api/v1.1/user/show", 200, r -> b.account(r.user(), r.uid));
        b.route("api/v1.0/user/other", 200, r -> b.account(b.userId(r), r.uid));
        b.route("api/v1.0/user/attention", 200, r -> {
            String uid = r.user(), other = b.userId(r);
            if (other.equals(uid)) throw new ApiError(400, "不能关注自己");
            if (r.flag("type")) b.following(uid).add(other);
            else b.following(uid).remove(other);
            return new JsonArray();
        });
        b.route("api/v1.0/user/show-fans-or-followers", 200, r -> {
            String uid = b.userId(r);
            return b.page(r.flag("type") ? new ArrayList<>(b.following(uid)) : b.fansOf(uid), r.integer("page", 0),
                    Backend.RELATION_PAGE, u -> b.summary(u, r.uid));
        });
        b.route("api/v1.0/user/inform/create", 201, r -> {
            b.reports.add(Backend.record("uid", r.user(), "target", b.userId(r),
                    "inform_content", r.need("inform_content")));
            return new JsonArray();
        });
        b.route("api/v1.0/user/update", 201, r -> {
            JsonObject u = b.users.get(r.user());
            String nickname = given(r, "nickname"), birthday = given(r, "birthday");
            String intro = given(r, "user_introduction"), sex = given(r, "sex");
            if (nickname != null && nickname.trim().isEmpty()) throw new ApiError(400, "昵称不能为空");
            try {
                if (birthday != null && !birthday.isEmpty()) LocalDate.parse(birthday);
                if (sex != null) Integer.parseInt(sex);
            } catch (DateTimeParseException | NumberFormatException e) {
                throw new ApiError(400, "资料格式不对");
            }
            if (nickname != null) u.addProperty("nickname", nickname);
            if (birthday != null) b.setBirthday(u, birthday);
            if (intro != null) u.getAsJsonObject("info").addProperty("user_introduction", intro);
            if (sex != null) u.getAsJsonObject("info").addProperty("sex", Integer.parseInt(sex));
            r.msg = "修改成功";
            return new JsonObject();
        });
        b.route("api/v1.0/user/feedback", 201, r -> {
            b.feedback.add(Backend.record("uid", r.user(), "feedback_content", r.need("feedback_content")));
            return new JsonObject();
        });
        b.route("api/v1.0/user/search", 200, r -> {
            String name = r.need("user_name");
            JsonArray found = new JsonArray();
            for (JsonObject u : b.users.values()) {
                String uid = u.get("uid").getAsString();
                if (u.get("nickname").getAsString().contains(name)) found.add(b.account(uid, r.uid));
            }
            JsonObject o = new JsonObject();
            o.add("data", found);
            return o;
        });
        b.route("api/v1.0/upload/user/avatar", 201, r -> {
            String uid = r.user(), name = keep(b, r, "image-1", "avatar-" + uid, "avatar");
            JsonObject avatar = new JsonObject();
            avatar.addProperty("image", b.base + "/media/" + name);
            b.users.get(uid).add("avatar", avatar);
            return b.account(uid, uid);
        });
        b.route("api/v1.0/upload/log", 200, r -> {
            keep(b, r, "file", "log-" + r.user(), "log");
            return new JsonObject();
        });
    }

    /** A text field the app really sent (it sends "null" for an unset one). */
    private static String given(Backend.Request r, String key) {
        String s = r.string(key);
        return s == null || s.equals("null") ? null : s;
    }

    /** Keeps the file part under a new media name and records the upload. */
    private static String keep(Backend b, Backend.Request r, String part, String prefix, String kind) throws ApiError {
        byte[] bytes = r.files.get(part);
        if (bytes == null) throw new ApiError(400, "缺少文件 " + part);
        String file = r.fileNames.get(part);
        String ext = file.contains(".") ? file.substring(file.lastIndexOf('.'))
                : kind.equals("avatar") ? ".jpg" : ".log";
        String name = prefix + "-" + (b.uploads.size() + 1) + ext.replaceAll("[^.\\w]", "");
        b.files.put(name, bytes);
        b.uploads.add(Backend.record("uid", r.uid, "kind", kind, "name", name));
        return name;
    }
}
