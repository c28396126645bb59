/*
 * Shows the app's changelog as a vertical timeline of cards. onCreate themes the screen, looks up
 * views, wires the back, refresh and retry buttons and a pull gesture, then calls load. load asks
 * ChangelogStore for entries asynchronously, and its callback picks one of three outcomes:
 * rendered content, an error or an empty state. The loading flag is shared between load and the
 * show* methods so that only one request runs at a time. render rebuilds the list with one row per
 * entry, and each row is a timeline gutter plus a card.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.lanmelia.app.R;
import com.lanmelia.app.data.ChangelogStore;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.data.UpdateChecker;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

import java.util.List;

/** 更新记录（时间轴）：加载更新记录并渲染成卡片流。 */
public class ChangelogActivity extends AppCompatActivity {

    /**
     * Width of the timeline column, and so the space left of every card.
     */
    private static final int GUTTER_DP = 28;
    /**
     * How far the finger must move down, in dp, for a release at the top to count as
     * pull-to-refresh; it is converted to pixels once in setupPullToRefresh.
     */
    private static final int PULL_TRIGGER_DP = 160;

    private View loadingView, errorView, emptyView;
    private TextView tvLoading, tvError, tvEmpty, tvCacheHint;
    private ImageView ivEmptyIcon;
    private LinearLayout timelineList;
    private NestedScrollView scroll;
    /**
     * Set by showLoading and cleared by each end-state method; load returns early while it is set,
     * so the buttons and the pull gesture cannot start overlapping requests.
     */
    private boolean loading;

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, ChangelogActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it; the accent
        // step comes after, once the views exist.
        Themer.applyTheme(this);
        setContentView(R.layout.activity_changelog);
        Themer.applyAccentAfterLayout(this);
        applySystemBarInsets();

        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        emptyView = findViewById(R.id.emptyView);
        tvLoading = findViewById(R.id.tvLoading);
        tvError = findViewById(R.id.tvError);
        tvEmpty = findViewById(R.id.tvEmpty);
        ivEmptyIcon = findViewById(R.id.ivEmptyIcon);
        tvCacheHint = findViewById(R.id.tvCacheHint);
        timelineList = findViewById(R.id.timelineList);
        scroll = findViewById(R.id.changelogScroll);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> load());
        findViewById(R.id.btnRetry).setOnClickListener(v -> load());
        // Must run after scroll is looked up, because the listener is attached to it.
        setupPullToRefresh();
        EventLog.section(this, "更新记录");
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When Themer reports a theme change, the activity is recreated so onCreate rebuilds
        // everything with the current colours.
        if (Themer.needsRecreate(this)) recreate();
    }

    private void applySystemBarInsets() {
        View root = findViewById(R.id.rootLayout);
        if (root == null) return;
        // The window draws behind the system bars, so the listener pads the root by the bar and
        // cutout insets to keep content clear of them; the insets are returned unconsumed, and
        // requestApplyInsets triggers the first pass.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private void load() {
        if (loading) return;
        showLoading("正在加载更新记录…");
        // The callback can arrive after the user has left, so it does nothing once the activity is
        // finishing or destroyed. Entries take priority over an error: a non-empty list renders
        // even if err is also set. Only an empty or null list with no error text shows the empty
        // state.
        ChangelogStore.load(this, (entries, fromCache, err) -> {
            if (isFinishing() || isDestroyed()) return;
            if (entries != null && !entries.isEmpty()) {
                render(entries, fromCache);
                showContent();
            } else if (err != null && !err.isEmpty()) {
                showError(err);
            } else {
                showEmpty(R.drawable.ic_clock, "还没有更新记录，过阵子再来看看");
            }
        });
    }

    // ─── 渲染：时间轴卡片流 ──────────────────────────

    private void render(List<ChangelogStore.Entry> entries, boolean fromCache) {
        // Clears the previous rows so that a refresh replaces the list rather than appending to
        // it.
        timelineList.removeAllViews();
        tvCacheHint.setVisibility(fromCache ? View.VISIBLE : View.GONE);
        ThemePalette palette = Palette.current();
        // Normalized once here; isCurrentVersion normalizes only the entry side and compares
        // against this value.
        String currentVersion = normalizeVersion(UpdateChecker.currentVersionName(this));

        for (int i = 0; i < entries.size(); i++) {
            ChangelogStore.Entry e = entries.get(i);
            // The entry at index 0 is treated as the latest one, which gets the accent dot and the
            // latest-version chip.
            boolean first = (i == 0);
            boolean last = (i == entries.size() - 1);
            timelineList.addView(buildRow(e, first, last, currentVersion, palette));
        }
    }

    private View buildRow(ChangelogStore.Entry entry, boolean isLatest, boolean isLast, String currentVersion, ThemePalette palette) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The last row gets no bottom margin, so the list ends flush.
        rowLp.bottomMargin = isLast ? 0 : dp(12);
        row.setLayoutParams(rowLp);

        row.addView(buildGutter(isLatest, isLast, palette));

        row.addView(buildCard(entry, isLatest, currentVersion, palette));
        return row;
    }

    /** 时间轴槽位：竖线 + 小圆点，最新版本点 accent 色，最底端缩短竖线。 */
    private View buildGutter(boolean isLatest, boolean isLast, ThemePalette palette) {
        FrameLayout gutter = new FrameLayout(this);
        // Full row height lets the vertical line run alongside the whole card.
        gutter.setLayoutParams(new LinearLayout.LayoutParams(dp(GUTTER_DP), ViewGroup.LayoutParams.MATCH_PARENT));

        View line = new View(this);
        // The line is at least 1px wide. On the last row it is only 11dp tall: the dot sits 6dp
        // down and is 10dp high, so the line stops at the dot's centre (6 + 5 = 11dp) and nothing
        // continues below it.
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(Math.max(1, dp(2)),
                isLast ? dp(11) : ViewGroup.LayoutParams.MATCH_PARENT);
        lineLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        line.setLayoutParams(lineLp);
        line.setBackgroundColor(palette.line);
        gutter.addView(line);

        View dot = new View(this);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(10), dp(10));
        dotLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        dotLp.topMargin = dp(6);
        dot.setLayoutParams(dotLp);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(isLatest ? palette.accent : palette.line);
        // The ring in the background colour visually cuts the dot out of the line behind it.
        dotBg.setStroke(Math.max(1, dp(2)), palette.bg);
        dot.setBackground(dotBg);
        gutter.addView(dot);
        return gutter;
    }

    private View buildCard(ChangelogStore.Entry entry, boolean isLatest, String currentVersion, ThemePalette palette) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setClipToOutline(true);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Zero width with weight 1 gives the card all the row width the gutter does not use.
        card.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvVer = new TextView(this);
        tvVer.setText(entry.version);
        tvVer.setTextSize(15);
        tvVer.setTypeface(Typeface.DEFAULT_BOLD);
        tvVer.setTextColor(palette.text);
        head.addView(tvVer);

        // The current-version chip wins, so if the latest entry is also the installed version only
        // "当前版本" is shown.
        if (isCurrentVersion(entry.version, currentVersion)) {
            head.addView(buildChip("当前版本", palette));
        } else if (isLatest) {
            head.addView(buildChip("最新版本", palette));
        }

        // A weight-1 spacer pushes the date to the right edge of the header.
        View space = new View(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        head.addView(space);

        if (entry.date != null && !entry.date.isEmpty()) {
            TextView tvDate = new TextView(this);
            tvDate.setText(entry.date);
            tvDate.setTextSize(12);
            tvDate.setTextColor(palette.muted);
            tvDate.setGravity(Gravity.END);
            head.addView(tvDate);
        }
        card.addView(head);

        for (String line : entry.noteLines()) {
            TextView tv = new TextView(this);
            tv.setText(line);
            tv.setTextSize(13);
            tv.setTextColor(palette.textSub);
            tv.setLineSpacing(dp(3), 1.15f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(7);
            tv.setLayoutParams(lp);
            card.addView(tv);
        }
        return card;
    }

    /** 版本徽标小气泡：accent 文字 + accent_soft 底色。 */
    private TextView buildChip(String text, ThemePalette palette) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(11);
        chip.setTextColor(palette.accent);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(palette.accentSoft);
        bg.setCornerRadius(dp(8));
        chip.setBackground(bg);
        chip.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * An empty installed version or an empty entry version never matches. For example, an entry
     * "V1.2.0" normalizes to "1.2.0" and matches an installed "v1.2.0" case-insensitively.
     */
    private static boolean isCurrentVersion(String entryVersion, String currentVersion) {
        if (currentVersion == null || currentVersion.isEmpty()) return false;
        String entryNorm = normalizeVersion(entryVersion);
        return !entryNorm.isEmpty() && entryNorm.equalsIgnoreCase(currentVersion);
    }

    /**
     * Trims the string, drops one leading v or V and trims again, so " v 2.1 " becomes "2.1"; null
     * becomes "".
     */
    private static String normalizeVersion(String raw) {
        if (raw == null) return "";
        String v = raw.trim();
        if (v.isEmpty()) return v;
        if (v.charAt(0) == 'v' || v.charAt(0) == 'V') v = v.substring(1).trim();
        return v;
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel.
     */
    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    // ─── 状态切换 ─────────────────────────────────

    private void showLoading(String msg) {
        // Each state method sets loading and the visibility of the loading, empty and error views
        // together, so the screen never shows two of these states at once.
        loading = true;
        tvLoading.setText(msg);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showError(String msg) {
        loading = false;
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        tvError.setText(msg);
        // Error and empty states hide the cached-data hint, because no rendered content is shown
        // with them.
        tvCacheHint.setVisibility(View.GONE);
    }

    private void showEmpty(int iconRes, String msg) {
        loading = false;
        emptyView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        // An iconRes of 0 keeps whatever icon the empty view already has.
        if (iconRes != 0 && ivEmptyIcon != null) ivEmptyIcon.setImageResource(iconRes);
        tvEmpty.setText(msg);
        tvCacheHint.setVisibility(View.GONE);
    }

    private void showContent() {
        loading = false;
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * The gesture remembers whether the scroll view was at the top when the finger went down. On
     * release it reloads only if the view is still at the top and the finger moved down more than
     * the threshold; at density 3 that is 160 × 3 = 480px.
     */
    private void setupPullToRefresh() {
        final int pullTriggerPx = dp(PULL_TRIGGER_DP);
        scroll.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private boolean atTopOnDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        atTopOnDown = scroll.getScrollY() == 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (atTopOnDown && scroll.getScrollY() == 0
                                && event.getY() - downY > pullTriggerPx) {
                            load();
                        }
                        // Reset after every release so a stale top state cannot carry into the
                        // next gesture.
                        atTopOnDown = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        atTopOnDown = false;
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the scroll view still handles
                // normal scrolling.
                return false;
            }
        });
    }
}
