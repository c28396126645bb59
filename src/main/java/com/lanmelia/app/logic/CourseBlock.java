package com.lanmelia.app.logic;

/**
 * A course slot mapped onto a concrete spot in the timetable grid.
 *
 * Rows run down the page, one row per period.
 */
public final class CourseBlock {

    public final Course course;
    public final int day;
    /** First grid row this block occupies. */
    public final int firstRow;
    /** How many grid rows it spans. */
    public final int rowCount;

    public CourseBlock(Course course, int day, int firstRow, int rowCount) {
        this.course = course;
        this.day = day;
        this.firstRow = firstRow;
        this.rowCount = rowCount;
    }

    public int lastRow() {
        // With rowCount 1, lastRow equals firstRow.
        return firstRow + rowCount - 1;
    }

    /** True when this block occupies any row that {@code other} also touches on the same day. */
    public boolean overlaps(CourseBlock other) {
        if (other == null || day != other.day) {
            return false;
        }
        // Ranges are inclusive. Rows 1-2 and 2-3 overlap, while rows 1-2 and 3-4 do not.
        return firstRow <= other.lastRow() && other.firstRow <= lastRow();
    }

    @Override
    public String toString() {
        return course.name + " d" + day + " rows[" + firstRow + "-" + lastRow() + "]";
    }
}
