/*
 * Draws a week timetable of seven day columns and SchoolTime.PERIODS_PER_DAY period rows on a
 * Canvas, and turns touches into course taps and week-change requests. setData stores the current
 * blocks and week dates. When the week number changes after the first call, setData copies the
 * previous blocks and dates into an outgoing frame and starts an animator. That animator drives
 * animP, which onDraw uses to slide and fade both frames. onMeasure derives rowH and colW, which
 * onDraw, handleTap and every draw helper rely on. During a horizontal drag, dragOffset shifts the
 * frame; on release the view asks its listener for a week change or springs the offset back to
 * zero.
 */
package com.lanmelia.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import com.lanmelia.app.R;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.CourseLayout;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.SchoolTime;
import com.lanmelia.app.logic.TextWrap;
import com.lanmelia.app.logic.ThemePalette;
import com.lanmelia.app.logic.WeekMath;
import com.lanmelia.app.logic.WeekSwipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 课表网格 View —— 纯 Canvas，负责把逻辑层算好的 CourseBlock 画成课表。
 *
 *  - 切周时由外部 setData(...) 喂入新数据；本 View 持有两份（当前 / 过渡中旧帧），
 *    自己做切周过渡（滑动 + 淡入淡出）。
 *  - 触摸：
 *      · 按下时立即 requestDisallowInterceptTouchEvent(true)；判定为纵向拖动后再交还父容器。
 *      · 单指水平拖拽跟手切周（含边界染色反馈），松手含快甩判定；
 *      · 点课程块回调详情。
 *
 * 公开接口：
 *  - setData(blocks, week, mondayEpochDay, todayEpochDay)
 *  - setAvailableHeight(int)：把可用高度分给 10 行
 */
public class TimetableView extends View {

    /**
     * Receives taps on course blocks and week-change requests; both calls are skipped while no
     * listener is set.
     */
    public interface OnCourseListener {
        /** 点课程块 */
        void onCourseClick(CourseBlock block);

        /** 单指水平跟手切周结束后请求切周，delta 为切换方向 */
        void onSwipeWeek(int delta);
    }

    // ─── 网格常量（dp，运行时转 px）─────────────────

    private static final int DAY_COUNT = 7;

    private final float headerH;   // 星期表头高度
    private final float timeColW;
    /**
     * These sizes are in dp; the constructor converts them once through dp() into timeColW and
     * headerH.
     */
    private static final int TIME_COL_W = 30;
    private static final int HEADER_H = 46;
    private final float edgePad;   // 网格两侧留白
    private final float blockInset;  // 课程块内缩
    private final float blockRadius; // 课程块圆角
    private final float minRowH;   // 行高下限
    private final float dayNumberBox; // 日期数字圆框边长
    /**
     * Screen density factor, passed to WeekSwipe.decide together with the fling velocity and view
     * width.
     */
    private final float density;

    // ─── 数据（两份：当前 / 过渡旧帧）───────────────

    private final List<CourseBlock> blocks = new ArrayList<>();
    /**
     * Snapshot of the previous week's blocks, drawn only while hasOutgoing is true.
     */
    private final List<CourseBlock> outBlocks = new ArrayList<>();
    private int week = 1;
    /**
     * todayColumn treats 0 as an unknown Monday and draws no today highlight for it.
     */
    private long mondayEpochDay = 0L;
    /**
     * Long.MIN_VALUE marks today as unset, so todayColumn returns -1 and no column is highlighted.
     */
    private long todayEpochDay = Long.MIN_VALUE;

    private OnCourseListener listener;

    // 外部给的可用高度（用它把 10 行均分满）
    private int availableHeight = 0;
    /**
     * Both are computed in onMeasure; while either is 0 or less, onDraw and handleTap do nothing.
     */
    private float rowH = 0f;
    private float colW = 0f;

    // ─── 触摸状态 ───────────────────────────────

