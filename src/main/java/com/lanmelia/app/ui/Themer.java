/*
 * Runtime skin support: applyTheme overlays the style picked by styleFor onto an Activity's theme,
 * sets the system bar icon shade, and records the current themeVersion for that Activity in
 * APPLIED. A static listener on Palette bumps themeVersion on every change, so needsRecreate
 * reports true for an Activity whose recorded version is stale. Separately, applyAccent walks a
 * view tree and swaps leftover accent, accent2 or accentSoft colors of an old palette for the
 * matching colors of the new one, covering text, hints, tint lists and background drawables. color
 * and tintBottomNav read values straight from Palette.current().
 */
package com.lanmelia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmelia.app.R;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

import java.util.WeakHashMap;

/**
 * 主题换肤的运行时支持:按皮肤 id 套 style、设置状态栏深浅,
 * 以及把 view 树里残留的旧 accent 色重映射到当前皮肤。
 *
 * APPLIED 记录每个 Activity 应用皮肤时的版本号,needsRecreate 据此判断是否需要重建。
 */
public final class Themer {
    // themeVersion:每次 Palette 变更自增
    private static volatile int themeVersion = 0;
    // APPLIED:Activity→上次应用的 themeVersion。applyTheme 记录,
    // 供 needsRecreate 判断"是否已应用当前皮肤"
    private static final WeakHashMap<Activity, Integer> APPLIED = new WeakHashMap<>();

    static {
        // Registered once, during class initialisation, so palette changes made before Themer is
        // first used are not counted; the increment runs under the APPLIED lock because volatile
        // alone does not make ++ atomic against needsRecreate's read.
        Palette.addListener(new Palette.OnChange() {
            @Override
            public void onThemeChanged(ThemePalette p) {
                // 只自增版本号,不在监听器里做任何 View 重映射
                synchronized (APPLIED) { themeVersion++; }
            }
        });
    }

    private Themer() {}

    /** 把 oldP 的 accent 色走一遍 view 树映射到 newP。无变化则跳过。 */
    public static void applyAccent(View root, ThemePalette oldP, ThemePalette newP) {
        // Any null argument makes the whole call a no-op.
        if (root == null || oldP == null || newP == null) return;
        // 只有 accent / accent2 / accentSoft 任一变化才需要重映射
        if (oldP.accent == newP.accent && oldP.accent2 == newP.accent2
                && oldP.accentSoft == newP.accentSoft) return;
        // The arrays pair by index (oldAccent[i] becomes newAccent[i]); since map takes the first
        // match, if the old accent equals the old accentSoft, a view with that color gets the new
        // accent, not the new accentSoft.
        int[] oldAccent = {oldP.accent, oldP.accent2, oldP.accentSoft};
        int[] newAccent = {newP.accent, newP.accent2, newP.accentSoft};
        walk(root, oldAccent, newAccent);
    }

    /**
     * 主动遍历整棵 view 树,逐控件把 ThemePalette.byId(当前 id) 的 accent 色
     * 映射到当前皮肤的 accent 色;同色不写、异色才改。
     */
    public static void applyAccent(View root) {
        // The old side is the byId entry for the current id, so when Palette.current() carries the
        // same three accent values as that entry the walk is skipped.
        ThemePalette np = Palette.current();
        applyAccent(root, ThemePalette.byId(np.id), np);
    }

    /** 在 Activity 的 decorView 布局后对整棵树做一次 applyAccent。 */
    public static void applyAccentAfterLayout(Activity a) {
        if (a == null) return;
        View decor = a.getWindow() == null ? null : a.getWindow().getDecorView();
        if (decor == null) return;
        // post queues the walk on the UI thread behind already pending messages instead of running
        // it inside the caller; the palette is read when the Runnable runs, not when it is posted.
        decor.post(new Runnable() {
            @Override
            public void run() {
                applyAccent(decor);
            }
        });
    }

    /** 遍历体,入参 fromC/toC 为数组便于几色一起映射。 */
    private static void walk(View v, int[] fromC, int[] toC) {
        if (v == null) return;

        // ---- 1) TextView 前景色 + hint 色 ----
        if (v instanceof TextView) {
            TextView tv = (TextView) v;

            // setTextColor(int) swaps the whole text color state list for one color, so pressed or
            // disabled variants are dropped once the current color matches.
            int fg = tv.getCurrentTextColor();
            int nfg = map(fg, fromC, toC);
            if (nfg != fg) tv.setTextColor(nfg);

            // hint 色(占位文字)
            ColorStateList hint = tv.getHintTextColors();
            // mapCsl returns null when the default color matches nothing, so unmatched lists are
            // left untouched.
            ColorStateList nhint = mapCsl(hint, fromC, toC);
            if (nhint != null) tv.setHintTextColor(nhint);

            // ---- 文字内嵌图标染色 ----
            ColorStateList cdt = mapCsl(tv.getCompoundDrawableTintList(), fromC, toC);
            if (cdt != null) tv.setCompoundDrawableTintList(cdt);
        }

        // ---- ImageView 图标 tint ----
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            ColorStateList itl = mapCsl(iv.getImageTintList(), fromC, toC);
            if (itl != null) iv.setImageTintList(itl);
        }

