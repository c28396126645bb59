package com.lanmelia.app.logic;

import java.util.List;

/**
 * Time-of-day reasoning for the school timetable: what is on now, what is
 * coming up next, and a greeting. Times are given as minutes since midnight.
 */
public final class Agenda {

    /** How a course block stands in relation to a given moment. */
    public static final int BEFORE = 0;
    public static final int ONGOING = 1;
    public static final int FINISHED = 2;

    private Agenda() {
    }

    /** The block in session at the given time of day, or null if none. */
    public static CourseBlock current(List<CourseBlock> dayBlocks, int minutes) {
        if (dayBlocks == null) return null;
        for (CourseBlock block : dayBlocks) {
            // This returns the first ONGOING block in list order. If blocks overlap, later ones
            // are never reported.
            if (status(minutes, block) == ONGOING) return block;
        }
        return null;
    }

    /** "Good morning" style salutation for the time of day. */
    public static String greeting(int hourOfDay) {
        if (hourOfDay < 6) return "\u591c\u6df1\u4e86";
        if (hourOfDay < 11) return "\u65e9\u4e0a\u597d";
        if (hourOfDay < 14) return "\u4e2d\u5348\u597d";
        if (hourOfDay < 18) return "\u4e0b\u5348\u597d";
        return "\u665a\u4e0a\u597d";
    }

    /** The first block that has not started yet, or null. */
    public static CourseBlock next(List<CourseBlock> dayBlocks, int minutes) {
        if (dayBlocks == null) return null;
        for (CourseBlock block : dayBlocks) {
            // This is the soonest upcoming block only when the list is ordered by start row, as
            // CourseLayout.forDay returns it.
            if (status(minutes, block) == BEFORE) return block;
        }
        return null;
    }

    /** Where a block stands relative to minutes-since-midnight. */
    public static int status(int minutes, CourseBlock block) {
        int start = SchoolTime.periodStartMinutes(block.firstRow);
        int end = SchoolTime.periodEndMinutes(block.lastRow());
        // Start is inclusive and end is exclusive. For rows 1-2 (08:00-09:40), minute 480 is
        // ONGOING and minute 580 is FINISHED.
        if (minutes < start) return BEFORE;
        if (minutes >= end) return FINISHED;
        return ONGOING;
    }

    public static int minutes(int hour, int minute) {
        // There is no range check. For example, (8, 30) gives 510.
        return hour * 60 + minute;
    }
}
