/*
 * Client for one user API. sendRegisterCode and post send form fields, and uploadAvatar sends a
 * multipart body; each carries an "action" field and the stored cookie and runs on a Tasks job.
 * Failures reach the callback as text from msg. A reply that fails isOk becomes an IOException,
 * which reportIfNetwork logs; a JSON reply with success false becomes an IllegalStateException
 * carrying the server message. post and uploadAvatar store any returned user JSON in Prefs
 * together with the current cookie, and post also stores any Set-Cookie. cachedUser and
 * maybeRefresh read that data back, and maybeRefresh trusts it for five minutes and only while the
 * cookie matches.
 */
package com.lanmelia.app.data;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号接口封装：
 * 
 *   login / logout / me 处理会话 Cookie；
 *   updateProfile / uploadAvatar 改昵称与头像；
 *   sendRegisterCode / register 走邮箱验证码注册；
 *   maybeRefresh 按节流静默刷新当前用户，失败时用本地缓存兜底。
 * 
 * 网络请求都通过 Tasks.run 执行。
 */
public final class UserStore {
    private static final String API = "https://files.example/api/user_api.php";

    private UserStore() {}

    /** 把任意接口返回的 user 对象解析成 User。 */
    public static User toUser(JSONObject j) { return parseUser(j); }
    /**
     * Exposes msg, so callers show the same fallback text as the callbacks.
     */
    public static String errorMessage(Exception e) { return msg(e); }

