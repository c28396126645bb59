package com.lanmelia.app.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 更新记录：站点的 changelog.json（接口 + 本地缓存），新版本在前。 */
public final class ChangelogStore {

    private static final String URL = "https://site.example/changelog.json";

    private ChangelogStore() {}

    public static final class Entry {
        public final String version;
        public final String date;
        private final List<String> notes;

        public Entry(String version, String date, List<String> notes) {
            this.version = version;
            this.date = date;
            this.notes = notes;
        }

        public List<String> noteLines() {
            return notes;
        }
    }

    public interface Callback {
        void onDone(List<Entry> entries, boolean fromCache, String error);
    }

    /**
     * Calls back once: a network result gives (entries, false, null); a failure gives the cached
     * entries with fromCache true, or an empty list, together with the error.
     */
    public static void load(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        Tasks.run(new Tasks.Job<List<Entry>>() {
            @Override
            public List<Entry> run() throws IOException, JSONException {
                Http.Res r = Http.get(URL);
                if (!r.isOk()) throw new IOException("HTTP " + r.code);
                List<Entry> entries = parse(r.body);
                // Saved only after it parsed, so a bad reply never replaces a good cache.
                Prefs.saveChangelogCache(app, r.body);
                return entries;
            }
        }, new Tasks.Done<List<Entry>>() {
            @Override
            public void onDone(List<Entry> result, Exception error) {
                if (error == null) {
                    cb.onDone(result, false, null);
                    return;
                }
                List<Entry> cached = Collections.emptyList();
                String body = Prefs.changelogCache(app);
                try {
                    if (body != null && !body.isEmpty()) cached = parse(body);
                } catch (JSONException e) {
                    // A corrupt cache counts as no cache.
                }
                cb.onDone(cached, !cached.isEmpty(), "更新记录加载失败，检查一下网络");
            }
        });
    }

    private static List<Entry> parse(String body) throws JSONException {
        JSONArray arr = new JSONObject(body).getJSONArray("versions");
        ArrayList<Entry> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            ArrayList<String> notes = new ArrayList<>();
            JSONArray n = o.optJSONArray("notes");
            for (int k = 0; n != null && k < n.length(); k++) {
                String line = n.optString(k, "").trim();
                if (!line.isEmpty()) notes.add(line);
            }
            out.add(new Entry(o.optString("version", ""), o.optString("date", ""), notes));
        }
        return out;
    }
}
