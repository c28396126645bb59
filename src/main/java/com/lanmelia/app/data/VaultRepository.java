/*
 * Client for a file vault API. list fetches file rows with storage usage, optionally for the
 * public scope, and upload, update and delete change single files; each runs on a Tasks job and
 * sends the Prefs cookie. Replies are JSON. In list and upload, needLogin true becomes
 * NeedLoginException, which the callback receives as the fixed error "NEED_LOGIN". Other failures
 * pass through msg, which turns host-lookup and timeout messages into short hints. parse turns the
 * JSON rows into Item objects, and Space wraps them with quota values.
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

/** 管理文件仓库：列表、上传、修改、删除 */
public final class VaultRepository {
    private static final String API = "https://files.example/api/vault.php";

    private VaultRepository() {}

    public static String errorMessage(Exception e) { return msg(e); }
    /**
     * Exposes the same row parsing that list uses, so other replies that carry file arrays build
     * identical Items.
     */
    public static java.util.List<Item> parseItems(JSONArray arr) { return parse(arr); }

    /**
     * note and time are never null. sizeText falls back to a text computed from size.
     */
    public static final class Item {
        public final int id;
        public final String name;
        public final String ext;
        public final long size;
        public final String sizeText;
        public final String note;
        public final boolean isPublic;
        /** 文件是否被屏蔽 */
        public final boolean blocked;
        public final int downloads;
        public final String time;
        /** 是否为当前登录账号本人的文件；由服务端标记 */
        public final boolean mine;

        public Item(int id, String name, String ext, long size, String sizeText,
                    String note, boolean isPublic, boolean blocked, int downloads, String time,
                    boolean mine) {
            this.id = id;
            this.name = name;
            this.ext = ext;
            this.size = size;
            // Example: size 2048 with no sizeText gives Uploader.readable(2048), which is "2.0
            // KB".
            this.sizeText = sizeText == null || sizeText.isEmpty() ? Uploader.readable(size) : sizeText;
            this.note = note == null ? "" : note;
            this.isPublic = isPublic;
            this.blocked = blocked;
            this.downloads = downloads;
            this.time = time == null ? "" : time;
            this.mine = mine;
        }

        public String downloadUrl() {
            // Built from API and id alone; no cookie or other parameter is added.
            return API + "?action=download&id=" + id;
        }
    }

    public static final class Space {
        public final List<Item> items;
        public final long used;
        public final String usedText;
        public final long max;
        public final String maxText;

        public Space(List<Item> items, long used, String usedText, long max, String maxText) {
            this.items = items;
            this.used = used;
            this.usedText = usedText;
            this.max = max;
            this.maxText = maxText;
        }

        /**
         * Clamped to [0, 1]. used 750 with max 1000 gives 0.75, used above max gives 1, and a max
         * of zero or less gives 0.
         */
        public float ratio() {
            if (max <= 0) return 0;
            return Math.max(0, Math.min(1, (float) used / max));
        }
    }

    /**
     * A checked exception that lets list and upload tell a login demand apart from other failures
     * before msg runs.
     */
    public static final class NeedLoginException extends Exception {
        public NeedLoginException() {
            super("请先登录");
        }
    }

    public interface Callback<T> {
        void onDone(T result, String error);
    }

