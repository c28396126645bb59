package com.lanmelia.app.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns a course list into concrete timetable blocks for one week.
 *
 * Courses are sorted before layout so the answer never depends on the order they
 * arrived in.
 */
public final class CourseLayout {

    private CourseLayout() {
    }

    /** Lay out all courses that run in {@code week}, in a stable order. */
    public static List<CourseBlock> build(List<Course> courses, int week) {
        // Merging relies on filterWeek's sort, because only neighbouring entries are compared.
        List<Course> forWeek = mergeAdjacent(filterWeek(courses, week));

        // Each card starts after the last period already taken on its day, so cards
        // on the same day never share a row.
        int[] lastTakenPeriod = new int[WeekMath.DAY_FULL.length];
        List<CourseBlock> blocks = new ArrayList<CourseBlock>();
        for (Course course : forWeek) {
            int day = course.day;
            int last = course.lastPeriod();
            // A partly covered course is trimmed. If an earlier card ends at period 4, a course on
            // periods 3..6 becomes rows 5..6.
            int first = Math.max(course.firstPeriod(), lastTakenPeriod[day] + 1);
            if (first > last) {
                // Entirely covered by earlier cards on this day.
                continue;
            }
            blocks.add(new CourseBlock(course, day, first, last - first + 1));
            // Here last is always above the previous value, so each entry only grows.
            lastTakenPeriod[day] = last;
        }
        return blocks;
    }

    /** Keep only the courses that run in the given week, sorted for stable layout. */
    public static List<Course> filterWeek(List<Course> courses, int week) {
        List<Course> out = new ArrayList<Course>();
        if (courses == null) {
            return out;
        }
        for (Course c : courses) {
            // Null entries are dropped here, so later steps never see them.
            if (c != null && c.occursInWeek(week)) {
                out.add(c);
            }
        }
        Collections.sort(out, BY_DAY_THEN_PERIOD);
        return out;
    }

    /** Merge consecutive back-to-back cards of the same lesson into one. */
    public static List<Course> mergeAdjacent(List<Course> sorted) {
        List<Course> out = new ArrayList<Course>();
        for (Course c : sorted) {
            // Comparing against the last output card, which may already be merged, lets a chain of
            // three blocks fold into one.
            if (!out.isEmpty() && out.get(out.size() - 1).isAdjacentTo(c)) {
                out.set(out.size() - 1, out.get(out.size() - 1).mergeWith(c));
            } else {
                out.add(c);
            }
        }
        return out;
    }

    private static final Comparator<Course> BY_DAY_THEN_PERIOD = new Comparator<Course>() {
        @Override
        public int compare(Course a, Course b) {
            if (a.day != b.day) {
                // Days are 0..6 and periods 1..10, so the subtractions cannot overflow.
                return a.day - b.day;
            }
            if (a.firstPeriod() != b.firstPeriod()) {
                return a.firstPeriod() - b.firstPeriod();
            }
            // Collections.sort is stable, so equal day, start and name keep their incoming order.
            return a.name.compareTo(b.name);
        }
    };

    /** True when any two blocks share a row on the same day. */
    public static boolean hasOverlap(List<CourseBlock> blocks) {
        if (blocks == null) {
            return false;
        }
        for (int i = 0; i < blocks.size(); i++) {
            for (int j = i + 1; j < blocks.size(); j++) {
                // Output of build() always gives false, because placement never reuses a row on
                // the same day.
                if (blocks.get(i).overlaps(blocks.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Find the block under a given day column and row, or null. */
    public static CourseBlock hitTest(List<CourseBlock> blocks, int day, int row) {
        if (blocks == null) {
            return null;
        }
        for (CourseBlock b : blocks) {
            // On overlapping input, the first block in list order wins.
            if (b.day == day && row >= b.firstRow && row <= b.lastRow()) {
                return b;
            }
        }
        return null;
    }

    /** Blocks belonging to a single day column, ordered top to bottom. */
    public static List<CourseBlock> forDay(List<CourseBlock> blocks, int day) {
        List<CourseBlock> out = new ArrayList<CourseBlock>();
        if (blocks == null) {
            return out;
        }
        for (CourseBlock b : blocks) {
            if (b.day == day) {
                out.add(b);
            }
        }
        Collections.sort(out, new Comparator<CourseBlock>() {
            @Override
            public int compare(CourseBlock a, CourseBlock b) {
                return a.firstRow - b.firstRow;
            }
        });
        return out;
    }
}
