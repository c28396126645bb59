package com.lanmelia.app.logic;

/**
 * Maps class periods to wall-clock times and back.
 *
 * A day has five teaching blocks, each covering two periods of 45 minutes. The
 * period starts and ends live here as one table.
 */
public final class SchoolTime {

    public static final int PERIODS_PER_DAY = 10;
    public static final int SECTIONS_PER_DAY = 5;

    /**
     * STARTS and ENDS must both hold PERIODS_PER_DAY entries, aligned by index.
     */
    private static final String[] STARTS = {
            "08:00", "08:55", "10:00", "10:55", "14:00", "14:55", "16:00", "16:55", "18:30", "19:25"
    };

    private static final String[] ENDS = {
            "08:45", "09:40", "10:45", "11:40", "14:45", "15:40", "16:45", "17:40", "19:15", "20:10"
    };

    private SchoolTime() {
    }

    private static int clampPeriod(int period) {
        if (period < 1) return 1;
        return Math.min(period, PERIODS_PER_DAY);
    }

    /** Start time of a 1-based period, e.g. 1 -> "08:00". */
    public static String periodStart(int period) {
        // Out-of-range periods clamp: 0 gives "08:00" and 12 gives "19:25".
        return STARTS[clampPeriod(period) - 1];
    }

    /** End time of a 1-based period, e.g. 2 -> "09:40". */
    public static String periodEnd(int period) {
        return ENDS[clampPeriod(period) - 1];
    }

    /** Human label like "第1节", used as the grid row header. */
    public static String periodLabel(int period) {
        return "第" + clampPeriod(period) + "节";
    }

    /**
     * Combined range for a course that spans consecutive periods, e.g. periods 1..2 of a
     * single course render as "08:00-09:40".
     */
    public static String rangeLabel(int firstPeriod, int lastPeriod) {
        // The arguments may come in either order, so (2, 1) also gives "08:00-09:40".
        int first = clampPeriod(Math.min(firstPeriod, lastPeriod));
        int last = clampPeriod(Math.max(firstPeriod, lastPeriod));
        return STARTS[first - 1] + "-" + ENDS[last - 1];
    }

    public static boolean isValidPeriod(int period) {
        return period >= 1 && period <= PERIODS_PER_DAY;
    }

    public static boolean isValidSection(int section) {
        return section >= 1 && section <= SECTIONS_PER_DAY;
    }

    /** The first period that belongs to a teaching block (block 1 -> period 1, block 2 -> period 3). */
    public static int sectionFirstPeriod(int section) {
        // There is no clamp here. Section 6 gives 11, past the tables; callers cap the period, as
        // Course.lastPeriod does with sectionLastPeriod.
        return section * 2 - 1;
    }

    /** The last period that belongs to a teaching block (block 1 -> period 2, block 2 -> period 4). */
    public static int sectionLastPeriod(int section) {
        return section * 2;
    }

    /** Minutes since midnight for an "HH:mm" string, or 0 if unparseable. */
    public static int toMinutes(String hhmm) {
        // The time needs two-digit hours, so "8:00" gives 0. A failed parse and "00:00" both
        // return 0 and cannot be told apart.
        if (hhmm == null || hhmm.length() < 5 || hhmm.charAt(2) != ':') {
            return 0;
        }
        try {
            int hour = Integer.parseInt(hhmm.substring(0, 2));
            int minute = Integer.parseInt(hhmm.substring(3, 5));
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int periodStartMinutes(int period) {
        return toMinutes(periodStart(period));
    }

    public static int periodEndMinutes(int period) {
        return toMinutes(periodEnd(period));
    }
}
