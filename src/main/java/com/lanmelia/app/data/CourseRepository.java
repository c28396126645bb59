/*
 * Loads a class timetable in two stages. loadUrl first hands any parseable disk cache to the
 * callback, then runs fetch as a background job that downloads courses.json, parses it, stores the
 * raw body as the new cache and reports again. The callback can therefore fire twice, cache first,
 * and a failed fetch arrives as a Result with null courses and an error text. Both load overloads
 * only work out the cache key and URL before delegating to loadUrl.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 课表加载：磁盘缓存兜底 + 远端刷新。
 * <ol>
 *   <li>有磁盘缓存时先回调缓存（fromCache=true）；</li>
 *   <li>再 Http.get 拉远端，拉到后写缓存并回调（fromCache=false）；</li>
 *   <li>远端失败时回调 error（已回调过缓存时调用方保留缓存）。</li>
 * </ol>
 */
public final class CourseRepository {

    private CourseRepository() {}

    private static final String URL_TEMPLATE = "https://app.example/pages/%s/courses.json";

    /**
     * Outcome handed to Callback; error is null on success, and the failure result built in
     * loadUrl has null courses, so hasData() is false for it.
     */
    public static final class Result {
        public final String classCode;
        public final String className;
        public final String semester;
        public final String updated;
        public final List<Course> courses;
        public final boolean fromCache;
        public final String error;

        public Result(String classCode, String className, String semester,
                      String updated, List<Course> courses,
                      boolean fromCache, String error) {
            this.classCode = classCode;
            this.className = className;
            this.semester = semester;
            this.updated = updated;
            this.courses = courses;
            this.fromCache = fromCache;
            this.error = error;
        }

        public boolean hasData() {
            return courses != null;
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    /** 按预设班级代码加载：路径由代码拼出。 */
    public static void load(Context ctx, String code, Callback cb) {
        // The code fills the %s slot and also serves as the cache key, e.g. code "A1" fetches
        // .../pages/A1/courses.json and caches under "A1".
        loadUrl(ctx, code, String.format(URL_TEMPLATE, code), cb);
    }

    /**
     * 按任意 courses.json 地址加载。
     * cacheKey 是磁盘缓存的档位标识。
     */
    public static void loadUrl(Context ctx, String cacheKey, String url, Callback cb) {
        Context app = ctx.getApplicationContext();
        Result cached = readCache(app, cacheKey);

        // The cached result is delivered synchronously on the caller's thread, before the fetch
        // job is even queued.
        if (cached != null) cb.onResult(cached);

        Tasks.run(new Tasks.Job<Result>() {
            @Override
            public Result run() throws IOException, JSONException {
                return fetch(app, cacheKey, url);
            }
        }, new Tasks.Done<Result>() {
            @Override
            public void onDone(Result r, Exception ex) {
                if (ex != null) {
                    // 远端失败也回调 error：已回调过缓存的调用方据此结束加载、保留缓存
                    cb.onResult(new Result(cacheKey, "", "", null, null,
                            false, errorMessage(ex)));
                    return;
                }
                cb.onResult(r);
            }
        });
    }

    /** 精细选择：从缓存/远端读该档课表。 */
    public static void load(Context ctx, ClassChoice choice, Callback cb) {
        // A null choice returns without the callback ever being called.
        if (choice == null) return;
        loadUrl(ctx, choice.cacheKey(), choice.url(), cb);
    }

    /** 读取磁盘缓存；没有或解析失败时返回 null。 */
    public static Result readCache(Context ctx, String cacheKey) {
        String body = Prefs.coursesCache(ctx.getApplicationContext(), cacheKey);
        // A missing or empty cache yields null, so loadUrl skips the cache callback.
        if (body == null || body.isEmpty()) return null;
        try {
            CourseParser.Data data = CourseParser.parse(body);
            return new Result(cacheKey, data.className, data.semester,
                    data.updated, data.courses, true, null);
        } catch (JSONException e) {
            // Corrupt cache counts as no cache.
            return null;
        }
    }

    private static Result fetch(Context ctx, String cacheKey, String url)
            throws IOException, JSONException {
        Http.Res r = Http.get(url);
        if (!r.isOk()) {
            throw new IOException("HTTP " + r.code);
        }
        // Parsing comes before saving, so a body that fails to parse throws JSONException and the
        // previous cache stays untouched.
        CourseParser.Data data = CourseParser.parse(r.body);
        Prefs.saveCoursesCache(ctx, cacheKey, r.body);
        return new Result(cacheKey, data.className, data.semester,
                data.updated, data.courses, false, null);
    }

    /**
     * IOExceptions keep their message, e.g. "HTTP 404" from fetch, with a network-unavailable text
     * when the message is null; any other exception, such as a JSONException, maps to a
     * parse-failure text.
     */
    private static String errorMessage(Exception e) {
        if (e instanceof IOException) {
            String msg = e.getMessage();
            return msg == null ? "网络不可用" : msg;
        }
        return "数据解析失败";
    }
}
