/*
 * Stores the theme choice (theme id, custom-accent flag, accent colour) as JSON in Prefs and
 * applies it through Palette.setCurrent. save writes locally first and then, when a login cookie
 * exists, pushes to the user API in the background, ignoring the outcome. syncFromCloud pulls the
 * server copy, preferring the app key and then the site key's theme id. It adopts the cloud state
 * when it differs from the local one, or pushes the local state up when the cloud has none. push
 * writes both keys, so the site key always receives the plain theme id.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题状态持久化。云端字段 {@code lanmelia_app_theme}（APP 专用），
 * 同时回写网页版的 {@code lanmelia_theme}（值为风格 id）。
 */
public final class ThemeStore {

    private static final String API = "https://site.example/api/user_api.php";
    public static final String APP_KEY   = "lanmelia_app_theme";
    public static final String SITE_KEY  = "lanmelia_theme";

    public static final class State {
        public final String themeId;
        public final boolean customAccent;
        public final String accent; // #RRGGBB

        public State(String themeId, boolean customAccent, String accent) {
            // Unknown theme ids are replaced by "cyber", so themeId is always one
            // ThemePalette.isKnownId accepts.
            this.themeId = ThemePalette.isKnownId(themeId) ? themeId : "cyber";
            // The custom flag survives only when ThemePalette.deriveAccentFamily returns non-null
            // for the given accent; otherwise the theme's own accent is used.
            this.customAccent = customAccent
                && ThemePalette.deriveAccentFamily(accent) != null;
            ThemePalette base = ThemePalette.byId(this.themeId);
            this.accent = this.customAccent ? normalize(accent) : base.accentHex;
        }

        public static State defaults() {
            return new State("cyber", false, null);
        }

        public String encode() {
            try {
                JSONObject o = new JSONObject();
                o.put("theme", themeId);
                o.put("customAccent", customAccent);
                o.put("accent", accent);
                return o.toString();
            } catch (Exception e) {
                // Fallback string with the same three keys, so decode can read it back.
                return "{\"theme\":\"" + themeId + "\",\"customAccent\":" + customAccent
                    + ",\"accent\":\"" + accent + "\"}";
            }
        }

        public ThemePalette palette() {
            if (customAccent) return ThemePalette.withCustomAccent(themeId, accent);
            return ThemePalette.byId(themeId);
        }

        /**
         * Accents are compared case-insensitively, so "#ABCDEF" and "#abcdef" count as the same
         * state.
         */
        public boolean sameAs(State o) {
            return o != null
                && themeId.equals(o.themeId)
                && customAccent == o.customAccent
                && accent.equalsIgnoreCase(o.accent);
        }
    }

    public interface Callback {
        void onDone(boolean changed, String error);
    }

    private ThemeStore() {
    }

    public static void init(Context ctx) {
        // Falls back to State.defaults() when nothing is stored or the stored JSON cannot be
        // decoded.
        Palette.setCurrent(load(ctx).palette());
    }

    public static State load(Context ctx) {
        State s = decode(Prefs.themeJson(ctx.getApplicationContext()));
        return s != null ? s : State.defaults();
    }

    public static void saveLocal(Context ctx, State st) {
        Prefs.setThemeJson(ctx.getApplicationContext(), st.encode());
        Palette.setCurrent(st.palette());
    }

    public static void save(Context ctx, State st) {
        // Local save happens first so the palette changes even when the push cannot run or fails.
        saveLocal(ctx, st);
        pushQuietly(ctx.getApplicationContext(), st);
    }

    private static void pushQuietly(Context app, State st) {
        String cookie = Prefs.cookie(app);
        // Without a login cookie nothing is pushed and only the local copy changes.
        if (cookie == null || cookie.isEmpty()) return;
        Tasks.run(new Tasks.Job<Boolean>() {
            @Override
            public Boolean run() throws IOException, JSONException {
                return push(app, st, cookie);
            }
        }, new Tasks.Done<Boolean>() {
            @Override
            public void onDone(Boolean ok, Exception error) {
                // 写失败不影响本地状态
            }
        });
    }

