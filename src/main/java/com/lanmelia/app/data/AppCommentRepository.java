/*
 * Loads and posts comments against one endpoint, sending the saved login cookie with every
 * request. load fetches up to 100 comments, optionally only those after a given id, and returns
 * them as a Page with the total and the current user's id; post sends one text and returns the
 * server's confirmation message. Both run through Tasks and report to a Callback with either a
 * value or an error string, which msg rewrites into friendlier network wording. A login
 * requirement on post is reported as the fixed error "NEED_LOGIN" instead of a message.
 */
package com.lanmelia.app.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppCommentRepository {

    public static final class Comment {
        public final int id;
        public final int userId;
        public final String nickname;
        public final String username;
        public final String avatar;
        public final String content;
        public final String time;
        public final boolean mine;

        public Comment(int id, int userId, String nickname, String username,
                       String avatar, String content, String time, boolean mine) {
            this.id = id;
            this.userId = userId;
            this.nickname = nickname;
            this.username = username;
            this.avatar = avatar;
            this.content = content;
            this.time = time;
            this.mine = mine;
        }

        /**
         * Prefers a trimmed nickname, then a trimmed username; both null or blank gives the fixed
         * anonymous label.
         */
        public String displayName() {
            if (nickname != null && !nickname.trim().isEmpty()) return nickname.trim();
            if (username != null && !username.trim().isEmpty()) return username.trim();
            return "匿名";
        }

        /**
         * Assumes a "yyyy-MM-dd HH:mm..." layout where characters 11 to 15 are hour and minute, so
         * "yyyy-MM-dd 09:30:00" yields "09:30". Strings shorter than 16 are returned whole, and
         * null as empty.
         */
        public String shortTime() {
            if (time == null || time.length() < 16) return time == null ? "" : time;
            return time.substring(11, 16);
        }
    }

    public static final class Page {
        public final List<Comment> items;
        public final int total;
        /**
         * Null when the reply's meId is absent or JSON null; a non-numeric value becomes 0.
         */
        public final Integer meId;

        public Page(List<Comment> items, int total, Integer meId) {
            this.items = items;
            this.total = total;
            this.meId = meId;
        }
    }

    public interface Callback<T> {
        void onDone(T value, String error);
    }

    public static final class NeedLoginException extends Exception {
        public NeedLoginException() {
            super("登录后才能发言");
        }
    }

    private AppCommentRepository() {}

    private static final String API = "https://app.example/api/app_comment.php";

    public static void load(final Context ctx, final int afterId, Callback<Page> cb) {
        Tasks.run(new Tasks.Job<Page>() {
            public Page run() throws NeedLoginException, IOException, JSONException {
                String url = API + "?limit=100";
                // Zero or negative afterId fetches from the start; a positive one is appended,
                // e.g. afterId 42 gives "?limit=100&after=42".
                if (afterId > 0) url += "&after=" + afterId;
                Http.Res res = Http.get(url, Prefs.cookie(ctx));
                if (!res.isOk()) throw new IOException("服务器返回 " + res.code);
                JSONObject json = new JSONObject(res.body);
                if (!json.optBoolean("success", false)) {
                    throw new IOException(json.optString("message", "评论加载失败"));
                }
                List<Comment> items = parse(json.optJSONArray("data"));
                // isNull is true for both a missing key and JSON null, so either gives a null
                // meId.
                Integer meId = json.isNull("meId") ? null : json.optInt("meId", 0);
                // total falls back to the number of parsed rows, which can be fewer than the
                // server sent because parse drops rows.
                return new Page(items, json.optInt("total", items.size()), meId);
            }
        }, new Tasks.Done<Page>() {
            public void onDone(Page value, Exception error) {
                cb.onDone(value, error == null ? null : msg(error));
            }
        });
    }

    public static void post(final Context ctx, final String content, Callback<String> cb) {
        Tasks.run(new Tasks.Job<String>() {
            public String run() throws NeedLoginException, IOException, JSONException {
                Map<String, String> form = Http.form("content", content);
                Http.Res res = Http.postForm(API, form, Prefs.cookie(ctx));
                // Unlike load, the HTTP status is not checked; a non-JSON body throws
                // JSONException, whose text reaches the caller through msg.
                JSONObject json = new JSONObject(res.body);
                // Checked before success, so a login prompt wins over a generic failure message.
                if (json.optBoolean("needLogin", false)) {
                    throw new NeedLoginException();
                }
                if (!json.optBoolean("success", false)) {
                    throw new IOException(json.optString("message", "发送失败"));
                }
                String message = json.optString("message", "已发送");
                return message.isEmpty() ? "已发送" : message;
            }
        }, new Tasks.Done<String>() {
            public void onDone(String value, Exception error) {
                // Callers must compare the error with the literal "NEED_LOGIN" to tell this case
                // apart; value is null then.
                if (error instanceof NeedLoginException) {
                    cb.onDone(null, "NEED_LOGIN");
                } else {
                    cb.onDone(value, error == null ? null : msg(error));
                }
            }
        });
    }

    /**
     * Skips entries that are not objects and those whose content is blank after trimming; other
     * missing fields default to 0, "" or false. A null array gives an empty list.
     */
    private static List<Comment> parse(JSONArray arr) {
        List<Comment> out = new ArrayList<Comment>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.optJSONObject(i);
            if (row == null) continue;
            String content = row.optString("content", "");
            if (content.trim().isEmpty()) continue;
            out.add(new Comment(
                    row.optInt("id", 0),
                    row.optInt("userId", 0),
                    row.optString("nickname", ""),
                    row.optString("username", ""),
                    row.optString("avatar", ""),
                    content,
                    row.optString("time", ""),
                    row.optBoolean("mine", false)));
        }
        return out;
    }

    public static String errorMessage(Exception e) {
        return msg(e);
    }

    /**
     * Matches substrings in the exception text; anything else, including messages taken from
     * server replies, passes through unchanged.
     */
    private static String msg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return "网络异常，稍后再试";
        if (m.contains("Unable to resolve host") || m.contains("UnknownHost")) {
            return "连不上服务器，检查一下网络";
        }
        if (m.contains("timed out")) return "网络超时，稍后再试";
        return m;
    }
}
