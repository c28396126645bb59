/*
 * Lets the user pick one of the built-in palettes or override the accent colour with a picker, a
 * hex field or a preset dot, and draws a live sample in the current colours. Every change builds a
 * new ThemeStore.State from the old one, saves it, then either recreates the activity (theme
 * switch, reset) or repaints in place through paintAll. Colours for drawing are read from
 * Palette.current() after each save, not from state directly. The suppressHex flag makes applyHex
 * a no-op while setHexText is writing the field.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanmelia.app.R;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.ThemeStore;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

/** App-wide look: pick a built-in theme or a custom accent colour. */
public class ThemeActivity extends AppCompatActivity {

    /**
     * Preset accents shown as equal-width dots. Each entry is checked with isValidHex before use,
     * so a malformed one is skipped rather than parsed. When a dot is tapped, the string itself is
     * stored as the accent, without normalising.
     */
    private static final String[] PRESETS = {
            "#22d3ee", "#0ea5e9", "#2563eb", "#6366f1", "#7c3aed", "#a855f7",
            "#d946ef", "#ec4899", "#f43f5e", "#ea580c", "#f59e0b", "#eab308",
            "#84cc16", "#22c55e", "#059669", "#14b8a6", "#64748b", "#0f172a",
    };

    /**
     * The last saved selection. It is replaced whole on each change and saved right after, never
     * edited field by field.
     */
    private ThemeStore.State state;
    /**
     * True only while setHexText writes etHex; applyHex returns at once while it is set.
     */
    private boolean suppressHex;

    private View root;
    private LinearLayout previewCard;
    private LinearLayout themeGrid;
    private LinearLayout customBox;
    private LinearLayout presetRow;
    private SwitchCompat swCustom;
    private ColorPickerView picker;
    private EditText etHex;
    private TextView tvCurrent;
    private TextView tvSyncNote;

    public static void open(Context c) {
        c.startActivity(new Intent(c, ThemeActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        // The theme is applied before the layout is inflated on the next line.
        Themer.applyTheme(this);
        setContentView(R.layout.activity_theme);
        root = findViewById(R.id.rootLayout);
        previewCard = findViewById(R.id.previewCard);
        themeGrid = findViewById(R.id.themeGrid);
        customBox = findViewById(R.id.customBox);
        presetRow = findViewById(R.id.presetRow);
        swCustom = findViewById(R.id.swCustom);
        picker = findViewById(R.id.picker);
        etHex = findViewById(R.id.etHex);
        tvCurrent = findViewById(R.id.tvCurrent);
        tvSyncNote = findViewById(R.id.tvSyncNote);
        // Needs root, so it must come after the findViewById calls above.
        applyInsets();
        state = ThemeStore.load(this);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // paintAll calls setChecked with state.customAccent, which fires this listener. The
        // equality check stops that from turning into a second save and repaint.
        swCustom.setOnCheckedChangeListener((v, checked) -> {
            if (checked == state.customAccent) return;
            // Only the flag flips; themeId and the stored accent are kept, so turning custom off
            // and on again brings back the previous accent.
            state = new ThemeStore.State(state.themeId, checked, state.accent);
            ThemeStore.save(this, state);
            paintAll(false);
            toast(checked ? "已启用自定义主色" : "已回到主题自带的强调色");
        });

        // Drags are ignored while following the theme; picker.setColor(p.accent) in paintAll fires
        // no callback at all. The hex comparison also skips saves when the colour is unchanged.
        picker.setOnColorChanged(color -> {
            if (!state.customAccent) return;
            String hex = ThemePalette.toHex(color);
            if (hex.equalsIgnoreCase(state.accent)) return;
            state = new ThemeStore.State(state.themeId, true, hex);
            ThemeStore.save(this, state);
            // Only the preview, the hex text and the accent tint are refreshed here, not the grid
            // or presets, which keeps picker drags light.
            buildPreview();
            setHexText(hex);
            Themer.applyAccent(root);
        });

        findViewById(R.id.btnHexApply).setOnClickListener(v -> applyHex());
        // Done or Go on the keyboard applies the hex; returning true consumes the action.
        etHex.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO) {
                applyHex();
                return true;
            }
            return false;
        });

        findViewById(R.id.btnReset).setOnClickListener(v -> {
            // Reset goes through recreate (paintAll(true)) so the whole default theme is
            // reapplied, not just repainted.
            state = ThemeStore.State.defaults();
            ThemeStore.save(this, state);
            paintAll(true);
            toast("已恢复默认配色");
        });

        paintAll(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates when Themer reports the theme changed while this screen was in the background.
        if (Themer.needsRecreate(this)) recreate();
    }

