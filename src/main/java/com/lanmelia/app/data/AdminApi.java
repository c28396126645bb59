/*
 * Sends admin actions as form POSTs to one fixed endpoint with the saved login cookie, and turns
 * every outcome into a Result handed to a Callback. The get overloads put the action into the form
 * body and any extra key/value pairs into the URL query. Every path ends in call(ctx, query, form,
 * cb), which schedules the request through Tasks and parses the reply body as a JSON object. It
 * maps the success, needAdmin, needLogin and message fields into a Result; any failure instead
 * becomes a Result with the generic network message and no JSON.
 */
package com.lanmelia.app.data;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台通用接口：带登录 cookie 以 POST 提交 action。
 */
public final class AdminApi {

    public static final String API = "https://app.example/api/app_admin.php";
    private static final String NET_ERROR = "网络异常，稍后再试";

    /**
     * Snapshot of one reply; message is never null, so callers can show it directly.
     */
    public static final class Result {
        public final boolean ok;
        public final boolean needAdmin;
        public final boolean needLogin;
        public final String message;
        public final JSONObject json;

        public Result(boolean ok, boolean needAdmin, boolean needLogin, String message, JSONObject json) {
            this.ok = ok;
            this.needAdmin = needAdmin;
            this.needLogin = needLogin;
            this.message = message == null ? "" : message;
            this.json = json;
        }

        public boolean blocked() {
            return needAdmin || needLogin;
        }

        /**
         * Returns an empty array rather than null when json is null or has no "data" array, as in
         * the failure Result built in call.
         */
        public JSONArray data() {
            JSONArray a = json == null ? null : json.optJSONArray("data");
            return a != null ? a : new JSONArray();
        }

        /**
         * Unlike data(), this can return null: when json is null or "data" is missing or not an
         * object.
         */
        public JSONObject obj() {
            return json == null ? null : json.optJSONObject("data");
        }

        public JSONArray recent() {
            JSONArray a = json == null ? null : json.optJSONArray("recent");
            return a != null ? a : new JSONArray();
        }
    }

    private AdminApi() {}

    public interface Callback {
        void onDone(Result result);
    }

    public static void call(Context ctx, Map<String, String> form, Callback cb) {
        call(ctx, null, form, cb);
    }

    public static void get(Context ctx, String action, Callback cb) {
        call(ctx, null, Http.form("action", action), cb);
    }

    /**
     * query is read as key, value pairs: a trailing unpaired key is dropped, a null or empty key
     * skips its pair, and a null value becomes empty. For example ("page", "2", "q", null) gives
     * page=2&q=.
     */
    public static void get(Context ctx, String action, Callback cb, String... query) {
        Map<String, String> form = Http.form("action", action);
        StringBuilder q = new StringBuilder();
        if (query != null) {
            for (int i = 0; i + 1 < query.length; i += 2) {
                if (query[i] == null || query[i].isEmpty()) continue;
                if (q.length() > 0) q.append('&');
                q.append(urlEncode(query[i])).append('=').append(urlEncode(query[i + 1] == null ? "" : query[i + 1]));
            }
        }
        call(ctx, q.toString(), form, cb);
    }

    public static void call(Context ctx, String query, Map<String, String> form, Callback cb) {
        // The cookie is read here on the calling thread before the job is scheduled, so a login
        // saved after this call is not sent.
        final Context app = ctx.getApplicationContext();
        final String cookie = Prefs.cookie(app);
        final String url = query == null || query.isEmpty() ? API : API + "?" + query;
        Tasks.run(new Tasks.Job<Result>() {
            public Result run() throws IOException, org.json.JSONException {
                Http.Res res = Http.postForm(url, form, cookie);
                JSONObject json = parseBody(res.body);
                // Blank or non-object bodies fail here whatever the status code, while a JSON body
                // is accepted even with a non-2xx code, since res.code only feeds this message.
                if (json == null) {
                    throw new IOException("HTTP " + res.code + " 响应不是 JSON");
                }
                return new Result(
                        json.optBoolean("success", false),
                        json.optBoolean("needAdmin", false),
                        json.optBoolean("needLogin", false),
                        json.optString("message", ""),
                        json);
            }
        }, new Tasks.Done<Result>() {
            public void onDone(Result r, Exception e) {
                // The error is logged first, then the caller still gets exactly one callback with
                // ok false and json null.
                if (e != null) {
                    reportError(e);
                    cb.onDone(new Result(false, false, false, NET_ERROR, null));
                } else {
                    cb.onDone(r);
                }
            }
        });
    }

    private static String message(Exception e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? NET_ERROR : m;
    }

    /**
     * If UTF-8 were unsupported, the text would go into the URL unencoded.
     */
    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static JSONObject parseBody(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static void reportError(Exception e) {
        // Only IOException, which includes the non-JSON case in call, is logged; other exceptions
        // just produce the generic Result. Any Throwable from logging is swallowed so the callback
        // in call still runs.
        if (!(e instanceof IOException)) return;
        try {
            JSONObject ctx = new JSONObject();
            ctx.put("type", e.getClass().getSimpleName());
            ctx.put("api", "app_admin");
            EventLog.log("net_error", false, message(e), null, ctx);
        } catch (Throwable ignored) {}
    }
}
