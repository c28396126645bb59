package com.lanmelia.app.logic;

import java.util.Locale;

/**
 * What kind of screen a tapped link should open, decided from its URL and title.
 */
public final class LinkRouter {

    public static final int COURSE = 1;
    public static final int CLASS_LIST = 2;
    public static final int FILES = 3;
    public static final int TOOLS = 4;
    public static final int COMMENTS = 5;
    public static final int DOWNLOAD = 6;
    public static final int READER = 7;

    private LinkRouter() {
    }

    /** A classified destination: which screen, plus the data that screen needs. */
    public static final class Target {
        public final int kind;
        public final String classCode;
        public final String url;
        public final boolean interactive;
        public final String title;

        public Target(int kind, String classCode, String url, boolean interactive, String title) {
            this.kind = kind;
            this.classCode = classCode;
            this.url = url;
            this.interactive = interactive;
            this.title = title;
        }
    }

    /** Resolve where a tapped link should open. */
    public static Target route(String title, String url) {
        String t = title == null ? "" : title;
        String u = url == null ? "" : url.trim();
        // Matching uses the lower-cased copy, while the Target keeps the original-case URL.
        String lu = u.toLowerCase(Locale.US);
        String lt = t.toLowerCase(Locale.US);

        // The check order sets precedence: class page, class list, comments, files, tools,
        // download, then reader. A tools URL that is also downloadable routes as TOOLS.
        String code = classCodeOf(lu);
        if (code != null) {
            return new Target(COURSE, code, u, false, t);
        }
        if (t.contains("\u5168\u73ed\u8bfe\u8868")
                || lu.contains("\u5168\u73ed\u8bfe\u8868") || lu.contains("allclasses")
                || lu.contains("all_classes") || lu.contains("classes.php")) {
            return new Target(CLASS_LIST, null, u, false, t);
        }
        // "comment" matches anywhere in the URL, query string included.
        if (t.contains("\u7559\u8a00") || lu.contains("comment")) {
            return new Target(COMMENTS, null, u, false, t);
        }
        if (lu.contains("/wenjian") || t.contains("\u6587\u4ef6\u4f20\u8f93")
                || t.contains("\u6587\u4ef6\u4e0a\u4f20")) {
            return new Target(FILES, null, u, false, t);
        }
        if (lu.contains("/ttools") || lt.contains("\u5de5\u5177\u7bb1")
                || lu.contains("toolbox") || lu.contains("tools/")) {
            return new Target(TOOLS, null, u, false, t);
        }
        if (Urls.isDownloadable(lu)) {
            return new Target(DOWNLOAD, null, u, false, t);
        }
        boolean interactive = isInteractive(lu);
        return new Target(READER, null, u, interactive, t);
    }

    /** True for tool pages and for pages on other sites. */
    public static boolean isInteractive(String lowercaseUrl) {
        // The input is lower-cased again, so mixed-case callers still match.
        String u = lowercaseUrl == null ? "" : lowercaseUrl.toLowerCase(Locale.US);
        if (u.contains("/ttools") || u.contains("toolbox") || u.contains("tools/")) {
            return true;
        }
        String origin = Urls.origin(u);
        // When Urls.origin returns null, the link counts as not interactive.
        return origin != null && !origin.contains("timetable.example");
    }

    private static final String PAGES = "pages/";

    /**
     * Extract a same-site class page code ("wcq" from "/pages/wcq/index.html"), or
     * null. The known codes are matched together with the character that follows
     * them, because a bare prefix test would accept a longer name that merely starts
     * with a known code.
     */
    public static String classCodeOf(String lowercaseUrl) {
        if (lowercaseUrl == null || lowercaseUrl.isEmpty()) return null;
        // Only the first "pages/" occurrence is examined.
        int at = lowercaseUrl.indexOf(PAGES);
        if (at < 0) return null;
        int codeStart = at + PAGES.length();
        for (String[] known : KNOWN) {
            String code = known[0];
            if (!lowercaseUrl.startsWith(code, codeStart)) continue;
            int codeEnd = codeStart + code.length();
            // A code that ends the URL counts as a match.
            if (codeEnd >= lowercaseUrl.length()) return code;
            char next = lowercaseUrl.charAt(codeEnd);
            // "pages/xy/" yields "xy", but "pages/xyz/" yields nothing. Because a delimiter is
            // required, the order of KNOWN does not matter.
            if (next == '/' || next == '.' || next == '?' || next == '#'
                    || next == '"' || next == '\'' || next == ' ') {
                return code;
            }
        }
        return null;
    }

    /** Known class page codes and their class names. */
    private static final String[][] KNOWN = {
            {"wcq", "25\u4fe1\u5b893\u73ed"},
            {"xy", "25\u4e91\u8ba1\u7b973\u73ed"},
            {"zl", "25\u98df\u54c1\u68c0\u6d4b2\u73ed"},
            {"wqq", "25\u4e91\u8ba1\u7b971\u73ed"},
            {"lst", "25\u4e91\u8ba1\u7b972\u73ed"}
    };
}
