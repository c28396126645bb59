/*
 * Lets the user pick a colour on a self-drawn HSV panel, keeping the colour as hue (0-360) and
 * saturation and value (0-1) fields. onMeasure asks for a square as wide as the view plus a gap
 * and a hue bar, and onSizeChanged places the square and bar rectangles. onDraw paints both from
 * the current hue and places markers from the three fields. Touches map positions back into the
 * fields, redraw, and report to the callback. setColor goes the other way and never fires the
 * callback.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 无依赖的取色盘：上方饱和度/明度方框 + 下方色相条（0-360）。
 * 取色实时回调 OnColorChanged；外部可 setColor 反向同步位置。
 */
public class ColorPickerView extends View {

    public interface OnColorChanged { void onColorChanged(int color); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerInner = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float hue = 187f;   // 0-360
    private float sat = 1f;     // 0-1
    private float val = 1f;     // 0-1

    private final RectF square = new RectF();
    private final RectF hueBar = new RectF();
    /**
     * Scaled by density once in the constructor; for example, density 3 gives a 42px gap, a 78px
     * bar and a 30px corner radius.
     */
    private final float gap, hueBarH, radius;
    /**
     * Built lazily on the first draw and then reused, since the stops never depend on state.
     */
    private int[] hueColors;
    private OnColorChanged cb;

    public ColorPickerView(Context c) { this(c, null); }
    public ColorPickerView(Context c, @Nullable AttributeSet attrs) { this(c, attrs, 0); }
    public ColorPickerView(Context c, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        float density = c.getResources().getDisplayMetrics().density;
        gap = 14f * density;
        hueBarH = 26f * density;
        radius = 10f * density;

        markerPaint.setStyle(Paint.Style.STROKE);
        // The Math.max keeps strokes visible on low-density screens; 2.5dp at density 0.75 would
        // otherwise be under 2px.
        markerPaint.setStrokeWidth(Math.max(2f, 2.5f * density));
        markerPaint.setColor(Color.WHITE);
        markerInner.setStyle(Paint.Style.STROKE);
        markerInner.setStrokeWidth(Math.max(1f, 1.2f * density));
        markerInner.setColor(0x66000000);
    }

    /**
     * Greys, black and white have no meaningful hue, and colorToHSV reports 0 for them. Keeping
     * the old hue when saturation is near zero stops the bar marker and the square tint jumping to
     * red. The callback is not fired.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] > 1e-4f) hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        invalidate();
    }

    public int currentColor() {
        return Color.HSVToColor(new float[]{hue, sat, val});
    }

    public float getHue() { return hue; }
    public float getSat() { return sat; }
    public float getVal() { return val; }

    /**
     * Width comes from the spec, with 600 when it is zero; the height needed is width + gap + bar.
     * Example: width 1000, gap 42, bar 78 needs 1120. A given height smaller than that is replaced
     * by 1120; a larger one is kept.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w <= 0) w = 600;
        int needed = (int) (w + gap + hueBarH);
        int height = h > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? Math.max(h, needed) : needed;
        setMeasuredDimension(w, height);
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The square side is the smaller of the width and the height left over after the gap and
        // the bar. If nothing is left, it falls back to the full width. Example: 1000×1120 with
        // gap 42 and bar 78 gives min(1000, 1000) = 1000.
        float sq = Math.min((float) w, h - gap - hueBarH);
        if (sq <= 0) sq = w;
        square.set(0, 0, sq, sq);
        // The hue bar always spans the full width, even when the square is narrower.
        hueBar.set(0, square.bottom + gap, w, square.bottom + gap + hueBarH);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (square.width() <= 0 || hueBar.width() <= 0) return;

        // ── 饱和度/明度矩阵 ──
        // 底：白 → 纯饱和色，再叠上下黑（得到常见 HSV 方型效果）
        int pureColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        // A horizontal white-to-pure-hue gradient gives saturation, and a vertical
        // transparent-to-black overlay gives value. Both shaders are recreated on every draw
        // because the pure colour follows hue.
        paint.setShader(new LinearGradient(square.left, 0, square.right, 0,
                Color.WHITE, pureColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(square, radius, radius, paint);
        paint.setShader(new LinearGradient(0, square.top, 0, square.bottom,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(square, radius, radius, paint);
        paint.setShader(null);

        // ── 色相条 ──
        if (hueColors == null) {
            // There are 13 stops at 0, 30 … 360 degrees; i = 12 gives 360 % 360 = 0, so the bar is
            // red at both ends, matching hue's wrap-around.
            hueColors = new int[13];
            for (int i = 0; i <= 12; i++) {
                hueColors[i] = Color.HSVToColor(new float[]{(i * 30f) % 360, 1f, 1f});
            }
        }
        paint.setShader(new LinearGradient(hueBar.left, 0, hueBar.right, 0,
                hueColors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(hueBar, radius * 0.6f, radius * 0.6f, paint);
        paint.setShader(null);

        // ── 指示器 ──
        float cx = square.left + sat * square.width();
        float cy = square.top + (1f - val) * square.height();
        float r = Math.max(8f, 9f * getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, r, markerPaint);
        canvas.drawCircle(cx, cy, r, markerInner);
        // 内嵌当前色
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(currentColor());
        // The fill radius is reduced by the ring's stroke width, so the current colour sits inside
        // the white ring.
        canvas.drawCircle(cx, cy, r - markerPaint.getStrokeWidth(), paint);

        // 色相条指示
        float hx = hueBar.left + (hue / 360f) * hueBar.width();
        canvas.drawLine(hx, hueBar.top - gap * 0.25f, hx, hueBar.bottom + gap * 0.25f, markerPaint);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * DOWN and MOVE are consumed so the whole drag comes here, and UP or CANCEL hands interception
     * back to the parent.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE) {
            handleTouch(e.getX(), e.getY());
            return true;
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return super.onTouchEvent(e);
    }

    private void handleTouch(float tx, float ty) {
        // Stops a scrolling parent from taking over the drag while the colour is being chosen.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The hue zone includes the band from the square's bottom to a gap below the bar, so a
        // drag sliding off the bar still steers hue. Any point at or above the square's bottom
        // edits saturation and value, clamped to the edges. Math.max(1f, …) avoids dividing by a
        // zero size. Example: a bar from 0 to 1000 and a touch at x = 250 give hue 90.
        if (hueBar.contains(tx, ty) || (ty > square.bottom && ty < hueBar.bottom + gap)) {
            hue = clamp01((tx - hueBar.left) / Math.max(1f, hueBar.width())) * 360f;
        } else if (square.contains(tx, ty) || ty <= square.bottom) {
            sat = clamp01((tx - square.left) / Math.max(1f, square.width()));
            // Value is inverted because the top is brightest; a touch 25% down the square gives
            // 0.75.
            val = 1f - clamp01((ty - square.top) / Math.max(1f, square.height()));
        }
        invalidate();
        // Fires on every DOWN and MOVE event with the full ARGB colour, so listeners see each
        // intermediate colour.
        if (cb != null) cb.onColorChanged(currentColor());
    }

    public void setOnColorChanged(OnColorChanged cb) { this.cb = cb; }
}
