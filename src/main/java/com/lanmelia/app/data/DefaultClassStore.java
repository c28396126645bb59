/*
 * Keeps the user's default class as one JSON string in Prefs and syncs it with a cloud user API.
 * encode and decode convert between ClassChoice and that string, and decode also accepts a bare
 * code or path. load, saveLocal and save work on the local copy, and load falls back to the older
 * stored class code. syncFromCloud pulls the cloud value and either overwrites the local one or,
 * when the cloud has none, pushes the local one up through push. Cloud calls need a stored cookie
 * and run as background jobs.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.ClassChoice;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认班级：本地存储 + 云端同步。统一字段 {@link #APP_KEY}，存 JSON。
 */
public final class DefaultClassStore {

    private DefaultClassStore() {}

    private static final String API = "https://app.example/api/user_api.php";
    /**
     * Key under which the encoded choice sits both in the data object sent by push and in the data
     * object returned by a pull.
     */
    public static final String APP_KEY = "app_default_class";

    public interface Callback {
        /** @param changed 是否修改了本地默认班级（上层可据此刷新界面） */
        void onDone(boolean changed, String errorMsg);
    }

    /**
     * 解析存储的默认班级。
     * 可识别结构：
     * <ul>
     *   <li>{kind:"preset", code, name}</li>
     *   <li>{kind:"full", path, grade, college, name}</li>
     *   <li>非 JSON：纯文本 code 或 courses 路径 → 宽容解析</li>
     * </ul>
     */
    public static ClassChoice decode(String json) {
        if (json == null) return null;
        String s = json.trim();
        if (s.isEmpty()) return null;

        // 走 JSON 路径
        try {
            // A string that is not a JSON object throws here and drops to the plain-text rules
            // below; a JSON object with an unknown or missing kind returns null without reaching
            // them.
            JSONObject o = new JSONObject(s);
            String kind = o.optString("kind", "");
            String name = o.optString("name", "").trim();
            if ("preset".equals(kind)) {
                String code = o.optString("code", "").trim();
                if (code.isEmpty()) return null;
                // An empty name falls back to the code, e.g. {"kind":"preset","code":"X1"} gives
                // preset X1 named X1.
                return ClassChoice.preset(code, name.isEmpty() ? code : name);
            }
            if ("full".equals(kind)) {
                String path = o.optString("path", "").trim();
                if (path.isEmpty()) return null;
                return ClassChoice.full(
                        path,
                        name.isEmpty() ? path : name,
                        o.optString("college", ""),
                        o.optString("grade", ""));
            }
            return null;
        } catch (Exception ignored) {
            // 非 JSON，按纯文本处理
        }

        // 宽容：纯文本 code 或课表路径
        if (s.endsWith(".json") || s.contains("/")) {
            // E.g. "a/b/courses.json" becomes a full choice whose path and name are both that
            // text; "X1" (24 chars or fewer, no slash, no .json) becomes a preset below; a longer
            // string with neither returns null.
            return ClassChoice.full(s, s, "", "");
        }
        if (s.length() <= 24) {
            return ClassChoice.preset(s, s);
        }
        return null;
    }

