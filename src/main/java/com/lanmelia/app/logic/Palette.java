package com.lanmelia.app.logic;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central place the shell asks "what colour now?".
 *
 * Two concerns live here:
 *  - the current theme, with listeners told when it changes;
 *  - course colours, derived from a hash of the course name so every card for the
 *    same course has the same colour, with no stored assignment.
 */
public final class Palette {

    /** Card colours; each course name maps to one of them. */
    public static final int[] COURSE_COLORS = new int[]{
            0xFFF8718D, 0xFFA78BFA, 0xFF60A5FA, 0xFF5EEAD4, 0xFFFBBF24,
            0xFF4ADE80, 0xFFF472B6, 0xFF38BDF8, 0xFFFB923C, 0xFF818CF8
    };

    private static final CopyOnWriteArrayList<OnChange> LISTENERS = new CopyOnWriteArrayList<OnChange>();
    /**
     * This is set at class load. Being volatile, a change is seen by readers on other threads.
     */
    private static volatile ThemePalette current = ThemePalette.byId("cyber");

    private Palette() {
    }

    public static ThemePalette current() {
        return current;
    }

    public static void setCurrent(ThemePalette palette) {
        // Setting an equal theme notifies nobody.
        if (palette == null || palette.equals(current)) return;
        current = palette;
        // The copy-on-write list iterates a snapshot, so listeners may add or remove themselves in
        // the callback. One that throws does not stop the rest.
        for (OnChange c : LISTENERS) {
            try {
                c.onThemeChanged(palette);
            } catch (Throwable ignore) {
            }
        }
    }

    public static void addListener(OnChange l) {
        // Duplicates are ignored, so each listener is called once per change.
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(OnChange l) {
        LISTENERS.remove(l);
    }

    /** Stable colour for a course name. Same name, same colour, every week. */
    public static int colorFor(String courseName) {
        return COURSE_COLORS[indexFor(courseName)];
    }

    /** Legible ink (dark or light) for a course card, so text/icons stay readable on any swatch. */
    public static int onCourse(String courseName) {
        return ThemePalette.onColorFor(colorFor(courseName));
    }

    public static int onCourse(int swatch) {
        return ThemePalette.onColorFor(swatch);
    }

    public static int indexFor(String courseName) {
        String name = courseName == null ? "" : courseName;
        // The hash is often negative, so % could give a negative index; floorMod cannot. For
        // example, floorMod(-3, 10) is 7.
        return Math.floorMod(hash(name), COURSE_COLORS.length);
    }

    private static int hash(String s) {
        // FNV-1a.
        final int offset = 0x811C9DC5;
        final int prime = 0x01000193;
        int h = offset;
        for (int i = 0; i < s.length(); i++) {
            // This hashes UTF-16 chars, not bytes. Changing the hash or the colour count recolours
            // every course.
            h ^= s.charAt(i);
            h *= prime;
        }
        return h;
    }

    public interface OnChange {
        void onThemeChanged(ThemePalette palette);
    }
}
