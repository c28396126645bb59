/*
 * Shows a fetched web page as native Android views instead of a browser. onCreate picks the
 * address (saved state first, then the launching intent), wires the buttons and calls load(false).
 * load asks ReaderRepository for a parsed document and, in its callback, either shows an error or
 * hands the document to render. render rebuilds the content column block by block through addBlock
 * and the build helpers, and withLinks/attachLinks make link ranges tappable. The loading flag,
 * currentUrl and restoreScrollY are the state these methods share.
 */
package com.lanmelia.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.lanmelia.app.R;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.data.ImageLoader;
import com.lanmelia.app.data.ReaderRepository;
import com.lanmelia.app.logic.HtmlParser;
import com.lanmelia.app.logic.Urls;

import java.util.List;

import org.json.JSONObject;

/**
 * 阅读器：把一个页面解析出的文字正文直接用原生 View 画出来。
 * Activity 只管画、不解析。
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Intent extra keys: open() writes all three and onCreate reads them, so both sides must use
     * the same constants.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_INTERACTIVE = "interactive";

    // 横竖屏/主题切换会重建 Activity。把地址和滚动位置一起存下来。
    private static final String KEY_URL = "reader_url";
    /**
     * The saved scroll offset is kept in restoreScrollY until the first successful render after
     * recreation.
     */
    private static final String KEY_SCROLL = "reader_scroll";

    /** 单页块数上限，避免一次建太多 View 卡住主线程。 */
    private static final int MAX_RENDER = 800;

    private NestedScrollView scroll;
    private LinearLayout content;
    private View loadingView;
    private View errorView;
    private TextView tvTitle;
    private TextView tvLoading;
    private TextView tvError;

    /**
     * Never null or empty once onCreate has run; it is the base for resolving relative link and
     * image addresses, and is saved for recreation.
     */
    private String currentUrl = "";
    /**
     * May be null when the caller passed no title; onCreate checks before using it.
     */
    private String fallbackTitle = "";
    private boolean interactive;
    /**
     * True from a load request until its callback runs; a second request in that window is
     * dropped.
     */
    private boolean loading;
    /**
     * Pixel offset to restore; it is cleared by the first successful load so later refreshes don't
     * jump back to it.
     */
    private int restoreScrollY;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themer.applyTheme(this);
        setContentView(R.layout.activity_reader);
        Themer.applyAccentAfterLayout(this);
        applySystemBarInsets();

        content = findViewById(R.id.readerContent);
        scroll = findViewById(R.id.readerScroll);
        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        tvLoading = findViewById(R.id.tvLoading);
        tvError = findViewById(R.id.tvError);
        tvTitle = findViewById(R.id.tvReaderTitle);

        // Saved state wins so a recreated screen reopens the page it was showing; the intent extra
        // can be null, which the next check handles.
        currentUrl = savedInstanceState != null
                ? savedInstanceState.getString(KEY_URL, "")
                : getIntent().getStringExtra(EXTRA_URL);
        // 没地址就退回首页，别留一个空白页。
        if (currentUrl == null || currentUrl.isEmpty()) currentUrl = "https://home.example";

        // Title and interactive flag are always read from the intent, even on recreation, because
        // they are not saved in the bundle.
        fallbackTitle = getIntent().getStringExtra(EXTRA_TITLE);
        interactive = getIntent().getBooleanExtra(EXTRA_INTERACTIVE, false);
        // Placeholder title until render replaces it with a non-empty title from the parsed
        // document.
        tvTitle.setText(fallbackTitle == null || fallbackTitle.isEmpty() ? "阅读" : fallbackTitle);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Refresh and retry force a fresh fetch; taps while a load is running are ignored by the
        // guard in load.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> load(true));
        findViewById(R.id.btnBrowser).setOnClickListener(v -> openExternally(currentUrl));
        findViewById(R.id.btnErrorRetry).setOnClickListener(v -> load(true));
        findViewById(R.id.btnErrorBrowser).setOnClickListener(v -> openExternally(currentUrl));

        // 重建时新布局是空的：照常加载页面（六小时内走缓存），渲染后再恢复滚动位置。
        if (savedInstanceState != null) restoreScrollY = savedInstanceState.getInt(KEY_SCROLL, 0);
        load(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // scroll is null-checked in case state is saved before onCreate has looked the view up.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_URL, currentUrl);
        outState.putInt(KEY_SCROLL, scroll == null ? 0 : scroll.getScrollY());
    }

    /** 页面关闭时释放图片缓存。 */
    @Override
    public void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated after a
        // rotation, so the image cache survives configuration changes.
        if (isFinishing()) ImageLoader.trim();
        super.onDestroy();
    }

    /**
     * 加载当前页面。forceRefresh 传给 ReaderRepository，并决定成功后是否提示已刷新。
     */
    private void load(final boolean forceRefresh) {
        if (loading) return;
        loading = true;
        // The full-screen loading panel only appears when nothing is shown yet; a refresh leaves
        // the current text visible.
        if (content.getChildCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            tvLoading.setText("正在抓取页面…");
        }
        errorView.setVisibility(View.GONE);

        ReaderRepository.load(this, currentUrl, forceRefresh, (doc, error, fromCache) -> {
            // The flag is reset before the lifecycle check, so it never stays stuck even if the
            // callback arrives after finishing.
            loading = false;
            if (isFinishing() || isDestroyed()) return;
            loadingView.setVisibility(View.GONE);
            // An empty document counts as a failure just like null.
            if (doc == null || doc.isEmpty()) {
                // 刷新失败且已经有内容：别把正文盖成一块报错，保留原文、给个提示就成了。
                if (content.getChildCount() != 0) {
                    toast(error != null ? error : "刷新失败");
                    return;
                }
                // Only reached when there is no content to keep, i.e. a first load that failed.
                showError(error != null ? error : "内容没加载出来");
                return;
            }
            errorView.setVisibility(View.GONE);
            render(doc);
            // Copy and clear first, so only this render restores the position.
            final int y = restoreScrollY;
            restoreScrollY = 0;
            // Posted so the scroll runs after the new views are laid out; an immediate scrollTo
            // would be clamped against the old, empty content height.
            if (y != 0) scroll.post(() -> scroll.scrollTo(0, y));
            // "Refreshed" only appears for a forced load that really fetched, not one answered
            // from cache.
            if (forceRefresh && !fromCache) toast("已刷新");
        });
    }

    private void render(HtmlParser.Doc doc) {
        // Old blocks are removed so a refresh replaces the page rather than appending to it.
        content.removeAllViews();
        // An empty parsed title keeps whatever title is already shown.
        if (doc.title != null && !doc.title.isEmpty()) tvTitle.setText(doc.title);

        if (interactive) {
            content.addView(buildNotice(R.drawable.ic_info, "这个页面原本需要交互操作，这里只显示了文字内容。完整功能请点右上角的链接图标用浏览器打开。"));
        }

        final List<HtmlParser.Block> blocks = doc.blocks;
        // Example: 1200 blocks gives limit 800, so blocks 800 to 1199 are never built.
        final int limit = Math.min(blocks.size(), MAX_RENDER);
        for (int i = 0; i < limit; i++) {
            // 单个块建 View 出错不能拖垮整页，否则用户连后面的正文都看不到。
            try {
                addBlock(content, blocks.get(i));
            } catch (Exception e) {
                // The placeholder names only the exception class, e.g. "NullPointerException", so
                // one bad block leaves the rest of the page readable.
                content.addView(buildParagraph("（这一段显示不出来：" + e.getClass().getSimpleName() + "）", 12f, R.color.time_muted));
            }
        }

        // With 1200 blocks the footer says 800 sections were shown; if the parser set truncated
        // with only 300 blocks, the footer still appears and says 300.
        if (blocks.size() > limit || doc.truncated) {
            content.addView(buildParagraph("— 内容较长，已显示前 " + limit + " 段 —", 12f, R.color.time_muted));
        }
    }

    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        tvError.setText(message);
        // 记一笔加载失败，只带站点来源，不发完整 URL。
        try {
            // Logging is wrapped in a Throwable catch so a logging failure can never stop the
            // error panel from showing.
            JSONObject extra = EventLog.appInfo(this);
            extra.put("host", Urls.origin(currentUrl));
            EventLog.log("page_error", false, message, null, extra);
        } catch (Throwable ignored) {}
    }

    // ---- 单块渲染 ----

    private void addBlock(LinearLayout parent, HtmlParser.Block b) {
        // Each block type maps to one builder; heading levels differ only in text size and top
        // margin, and any unknown type falls through to a linked paragraph.
        switch (b.type) {
            case HtmlParser.H1: // 一级标题
                parent.addView(buildHeading(b, 22, 22));
                break;
            case HtmlParser.H2: // 二级标题
                parent.addView(buildHeading(b, 19, 20));
                break;
            case HtmlParser.H3: // 三级标题
                parent.addView(buildHeading(b, 16.5f, 16));
                break;
            case HtmlParser.H4: // 四级标题
                parent.addView(buildHeading(b, 15, 14));
                break;
            case HtmlParser.LIST:
                parent.addView(buildListItem(b));
                break;
            case HtmlParser.CODE:
                parent.addView(buildCode(b));
                break;
            case HtmlParser.QUOTE:
                parent.addView(buildQuote(b));
                break;
            case HtmlParser.TABLE:
                parent.addView(buildTable(b));
                break;
            case HtmlParser.IMAGE:
                parent.addView(buildImage(b));
                break;
            case HtmlParser.DIVIDER:
                parent.addView(buildDivider());
                break;
            default:
                parent.addView(buildParagraph(withLinks(b), 14.5f, R.color.text));
                break;
        }
    }

    /**
     * A horizontal row: a 3dp accent bar on the left, and bold text taking the remaining width.
     */
    private View buildHeading(HtmlParser.Block b, float textSp, int topDp) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(lp(topDp));

        View bar = new View(this);
        // The bar's MATCH_PARENT height follows the text height; the 2dp margins keep it slightly
        // shorter than the text.
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(3), ViewGroup.LayoutParams.MATCH_PARENT);
        barLp.topMargin = dp(2);
        barLp.bottomMargin = dp(2);
        bar.setLayoutParams(barLp);
        bar.setBackgroundColor(color(R.color.accent));
        row.addView(bar);

        TextView tv = new TextView(this);
        // Zero width with weight 1 makes the text fill whatever the bar and margin leave.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(10);
        tv.setLayoutParams(lp);
        tv.setText(withLinks(b));
        tv.setTextSize(textSp);
        tv.setTextColor(color(R.color.text));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLineSpacing(0, 1.3f);
        // Called after setText so the movement method is set on the view that now holds the spans.
        attachLinks(tv, b);
        row.addView(tv);
        return row;
    }

    /**
     * Takes a CharSequence so it serves plain strings (placeholders, footer) as well as spanned
     * text from withLinks.
     */
    private View buildParagraph(CharSequence text, float sp, int colorRes) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(lp(9));
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color(colorRes));
        // The first argument is extra spacing in pixels, hence dp(5); the second multiplies the
        // line height.
        tv.setLineSpacing(dp(5), 1.15f);
        return tv;
    }

    /**
     * Same bar-plus-text layout as headings, on a card background, with muted text.
     */
    private View buildQuote(HtmlParser.Block b) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setLayoutParams(lp(10));
        wrap.setBackgroundResource(R.drawable.bg_card2);

        View bar = new View(this);
        bar.setLayoutParams(new LinearLayout.LayoutParams(dp(3), ViewGroup.LayoutParams.MATCH_PARENT));
        bar.setBackgroundColor(color(R.color.accent2));
        wrap.addView(bar);

        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tv.setText(withLinks(b));
        tv.setTextSize(14f);
        tv.setTextColor(color(R.color.muted));
        tv.setPadding(dp(12), dp(11), dp(12), dp(11));
        tv.setLineSpacing(dp(4), 1.15f);
        attachLinks(tv, b);
        wrap.addView(tv);
        return wrap;
    }

    private View buildCode(HtmlParser.Block b) {
        // 等宽、不折行：整段一块，横向可滚。
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setLayoutParams(lp(10));
        hs.setHorizontalScrollBarEnabled(true);
        TextView tv = new TextView(this);
        // Code keeps its raw text; link ranges are not applied here.
        tv.setText(b.text);
        tv.setTextSize(12.5f);
        tv.setTextColor(color(R.color.text));
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setPadding(dp(12), dp(11), dp(12), dp(11));
        tv.setBackgroundResource(R.drawable.bg_card2);
        // Without this the text would wrap to the scroll view's width and horizontal scrolling
        // would never engage.
        tv.setHorizontallyScrolling(true);
        tv.setLineSpacing(dp(3), 1.1f);
        // WRAP_CONTENT width lets long code lines grow wider than the screen inside the scroll
        // view.
        hs.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return hs;
    }

    private View buildTable(HtmlParser.Block b) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setLayoutParams(lp(12));
        wrap.setBackgroundResource(R.drawable.bg_card2);

        // Column count is the longest row, at least 1; e.g. rows of 3 and 2 cells give 3 columns,
        // and the shorter row gets one empty cell so columns line up.
        int cols = 1;
        for (List<String> row : b.rows) cols = Math.max(cols, row.size());

        for (int r = 0; r < b.rows.size(); r++) {
            List<String> row = b.rows.get(r);
            LinearLayout tr = new LinearLayout(this);
            tr.setOrientation(LinearLayout.HORIZONTAL);
            tr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Separator lines go only between rows, never above the first one.
            if (r > 0) {
                View line = new View(this);
                // Below density 0.5, dp(1) would round to 0. The max keeps the line at least one
                // pixel tall.
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
                line.setBackgroundColor(color(R.color.line));
                wrap.addView(line);
            }
            for (int c = 0; c < cols; c++) {
                TextView cell = new TextView(this);
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Missing cells are filled with empty text rather than skipped, keeping each row's
                // width split evenly.
                cell.setText(c < row.size() ? row.get(c) : "");
                cell.setTextSize(12.5f);
                // The first row is styled as a header: bold and accent-coloured.
                cell.setTypeface(r == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                cell.setTextColor(color(r == 0 ? R.color.accent : R.color.text));
                cell.setPadding(dp(10), dp(9), dp(10), dp(9));
                tr.addView(cell);
            }
            wrap.addView(tr);
        }
        return wrap;
    }

    private View buildListItem(HtmlParser.Block b) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(lp(5));

        TextView mark = new TextView(this);
        // A positive index gives a numbered marker like "3. ", otherwise a bullet; the minimum
        // widths keep item text aligned within a list.
        mark.setText(b.index > 0 ? b.index + ". " : "• ");
        mark.setTextSize(14.5f);
        mark.setTextColor(color(R.color.accent));
        mark.setMinWidth(dp(b.index > 0 ? 26 : 16));
        row.addView(mark);

        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tv.setText(withLinks(b));
        tv.setTextSize(14.5f);
        tv.setTextColor(color(R.color.text));
        tv.setLineSpacing(dp(4), 1.15f);
        attachLinks(tv, b);
        row.addView(tv);
        return row;
    }

    private View buildImage(HtmlParser.Block b) {
        // Image address is resolved against the page address, so relative sources work.
        final String src = Urls.resolve(currentUrl, b.url);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setLayoutParams(lp(12));

        // Placeholder shown until the bitmap arrives; it stays with an error text if loading
        // fails.
        final TextView status = new TextView(this);
        status.setText("图片加载中…");
        status.setTextSize(12);
        status.setTextColor(color(R.color.time_muted));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, dp(18));
        status.setBackgroundResource(R.drawable.bg_card2);
        wrap.addView(status);

        final ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With WRAP_CONTENT height, adjustViewBounds keeps the image's aspect ratio at full width.
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        iv.setVisibility(View.GONE);
        wrap.addView(iv);

        // 图本身带链接时，点图用外部打开。
        final String link = b.link == null ? null : Urls.resolve(currentUrl, b.link);

        // 按屏宽减去两侧间距缩放加载，省内存。
        int maxW = Math.max(1, getResources().getDisplayMetrics().widthPixels - dp(32));
        ImageLoader.load(src, maxW, new ImageLoader.Callback() {
            @Override
            public void onDone(Bitmap bmp, String key) {
                // The callback can arrive after the screen is closed; views of a finished activity
                // are left alone.
                if (isFinishing() || isDestroyed()) return;
                if (bmp == null) {
                    status.setText("图片没加载出来");
                    return;
                }
                status.setVisibility(View.GONE);
                iv.setImageBitmap(bmp);
                iv.setVisibility(View.VISIBLE);
                // The image only becomes tappable after it has loaded successfully.
                if (link != null && !link.isEmpty()) {
                    iv.setOnClickListener(v -> openExternally(link));
                }
            }
        });
        return wrap;
    }

    private View buildDivider() {
        View line = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        lp.topMargin = dp(16);
        lp.bottomMargin = dp(16);
        line.setLayoutParams(lp);
        line.setBackgroundColor(color(R.color.line));
        return line;
    }

    /**
     * lp(0) gives no top margin, since render adds the notice as the first child.
     */
    private View buildNotice(int iconRes, String text) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setLayoutParams(lp(0));
        wrap.setBackgroundResource(R.drawable.bg_card);
        if (iconRes != 0) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(iconRes);
            icon.setColorFilter(color(R.color.warn));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(dp(17), dp(17));
            il.leftMargin = dp(12);
            il.topMargin = dp(12);
            il.rightMargin = dp(7);
            icon.setLayoutParams(il);
            wrap.addView(icon);
        }
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tv.setText(text);
        tv.setTextSize(12.5f);
        tv.setTextColor(color(R.color.warn));
        // Without an icon, the text takes the 12dp left padding the icon margin would otherwise
        // provide.
        tv.setPadding(iconRes != 0 ? 0 : dp(12), dp(11), dp(12), dp(11));
        tv.setLineSpacing(dp(3), 1.1f);
        wrap.addView(tv);
        return wrap;
    }

    // ---- 链接 ----

    /** 给块里的文字加可点击链接。没有链接就原样返回，省得建 Span。 */
    private CharSequence withLinks(HtmlParser.Block b) {
        if (b.text == null) return "";
        if (b.links.isEmpty()) return b.text;
        SpannableString s = new SpannableString(b.text);
        for (final HtmlParser.Link l : b.links) {
            // Invalid ranges are skipped because setSpan throws on them; e.g. start 5, end 5 or an
            // end past the text length is ignored.
            if (l.start < 0 || l.end > b.text.length() || l.end <= l.start) continue;
            // Each span captures its own resolved target, so taps open the right address even for
            // relative links.
            final String target = Urls.resolve(currentUrl, l.url);
            ClickableSpan span = new ClickableSpan() {
                @Override public void onClick(@NonNull View widget) { openExternally(target); }
                // Draws link text in the accent colour with an underline instead of the default
                // link style.
                @Override public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(color(R.color.accent));
                    ds.setUnderlineText(true);
                }
            };
            s.setSpan(span, l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * 带链接的文字要让 LinkMovementMethod 接管触摸，ClickableSpan 才点得动。
     * 只有当块里真有链接时才设。
     */
    private void attachLinks(TextView tv, HtmlParser.Block b) {
        if (!b.links.isEmpty()) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight hides the background flash that LinkMovementMethod draws on
            // the tapped span.
            tv.setHighlightColor(color(R.color.transparent));
        }
    }

    // ---- 工具 ----

    private void openExternally(String url) {
        // ACTION_VIEW lets whatever app handles the address open it; a missing handler and any
        // other failure, such as a null url, each get their own toast.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast("没有能打开这个链接的应用");
        } catch (Exception e) {
            toast("链接打不开");
        }
    }

    /**
     * Full-width, wrap-height params with a top margin; most blocks use this for their vertical
     * spacing.
     */
    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * 用 decorFitsSystemWindows(false) + WindowInsetsListener 接手系统栏留白：
     * 根节点 padding 跟着系统栏和刘海区域走，标题栏不会被状态栏挡住。
     */
    private void applySystemBarInsets() {
        // Without the root view no inset handling is installed and the layout keeps the default
        // behaviour.
        View root = findViewById(R.id.rootLayout);
        if (root == null) return;
        // After this the window draws behind the system bars, so the listener below must supply
        // the padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets b = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            // Insets are returned unconsumed so child views can still receive them.
            return insets;
        });
        // Requests a first inset pass so padding is applied without waiting for a later change.
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(int v) {
        // Rounded, not truncated, so 1dp on a density-1.5 screen gives 2 px, not 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Colours go through Themer rather than the resource directly, so they follow the active
     * theme.
     */
    private int color(int res) {
        return Themer.color(this, res);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public static void open(Context ctx, String url, String title) {
        // Convenience overload with interactive set to false, so no notice is shown.
        open(ctx, url, title, false);
    }

    /**
     * @param interactive 页面原本是否需要交互；为 true 时在正文前显示"需要交互"提示。
     */
    public static void open(Context ctx, String url, String title, boolean interactive) {
        // Extras are written with the same keys onCreate reads back.
        Intent i = new Intent(ctx, ReaderActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_INTERACTIVE, interactive);
        ctx.startActivity(i);
    }
}
