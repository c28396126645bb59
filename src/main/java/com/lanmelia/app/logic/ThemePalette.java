package com.lanmelia.app.logic;

import java.util.Arrays;
import java.util.Locale;

/**
 * One skin's colours, as opaque ARGB ints, plus the colour arithmetic the skins need.
 *
 * A skin is immutable and compared by value, so setting an equal skin again changes nothing.
 * A custom accent keeps the skin's surfaces and swaps accent, accent2, accentSoft and onAccent.
 */
public final class ThemePalette {

    private static final int INK_DARK = 0xFF111827;
    private static final int INK_LIGHT = 0xFFFFFFFF;

    /** Built-in skins; the first (cyber) is the default. Columns: bg, card, card2, line, accent,
     *  accent2, accentSoft, text, textSub, muted, faint, onAccent, swatchFrom, swatchTo. */
    public static final ThemePalette[] BUILT_IN = {
            skin("cyber", "赛博", false, 0xFF0B1020, 0xFF141B2F, 0xFF1C2540, 0xFF2A3556, 0xFF22D3EE, 0xFFA78BFA, 0xFF173C51, 0xFFE6EDF7, 0xFFB6C2D9, 0xFF8792AD, 0xFF66728F, 0xFF111827, 0xFF0B1020, 0xFF22D3EE),
            skin("light", "明亮", true, 0xFFF5F7FB, 0xFFFFFFFF, 0xFFEEF2F8, 0xFFDDE3EE, 0xFF2563EB, 0xFF7C3AED, 0xFFD8E3FB, 0xFF1E293B, 0xFF475569, 0xFF64748B, 0xFF7C8799, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF93C5FD),
            skin("dark", "暗夜", false, 0xFF121212, 0xFF1E1E1E, 0xFF2A2A2A, 0xFF363636, 0xFF8AB4F8, 0xFFC58AF9, 0xFF313945, 0xFFECECEC, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF7A7A7A, 0xFF111827, 0xFF121212, 0xFF8AB4F8),
            skin("forest", "森林", true, 0xFFF1F6F0, 0xFFFFFFFF, 0xFFE6EFE4, 0xFFD4E2D1, 0xFF15803D, 0xFF65A30D, 0xFFD5E8DC, 0xFF1C2B1F, 0xFF3F5544, 0xFF5F7463, 0xFF7A8C7E, 0xFFFFFFFF, 0xFFDCFCE7, 0xFF15803D),
            skin("sunset", "日落", true, 0xFFFFF5EE, 0xFFFFFFFF, 0xFFFFEADB, 0xFFF5D9C6, 0xFFC2410C, 0xFFDB2777, 0xFFF4DDD3, 0xFF3B1D12, 0xFF6B3F2C, 0xFF85604F, 0xFF9C7B6C, 0xFFFFFFFF, 0xFFFDBA74, 0xFFDB2777),
            skin("purple", "紫韵", false, 0xFF150F24, 0xFF1F1733, 0xFF2A2045, 0xFF3A2D5C, 0xFFC084FC, 0xFFF472B6, 0xFF3C2B57, 0xFFEEE8FB, 0xFFC6BBDF, 0xFF9A8DB8, 0xFF75689A, 0xFF111827, 0xFF2E1065, 0xFFC084FC),
            skin("sky", "晴空", true, 0xFFEFF7FF, 0xFFFFFFFF, 0xFFE0EFFE, 0xFFCFE3F7, 0xFF0369A1, 0xFF06B6D4, 0xFFD2E4EE, 0xFF0F2942, 0xFF355273, 0xFF58718F, 0xFF74899F, 0xFFFFFFFF, 0xFFE0F2FE, 0xFF38BDF8),
            skin("ocean", "深海", false, 0xFF061A2B, 0xFF0B2539, 0xFF12314A, 0xFF1B405E, 0xFF2DD4BF, 0xFF38BDF8, 0xFF114451, 0xFFE2F1F8, 0xFFAAC7D8, 0xFF7F9DB1, 0xFF5E7D90, 0xFF111827, 0xFF0C4A6E, 0xFF2DD4BF),
            skin("neon", "霓虹", false, 0xFF0A0A0F, 0xFF15151F, 0xFF1F1F2E, 0xFF2C2C40, 0xFFA3E635, 0xFFF472B6, 0xFF2F3B23, 0xFFF5F5FA, 0xFFC4C4D4, 0xFF9494AA, 0xFF6E6E85, 0xFF111827, 0xFFF472B6, 0xFFA3E635),
            skin("glass", "玻璃", true, 0xFFEEF1F6, 0xFFF9FBFE, 0xFFE9EEF5, 0xFFD8DFEA, 0xFF4F46E5, 0xFF0EA5E9, 0xFFDADAFA, 0xFF1F2433, 0xFF4A5163, 0xFF6B7285, 0xFF7D8394, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA5B4FC)
    };