    private final int touchSlop;
    /**
     * The drag axis is locked at most once per gesture, after the finger passes touchSlop;
     * AXIS_NONE means undecided.
     */
    private static final int AXIS_NONE = 0, AXIS_HORIZONTAL = 1, AXIS_VERTICAL = 2;
    private int axis = AXIS_NONE;
    private float downX, downY, lastX, lastY;
    /**
     * Set by onFling only for horizontal flings, reset to 0 on each down and read on release.
     */
    private float flingVx = 0f;
    private float dragOffset = 0f;   // 跟手水平偏移（px）
    private float edgeTint = 0f;     // 过顶边界染色强度
    /**
     * Animator that returns dragOffset to zero; null when no spring is running.
     */
    private ValueAnimator spring;
    private ValueAnimator transition; // 切周过渡动画，null 表示没有在跑
    private GestureDetector gestures;

    // ─── 过渡状态 ───────────────────────────────

    private boolean hasOutgoing = false;
    private float animP = 1f;        // 0 旧帧满 → 1 新帧满
    /** 过渡起始时捕获的跟手偏移，旧帧从这里开始滑出 */
    private float animStartOffset = 0f;
    private int animDir = 1;         // +1 向左推出(下一周) / -1 向右推出(上一周)
    /**
     * Dates of the outgoing frame, kept so its header shows the old week's day numbers and today
     * marker during the transition.
     */
    private long outMonday = 0L;
    private long outToday = Long.MIN_VALUE;
    private boolean everSet = false; // 首次 setData 前不做过渡

    /**
     * 当前正在绘制的帧 alpha 0~255。Canvas 没有“组透明”，因此过渡时把整套文字/背景
     * 颜色按帧实时乘这个 alpha 去画（见 drawFrame）。
     */
    private int frameAlpha = 255;

    // ─── 画笔 ───────────────────────────────────

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint for grid lines and the today outline; drawDayHeader switches its style to
     * STROKE and back to FILL around the outline.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared text paint. Each helper sets its size, typeface and color before drawing. The header
     * and time-column helpers reset LEFT alignment afterwards, which drawBlock relies on.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path roundPath = new Path();
    private final RectF rect = new RectF();

    /** 换行测量器：用绘制文字的 textPaint 测宽 */
    private final TextWrap.Measurer measurer = new TextWrap.Measurer() {
        @Override
        public float width(CharSequence s, int start, int end) {
            // Measures with textPaint's current size and typeface, so TextWrap breaks lines to
            // match what drawBlock has just configured.
            return textPaint.measureText(s, start, end);
        }
    };

    /** 请求父容器（不）拦截本 View 的触摸事件。 */
    private void disallowParentIntercept(boolean disallow) {
        // Before the view is attached there is no parent, and the request is skipped.
        android.view.ViewParent p = getParent();
        if (p != null) p.requestDisallowInterceptTouchEvent(disallow);
    }

    // ─── 构造 ───────────────────────────────────

    public TimetableView(Context context) {
        this(context, null);
    }