    /**
     * scope 为 public 时带上 &scope=public 请求公开区的文件；需要登录时回调 NEED_LOGIN。
     */
    public static void list(Context ctx, final String scope, final Callback<Space> cb) {
        Tasks.run(new Tasks.Job<Space>() {
            public Space run() throws NeedLoginException, IOException, JSONException {
                // Only the exact string "public" adds the scope. Null or any other scope lists
                // without it.
                String url = API + "?action=list" + ("public".equals(scope) ? "&scope=public" : "");
                // The HTTP status is not checked; the body is parsed whatever the code. A non-JSON
                // body throws JSONException, which reaches the callback through msg.
                Http.Res res = Http.get(url, Prefs.cookie(ctx));
                JSONObject j = new JSONObject(res.body);
                // needLogin is checked before success, so a reply carrying both flags still maps
                // to NEED_LOGIN.
                if (j.optBoolean("needLogin", false)) throw new NeedLoginException();
                if (!j.optBoolean("success", false)) {
                    throw new IOException(j.optString("message", "加载失败"));
                }
                // A missing "data" array gives an empty list.
                List<Item> items = parse(j.optJSONArray("data"));
                return new Space(items,
                        j.optLong("used", 0),
                        j.optString("usedText", ""),
                        j.optLong("max", 0),
                        j.optString("maxText", ""));
            }
        }, new Tasks.Done<Space>() {
            public void onDone(Space result, Exception error) {
                if (error instanceof NeedLoginException) {
                    cb.onDone(null, "NEED_LOGIN");
                    return;
                }
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }

    private static String msg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return "网络异常，稍后再试";
        // Matching is by substring of the exception text: a message containing "timed out" gives
        // the timeout hint. Other messages, including server text, pass through unchanged.
        if (m.contains("Unable to resolve host") || m.contains("UnknownHost")) return "连不上服务器，检查一下网络";
        if (m.contains("timed out")) return "网络超时，稍后再试";
        return m;
    }

    /**
     * Entries that are not JSON objects are skipped; the others keep their order.
     */
    private static List<Item> parse(JSONArray arr) {
        ArrayList<Item> out = new ArrayList<Item>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            out.add(new Item(o.optInt("id", 0),
                    o.optString("name", ""),
                    o.optString("ext", ""),
                    o.optLong("size", 0),
                    o.optString("sizeText", ""),
                    o.optString("note", ""),
                    o.optBoolean("isPublic", false),
                    o.optBoolean("blocked", false),
                    o.optInt("downloads", 0),
                    o.optString("time", ""),
                    o.optBoolean("mine", false)));
        }
        return out;
    }

    /**
     * 上传文件；服务端用 multipart 字段 file + note + is_public。
     * 成功时 result 为提示文案，失败时 error。
     */
    public static void upload(Context ctx, final Uploader.Picked picked,
                              final String note, final boolean isPublic,
                              final Callback<String> cb) {
        final Context app = ctx.getApplicationContext();
        Tasks.run(new Tasks.Job<String>() {
            public String run() throws NeedLoginException, IOException, JSONException {
                Map<String, String> fields = Http.form(
                        "action", "upload",
                        "note", note == null ? "" : note,
                        "is_public", isPublic ? "1" : "0");
                Http.Res res = Http.postMultipart(API, fields,
                        "file", picked.name, picked.mime, picked.file,
                        Prefs.cookie(app), 15000, 120_000);
                JSONObject j = new JSONObject(res.body);
                if (j.optBoolean("needLogin", false)) throw new NeedLoginException();
                if (!j.optBoolean("success", false)) {
                    throw new IOException(j.optString("message", "上传失败"));
                }
                String m = j.optString("message", "上传成功");
                // An empty server message still yields the default success text.
                return m.isEmpty() ? "上传成功" : m;
            }
        }, new Tasks.Done<String>() {
            public void onDone(String result, Exception error) {
                // The cached copy is deleted before the callback, on success and on failure alike,
                // so picked.file must not be used after upload returns its result.
                Uploader.clear(picked);
                if (error instanceof NeedLoginException) {
                    cb.onDone(null, "NEED_LOGIN");
                    return;
                }
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }

    public static void update(Context ctx, final int id, final String note,
                              final boolean isPublic, final Callback<String> cb) {
        Tasks.run(new Tasks.Job<String>() {
            public String run() throws IOException, JSONException {
                // update has no needLogin check, so a login demand arrives as the reply's message
                // or the default failure text.
                Http.Res res = Http.postForm(API,
                        Http.form("action", "update",
                                "id", String.valueOf(id),
                                "note", note == null ? "" : note,
                                "is_public", isPublic ? "1" : "0"),
                        Prefs.cookie(ctx));
                JSONObject j = new JSONObject(res.body);
                if (!j.optBoolean("success", false)) {
                    throw new IOException(j.optString("message", "修改失败"));
                }
                String m = j.optString("message", "已保存");
                return m.isEmpty() ? "已保存" : m;
            }
        }, new Tasks.Done<String>() {
            public void onDone(String result, Exception error) {
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }

    /**
     * Same shape as update: form post with the id, success flag checked, and message defaulting
     * when empty.
     */
    public static void delete(Context ctx, final int id, final Callback<String> cb) {
        Tasks.run(new Tasks.Job<String>() {
            public String run() throws IOException, JSONException {
                Http.Res res = Http.postForm(API,
                        Http.form("action", "delete", "id", String.valueOf(id)),
                        Prefs.cookie(ctx));
                JSONObject j = new JSONObject(res.body);
                if (!j.optBoolean("success", false)) {
                    throw new IOException(j.optString("message", "删除失败"));
                }
                String m = j.optString("message", "已删除");
                return m.isEmpty() ? "已删除" : m;
            }
        }, new Tasks.Done<String>() {
            public void onDone(String result, Exception error) {
                cb.onDone(result, error == null ? null : msg(error));
            }
        });
    }
}