    public final String id;
    public final String label;
    /** True for a light background (dark status-bar icons). */
    public final boolean light;
    public final int bg, card, card2, line, accent, accent2, accentSoft;
    public final int text, textSub, muted, faint, onAccent, swatchFrom, swatchTo;
    /** The accent as "#rrggbb". */
    public final String accentHex;
    public final boolean customAccent;

    private ThemePalette(String id, String label, boolean light, int[] c, String accentHex, boolean customAccent) {
        this.id = id;
        this.label = label;
        this.light = light;
        bg = c[0]; card = c[1]; card2 = c[2]; line = c[3]; accent = c[4]; accent2 = c[5]; accentSoft = c[6];
        text = c[7]; textSub = c[8]; muted = c[9]; faint = c[10]; onAccent = c[11]; swatchFrom = c[12]; swatchTo = c[13];
        this.accentHex = accentHex;
        this.customAccent = customAccent;
    }

    private static ThemePalette skin(String id, String label, boolean light, int... c) {
        return new ThemePalette(id, label, light, c, toHex(c[4]), false);
    }

    private int[] colors() {
        return new int[]{bg, card, card2, line, accent, accent2, accentSoft,
                text, textSub, muted, faint, onAccent, swatchFrom, swatchTo};
    }

    /** Timetable row lines. */
    public int gridLine() {
        return mix(bg, text, 0.10d);
    }

    /** Timetable column lines, fainter than the rows. */
    public int gridLineSoft() {
        return mix(bg, text, 0.05d);
    }

    /** Translucent wash over today's column. */
    public int todayTint() {
        return withAlpha(accent, light ? 20 : 26);
    }

    /** Fill of today's date box in the header. */
    public int todayFace() {
        return mix(bg, accent, 0.20d);
    }

    /** The skin with this id; unknown or null ids give cyber. */
    public static ThemePalette byId(String id) {
        for (ThemePalette p : BUILT_IN) if (p.id.equals(id)) return p;
        return BUILT_IN[0];
    }

    public static boolean isKnownId(String id) {
        for (ThemePalette p : BUILT_IN) if (p.id.equals(id)) return true;
        return false;
    }

    /** Exactly "#RRGGBB" (either case). */
    public static boolean isValidHex(String s) {
        return s != null && s.matches("#[0-9a-fA-F]{6}");
    }

    /** Opaque colour of a "#RRGGBB" string; check it with isValidHex first. */
    public static int parseHex(String s) {
        return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
    }

    /** "#rrggbb", lower case; alpha is dropped. */
    public static String toHex(int color) {
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }

    /** a at t = 0, b at t = 1, each channel (alpha too) blended linearly. */
    public static int mix(int a, int b, double t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int x = (a >>> shift) & 0xFF, y = (b >>> shift) & 0xFF;
            out |= ((int) Math.round(x + (y - x) * t) & 0xFF) << shift;
        }
        return out;
    }

    /** The colour with its alpha replaced (0..255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /** Dark or light ink, whichever has more contrast on bg. */
    public static int onColorFor(int bg) {
        double l = luminance(bg);
        return (l + 0.05d) / (luminance(INK_DARK) + 0.05d) > 1.05d / (l + 0.05d) ? INK_DARK : INK_LIGHT;
    }

    /** {accent, accent2, accentSoft} from one accent (soft over white); null when hex is not valid. */
    public static int[] deriveAccentFamily(String hex) {
        return isValidHex(hex) ? family(parseHex(hex), INK_LIGHT) : null;
    }

    /** The skin themeId with its accent family derived from hex; the plain skin when hex is not valid. */
    public static ThemePalette withCustomAccent(String themeId, String hex) {
        ThemePalette base = byId(themeId);
        if (!isValidHex(hex)) return base;
        int[] f = family(parseHex(hex), base.card);
        int[] c = base.colors();
        c[4] = f[0]; c[5] = f[1]; c[6] = f[2]; c[11] = onColorFor(f[0]);
        return new ThemePalette(base.id, base.label, base.light, c, toHex(f[0]), true);
    }

    // accent2 leans toward the accent's own ink; accentSoft is a light wash of it over card.
    private static int[] family(int accent, int card) {
        return new int[]{accent, mix(accent, onColorFor(accent), 0.3d), mix(card, accent, 0.18d)};
    }

    // Relative luminance (WCAG) of an opaque colour.
    private static double luminance(int c) {
        double sum = 0;
        double[] weight = {0.0722d, 0.7152d, 0.2126d};
        for (int i = 0; i < 3; i++) {
            double v = ((c >>> (8 * i)) & 0xFF) / 255d;
            sum += weight[i] * (v <= 0.03928d ? v / 12.92d : Math.pow((v + 0.055d) / 1.055d, 2.4d));
        }
        return sum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ThemePalette)) return false;
        ThemePalette p = (ThemePalette) o;
        return id.equals(p.id) && label.equals(p.label) && light == p.light && customAccent == p.customAccent
                && accentHex.equals(p.accentHex) && Arrays.equals(colors(), p.colors());
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + Arrays.hashCode(colors());
    }
}