    public TimetableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts the fixed dp sizes to px once and builds the GestureDetector that reports taps and
     * flings.
     */
    public TimetableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Makes sure onDraw is called for this view even though it has a plain background.
        setWillNotDraw(false);
        headerH    = dp(HEADER_H);
        timeColW   = dp(TIME_COL_W);
        edgePad    = dp(6f);
        blockInset = dp(1.5f);
        blockRadius= dp(7f);
        minRowH    = dp(46f);
        dayNumberBox = dp(23f);
        density = context.getResources().getDisplayMetrics().density;
        // System touch slop in px; movement within it leaves the drag axis undecided.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setBackgroundColor(color(R.color.bg));

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector calls back taps and flings whatever this returns; true only marks the
                // down event handled.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // handleTap maps the tap to a grid cell and ignores it during a week transition.
                handleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Without both the start and end event, no direction can be checked.
                if (e1 == null || e2 == null) return false;
                // Only flings whose overall displacement WeekSwipe treats as horizontal record a
                // velocity; others leave flingVx at the 0 set on down.
                if (!WeekSwipe.lockedHorizontal(e2.getX() - e1.getX(), e2.getY() - e1.getY())) return false;
                flingVx = vx;
                return true;
            }
        });
    }

    // ─── 对外 API ───────────────────────────────

    public void setOnCourseListener(OnCourseListener l) {
        this.listener = l;
    }

    /**
     * 喂入本周课程块与周时间上下文。周号变化自动触发切周过渡。
     */
    public void setData(List<CourseBlock> newBlocks, int newWeek, long newMondayEpochDay, long newTodayEpochDay) {
        // Only a week change after the first call animates; the first call and same-week refreshes
        // replace the data in place.
        if (everSet && newWeek != week) {
            // The outgoing frame copies the blocks and dates that the assignments below overwrite,
            // so this must run before them.
            outBlocks.clear();
            outBlocks.addAll(blocks);
            outMonday = mondayEpochDay;
            outToday = todayEpochDay;
            hasOutgoing = true;
            // Week 5 to 6 gives +1: the old frame exits to the left and the new one enters from
            // the right. Week 6 to 5 gives -1, the reverse.
            animDir = newWeek > week ? 1 : -1;
            animStartOffset = dragOffset;   // 承接跟手位置
            startTransition();
        }
        blocks.clear();
        // A null list leaves the view with no blocks.
        if (newBlocks != null) blocks.addAll(newBlocks);
        week = newWeek;
        mondayEpochDay = newMondayEpochDay;
        todayEpochDay = newTodayEpochDay;
        everSet = true;
        // Clears the drag offset also on same-week refreshes; a transition carries the old offset
        // only through animStartOffset.
        dragOffset = 0f;
        edgeTint = 0f;
        invalidate();
    }

    /**
     * 外部传入课表区可用高度（px），网格按 10 行均分（行高不低于下限）。
     */
    public void setAvailableHeight(int px) {
        // Zero, negative or repeated heights are ignored, so re-sending the same value triggers no
        // relayout.
        if (px > 0 && px != availableHeight) {
            availableHeight = px;
            requestLayout();
            invalidate();
        }
    }

    /** 当前块列表的只读视图。 */
    public List<CourseBlock> getBlocks() {
        // Callers cannot change the list through this view, but the view reflects later setData
        // calls.
        return Collections.unmodifiableList(blocks);
    }

    @Override
    public void onDetachedFromWindow() {
        // Both animators are cancelled with their listeners removed first, so no end callback
        // touches state after detach.
        cancelTransition();
        cancelSpring();
        super.onDetachedFromWindow();
    }

    // ─── 测量 ───────────────────────────────────

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 0 falls back to 360dp so colW stays positive.
        if (w <= 0) w = (int) dp(360f);

        // 可用高度由外部设置；没设过就用 10 行最小高度。
        float gridH = Math.max(availableHeight, 0) - headerH;
        // If PERIODS_PER_DAY is 10 at density 2, headerH is 92px. An availableHeight of 1092
        // leaves gridH 1000 and rowH 100, which is above minRowH's 92px. Without a height, rowH is
        // minRowH.
        rowH = gridH > 0 ? Math.max(minRowH, gridH / SchoolTime.PERIODS_PER_DAY) : minRowH;

        float gridW = w - 2f * edgePad - timeColW;
        // At density 3 with width 1080: edgePad is 18 and timeColW 90, so gridW = 1080 - 36 - 90 =
        // 954 and colW is about 136.3.
        colW = gridW > 0 ? gridW / DAY_COUNT : 1f;

        // 网格自身高度：表头 + 10 行
        float contentH = headerH + rowH * SchoolTime.PERIODS_PER_DAY;
        // resolveSize uses the content height unless the spec is EXACTLY or an AT_MOST limit
        // smaller than it.
        setMeasuredDimension(w, resolveSize((int) Math.ceil(contentH), heightMeasureSpec));
    }

    // ─── 触摸（单指跟手切周 + 点课 + 分层拦截）──────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event before the switch. On ACTION_UP, onFling has already
        // stored flingVx and onSingleTapUp has already run handleTap by the time the code below
        // reads them.
        boolean handledByGesture = gestures.onTouchEvent(event);

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a transition ends it at once: the outgoing frame is dropped and
                // the new week shows fully before the drag starts.
                if (hasOutgoing) {
                    cancelTransition();
                    hasOutgoing = false;
                    animP = 1f;
                }
                cancelSpring();
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                axis = AXIS_NONE;
                flingVx = 0f;
                // Any offset left by an interrupted spring is dropped, so the frame jumps back to
                // rest under the finger.
                dragOffset = 0f;
                edgeTint = 0f;
                // 按下即请求父容器不拦截，方向判定后再决定是否交还
                disallowParentIntercept(true);
                invalidate();
                // Returning true on down keeps the rest of the gesture coming to this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                lastX = event.getX();
                lastY = event.getY();
                float dX = lastX - downX;
                float dY = lastY - downY;
                // The axis is chosen the first time either displacement exceeds touchSlop; later
                // moves never switch it.
                if (axis == AXIS_NONE && (Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop)) {
                    if (WeekSwipe.lockedHorizontal(dX, dY)) {
                        axis = AXIS_HORIZONTAL;
                    } else {
                        axis = AXIS_VERTICAL;
                        // 纵向为主：交还父容器处理
                        disallowParentIntercept(false);
                    }
                }
                if (axis == AXIS_HORIZONTAL) {
                    // atEdge tells follow how to move the frame at the edge. edgeTint is computed
                    // from dX and the view width only when atEdge is true, otherwise it is zero.
                    boolean atEdge = WeekSwipe.isAtEdge(week, dX);
                    dragOffset = WeekSwipe.follow(dX, atEdge);
                    edgeTint = atEdge ? WeekSwipe.edgeTint(dX, getWidth()) : 0f;
                    invalidate();
                }
                return handledByGesture || super.onTouchEvent(event);

            case MotionEvent.ACTION_UP:
                lastX = event.getX();
                lastY = event.getY();
                // 松手后交还父容器拦截权；水平拖拽过则判定是否切周
                boolean wasHorizontal = axis == AXIS_HORIZONTAL;
                axis = AXIS_NONE;
                disallowParentIntercept(false);
                if (wasHorizontal) {
                    // A non-zero delta is passed to the listener as the requested direction.
                    int delta = WeekSwipe.decide(lastX - downX, flingVx, getWidth(), density);
                    if (delta != 0 && listener != null) listener.onSwipeWeek(delta);
                    // If the listener called setData with a new week just now, hasOutgoing is
                    // already true. The transition then continues from animStartOffset, so the
                    // offset is just cleared. Otherwise the frame springs back.
                    if (hasOutgoing) {
                        dragOffset = 0f;
                    } else {
                        springBack();
                    }
                } else if (dragOffset != 0f) {
                    springBack();
                }
                edgeTint = 0f;
                invalidate();
                return handledByGesture || super.onTouchEvent(event);

            case MotionEvent.ACTION_CANCEL:
                // A cancel, such as the parent taking the gesture after a vertical lock, requests
                // no week change and only settles the offset.
                axis = AXIS_NONE;
                disallowParentIntercept(false);
                edgeTint = 0f;
                if (hasOutgoing) dragOffset = 0f;
                else springBack();
                return handledByGesture || super.onTouchEvent(event);

            default:
                return handledByGesture || super.onTouchEvent(event);
        }
    }

    /** 单击位置换算成列/节次，命中课程块则回调。 */
    private void handleTap(float x, float y) {
        // Taps are ignored during a transition because blocks already holds the incoming week
        // while the old frame is still on screen.
        if (hasOutgoing || listener == null || colW <= 0 || rowH <= 0) return;
        float left = edgePad + timeColW;
        // With edgePad 18, timeColW 90 and colW 136, x = 400 gives floor(292 / 136) = 2, the third
        // column. Taps left of the grid floor to a negative index and are rejected.
        int day = (int) Math.floor((x - left) / colW);
        if (day < 0 || day >= DAY_COUNT) return;
        // Rows are 1-based: y = headerH + 2.5 * rowH gives floor(2.5) + 1 = 3.
        int row = (int) Math.floor((y - headerH) / rowH) + 1;
        if (row < 1 || row > SchoolTime.PERIODS_PER_DAY) return;
        CourseBlock hit = CourseLayout.hitTest(blocks, day, row);
        if (hit != null) listener.onCourseClick(hit);
    }

    // ─── 绘制 ───────────────────────────────────

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a measure pass sets colW and rowH, only the background is drawn.
        if (colW <= 0 || rowH <= 0) return;

        int w = getWidth();
        if (hasOutgoing) {
            // 切周过渡：旧帧从跟手偏移处滑出并淡出，新帧按方向滑入并淡入。
            float p = animP;
            // With animDir 1, width 1000, animStartOffset -200 and p 0.5: outX = -100 - 500 = -600
            // and inX = 500. At p 1, outX is -1000 and inX is 0.
            float outX = animStartOffset * (1f - p) - animDir * w * p;
            float inX = animDir * w * (1f - p);
            // The alphas cross-fade. At p 1 outAlpha is 0, and drawFrame skips the old frame.
            int outAlpha = (int) (255f * (1f - p));
            int inAlpha = (int) (255f * p);
            drawFrame(canvas, outBlocks, outMonday, outToday, outX, outAlpha);
            drawFrame(canvas, blocks, mondayEpochDay, todayEpochDay, inX, inAlpha);
        } else {
            drawFrame(canvas, blocks, mondayEpochDay, todayEpochDay, dragOffset, 255);
        }
        // Drawn after the frames and outside their translation, so the tint covers the whole view.
        if (edgeTint > 0f) drawEdgeTint(canvas);
    }

    /**
     * 过顶边界反馈：拖到边界时整体叠一层淡 accent 色蒙版。
     */
    private void drawEdgeTint(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        fill.setColor(color(R.color.accent));
        // edgeTint times 26 gives the overlay alpha, so a tint of 1 yields 26 of 255.
        fill.setAlpha((int) (edgeTint * 26f));
        canvas.drawRect(0, 0, w, h, fill);
        fill.setAlpha(255);
    }

    /**
     * 画一屏：今日染色 → 网格线 → 星期/日期表头 → 时间列 → 课程块。
     * alpha 是该帧整体透明度（切周过渡用），绘制时逐个乘到颜色上。
     */
    private void drawFrame(Canvas canvas, List<CourseBlock> blks, long monday, long today, float xOffset, int alpha) {
        // An alpha of 0 skips the whole frame.
        if (alpha <= 0) return;
        canvas.save();
        // The helpers draw in untranslated grid coordinates; the slide offset is applied only
        // here.
        canvas.translate(xOffset, 0f);
        // applyFrameAlpha reads frameAlpha, so every helper must run between setting it here and
        // resetting it below.
        frameAlpha = alpha;
        drawTodayTint(canvas, monday, today);
        drawGridLines(canvas);
        drawDayHeader(canvas, monday, today);
        drawTimeColumn(canvas);
        drawBlocks(canvas, blks);
        frameAlpha = 255;
        canvas.restore();
    }

    private void drawTodayTint(Canvas canvas, long monday, long today) {
        int col = todayColumn(monday, today);
        if (col < 0) return;
        fill.setColor(themedColor(R.color.today_tint));
        float left = colLeft(col);
        // The tint fills the whole today column below the header, across every period row.
        canvas.drawRect(left, headerH, left + colW, headerH + rowH * SchoolTime.PERIODS_PER_DAY, fill);
    }

    private void drawGridLines(Canvas canvas) {
        // The width is 1px, not dp.
        line.setStrokeWidth(1f);
        // 行分隔线
        line.setColor(themedColor(R.color.grid_line));
        float top = headerH;
        float bottom = headerH + rowH * SchoolTime.PERIODS_PER_DAY;
        // One line at the bottom of each period row, spanning the time column too; the header's
        // bottom edge gets no line.
        for (int row = 1; row <= SchoolTime.PERIODS_PER_DAY; row++) {
            float y = headerH + rowH * row;
            canvas.drawLine(edgePad, y, getWidth() - edgePad, y, line);
        }
        // 列分隔线
        line.setColor(themedColor(R.color.grid_line_soft));
        // Only the six inner borders between the seven day columns are drawn, from the header to
        // the grid bottom.
        for (int d = 1; d < DAY_COUNT; d++) {
            float x = colLeft(d);
            canvas.drawLine(x, top, x, bottom, line);
        }
    }

    private void drawDayHeader(Canvas canvas, long monday, long today) {
        int todayCol = todayColumn(monday, today);

        // 两行表头垂直居中：星期标签 + gap(3) + 圆框日期数字
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(sp(10f));
        Paint.FontMetrics labMetrics = textPaint.getFontMetrics();
        float labH = labMetrics.descent - labMetrics.ascent;
        float gap = dp(3f);
        float totalH = labH + gap + dayNumberBox;
        // With headerH 46, labH 13, gap 3 and box 23, totalH is 39 and startY is 3.5, leaving
        // equal space above and below.
        float startY = (headerH - totalH) / 2f;
        // 用日期数字的粗体字号量取 descent-ascent，在圆框内居中
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(sp(12f));
        Paint.FontMetrics numMetrics = textPaint.getFontMetrics();
        float numTop = startY + labH + gap;
        // Half the box's spare height centers the number's ascent-to-descent extent; subtracting
        // the negative ascent turns that top into a baseline.
        float numBaselineY = numTop + (dayNumberBox - (numMetrics.descent - numMetrics.ascent)) / 2f - numMetrics.ascent;

        for (int i = 0; i < DAY_COUNT; i++) {
            boolean isToday = i == todayCol;
            float cx = colLeft(i) + colW / 2f;

            // 星期标签（今日强调色）
            textPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setTextSize(sp(10f));
            textPaint.setColor(themedColor(isToday ? R.color.accent : R.color.muted));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // startY minus ascent puts the label's top at startY. Column i shows DAY_SHORT[i] and
            // the date monday + i.
            canvas.drawText(WeekMath.DAY_SHORT[i], cx, startY - labMetrics.ascent, textPaint);

            // 日期数字圆框（仅今日：today_face 底 + accent 描边）
            float boxLeft = cx - dayNumberBox / 2f;
            long epochDay = monday + i;
            // Element 2 of the array from fromEpochDay is drawn as the day number.
            int dayOfMonth = WeekMath.fromEpochDay(epochDay)[2];
            if (isToday) {
                fill.setColor(themedColor(R.color.today_face));
                rect.set(boxLeft, numTop, boxLeft + dayNumberBox, numTop + dayNumberBox);
                canvas.drawRoundRect(rect, blockRadius, blockRadius, fill);
                // The outline uses the stroke paint, and its style is reset to FILL afterwards.
                line.setStyle(Paint.Style.STROKE);
                line.setStrokeWidth(dp(1f));
                line.setColor(themedColor(R.color.accent));
                canvas.drawRoundRect(rect, blockRadius, blockRadius, line);
                line.setStyle(Paint.Style.FILL);
            }
            // 日期数字（粗体；今日 accent 色）
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(sp(12f));
            textPaint.setColor(themedColor(isToday ? R.color.accent : R.color.day_number));
            canvas.drawText(String.valueOf(dayOfMonth), cx, numBaselineY, textPaint);
        }
        // Restores defaults so drawBlock starts with left-aligned regular text.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    private void drawTimeColumn(Canvas canvas) {
        // 时间列居中
        float cx = edgePad + timeColW / 2f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        final float numSp = 9.5f;
        final float rangeSp = 8f;
        // 量出数字 + 起 + 止三行的总高度，让三行作为整体在行内垂直居中。
        textPaint.setTextSize(sp(numSp));
        Paint.FontMetrics numMetrics = textPaint.getFontMetrics();
        textPaint.setTextSize(sp(rangeSp));
        Paint.FontMetrics subMetrics = textPaint.getFontMetrics();
        float numH = numMetrics.descent - numMetrics.ascent;
        float subH = subMetrics.descent - subMetrics.ascent;
        // Three stacked lines: the period number, then the start time, then the end time; blockTop
        // centers this stack in each row.
        float blockH = numH + 2f * subH; // 数字 + 起 + 止

        for (int period = 1; period <= SchoolTime.PERIODS_PER_DAY; period++) {
            float rowTop = headerH + rowH * (period - 1);
            float blockTop = rowTop + (rowH - blockH) / 2f;
            // 节号（较大、粗体）
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(sp(numSp));
            textPaint.setColor(themedColor(R.color.time_number));
            canvas.drawText(String.valueOf(period), cx, blockTop - numMetrics.ascent, textPaint);
            // 起始 + 结束 时间两行（较小）
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(sp(rangeSp));
            textPaint.setColor(themedColor(R.color.time_muted));
            float startY = blockTop + numH;
            canvas.drawText(SchoolTime.periodStart(period), cx, startY - subMetrics.ascent, textPaint);
            canvas.drawText(SchoolTime.periodEnd(period), cx, startY + subH - subMetrics.ascent, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawBlocks(Canvas canvas, List<CourseBlock> blks) {
        for (CourseBlock b : blks) drawBlock(canvas, b);
    }

    private void drawBlock(Canvas canvas, CourseBlock b) {
        float left = colLeft(b.day) + blockInset;
        float right = colLeft(b.day) + colW - blockInset;
        float top = headerH + (b.firstRow - 1) * rowH + blockInset;
        // firstRow is 1-based, so a block with firstRow 3 and lastRow 4 spans headerH + 2 * rowH
        // to headerH + 4 * rowH, inset by blockInset on every side.
        float bot = headerH + b.lastRow() * rowH - blockInset;
        // Blocks too small to have area after the inset are skipped.
        if (right <= left || bot <= top) return;

        // 按课程名取底色与前景色
        int fg = Palette.onCourse(b.course.name);
        // Background and foreground both come from the course name; the fill gets the frame alpha
        // here, and text colors get it below.
        fill.setColor(applyFrameAlpha(Palette.colorFor(b.course.name)));

        rect.set(left, top, right, bot);
        roundPath.reset();
        roundPath.addRoundRect(rect, blockRadius, blockRadius, Path.Direction.CW);
        canvas.drawPath(roundPath, fill);

        // 文字区内缩 4dp
        canvas.save();
        // Text is clipped to the block's rectangle, so wrapped lines never leave the block.
        canvas.clipRect(rect);

        final float pad = dp(4f);
        final float textInset = dp(4f);
        float tx = left + pad;
        float textRight = right - pad;
        float tTop = top + textInset;
        float tBot = bot - textInset;
        float textW = textRight - tx;

        int span = b.rowCount;
        // 字号：≥3 节时课程名 11.5sp、教师/地点 10sp；否则课程名 10sp、教师/地点 9sp
        float nameSp = span >= 3 ? 11.5f : 10f;
        float smallSp = span >= 3 ? 10f : 9f;
        // Line heights are 1.28 and 1.3 times the text size.
        float nameLine = sp(nameSp) * 1.28f;
        float smallLine = sp(smallSp) * 1.3f;

        // 课程名（粗体，最多占文字区 60% 高度）
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(sp(nameSp));
        textPaint.setColor(applyFrameAlpha(fg));
        // With a 200px text area and nameLine 38.4px (10sp at density 3 times 1.28): floor(120 /
        // 38.4) = 3 lines. The name gets at least 1 line even in tiny blocks.
        int nameCap = Math.max(1, (int) Math.floor((tBot - tTop) * 0.60f / nameLine));
        // 紧跟课程名
        float y = drawWrapped(canvas, b.course.name, textW, nameCap, tx, tTop, nameLine, tBot);
        // 教师：前景色、约 93% 不透明；有地点时让出一行
        if (!b.course.teacher.isEmpty() && tBot - y >= smallLine * 0.9f) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(sp(smallSp));
            textPaint.setColor(applyFrameAlpha(ThemePalette.withAlpha(fg, 237)));
            int maxLines = Math.max(1, (int) Math.floor((tBot - y) / smallLine));
            // Reserves one line for the location when it is present, but leaves the teacher at
            // least one.
            if (!b.course.loc.isEmpty()) maxLines = Math.max(1, maxLines - 1);
            y = drawWrapped(canvas, b.course.teacher, textW, maxLines, tx, y + dp(2f), smallLine, tBot);
        }
        // 地点：前景色、约 80% 不透明
        if (!b.course.loc.isEmpty() && tBot - y >= smallLine * 0.9f) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(sp(smallSp));
            textPaint.setColor(applyFrameAlpha(ThemePalette.withAlpha(fg, 204)));
            int maxLines = Math.max(1, (int) Math.floor((tBot - y) / smallLine));
            // The location gets whatever lines remain below the teacher.
            drawWrapped(canvas, b.course.loc, textW, maxLines, tx, y, smallLine, tBot);
        }

        canvas.restore();
    }

    /** 换行绘制文字（最多 maxLines 行，超出 bottomLimit 的行不画），返回按行数计算的下缘 y。 */
    private float drawWrapped(Canvas canvas, String text, float width, int maxLines,
                              float x, float top, float lineH, float bottomLimit) {
        // TextWrap fits the text to width, giving at most maxLines lines.
        List<String> lines = TextWrap.wrap(measurer, text, width, maxLines);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseY = top - fm.ascent;
        for (String ln : lines) {
            // ascent is negative, so baseY minus ascent is the baseline plus the ascent height;
            // the first line past bottomLimit stops drawing.
            if (baseY - fm.ascent > bottomLimit) break;
            canvas.drawText(ln, x, baseY, textPaint);
            baseY += lineH;
        }
        // The result counts every wrapped line, including skipped ones. The next section may then
        // start below tBot, and drawBlock's space checks skip it.
        return top + lineH * lines.size();
    }

    // ─── 回弹 / 过渡动画 ─────────────────────────

    private void springBack() {
        // Replaces any running spring; with no offset it only redraws.
        cancelSpring();
        float from = dragOffset;
        if (from == 0f) {
            invalidate();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(from, 0f);
        anim.setDuration(160);
        anim.setInterpolator(new DecelerateInterpolator());
        // 记录当前回弹动画；onAnimationEnd 只在它仍是当前动画时回写
        spring = anim;
        anim.addUpdateListener(a -> {
            dragOffset = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (spring != anim) return;     // 已被取消/替换，不得回写
                spring = null;
                dragOffset = 0f;
                invalidate();
            }
        });
        anim.start();
    }

    private void cancelSpring() {
        ValueAnimator a = spring;
        spring = null;
        if (a != null) {
            // 先移除监听再 cancel，避免 cancel 同步回调 onAnimationEnd
            a.removeAllListeners();
            a.removeAllUpdateListeners();
            a.cancel();
        }
    }

    private void startTransition() {
        // A second week change mid-transition restarts from p 0; the old frame is the week just
        // replaced, and the earlier snapshot is dropped.
        cancelTransition();
        animP = 0f;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        // 记录当前过渡动画；onAnimationEnd 只在它仍是当前动画时回写
        transition = anim;
        anim.addUpdateListener(a -> {
            animP = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (transition != anim) return;
                transition = null;
                // Ending the transition drops the old frame and shows the new week alone.
                hasOutgoing = false;
                animP = 1f;
                invalidate();
            }
        });
        anim.start();
    }

    private void cancelTransition() {
        ValueAnimator a = transition;
        transition = null;
        if (a != null) {
            // 先移除监听再 cancel，避免 cancel 同步回调 onAnimationEnd
            a.removeAllListeners();
            a.removeAllUpdateListeners();
            a.cancel();
        }
    }

    private int todayColumn(long monday, long today) {
        // Either sentinel means no today highlight.
        if (today == Long.MIN_VALUE || monday == 0L) return -1;
        long idx = today - monday;
        // With monday 100 and today 102, today is column 2; a today outside 100..106 gives -1.
        return (idx >= 0 && idx < DAY_COUNT) ? (int) idx : -1;
    }

    private float colLeft(int col) {
        // Column 0 starts right after the left padding and the time column.
        return edgePad + timeColW + col * colW;
    }

    private int color(int resId) {
        // Colors are resolved through Themer with this view's context.
        return Themer.color(getContext(), resId);
    }

    /**
     * 把一个颜色套上整帧 alpha 后返回：帧 alpha<255（过渡中）时按帧 alpha 缩放颜色原有的 alpha。
     */
    private int applyFrameAlpha(int c) {
        if (frameAlpha >= 255) return c;
        int a = (c >>> 24) & 0xFF;
        // Scales the color's own alpha: 255 at frameAlpha 128 gives 128, and 204 gives 102.
        return ThemePalette.withAlpha(c, (a * frameAlpha) / 255);
    }

    /** 取主题色并按当前帧 alpha 整体淡出。 */
    private int themedColor(int resId) {
        return applyFrameAlpha(color(resId));
    }

    private float dp(float value) {
        // Converts dp to px with the current display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        // Same as dp, but sp also follows the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
