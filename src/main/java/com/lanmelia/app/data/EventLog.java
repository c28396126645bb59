/*
 * Reports app events as JSON posts to an event-log endpoint. The log overloads and logSync drop
 * events outside ALLOWED and build the body with buildBody. buildBody cuts long messages, trims
 * the account and strips sensitive keys from detail through scrub. sendBody then posts the body,
 * in a background job for log or on the calling thread for logSync. The section and classSwitched
 * helpers build a detail object from appInfo plus page fields and send it as a section_use event.
 * Failures along the way are swallowed.
 */
package com.lanmelia.app.data;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * 轻量事件日志：只上报白名单内的事件，detail 中含敏感字样（密码/验证码/token/cookie 等）的键会被过滤。
 * 任何失败一律静默（不影响业务、不弹错）。
 */
public final class EventLog {

    /** 尚未选班级时的占位名称。 */
    public static final String CLASS_UNSET = "未设置";

    private static final String API = "https://app.example/api/event_log.php";
    /**
     * Connect and read timeouts in milliseconds, passed to every post made by sendBody.
     */
    private static final int CONNECT_MS = 4000;
    private static final int READ_MS = 5000;

    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "app_start", "app_crash",
            "register_submit", "register_fail", "register_ok",
            "login_submit", "login_fail", "login_ok",
            "send_code_submit", "send_code_fail", "send_code_ok",
            "page_error", "net_error", "comment_submit", "comment_fail", "section_use"));

    /** JSON 中任一键含以下子串（忽略大小写）即整段丢弃该键，禁止落入日志。 */
    private static final String[] FORBIDDEN_KEYS = {
            "password", "passwd", "pwd", "code", "verify_code", "token", "cookie"};

    private EventLog() {}

    /** 直接发送一条已构造好的请求体（同步，失败静默）。 */
    public static void logLine(String line) {
        // The body is sent exactly as given, without the ALLOWED check or scrub, on the calling
        // thread.
        sendBody(line);
    }

    private static boolean isNameChar(char c) {
        if (c >= '0' && c <= '9') return true;
        if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') return true;
        if (c == '_') return true;
        // Besides ASCII letters, digits and underscore, CJK ideographs in the basic and Extension
        // A blocks count as name characters; emoji and other symbols do not.
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF);
    }

    private static boolean isForbidden(String key) {
        // Matching is a case-insensitive substring test, e.g. "userPassword" lowercases to
        // "userpassword" and is dropped.
        String k = key.toLowerCase(Locale.US);
        for (String bad : FORBIDDEN_KEYS) {
            if (k.contains(bad)) return true;
        }
        return false;
    }

    private static String classLabel(String s) {
        String t = s == null ? "" : s.trim();
        return t.isEmpty() ? CLASS_UNSET : t;
    }

    private static void sendBody(String body) {
        try {
            Http.postJson(API, body, null, CONNECT_MS, READ_MS);
        } catch (Throwable ignored) {
            // silent
        }
    }

    private static String buildBody(String event, boolean ok, String message, String account, JSONObject detail) {
        try {
            JSONObject o = new JSONObject();
            o.put("source", "app");
            o.put("event", event);
            o.put("ok", ok);
            if (message != null && !message.isEmpty()) {
                // E.g. a 500-char message is cut to its first 300 chars plus an ellipsis, 301 in
                // all.
                String m = message.length() > 300 ? message.substring(0, 300) + "…" : message;
                o.put("message", m);
            }
            if (account != null && !account.trim().isEmpty()) o.put("account", account.trim());
            if (detail != null && detail.length() > 0) o.put("detail", scrub(detail));
            return o.toString();
        } catch (Throwable ignored) {
            // A null body makes log and logSync return without sending anything.
            return null;
        }
    }

    /** 记录一条事件（后台执行，任何异常静默）。 */
    public static void log(String event) {
        log(event, true, null, null, null);
    }

    public static void log(String event, boolean ok, String message) {
        log(event, ok, message, null, null);
    }

    public static void log(String event, boolean ok, String message, String account) {
        log(event, ok, message, account, null);
    }

    public static void log(String event, boolean ok, String message, String account, JSONObject detail) {
        // Events outside ALLOWED return here, before any body is built.
        if (!ALLOWED.contains(event)) return;
        final String body = buildBody(event, ok, message, account, detail);
        if (body == null) return;
        // The outer catch also covers Tasks.run itself failing, so logging never throws into the
        // caller.
        try {
            Tasks.run(new Tasks.Job<Void>() {
                @Override
                public Void run() {
                    sendBody(body);
                    return null;
                }
            }, new Tasks.Done<Void>() {
                @Override
                public void onDone(Void r, Exception e) { /* silent */ }
            });
        } catch (Throwable ignored) {
            // silent
        }
    }

    /** 同步发送（不经后台任务，在当前线程执行）。 */
    public static void logSync(String event, boolean ok, String message, JSONObject detail) {
        if (!ALLOWED.contains(event)) return;
        String body = buildBody(event, ok, message, null, detail);
        if (body == null) return;
        sendBody(body);
    }

    /** JSON-safe 应用版本信息（versionName/versionCode），供 detail 合并。 */
    public static JSONObject appInfo(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            o.put("version", UpdateChecker.currentVersionName(ctx));
            o.put("versionCode", UpdateChecker.currentVersionCode(ctx));
        } catch (Throwable ignored) {}
        return o;
    }

    /** 打开板块，后台上报。 */
    public static void section(Context ctx, String section) {
        String s = cleanSectionName(section);
        if (s.isEmpty()) return;
        JSONObject o = appInfo(ctx);
        try {
            o.put("section", s);
            o.put("source_page", "app");
        } catch (Throwable ignored) {}
        log("section_use", true, "进入板块 " + s, null, o);
    }

    /**
     * 课表：切换班级上报。
     * 班级名为 null 或全空时丢弃。
     */
    public static void classSwitched(Context ctx, String name, String source, String from) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return;
        JSONObject o = appInfo(ctx);
        try {
            o.put("section", "课表");
            o.put("source_page", "app");
            o.put("class_name", n);
            o.put("page", "切换班级");
            // source and from are added only when non-blank, and then trimmed.
            if (source != null && !source.trim().isEmpty()) o.put("class_source", source.trim());
            if (from != null && !from.trim().isEmpty()) o.put("from", from.trim());
        } catch (Throwable ignored) {}
        log("section_use", true, "切换班级 → " + n, null, o);
    }

    /**
     * 打开板块并附带班级名与页面信息，后台上报。
     */
    public static void section(Context ctx, String section, String className, String page) {
        String s = cleanSectionName(section);
        if (s.isEmpty()) return;
        // A null or blank className is reported as the CLASS_UNSET placeholder rather than
        // dropped, unlike in classSwitched.
        String n = classLabel(className);
        JSONObject o = appInfo(ctx);
        try {
            o.put("section", s);
            o.put("source_page", "app");
            o.put("class_name", n);
            if (page != null && !page.trim().isEmpty()) o.put("page", page.trim());
        } catch (Throwable ignored) {}
        log("section_use", true, "进入板块 " + s + "（" + n + "）", null, o);
    }

    /** 去掉板块开头 emoji/空白，只保留干净名称；结果为空时返回原文（trim）。 */
    public static String cleanSectionName(String section) {
        if (section == null) return "";
        String t = section.trim();
        int i = 0;
        while (i < t.length() && !isNameChar(t.charAt(i))) i++;
        String c = t.substring(i).trim();
        return c.isEmpty() ? section.trim() : c;
    }

    /** 递归过滤敏感字段（含嵌套 detail）后再发送。 */
    private static JSONObject scrub(JSONObject o) {
        JSONObject out = new JSONObject();
        try {
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (isForbidden(k)) continue;
                Object v = o.opt(k);
                // Only nested JSONObject values are filtered recursively; other values are copied
                // unchanged.
                if (v instanceof JSONObject) {
                    out.put(k, scrub((JSONObject) v));
                } else {
                    out.put(k, v);
                }
            }
        } catch (Throwable ignored) {}
        // A failure partway keeps the keys copied so far.
        return out;
    }
}
