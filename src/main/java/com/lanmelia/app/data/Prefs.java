/*
 * Stores app state in one private SharedPreferences file: the device id, login cookie and user
 * JSON, the chosen class, default-class and theme JSON, an update-ignore marker, and cached JSON
 * payloads with per-class save times. Every accessor reaches the file through the application
 * context, so any Context works. Writes use apply, which makes the new value readable at once and
 * saves it to disk later. Reads fall back to "", null, 0 or DEFAULT_CLASS when a key was never written,
 * and the chosen class code is always checked against CLASSES.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.UUID;

/** 本地存储：Cookie、当前用户、当前班级等。 */
public final class Prefs {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CLASS = "class_code";
    private static final String KEY_COOKIE = "user_cookie";
    private static final String KEY_USER = "user_json";
    private static final String KEY_DEFAULT_CLASS = "lanmelia_default_class";
    private static final String KEY_THEME = "lanmelia_app_theme";
    private static final String KEY_IGNORED_VERSION = "ignored_update_version";
    private static final String KEY_IGNORED_DATE = "ignored_update_date";
    private static final String KEY_CACHE_PREFIX = "cache_";
    private static final String KEY_CACHE_TIME_PREFIX = "cache_time_";
    private static final String KEY_CHANGELOG = "changelog_cache";

    /**
     * Fallback wherever a stored or given class code is not listed in CLASSES, so it has to appear
     * there.
     */
    public static final String DEFAULT_CLASS = "wcq";
    /** wcq: 25信安3 / xy: 25云计算3 / zl: 25食品检测2 / wqq: 25云计算1 / lst: 25云计算2 */
    public static final String[][] CLASSES = {
            {"wcq", "25信安3班"},
            {"xy",  "25云计算3班"},
            {"zl",  "25食品检测2班"},
            {"wqq", "25云计算1班"},
            {"lst", "25云计算2班"},
    };

    private static final String FILE = "lanmelia_prefs";

    private Prefs() { }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Made lazily on first call as a random UUID with its dashes removed (32 hex chars), then
     * returned unchanged from then on.
     */
    public static String deviceId(Context c) {
        SharedPreferences p = sp(c);
        String id = p.getString(KEY_DEVICE_ID, "");
        if (id != null && !id.isEmpty()) {
            return id;
        }
        String next = UUID.randomUUID().toString().replace("-", "");
        p.edit().putString(KEY_DEVICE_ID, next).apply();
        return next;
    }

    public static String cookie(Context c) {
        return sp(c).getString(KEY_COOKIE, "");
    }

    /**
     * A null cookie is stored as "", so cookie() returns "" rather than null both before login and
     * after this call.
     */
    public static void setCookie(Context c, String cookie) {
        sp(c).edit().putString(KEY_COOKIE, cookie == null ? "" : cookie).apply();
    }

    /**
     * Removes only the cookie and the user JSON. The class choice, caches and last-me entries
     * stay.
     */
    public static void clearUser(Context c) {
        sp(c).edit().remove(KEY_COOKIE).remove(KEY_USER).apply();
    }

    /**
     * Returns null until setUserJson has stored something.
     */
    public static String userJson(Context c) {
        return sp(c).getString(KEY_USER, null);
    }

    public static void setUserJson(Context c, String json) {
        sp(c).edit().putString(KEY_USER, json).apply();
    }

    /**
     * Codes are checked both on read and on write, so an unknown value such as "abc" always comes
     * back as DEFAULT_CLASS.
     */
    public static String classCode(Context c) {
        String v = sp(c).getString(KEY_CLASS, DEFAULT_CLASS);
        return isKnownClass(v) ? v : DEFAULT_CLASS;
    }

    public static void setClassCode(Context c, String code) {
        sp(c).edit().putString(KEY_CLASS, isKnownClass(code) ? code : DEFAULT_CLASS).apply();
    }