        // ---- 2) View.backgroundTintList ----
        ColorStateList bgTint = v.getBackgroundTintList();
        // Runs for every view, not just the typed cases above, before the view's own background
        // drawable is repainted.
        ColorStateList nBgTint = mapCsl(bgTint, fromC, toC);
        if (nBgTint != null) v.setBackgroundTintList(nBgTint);

        // ---- 3) CompoundButton:checkbox/switch/radio 的 tint ----
        if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            ColorStateList btint = mapCsl(cb.getButtonTintList(), fromC, toC);
            if (btint != null) cb.setButtonTintList(btint);
            // 按钮 Drawable 里的颜色也染
            if (cb.getButtonDrawable() != null) {
                // The button drawable's own colors are repainted as well as its tint list.
                paintDrawable(cb.getButtonDrawable(), fromC, toC);
            }
        }

        // ---- 4) ProgressBar 进度条 tint ----
        if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            ColorStateList itint = mapCsl(pb.getIndeterminateTintList(), fromC, toC);
            if (itint != null) pb.setIndeterminateTintList(itint);
            ColorStateList ptint = mapCsl(pb.getProgressTintList(), fromC, toC);
            if (ptint != null) pb.setProgressTintList(ptint);
        }

        // ---- 5) View.background Drawable 的颜色 ----
        Drawable bg = v.getBackground();
        paintDrawable(bg, fromC, toC);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Depth-first recursion over every child, so a deep tree means deep call stacks.
            for (int i = 0; i < vg.getChildCount(); i++) walk(vg.getChildAt(i), fromC, toC);
        }
    }

    /**
     * Drawable 颜色染色:RippleDrawable 递归染各层,
     * ColorDrawable(纯色)/ GradientDrawable 按默认色映射。
     */
    private static void paintDrawable(Drawable bg, int[] fromC, int[] toC) {
        if (bg == null) return;
        // Each layer is repainted recursively and the method returns, so a ripple is never also
        // treated as a solid or gradient drawable.
        if (bg instanceof RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) bg;
            for (int i = 0; i < rd.getNumberOfLayers(); i++) {
                paintDrawable(rd.getDrawable(i), fromC, toC);
            }
            return;
        }
        if (bg instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) bg;
            int oldC = cd.getColor();
            int newC = map(oldC, fromC, toC);
            if (newC != oldC) {
                // mutate 避免共享 Drawable constant 误染全局实例
                cd.mutate();
                cd.setColor(newC);
            }
            return;
        }
        if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) bg;
            // A null fill color list is skipped, so only fills set through a color list are
            // remapped.
            ColorStateList csl = gd.getColor();
            if (csl != null) {
                int oldC = csl.getDefaultColor();
                int newC = map(oldC, fromC, toC);
                if (newC != oldC) {
                    gd.mutate();
                    // setColor(int) replaces the fill list with a single color.
                    gd.setColor(newC);
                }
            }
        }
    }

    /**
     * ColorStateList 按默认色映射。
     * 没命中返回 null,调用方不 set,避免无谓重建。
     */
    private static ColorStateList mapCsl(ColorStateList csl, int[] fromC, int[] toC) {
        if (csl == null) return null;
        int def = csl.getDefaultColor();
        int mapped = map(def, fromC, toC);
        // Returning null rather than the same list is what lets every caller skip its setter.
        if (mapped == def) return null;
        // 简化:状态色全映射到同一新色。
        return ColorStateList.valueOf(mapped);
    }

    /**
     * Exact ARGB equality, first match wins: with fromC {0xFF00BCD4} and toC {0xFFE91E63},
     * 0xFF00BCD4 becomes 0xFFE91E63, while 0x8000BCD4 (different alpha) comes back unchanged.
     */
    private static int map(int c, int[] fromC, int[] toC) {
        for (int i = 0; i < fromC.length; i++) {
            if (fromC[i] == c) return toC[i];
        }
        return c;
    }

    /** 当前皮肤,供页面绑定时取业务色。 */
    public static ThemePalette currentPalette() { return Palette.current(); }

    /**
     * 应用 Activity 的皮肤 style + 状态栏深浅,
     * 并登记当前主题版本(供 needsRecreate 判定要不要 recreate 套新皮肤)。
     */
    public static void applyTheme(Activity a) {
        if (a == null) return;
        ThemePalette p = Palette.current();
        // force=true lets the overlay replace attributes already set; only views inflated after
        // this call resolve the new attributes, which is why a stale Activity has to be recreated.
        a.getTheme().applyStyle(styleFor(p.id), true);
        applyStatusBar(a, p);
        // 记录本次应用的版本号,供 needsRecreate 判断
        synchronized (APPLIED) { APPLIED.put(a, themeVersion); }
    }

    /**
     * 登记的版本 != 当前版本 -> 主题已换、需要 recreate。
     * WeakHashMap Activity 为 key,Activity GC 后自动移除,不泄漏。
     */
    public static boolean needsRecreate(Activity a) {
        synchronized (APPLIED) {
            // The Integer is unboxed for the comparison, so it compares values, not references;
            // e.g. applied at version 3 and two palette changes later themeVersion is 5, so this
            // returns true until a new instance calls applyTheme and records 5.
            Integer applied = APPLIED.get(a);
            // 从未 applyTheme 过返回 false
            return applied != null && applied != themeVersion;
        }
    }

    /** dp -> px。 */
    public static int dp(Context c, float dp) {
        // With density 2.75, 16dp gives Math.round(44.0) = 44 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** 按颜色资源 id 取当前皮肤对应的颜色,未覆盖的 id 查 resources。 */
    public static int color(Context c, int id) {
        // The palette is read once per call; time_number and day_number both resolve to textSub,
        // and time_muted to faint.
        ThemePalette p = Palette.current();
        if (id == R.color.bg) return p.bg;
        if (id == R.color.card) return p.card;
        if (id == R.color.card2) return p.card2;
        if (id == R.color.accent) return p.accent;
        if (id == R.color.accent2) return p.accent2;
        if (id == R.color.text) return p.text;
        if (id == R.color.muted) return p.muted;
        if (id == R.color.line) return p.line;
        if (id == R.color.time_muted) return p.faint;
        if (id == R.color.time_number) return p.textSub;
        if (id == R.color.day_number) return p.textSub;
        if (id == R.color.grid_line) return p.gridLine();
        if (id == R.color.grid_line_soft) return p.gridLineSoft();
        if (id == R.color.today_tint) return p.todayTint();
        if (id == R.color.today_face) return p.todayFace();
        // 兜底:按 id 查 resources
        return c.getResources().getColor(id);
    }

    /** 状态栏/导航栏图标深浅按皮肤 light 标志切换。 */
    public static void applyStatusBar(Activity a, ThemePalette p) {
        // Any Throwable, including a NullPointerException from a null Activity or window, is
        // swallowed, so this never throws; light true asks for dark icons on both bars.
        try {
            android.view.Window w = a.getWindow();
            androidx.core.view.WindowInsetsControllerCompat iw =
                new androidx.core.view.WindowInsetsControllerCompat(w, w.getDecorView());
            iw.setAppearanceLightStatusBars(p.light);
            iw.setAppearanceLightNavigationBars(p.light);
        } catch (Throwable ignore) {}
    }

    /** 皮肤 id -> 对应主题 style。 */
    public static int styleFor(String id) {
        // Null and unrecognised ids both fall back to the cyber overlay; the String switch matches
        // case-sensitively.
        if (id == null) return R.style.ThemeOverlay_LanmeLia_cyber;
        switch (id) {
            case "ocean": return R.style.ThemeOverlay_LanmeLia_ocean;
            case "purple": return R.style.ThemeOverlay_LanmeLia_purple;
            case "neon": return R.style.ThemeOverlay_LanmeLia_neon;
            case "sunset": return R.style.ThemeOverlay_LanmeLia_sunset;
            case "forest": return R.style.ThemeOverlay_LanmeLia_forest;
        case "light": return R.style.ThemeOverlay_LanmeLia_light;
            case "sky": return R.style.ThemeOverlay_LanmeLia_sky;
            case "dark": return R.style.ThemeOverlay_LanmeLia_dark;
            case "glass": return R.style.ThemeOverlay_LanmeLia_glass;
            case "cyber":
            default: return R.style.ThemeOverlay_LanmeLia_cyber;
        }
    }

    /**
     * 底部导航染色:选中/未选中的图标与文字用当前皮肤的 accent/muted,
     * 背景用 card 色。
     */
    public static void tintBottomNav(com.google.android.material.bottomnavigation.BottomNavigationView nav) {
        if (nav == null) return;
        ThemePalette p = Palette.current();
        // ColorStateList takes the first state set that matches, and the empty set matches every
        // state, so it must stay last: a checked item gets accent and every other item gets muted.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
        };
        int[] colors = new int[]{p.accent, p.muted};
        android.content.res.ColorStateList csl =
            new android.content.res.ColorStateList(states, colors);
        nav.setItemIconTintList(csl);
        nav.setItemTextColor(csl);
        // The background is a plain color, so it does not follow state.
        nav.setBackgroundColor(p.card);
    }
}