    /** 拉取云端，与磁盘本地比对；无云端数据则用本地上推。 */
    public static void syncFromCloud(Context ctx, final Callback cb) {
        final Context app = ctx.getApplicationContext();
        // The local state is captured before the fetch and compared with the cloud state when it
        // returns.
        final State local = load(app);
        String cookie = Prefs.cookie(app);
        if (cookie == null || cookie.isEmpty()) {
            if (cb != null) cb.onDone(false, "未登录");
            return;
        }
        Tasks.run(new Tasks.Job<State>() {
            @Override
            public State run() throws IOException, JSONException {
                Http.Res r = Http.postForm(
                    API, Http.form("action", "pull"), cookie);
                if (!r.isOk()) throw new IOException("HTTP " + r.code);
                JSONObject resp = new JSONObject(r.body);
                if (!resp.optBoolean("success", false))
                    throw new IllegalStateException(resp.optString("message", "同步失败"));
                JSONObject data = resp.optJSONObject("data");
                // No data object counts as no cloud state, which leads to pushing the local one.
                if (data == null) return null;
                String appTheme = data.optString(APP_KEY, "");
                if (!appTheme.isEmpty()) {
                    State fromApp = decode(appTheme);
                    // An app-key value that does not decode falls through to the site key, which
                    // gives only a theme id with the default accent.
                    if (fromApp != null) return fromApp;
                }
                String siteTheme = data.optString(SITE_KEY, "");
                if (ThemePalette.isKnownId(siteTheme)) {
                    return new State(siteTheme, false, null);
                }
                return null;
            }
        }, new Tasks.Done<State>() {
            @Override
            public void onDone(State cloud, Exception error) {
                if (error != null) {
                    if (cb != null) cb.onDone(false, error.getMessage());
                    return;
                }
                // Without cloud data, the local state is pushed up. The callback then reports
                // changed = false, with any push error or refusal.
                if (cloud == null) {
                    Tasks.run(new Tasks.Job<Boolean>() {
                        @Override
                        public Boolean run() throws IOException, JSONException {
                            return push(app, local, cookie);
                        }
                    }, new Tasks.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean ok, Exception err) {
                            if (cb != null) cb.onDone(false, err != null ? err.getMessage()
                                : Boolean.TRUE.equals(ok) ? null : "同步失败");
                        }
                    });
                    return;
                }
                // On a difference the cloud state overwrites local storage and the current
                // palette, and changed is true.
                boolean changed = !cloud.sameAs(local);
                if (changed) saveLocal(app, cloud);
                if (cb != null) cb.onDone(changed, null);
            }
        });
    }

    public static boolean pushToCloud(Context app, State st, String cookie) throws IOException, JSONException {
        return push(app, st, cookie);
    }

    /**
     * Sends the full encoded state under APP_KEY and the bare theme id under SITE_KEY in one form
     * field.
     */
    private static boolean push(Context app, State st, String cookie) throws IOException, JSONException {
        JSONObject data = new JSONObject();
        data.put(APP_KEY, st.encode());
        data.put(SITE_KEY, st.themeId);
        Http.Res r = Http.postForm(API, Http.form(
            "action", "push",
            "data", data.toString()
        ), cookie);
        // Unlike the pull, a non-OK status returns false instead of throwing; true needs both an
        // OK status and success true.
        if (!r.isOk()) return false;
        return new JSONObject(r.body).optBoolean("success", false);
    }

    public static State decode(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            String themeId = o.optString("theme", "cyber");
            boolean custom = o.optBoolean("customAccent", false);
            String accent = o.optString("accent", "");
            // Rejects only when the theme is unknown and no accent is given; e.g.
            // {"theme":"x","accent":"#112233"} passes here and the constructor turns the id into
            // "cyber".
            if (!ThemePalette.isKnownId(themeId) && accent.isEmpty()) return null;
            return new State(themeId, custom, accent);
        } catch (Exception e) {
            return null;
        }
    }

    public static String normalizeAccent(String hex) {
        return normalize(hex);
    }

    private static String normalize(String hex) {
        // Invalid input gives a fixed default accent; valid input is parsed and re-formatted by
        // ThemePalette.
        if (!ThemePalette.isValidHex(hex)) return "#22d3ee";
        return ThemePalette.toHex(ThemePalette.parseHex(hex));
    }
}
