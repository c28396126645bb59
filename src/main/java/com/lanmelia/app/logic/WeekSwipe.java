package com.lanmelia.app.logic;

/**
 * The decisions behind the timetable's horizontal drag between weeks.
 *
 * A drag to the left (negative dx) brings the next week, to the right the previous one. Past
 * week 1 or week 19 the grid only follows the finger damped, with a tint growing with the pull.
 */
public final class WeekSwipe {

    /** Share of the view width a drag must travel to switch weeks. */
    private static final float SWITCH_FRACTION = 0.22f;
    /** Fling speed, in dp per second, that switches weeks on its own. */
    private static final float FLING_DP_PER_SEC = 500f;
    /** How much of the finger's travel the grid follows past an edge. */
    private static final float EDGE_DAMPING = 0.3f;

    private WeekSwipe() {
    }

    /** True when a movement is clearly more horizontal than vertical. */
    public static boolean lockedHorizontal(float dx, float dy) {
        return Math.abs(dx) > Math.abs(dy) * 1.2f;
    }

    /** True when this drag would go before week 1 or past week 19. */
    public static boolean isAtEdge(int week, float dx) {
        return (dx > 0 && week <= 1) || (dx < 0 && week >= 19);
    }

    /** Offset to draw the grid at: the finger itself, or damped past an edge. */
    public static float follow(float dx, boolean atEdge) {
        return atEdge ? dx * EDGE_DAMPING : dx;
    }

    /** Edge tint strength 0..1, full at a third of the width. */
    public static float edgeTint(float dx, int width) {
        if (width <= 0) return 0f;
        return Math.min(1f, Math.abs(dx) / (width / 3f));
    }

    /** +1 next week, -1 previous week, 0 stay: a fast fling the same way, or enough travel. */
    public static int decide(float travel, float flingVx, int width, float density) {
        float flingDp = density > 0 ? flingVx / density : flingVx;
        if (Math.abs(flingDp) >= FLING_DP_PER_SEC && Math.signum(flingVx) == Math.signum(travel)) {
            return flingVx < 0 ? 1 : -1;
        }
        if (width > 0 && Math.abs(travel) >= width * SWITCH_FRACTION) return travel < 0 ? 1 : -1;
        return 0;
    }
}
