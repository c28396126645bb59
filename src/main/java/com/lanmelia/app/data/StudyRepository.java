/*
 * Supplies study links grouped by category for display. load first reports any links parsed from
 * the JSON stored in Prefs, synchronously, and then fetches the links API in the background. On
 * success the raw response body replaces the stored copy and the fresh list is delivered, so a
 * caller may be called back twice. A failed fetch is reported only when nothing was shown from the
 * stored copy. parseArray turns the API's data array into categories in first-seen order, and
 * fallback builds a fixed built-in list.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.TextClean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 分组学习链接（接口 + 本地缓存 + 内置兜底）。 */
public final class StudyRepository {

    private static final String API = "https://site.example/api/links_api.php?action=links";
    private static final String SITE = "https://site.example/";

    /**
     * Immutable link record; when built by parseArray every field is a trimmed non-null string,
     * and tag or description may be empty.
     */
    public static final class Link {
        public final String name;
        public final String description;
        public final String url;
        public final String tag;

        public Link(String name, String description, String url, String tag) {
            this.name = name;
            this.description = description;
            this.url = url;
            this.tag = tag;
        }
    }

    public static final class Category {
        public final String name;
        public final List<Link> links;

        public Category(String name, List<Link> links) {
            this.name = name;
            this.links = links;
        }
    }

    public interface Callback {
        void onDone(List<Category> categories, String error, boolean fromCache);
    }

    private StudyRepository() {
    }

    /**
     * Empty input gives the site root, absolute http(s) URLs pass through, and other paths are
     * joined to SITE with one leading slash dropped, e.g. "/pages/x/" becomes SITE + "pages/x/".
     */
    private static String absolute(String raw) {
        if (raw.isEmpty()) return SITE;
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        return SITE + (raw.startsWith("/") ? raw.substring(1) : raw);
    }

    /**
     * Builds a new outer list on each call; the inner link lists are fixed-size.
     */
    public static List<Category> fallback() {
        ArrayList<Category> out = new ArrayList<>();
        out.add(new Category("课程表", Collections.singletonList(
            new Link("25信安3班课表", "信息安全3班完整课程", SITE + "pages/wcq/", "")
        )));
        out.add(new Category("学习笔记", Arrays.asList(
            new Link("网络技术笔记", "华为网络设备命令手册", SITE + "pages/network/", ""),
            new Link("Linux命令速查", "Linux常用命令汇总", SITE + "pages/linux/", "")
        )));
        out.add(new Category("实用工具", Collections.singletonList(
            new Link("工具箱", "站内小工具合集", SITE + "ttools/", "")
        )));
        return out;
    }

    public static void load(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        // The stored copy is read on the calling thread, so the cached callback can fire before
        // load returns.
        List<Category> cached = parseQuietly(Prefs.linksCache(app));
        if (cached != null && !cached.isEmpty()) {
            cb.onDone(cached, null, true);
        }

        Tasks.run(
            new Tasks.Job<List<Category>>() {
                @Override
                public List<Category> run() throws IOException, JSONException {
                    Http.Res r = Http.get(API);
                    // HTTP failures, a false success flag and an empty result are all thrown,
                    // which routes them to the error branch of the Done below.
                    if (!r.isOk()) throw new IOException("HTTP " + r.code);
                    JSONObject resp = new JSONObject(r.body);
                    if (!resp.optBoolean("success", false))
                        throw new IOException(resp.optString("message", "接口返回失败"));
                    List<Category> categories = parseLinks(resp.optJSONArray("data"));
                    // Treating an empty list as failure keeps the stored copy from being replaced
                    // by data that shows nothing.
                    if (categories.isEmpty())
                        throw new IOException("接口没有返回任何链接");
                    // The whole response body is stored, not just the array; parseQuietly reads
                    // "data" back out of it.
                    Prefs.saveLinksCache(app, r.body);
                    return categories;
                }
            },
            new Tasks.Done<List<Category>>() {
                @Override
                public void onDone(List<Category> result, Exception error) {
                    if (error != null) {
                        // 已展示过缓存时静默失败
                        if (cached != null && !cached.isEmpty()) return;
                        // Reached only when no cached list was shown: an empty list with an error
                        // and fromCache false.
                        cb.onDone(
                            Collections.<Category>emptyList(),
                            "链接加载失败，检查一下网络", false
                        );
                        return;
                    }
                    cb.onDone(result, null, false);
                }
            }
        );
    }

    /** @param jsonArray API 的 data 数组 */
    public static List<Category> parseLinks(JSONArray jsonArray) {
        return parseArray(jsonArray);
    }

    private static List<Category> parseArray(JSONArray jsonArray) {
        // LinkedHashMap keeps categories in the order they first appear, and links stay in array
        // order within each one.
        LinkedHashMap<String, List<Link>> byCat = new LinkedHashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.optJSONObject(i);
                // Non-object entries and entries with an empty name after emoji stripping are
                // skipped.
                if (o == null) continue;
                String name = TextClean.stripEmoji(o.optString("name", "").trim());
                if (name.isEmpty()) continue;
                String cat = TextClean.stripEmoji(
                    o.optString("category_name", "").trim()
                );
                // Entries without a category are collected under one fixed catch-all name.
                if (cat.isEmpty()) cat = "其它";
                List<Link> list = byCat.get(cat);
                if (list == null) {
                    list = new ArrayList<>();
                    byCat.put(cat, list);
                }
                list.add(new Link(
                    name,
                    TextClean.stripEmoji(o.optString("description", "").trim()),
                    absolute(o.optString("url", "").trim()),
                    TextClean.stripEmoji(o.optString("tag", "").trim())
                ));
            }
        }
        ArrayList<Category> out = new ArrayList<>();
        for (Map.Entry<String, List<Link>> e : byCat.entrySet())
            out.add(new Category(e.getKey(), Collections.unmodifiableList(e.getValue())));
        return out;
    }

    /** @param envelope API 完整 JSON（含 success / data） */
    private static List<Category> parseQuietly(String envelope) {
        // Any parse failure yields null, the same as no stored copy; the success flag is not
        // checked here.
        if (envelope == null || envelope.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(envelope);
            return parseArray(root.optJSONArray("data"));
        } catch (Exception e) {
            return null;
        }
    }
}
