package com.lanmelia.app.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the class timetables the user can load.
 *
 * Two kinds of entry exist, and they live under different roots:
 *
 *  - A curated preset, identified by a plain class code; its timetable is
 *    pages/{code}/courses.json.
 *  - A full-campus entry, identified by its file path under the full-class folder.
 *
 * Full-campus entries carry a grade; presets have none.
 */
public final class ClassChoice {

    public static final int KIND_PRESET = 1;
    public static final int KIND_FULL = 2;

    public static final String PAGES_ROOT = "https://timetable.example/pages/";
    public static final String FULL_ROOT = "https://timetable.example/\u5168\u73ed\u6587\u4ef6\u5939/";

    public final int kind;
    /** Preset code; empty for full-campus entries. */
    public final String code;
    /** Path in the full-class folder; empty for presets. */
    public final String filepath;
    public final String name;
    public final String college;
    /** Entry cohort as labelled, e.g. "2025". Empty for presets. */
    public final String grade;

    private ClassChoice(int kind, String code, String filepath, String name, String college, String grade) {
        this.kind = kind;
        // The code and filepath are not trimmed, unlike the other fields, so key(), url() and
        // cacheKey() use them exactly as given.
        this.code = code == null ? "" : code;
        this.filepath = filepath == null ? "" : filepath;
        this.name = safe(name);
        this.college = safe(college);
        this.grade = safe(grade);
    }

    public static ClassChoice full(String filepath, String name, String college, String grade) {
        return new ClassChoice(KIND_FULL, "", filepath, name, college, grade);
    }

    public static ClassChoice preset(String code, String name) {
        return new ClassChoice(KIND_PRESET, code, "", name, "", "");
    }

    /**
     * Sort so four-character grades (years) come first, newest first, and the
     * other grades after them.
     */
    public static int compareGradeDesc(String a, String b) {
        // A "year" is anything exactly four characters long, untrimmed. "2025 " falls in the other
        // tier.
        boolean aYear = a != null && a.length() == 4;
        boolean bYear = b != null && b.length() == 4;
        if (aYear != bYear) {
            // The year tier sorts ahead of the other tier.
            return aYear ? -1 : 1;
        }
        if (b == null) return 1;
        // Within a tier, reversed string order puts "2025" before "2024".
        return b.compareTo(a);
    }

    /** Stable identity, used to tell one selection from another. */
    public String key() {
        // The prefix keeps a preset and a full-campus entry with the same text from comparing
        // equal.
        return (kind == KIND_PRESET ? "preset:" : "full:")
                + (kind == KIND_PRESET ? code : filepath);
    }

    /** True when this is the same timetable. */
    public boolean sameAs(ClassChoice other) {
        return other != null && key().equals(other.key());
    }

    /** Timetable URL. */
    public String url() {
        if (kind == KIND_PRESET) {
            // Preset codes are appended unencoded. Only full-campus paths go through
            // Urls.encodePath.
            return PAGES_ROOT + code + "/courses.json";
        }
        return FULL_ROOT + Urls.encodePath(filepath);
    }

    /** Filesystem-safe cache key, distinct from the raw URL. */
    public String cacheKey() {
        if (kind == KIND_PRESET) {
            return code;
        }
        // The hash gives a fixed-form name whatever slashes or characters the path holds. "cls_"
        // keeps it apart from raw preset codes.
        return "cls_" + Urls.md5(filepath);
    }

    /** Human description: college and grade, separated by a dot. */
    public String subtitle() {
        StringBuilder sb = new StringBuilder();
        if (!college.isEmpty()) sb.append(college);
        String g = gradeLabel();
        if (!g.isEmpty()) {
            // The separator is added only when both parts exist. A college with no grade yields
            // just the college.
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(g);
        }
        return sb.toString();
    }

    /** A bare source word for badges. */
    public String sourceShort() {
        return kind == KIND_PRESET ? "\u7cbe\u9009" : "\u5168\u73ed";
    }

    /** Cohort as the way it is written on campus: 2025 -> 25级. */
    public String gradeLabel() {
        return gradeLabel(grade);
    }

    public static String gradeLabel(String grade) {
        if (grade == null) return "";
        String g = grade.trim();
        // Only "20xx" values are shortened, so "2025" becomes "25" plus the suffix. "1999" or "25"
        // come back trimmed and otherwise unchanged.
        if (g.length() == 4 && g.startsWith("20")) {
            return g.substring(2) + "\u7ea7";
        }
        return g;
    }

    public boolean isPreset() {
        return kind == KIND_PRESET;
    }

    public String sourceLine() {
        return isPreset() ? "\u7ad9\u957f\u7cbe\u9009\u7684\u5e38\u7528\u73ed\u7ea7" : "\u5168\u6821\u73ed\u7ea7";
    }

    /** Build a list of presets from preset codes and names, skipping junk. */
    public static List<ClassChoice> presets(String[][] rows) {
        List<ClassChoice> out = new ArrayList<ClassChoice>();
        if (rows == null) return out;
        for (String[] r : rows) {
            // A row needs a non-empty code. A null name is allowed and becomes empty through
            // safe().
            if (r == null || r.length < 2 || r[0] == null || r[0].isEmpty()) continue;
            out.add(preset(r[0], r[1]));
        }
        return out;
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    @Override
    public String toString() {
        return name + "[" + key() + "]";
    }
}