    /**
     * Writes the same fields that decode reads for each kind, so decoding the result rebuilds an
     * equivalent choice; null input or a put failure gives "", which decode turns into null.
     */
    public static String encode(ClassChoice c) {
        if (c == null) return "";
        try {
            JSONObject o = new JSONObject();
            if (c.isPreset()) {
                o.put("kind", "preset");
                o.put("code", c.code);
            } else {
                o.put("kind", "full");
                o.put("path", c.filepath);
                o.put("grade", c.grade);
                o.put("college", c.college);
            }
            o.put("name", c.name);
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 取本地默认班级；缺省时用已存的班级代码兜底为预设，并写回本地。 */
    public static ClassChoice load(Context ctx) {
        Context app = ctx.getApplicationContext();
        // A stored value that decodes wins; otherwise a preset is built from the older class code
        // and name keys and written back, so the next call decodes it directly.
        ClassChoice c = decode(Prefs.defaultClassJson(app));
        if (c != null) return c;
        String legacy = Prefs.classCode(app);
        ClassChoice fallback = ClassChoice.preset(legacy,
                Prefs.className(app, legacy));
        Prefs.setDefaultClassJson(app, encode(fallback));
        return fallback;
    }

    public static void saveLocal(Context ctx, ClassChoice c) {
        if (c == null) return;
        Context app = ctx.getApplicationContext();
        Prefs.setDefaultClassJson(app, encode(c));
        // Presets are also mirrored to the older class code key, which is what load falls back to.
        if (c.isPreset()) Prefs.setClassCode(app, c.code);
    }

    /** 只推云端，不写本地。 */
    public static boolean pushChoice(Context ctx, ClassChoice c, String cookie) throws IOException, JSONException {
        // Gives push's result: false on a non-OK status or an unsuccessful reply, while network
        // and JSON errors propagate to the caller.
        return push(ctx, c, cookie);
    }

    public static void save(Context ctx, ClassChoice c) {
        saveLocal(ctx, c);
        Context app = ctx.getApplicationContext();
        // 异步推云端，失败也不影响本地
        String cookie = Prefs.cookie(app);
        // Without a login cookie nothing is pushed; the local save above has already happened, and
        // the push result is ignored either way.
        if (cookie == null || cookie.isEmpty()) return;
        Tasks.run(new Tasks.Job<Boolean>() {
            @Override
            public Boolean run() throws IOException, JSONException {
                return pushChoice(app, c, cookie);
            }
        }, new Tasks.Done<Boolean>() {
            @Override
            public void onDone(Boolean r, Exception e) { /* silent */ }
        });
    }

    /** 拉云端：与本地不同则云端覆盖本地；云端无记录则把本地推上去。 */
    public static void syncFromCloud(Context ctx, Callback cb) {
        final Context app = ctx.getApplicationContext();
        // load may write the fallback choice to Prefs even when the login check below then stops
        // the sync.
        final ClassChoice local = load(app);
        final String cookie = Prefs.cookie(app);
        if (cookie == null || cookie.isEmpty()) {
            // Not logged in: the callback runs synchronously with changed=false and a
            // not-logged-in message.
            if (cb != null) cb.onDone(false, "未登录");
            return;
        }
        Tasks.run(new Tasks.Job<ClassChoice>() {
            @Override
            public ClassChoice run() throws IOException, JSONException {
                Http.Res r = Http.postForm(API, Http.form("action", "pull"), cookie);
                if (!r.isOk()) throw new IOException("HTTP " + r.code);
                JSONObject o = new JSONObject(r.body);
                // A reply with success=false becomes an IllegalStateException carrying the server
                // message, which onDone passes on as the error text.
                if (!o.optBoolean("success", false))
                    throw new IllegalStateException(o.optString("message", "同步失败"));
                JSONObject data = o.optJSONObject("data");
                if (data == null) return null;
                String raw = data.optString(APP_KEY, "");
                if (raw.isEmpty()) return null;
                ClassChoice c = decode(raw);
                // Yields null when the cloud value is missing or does not decode, the local
                // instance when it matches, and the cloud choice otherwise; null later triggers
                // pushing the local choice.
                return (c == null || c.sameAs(local)) ? (c == null ? null : local) : c;
            }
        }, new Tasks.Done<ClassChoice>() {
            @Override
            public void onDone(ClassChoice cloud, Exception ex) {
                if (ex != null) {
                    if (cb != null) cb.onDone(false, ex.getMessage());
                    return;
                }
                if (cloud == null) {
                    // 云端没记录：把本地推上去
                    Tasks.run(new Tasks.Job<Boolean>() {
                        @Override
                        public Boolean run() throws IOException, JSONException {
                            return pushChoice(app, local, cookie);
                        }
                    }, new Tasks.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean ok, Exception e) {
                            // Always reports changed=false, with the exception message or, when
                            // the push was refused, a failure message.
                            if (cb != null) cb.onDone(false, e != null ? e.getMessage()
                                    : Boolean.TRUE.equals(ok) ? null : "同步失败");
                        }
                    });
                    return;
                }
                // When the job returned the local instance this is false, so only a differing
                // cloud choice is saved locally and reported with changed=true.
                boolean changed = !cloud.sameAs(local);
                if (changed) saveLocal(app, cloud);
                if (cb != null) cb.onDone(changed, null);
            }
        });
    }

    private static boolean push(Context ctx, ClassChoice c, String cookie)
            throws IOException, JSONException {
        JSONObject data = new JSONObject();
        // The choice is stored as an encoded JSON string under APP_KEY, which decode reads back
        // on pull.
        data.put(APP_KEY, encode(c));
        Http.Res r = Http.postForm(API,
                Http.form("action", "push", "data", data.toString()),
                cookie);
        // A non-OK status is reported as false rather than thrown; an OK body that is not JSON
        // throws JSONException.
        if (!r.isOk()) return false;
        JSONObject o = new JSONObject(r.body);
        return o.optBoolean("success", false);
    }
}
