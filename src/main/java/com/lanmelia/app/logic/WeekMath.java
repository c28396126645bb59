package com.lanmelia.app.logic;

/**
 * Calendar arithmetic for the teaching weeks, on epoch days (days since 1970-01-01).
 *
 * Week 1 starts on the term's first Monday; weeks are kept within 1..19.
 */
public final class WeekMath {

    public static final String[] DAY_FULL = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    public static final String[] DAY_SHORT = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private static final int FIRST_WEEK = 1;
    private static final int LAST_WEEK = 19;
    /** The term's first Monday, 2026-09-07. */
    private static final long TERM_START = toEpochDay(2026, 9, 7);

    private WeekMath() {
    }

    /** Epoch day of a date; month is 1-based. Proleptic Gregorian, valid for any year. */
    public static long toEpochDay(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    /** {year, month (1-based), day of month} of an epoch day. */
    public static int[] fromEpochDay(long epochDay) {
        long z = epochDay + 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        int day = (int) (doy - (153 * mp + 2) / 5 + 1);
        int month = (int) (mp < 10 ? mp + 3 : mp - 9);
        return new int[]{(int) (yoe + era * 400 + (month <= 2 ? 1 : 0)), month, day};
    }

    /** 0 = Monday .. 6 = Sunday. Epoch day 0 was a Thursday. */
    public static int weekday(long epochDay) {
        return (int) Math.floorMod(epochDay + 3, 7L);
    }

    /** Teaching week of a day; days before the term give 1, days after week 19 give 19. */
    public static int weekOf(long epochDay) {
        long week = Math.floorDiv(epochDay - TERM_START, 7L) + 1;
        return (int) Math.max(FIRST_WEEK, Math.min(LAST_WEEK, week));
    }

    /** Epoch day of the Monday that starts a teaching week. */
    public static long mondayOfWeek(int week) {
        return TERM_START + (week - 1) * 7L;
    }

    /** e.g. "2026年9月7日". */
    public static String fullDate(long epochDay) {
        int[] d = fromEpochDay(epochDay);
        return d[0] + "年" + d[1] + "月" + d[2] + "日";
    }

    /** e.g. "9月7日". */
    public static String shortDate(long epochDay) {
        int[] d = fromEpochDay(epochDay);
        return d[1] + "月" + d[2] + "日";
    }
}