    private void applyHex() {
        if (suppressHex) return;
        // A null text becomes "", which then fails isValidHex and shows the format hint.
        String text = etHex.getText() == null ? "" : etHex.getText().toString().trim();
        if (!ThemePalette.isValidHex(text)) {
            toast("HEX 要写成 #RRGGBB，比如 #22d3ee");
            return;
        }
        // Round-tripping through parseHex and toHex stores toHex's spelling, not the user's
        // typing. Applying a hex always switches custom accent on.
        String hex = ThemePalette.toHex(ThemePalette.parseHex(text));
        state = new ThemeStore.State(state.themeId, true, hex);
        ThemeStore.save(this, state);
        paintAll(false);
        toast("主色已改为 " + hex);
    }

    /* --------------------------------------------------------------- paint */

    private void paintAll(boolean rebuildAll) {
        // Recreating reapplies the whole theme; otherwise the views are repainted in place.
        if (rebuildAll) { recreate(); return; }
        // Read after the save in every caller, so the label and colours match the new state.
        ThemePalette p = Palette.current();

        tvCurrent.setText(p.label + (p.customAccent ? " · 自定义" : ""));
        buildPreview();
        buildGrid();
        buildPresets();

        // This fires the switch listener, which returns early because the value already matches
        // state.
        swCustom.setChecked(state.customAccent);
        customBox.setVisibility(state.customAccent ? View.VISIBLE : View.GONE);

        if (state.customAccent) {
            // An invalid stored accent leaves the picker where it was, but the raw text is still
            // shown in the field.
            if (ThemePalette.isValidHex(state.accent)) {
                picker.setColor(ThemePalette.parseHex(state.accent));
            }
            setHexText(state.accent);
        } else {
            // Follow the theme so the picker shows what is actually on screen.
            picker.setColor(p.accent);
            setHexText(p.accentHex);
        }

        // Only the note text depends on this: a non-null, non-empty cookie counts as signed in.
        boolean synced = Prefs.cookie(this) != null && !Prefs.cookie(this).isEmpty();
        tvSyncNote.setText(synced
                ? "已登录：配色会自动同步到账号，网站也会跟着换"
                : "游客：配色只存在本机，登录后会自动同步上去");

        // Runs last, after the preview, grid and presets have been rebuilt under root.
        Themer.applyAccent(root);
    }

    private void setHexText(String hex) {
        suppressHex = true;
        etHex.setText(hex);
        // Puts the cursor at the end of the new text.
        etHex.setSelection(etHex.getText().length());
        suppressHex = false;
    }

    /* ------------------------------------------------------- theme grid */