    /** 读取本地缓存的用户信息；没有或解析失败时返回 null。 */
    public static User cachedUser(Context ctx) {
        // Reads through the application context. A missing, empty or malformed JSON string gives
        // null, never an exception.
        String json = Prefs.userJson(ctx.getApplicationContext());
        if (json == null || json.isEmpty()) return null;
        try {
            return parseUser(new JSONObject(json));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /** 只清本地账号缓存（不发请求）。 */
    public static void clearLocalSession(Context context) {
        Prefs.clearUser(context.getApplicationContext());
    }

    /**
     * username and avatar are never null because null becomes "". email and nickname can still be
     * null when the constructor is called directly; parseUser passes "" for missing fields.
     */
    public static final class User {
        public final int id;
        public final String email;
        public final String username;
        public final String nickname;
        public final String avatar;
        public final boolean verified;
        public final String joined;

        public User(int id, String email, String username, String nickname, String avatar,
                    boolean verified, String joined) {
            this.id = id;
            this.email = email;
            this.username = username == null ? "" : username;
            this.nickname = nickname;
            this.avatar = avatar == null ? "" : avatar;
            this.verified = verified;
            this.joined = joined;
        }

        /**
         * 用户名与邮箱相同时折叠成 @用户名，避免重复。
         */
        public String accountLine() {
            String mail = email == null ? "" : email.trim();
            if (username.trim().isEmpty()) return mail;
            if (mail.isEmpty() || mail.equals(username.trim())) return "@" + username.trim();
            return "@" + username.trim() + "  ·  " + mail;
        }

        public String displayName() {
            // Tries nickname, then username, then the email's local part. An email whose '@' is at
            // index 0, or that has none, is returned whole.
            if (nickname != null && !nickname.trim().isEmpty()) return nickname.trim();
            if (!username.trim().isEmpty()) return username.trim();
            int at = email == null ? -1 : email.indexOf('@');
            if (at > 0) return email.substring(0, at);
            return email == null ? "" : email;
        }
    }

    public interface Callback {
        /** 失败时 error 非空。 */
        void onDone(User user, String error);
    }

    // ---------- 注册 / Cookie 会话 ----------

    /** 发送注册邮箱验证码；成功回调得到后端返回的提示文本。 */
    public interface CodeCallback { void onDone(String message, String error); }

    public static void sendRegisterCode(Context ctx, final String email, final CodeCallback cb) {
        Tasks.run(new Tasks.Job<String>() {
            public String run() throws IOException, JSONException {
                Http.Res res = Http.postForm(API,
                        Http.form("action", "send_code", "email", email, "purpose", "register"),
                        Prefs.cookie(ctx));
                // A failed status becomes an IOException so reportIfNetwork logs it. A reply with
                // success false raises IllegalStateException instead, which is not logged.
                if (!res.isOk()) throw new IOException("HTTP " + res.code);
                JSONObject j = new JSONObject(res.body);
                if (!j.optBoolean("success", false)) {
                    throw new IllegalStateException(j.optString("message", "验证码发送失败"));
                }
                String m = j.optString("message", "");
                // An empty server message is replaced by the default notice, so a successful
                // callback always gets text.
                return m.isEmpty() ? "验证码已发送，请查收邮箱（含垃圾箱）" : m;
            }
        }, new Tasks.Done<String>() {
            public void onDone(String result, Exception err) {
                reportIfNetwork(err);
                cb.onDone(result, err == null ? null : msg(err));
            }
        });
    }

    public static void reportIfNetwork(Exception err) {
        // Only IOException and its subclasses reach EventLog. JSONException and
        // IllegalStateException are skipped. Any Throwable from logging is swallowed so the
        // callback still runs.
        if (!(err instanceof IOException)) return;
        try {
            JSONObject extra = new JSONObject();
            extra.put("type", err.getClass().getSimpleName());
            EventLog.log("net_error", false, msg(err), null, extra);
        } catch (Throwable ignored) {}
    }

    /**
     * 带验证码注册；用户名非空时一并提交。
     */
    public static void register(Context ctx, String email, String password,
                                String nickname, String username, String code, final Callback cb) {
        // A null code is sent as an empty string.
        Map<String, String> f = Http.form(
                "action", "register",
                "email", email,
                "password", password,
                "nickname", nickname,
                "code", code == null ? "" : code);
        // username is trimmed and sent only when it is not blank.
        if (username != null && !username.trim().isEmpty()) {
            f.put("username", username.trim());
        }
        post(ctx, f, cb);
    }

    public static void login(Context ctx, String account, String password, final Callback cb) {
        Map<String, String> f = Http.form("action", "login", "account", account, "password", password);
        // account 像邮箱时同时作为 email 传一份
        if (account != null && account.indexOf('@') > 0) f.put("email", account);
        post(ctx, f, cb);
    }

    public static void updateProfile(Context ctx, String nickname, String username, final Callback cb) {
        Map<String, String> f = Http.form("action", "profile");
        // A null argument leaves that field out of the request; an empty string is still sent.
        if (nickname != null) f.put("nickname", nickname);
        if (username != null) f.put("username", username);
        post(ctx, f, cb);
    }

    /** 请求服务端注销当前会话，同时丢掉本地用户缓存。 */
    public static void logout(Context ctx, final Callback cb) {
        // post reads the cookie at once, so the request still carries the session. The local user
        // is dropped right after, before any reply, so even a failed logout shows no cached user.
        post(ctx, Http.form("action", "logout"), cb);
        Prefs.clearUser(ctx.getApplicationContext());
    }

    /**
     * 尽量少打网络地拿到当前 user 数据：
     * 
     *   从未登录（无 Cookie）：直接回 null；
     *   短时间内刚拉取过且缓存完整：直接展示缓存；
     *   否则静默请求 action=me 刷新数据；拉取失败则回退到缓存。
     */
    public static void maybeRefresh(Context ctx, final Callback cb) {
        final Context app = ctx.getApplicationContext();
        String cookie = Prefs.cookie(app);
        // No cookie yields a null user with a null error, which tells a signed-out state apart
        // from a failure.
        if (cookie.isEmpty()) { cb.onDone(null, null); return; }

        final User cached = cachedUser(app);
        long last = Prefs.lastMeAt(app);
        // 仅当当前 Cookie 与上次成功拉取时一致才信任缓存。
        boolean sameAccount = cookie.equals(Prefs.lastMeCookie(app));
        // 300_000 ms is five minutes. With the last fetch at T, a call at T+4 min uses the cache
        // and a call at T+6 min asks the server.
        boolean fresh = System.currentTimeMillis() - last < 300_000L;
        // A cached user with an empty avatar also forces a fetch, even inside the five minutes.
        if (sameAccount && fresh && cached != null && !cached.avatar.isEmpty()) {
            cb.onDone(cached, null);    // 节流期内，不再打网络
            return;
        }
        me(app, new Callback() {
            public void onDone(User u, String error) {
                if (error == null) {
                    // 刷新成功后登记本次使用的 Cookie。
                    Prefs.setLastMe(app, Prefs.cookie(app));
                    cb.onDone(u, null);
                    return;
                }
                // The cache is read again after the request fails, and the error is still passed
                // on, so the caller can show stale data together with the message.
                User fallback = cachedUser(app);
                cb.onDone(fallback != null ? fallback : u, error);
            }
        });
    }

    public static void me(Context ctx, Callback cb) {
        post(ctx, Http.form("action", "me"), cb);
    }

    /**
     * The cookie is read on the calling thread before the job starts, so a later change to Prefs
     * does not affect a request already queued.
     */
    private static void post(Context ctx, final Map<String, String> fields, final Callback cb) {
        final Context app = ctx.getApplicationContext();
        final String cookie = Prefs.cookie(app);
        Tasks.run(new Tasks.Job<User>() {
            public User run() throws IOException, JSONException {
                Http.Res res = Http.postForm(API, fields, cookie);
                if (!res.isOk()) throw new IOException("HTTP " + res.code);
                JSONObject j = new JSONObject(res.body);
                if (!j.optBoolean("success", false)) {
                    throw new IllegalStateException(j.optString("message", "操作失败"));
                }
                // 把 Set-Cookie 转存好，后续请求才带得上登录态。
                if (res.setCookie != null && !res.setCookie.isEmpty()) {
                    // The new cookie is stored before the user is cached, so the setLastMe call
                    // below records the cookie of this login. maybeRefresh's sameAccount check
                    // then matches.
                    Prefs.setCookie(app, res.setCookie);
                }
                JSONObject u = j.optJSONObject("user");
                if (u != null) {
                    Prefs.setUserJson(app, u.toString());
                    Prefs.setLastMe(app, Prefs.cookie(app));
                    return parseUser(u);
                }
                // A successful reply without a user, as after logout, wipes the cached user JSON.
                Prefs.setUserJson(app, null);    // 没有 user：清空缓存
                return null;
            }
        }, new Tasks.Done<User>() {
            public void onDone(User result, Exception error) {
                reportIfNetwork(error);
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }

    /**
     * 用已选好的图片上传头像，成功后更新本地缓存并返回 User。
     * 图片选取 / 拷贝由调用方先做。
     */
    public static void uploadAvatar(Context ctx, final Uploader.Picked picked, final Callback cb) {
        // picked stays owned by the caller; this method does not delete its file. The two numbers
        // are passed through to Http.postMultipart unchanged.
        final Context app = ctx.getApplicationContext();
        Tasks.run(new Tasks.Job<User>() {
            public User run() throws IOException, JSONException {
                Map<String, String> fields = Http.form("action", "avatar");
                Http.Res res = Http.postMultipart(API, fields,
                        "avatar", picked.name, picked.mime, picked.file,
                        Prefs.cookie(app), 15000, 60_000);
                if (!res.isOk()) throw new IOException("HTTP " + res.code);
                JSONObject j = new JSONObject(res.body);
                if (!j.optBoolean("success", false)) {
                    throw new IllegalStateException(j.optString("message", "头像上传失败"));
                }
                JSONObject u = j.optJSONObject("user");
                // A returned user is taken only if it carries a non-empty avatar; otherwise the
                // bare avatar field is tried below.
                if (u != null && !u.optString("avatar", "").isEmpty()) {
                    Prefs.setUserJson(app, u.toString());
                    Prefs.setLastMe(app, Prefs.cookie(app));
                    return parseUser(u);
                }
                // 没有带头像的 user：用 avatar 字段补进本地缓存。
                String avatar = j.optString("avatar", "");
                if (!avatar.isEmpty()) {
                    JSONObject merged = null;
                    try {
                        String cachedJson = Prefs.userJson(app);
                        if (cachedJson != null) merged = new JSONObject(cachedJson);
                    } catch (Exception ignored) {}
                    // An unreadable or absent cache starts from an empty object. parseUser then
                    // gives id 0 and empty fields except avatar and any avatarHash.
                    if (merged == null) merged = new JSONObject();
                    merged.put("avatar", avatar);
                    String hash = j.optString("avatarHash", "");
                    if (!hash.isEmpty()) merged.put("avatarHash", hash);
                    Prefs.setUserJson(app, merged.toString());
                    Prefs.setLastMe(app, Prefs.cookie(app));
                    return parseUser(merged);
                }
                // With neither a user nor an avatar in the reply, the cache is left untouched and
                // returned as is, which may be null.
                return cachedUser(app);
            }
        }, new Tasks.Done<User>() {
            public void onDone(User result, Exception error) {
                reportIfNetwork(error);
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }

    /**
     * Uses the exception's own message; only a null or empty one becomes the generic network text.
     */
    private static String msg(Exception e) {
        String m = e.getMessage();
        if (m != null && !m.isEmpty()) return m;
        return "网络异常，稍后再试";
    }

    /**
     * Missing fields become 0, "" or false, so a partial object still yields a User.
     */
    private static User parseUser(JSONObject u) {
        return new User(u.optInt("id", 0),
                u.optString("email", ""),
                u.optString("username", ""),
                u.optString("nickname", ""),
                u.optString("avatar", ""),
                u.optBoolean("verified", false),
                u.optString("joined", ""));
    }
}