    /**
     * An exact, case-sensitive scan of the first column.
     */
    public static boolean isKnownClass(String code) {
        if (code == null) {
            return false;
        }
        for (String[] row : CLASSES) {
            if (row[0].equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown code is returned as it is, and a null code gives "".
     */
    public static String className(String code) {
        for (String[] row : CLASSES) {
            if (row[0].equals(code)) {
                return row[1];
            }
        }
        return code == null ? "" : code;
    }

    /**
     * The Context is not used, and the call gives the same result as className(code).
     */
    public static String className(Context c, String code) {
        return className(code);
    }

    public static String className(Context c) {
        return className(c, classCode(c));
    }

    private static final String KEY_LAST_ME_AT = "last_me_at";
    private static final String KEY_LAST_ME_COOKIE = "last_me_cookie";

    public static long lastMeAt(Context c) {
        return sp(c).getLong(KEY_LAST_ME_AT, 0L);
    }

    public static String lastMeCookie(Context c) {
        return sp(c).getString(KEY_LAST_ME_COOKIE, "");
    }

    /**
     * Saves the current time and the cookie in one edit, so lastMeAt and lastMeCookie always
     * describe the same moment.
     */
    public static void setLastMe(Context c, String cookie) {
        sp(c).edit().putLong(KEY_LAST_ME_AT, System.currentTimeMillis()).putString(KEY_LAST_ME_COOKIE, cookie == null ? "" : cookie).apply();
    }

    public static String defaultClassJson(Context c) {
        return sp(c).getString(KEY_DEFAULT_CLASS, null);
    }

    public static void setDefaultClassJson(Context c, String json) {
        sp(c).edit().putString(KEY_DEFAULT_CLASS, json).apply();
    }

    public static String themeJson(Context c) {
        return sp(c).getString(KEY_THEME, null);
    }

    public static void setThemeJson(Context c, String json) {
        sp(c).edit().putString(KEY_THEME, json).apply();
    }

    /**
     * True only when the stored version matches and today() equals the day ignoreUpdate was
     * called, so the ignore ends by itself the next day. A null or empty version is never ignored.
     */
    public static boolean isUpdateIgnoredToday(Context c, String version) {
        if (version == null || version.isEmpty()) return false;
        SharedPreferences p = sp(c);
        return version.equals(p.getString(KEY_IGNORED_VERSION, "")) && today().equals(p.getString(KEY_IGNORED_DATE, ""));
    }

    public static void ignoreUpdate(Context c, String version) {
        sp(c).edit().putString(KEY_IGNORED_VERSION, version == null ? "" : version).putString(KEY_IGNORED_DATE, today()).apply();
    }

    public static String changelogCache(Context c) {
        return sp(c).getString(KEY_CHANGELOG, null);
    }

    public static void saveChangelogCache(Context c, String json) {
        sp(c).edit().putString(KEY_CHANGELOG, json).apply();
    }

    /**
     * Kept under the fixed key "cache_classes", with no timestamp, unlike the per-class course
     * caches.
     */
    public static String classListCache(Context c) {
        return sp(c).getString("cache_classes", null);
    }

    public static void saveClassListCache(Context c, String json) {
        sp(c).edit().putString("cache_classes", json).apply();
    }

    public static String linksCache(Context c) {
        return sp(c).getString("cache_links", null);
    }

    public static void saveLinksCache(Context c, String json) {
        sp(c).edit().putString("cache_links", json).apply();
    }

    /**
     * Keyed by ClassChoice.cacheKey(). The matching save time reads 0 until the first save.
     */
    public static String coursesCache(Context c, String cacheKey) {
        return sp(c).getString(KEY_CACHE_PREFIX + cacheKey, null);
    }

    public static long coursesCacheTime(Context c, String cacheKey) {
        return sp(c).getLong(KEY_CACHE_TIME_PREFIX + cacheKey, 0L);
    }

    /**
     * The JSON and its time are written in one edit, so they stay in step.
     */
    public static void saveCoursesCache(Context c, String cacheKey, String json) {
        sp(c).edit().putString(KEY_CACHE_PREFIX + cacheKey, json).putLong(KEY_CACHE_TIME_PREFIX + cacheKey, System.currentTimeMillis()).apply();
    }

    /**
     * Builds the local date as year-month-day without zero padding. Calendar.MONTH starts at 0,
     * hence the +1. The string is compared only for equality.
     */
    private static String today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
    }
}