    private void buildGrid() {
        // Lays cards out two per row: a new row starts on each even index. With an odd number of
        // themes, the last row holds one card.
        themeGrid.removeAllViews();
        ThemePalette now = Palette.current();
        LinearLayout row = null;
        for (int i = 0; i < ThemePalette.BUILT_IN.length; i++) {
            ThemePalette t = ThemePalette.BUILT_IN[i];
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.topMargin = dp(8);
                row.setLayoutParams(rp);
                themeGrid.addView(row);
            }
            // The active card is found by comparing ids with Palette.current(), not with
            // state.themeId.
            row.addView(themeCard(t, t.id.equals(now.id)));
        }
        // Last odd card stays left-aligned instead of stretching to fill.
        if (ThemePalette.BUILT_IN.length % 2 == 1 && row != null) {
            View spacer = new View(this);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
            row.addView(spacer);
        }
    }

    private View themeCard(ThemePalette t, boolean active) {
        ThemePalette now = Palette.current();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 splits each row evenly between its cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        card.setLayoutParams(lp);

        FrameLayout swatch = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ t.swatchFrom, t.swatchTo });
        bg.setCornerRadius(dp(13));
        // The active card gets a 3dp ring in the current accent, not its own colours.
        if (active) bg.setStroke(dp(3), now.accent);
        swatch.setBackground(bg);
        swatch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));

        // The tick colour is chosen against the 50/50 mix of the swatch gradient ends, so it reads
        // on both halves.
        int onSwatch = ThemePalette.onColorFor(
                ThemePalette.mix(t.swatchFrom, t.swatchTo, 0.5d));
        ImageView tick = new ImageView(this);
        tick.setImageResource(R.drawable.ic_check);
        tick.setColorFilter(onSwatch);
        // INVISIBLE rather than GONE keeps the swatch height the same on every card.
        tick.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        swatch.addView(tick, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        card.addView(swatch);

        TextView name = new TextView(this);
        name.setText(t.label);
        name.setTextSize(12);
        name.setTextColor(active ? now.accent : now.text);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(5), 0, dp(2));
        card.addView(name);

        card.setOnClickListener(v -> chooseTheme(t));
        return card;
    }

    private void chooseTheme(ThemePalette t) {
        // Tapping the current theme only shows a toast; nothing is saved or recreated.
        if (t.id.equals(state.themeId)) {
            toast("已经在用「" + t.label + "」了");
            return;
        }
        // customAccent and accent carry over, so a custom accent survives a theme switch.
        state = new ThemeStore.State(t.id, state.customAccent, state.accent);
        ThemeStore.save(this, state);
        toast("已切换到「" + t.label + "」");
        // Recreates the activity so the new theme is fully applied.
        paintAll(true);
    }

    /* ----------------------------------------------------------- presets */

    private void buildPresets() {
        presetRow.removeAllViews();
        for (String hex : PRESETS) {
            if (!ThemePalette.isValidHex(hex)) continue;
            int color = ThemePalette.parseHex(hex);
            View dot = new View(this);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(color);
            d.setStroke(dp(1), 0x33000000);
            dot.setBackground(d);
            // Zero width with weight 1 makes all dots share the row width equally, with a 6dp gap
            // after each.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(30), 1f);
            lp.rightMargin = dp(6);
            dot.setLayoutParams(lp);
            dot.setOnClickListener(v -> {
                // Tapping a preset always turns custom accent on.
                state = new ThemeStore.State(state.themeId, true, hex);
                ThemeStore.save(this, state);
                paintAll(false);
            });
            presetRow.addView(dot);
        }
    }

    /* ----------------------------------------------------------- preview */

    /** Sample screen drawn in the current palette. */
    private void buildPreview() {
        // The sample texts are fixed; only the colours come from the palette, so the card shows
        // the current look.
        ThemePalette p = Palette.current();
        previewCard.removeAllViews();

        TextView title = new TextView(this);
        title.setText("第 3 周 · 周三");
        title.setTextSize(15);
        title.setTextColor(p.text);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        previewCard.addView(title);

        TextView sub = new TextView(this);
        sub.setText("今天 4 节课 · 共 10 门课");
        sub.setTextSize(12);
        sub.setTextColor(p.muted);
        sub.setPadding(0, dp(3), 0, dp(10));
        previewCard.addView(sub);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The primary button uses onAccent text over its drawable; the ghost button uses accent
        // text.
        row.addView(button("立即更新", R.drawable.bg_btn_primary, p.onAccent, true));
        row.addView(button("稍后再说", R.drawable.bg_btn_ghost, p.accent, false));
        previewCard.addView(row);

        LinearLayout bubbles = new LinearLayout(this);
        bubbles.setOrientation(LinearLayout.VERTICAL);
        bubbles.setPadding(0, dp(12), 0, 0);
        bubbles.addView(bubble("这个配色挺好看的", false, p));
        bubbles.addView(bubble("我也觉得，换一个试试", true, p));
        previewCard.addView(bubbles);

        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, dp(12), 0, 0);
        chips.addView(chip("标签", p.accent, p.accentSoft));
        chips.addView(chip("已选中", p.onAccent, p.accent));
        chips.addView(chip("分割线色", p.muted, p.line));
        previewCard.addView(chips);
    }

    /**
     * gapAfter only decides the 8dp right margin that separates the first button from the second.
     */
    private TextView button(String text, int drawable, int textColor, boolean gapAfter) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(13);
        b.setTextColor(textColor);
        b.setBackgroundResource(drawable);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(9), dp(16), dp(9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = gapAfter ? dp(8) : 0;
        b.setLayoutParams(lp);
        return b;
    }

    private View bubble(String text, boolean me, ThemePalette p) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(me ? Gravity.END : Gravity.START);
        // MATCH_PARENT makes the wrapper span the card, so its gravity can push the user's
        // bubble to the end.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        wrap.setLayoutParams(lp);

        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(13);
        b.setTextColor(me ? p.onAccent : p.text);
        b.setBackgroundResource(me ? R.drawable.bg_bubble_me : R.drawable.bg_bubble_other);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        wrap.addView(b);
        return wrap;
    }

    /**
     * The background is a fresh rounded drawable filled with bg, so each chip can show a different
     * palette colour.
     */
    private View chip(String text, int textColor, int bg) {
        TextView c = new TextView(this);
        c.setText(text);
        c.setTextSize(11);
        c.setTextColor(textColor);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(9));
        c.setBackground(d);
        c.setPadding(dp(11), dp(5), dp(11), dp(5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        c.setLayoutParams(lp);
        return c;
    }

    /* ------------------------------------------------------------ helpers */

    private void applyInsets() {
        // Draws edge to edge, then pads root by the system bar and cutout insets so content stays
        // clear of them. The insets are returned unconsumed.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Requests a pass at once, so the padding is set without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(float v) {
        // Converts dp to pixels and rounds: at density 2.75, dp(13) is round(35.75) = 36.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        // Empty or null text is dropped without showing a toast.
        if (!TextUtils.isEmpty(text)) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
