package com.lanmelia.app.logic;

/**
 * A single lesson slot of a timetable, kept as an immutable value.
 */
public final class Course {

    public final String name;
    /** 0 = Monday ... 6 = Sunday. */
    public final int day;
    /** Teaching block 1..5 (each block is two periods). */
    public final int section;
    public final int weekStart;
    public final int weekEnd;
    public final String teacher;
    public final String loc;
    /** How many teaching blocks this slot spans (1..5). */
    public final int span;

    public Course(String name, int day, int section, int weekStart, int weekEnd, String teacher, String loc, int span) {
        this.name = name == null ? "" : name;
        // Out-of-range input is clamped, not rejected. For example, day 9 becomes 6 and section 0
        // becomes 1.
        this.day = clamp(day, 0, 6);
        this.section = clamp(section, 1, SchoolTime.SECTIONS_PER_DAY);
        this.weekStart = Math.max(1, weekStart);
        // The week range is never inverted: (5, 3) becomes weeks 5..5.
        this.weekEnd = Math.max(this.weekStart, weekEnd);
        this.teacher = teacher == null ? "" : teacher;
        this.loc = loc == null ? "" : loc;
        // The span is capped at SECTIONS_PER_DAY but not against section, so section 4 with span 3
        // reaches past block 5. lastPeriod() trims that.
        this.span = Math.max(1, Math.min(span, SchoolTime.SECTIONS_PER_DAY));
    }

    public Course(String name, int day, int section, int weekStart, int weekEnd, String teacher, String loc) {
        this(name, day, section, weekStart, weekEnd, teacher, loc, 1);
    }

    private static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(value, hi));
    }

    /** First (1-based) period this slot occupies. */
    public int firstPeriod() {
        return SchoolTime.sectionFirstPeriod(section);
    }

    /** Last (1-based) period this slot occupies. */
    public int lastPeriod() {
        // For section 4 and span 3, sectionLastPeriod(6) is 12, which is capped to 10.
        return Math.min(SchoolTime.sectionLastPeriod(section + span - 1), SchoolTime.PERIODS_PER_DAY);
    }

    /**
     * True when {@code other} is the same lesson, on the same day and weeks, starting
     * at the block straight after this one's last - so the two slots are one class seen
     * twice and can be drawn as a single card.
     */
    public boolean isAdjacentTo(Course other) {
        // Only an exact next-block start joins. Overlapping or gapped copies of one lesson stay
        // separate cards.
        return sameLesson(other) && lastSection() + 1 == other.section;
    }

    /** This slot extended by {@code other}'s blocks; only call when isAdjacentTo(other). */
    public Course mergeWith(Course other) {
        // Week, teacher and location come from this slot; sameLesson already made them equal. The
        // constructor still caps the summed span.
        return new Course(name, day, Math.min(section, other.section), weekStart, weekEnd, teacher, loc,
                span + other.span);
    }

    /** True when this slot runs in the given (1-based) week. */
    public boolean occursInWeek(int week) {
        return week >= weekStart && week <= weekEnd;
    }

    public int lastSection() {
        return section + span - 1;
    }

    /** Total periods this slot covers, spanning lunch/dinner breaks included. */
    public int periodCount() {
        // For example, section 2 with span 2 covers periods 3..6, which gives 4.
        return lastPeriod() - firstPeriod() + 1;
    }

    /** True when both slots represent the same logical lesson on the same day. */
    public boolean sameLesson(Course other) {
        return other != null
                && name.equals(other.name)
                && day == other.day
                && teacher.equals(other.teacher)
                && loc.equals(other.loc)
                && weekStart == other.weekStart
                && weekEnd == other.weekEnd;
    }

    /** Time range as printed beside the block, e.g. "08:00-09:40". */
    public String timeRange() {
        return SchoolTime.rangeLabel(firstPeriod(), lastPeriod());
    }

    public String weekRangeLabel() {
        if (weekStart == weekEnd) {
            return "第" + weekStart + "周";
        }
        return "第" + weekStart + "-" + weekEnd + "周";
    }

    @Override
    public String toString() {
        // The day is always 0..6 after the constructor's clamp.
        return name + "@" + WeekMath.DAY_FULL[day] + " s" + section + " w" + weekStart + "-" + weekEnd;
    }
}
