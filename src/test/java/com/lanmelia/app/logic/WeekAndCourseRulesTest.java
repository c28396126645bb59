/*
 * Checks the date arithmetic, teaching-week numbering, swipe decisions, timetable layout and
 * agenda lookups against fixed cases. Calendar math is compared day by day with java.time, while
 * the layout cases feed one shared course list and compare blocks through their toString names.
 * Every helper is a pure static call, so no test depends on another.
 */
package com.lanmelia.app.logic;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/** The rules under the agenda and timetable: teaching weeks, week swipes, course layout, agenda states. */
public class WeekAndCourseRulesTest {

    @Test
    public void epochDaysAndWeekdaysMatchTheCalendar() {
        // Stepping 13 days from late 1899 to the end of 2100 compares with java.time; 13 shares no
        // factor with 7, so every weekday is covered, with 0 meaning Monday.
        for (LocalDate d = LocalDate.of(1899, 12, 25); d.getYear() < 2101; d = d.plusDays(13)) {
            long day = WeekMath.toEpochDay(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
            assertEquals(d.toString(), d.toEpochDay(), day);
            assertArrayEquals(new int[]{d.getYear(), d.getMonthValue(), d.getDayOfMonth()}, WeekMath.fromEpochDay(day));
            assertEquals(d.getDayOfWeek().getValue() - 1, WeekMath.weekday(day));
        }
        // 2028 is a leap year, while 2100 is not under the century rule.
        assertEquals(1, WeekMath.toEpochDay(2028, 3, 1) - WeekMath.toEpochDay(2028, 2, 29));
        assertEquals(1, WeekMath.toEpochDay(2100, 3, 1) - WeekMath.toEpochDay(2100, 2, 28));
        // fullDate includes the year, while shortDate shows only month and day.
        assertEquals("2026年9月7日", WeekMath.fullDate(WeekMath.toEpochDay(2026, 9, 7)));
        assertEquals("1月2日", WeekMath.shortDate(WeekMath.toEpochDay(2027, 1, 2)));
    }

    @Test
    public void teachingWeeksCountFromTheTermsFirstMondayWithin1To19() {
        // Week 1 starts on Monday 2026-09-07, and weekOf clamps to 1..19 both before and after the
        // term.
        long monday = WeekMath.toEpochDay(2026, 9, 7);
        assertEquals(0, WeekMath.weekday(monday));
        assertEquals(1, WeekMath.weekOf(monday));
        assertEquals(1, WeekMath.weekOf(monday + 6));
        assertEquals(2, WeekMath.weekOf(monday + 7));
        assertEquals(1, WeekMath.weekOf(monday - 1));
        assertEquals(1, WeekMath.weekOf(monday - 400));
        // monday + 18×7 + 6 is the Sunday that ends week 19.
        assertEquals(19, WeekMath.weekOf(monday + 18 * 7 + 6));
        assertEquals(19, WeekMath.weekOf(monday + 400));
        for (int w = 1; w <= 19; w++) {
            // mondayOfWeek inverts weekOf for every week.
            assertEquals(0, WeekMath.weekday(WeekMath.mondayOfWeek(w)));
            assertEquals(w, WeekMath.weekOf(WeekMath.mondayOfWeek(w)));
        }
    }

    @Test
    public void weekSwipeSwitchesOnEnoughTravelOrASameWayFlingAndDampsPastTheEnds() {
        // Horizontal travel of 1.5 times the vertical locks the drag, while 1.2 times or an equal
        // size does not.
        assertTrue(WeekSwipe.lockedHorizontal(30, 20));
        assertFalse(WeekSwipe.lockedHorizontal(30, 25));
        assertFalse(WeekSwipe.lockedHorizontal(-10, 10));
        // isAtEdge takes a week and the drag: a positive drag on week 1 or a negative one on week
        // 19 runs past the ends.
        assertTrue(WeekSwipe.isAtEdge(1, 5));
        assertFalse(WeekSwipe.isAtEdge(1, -5));
        assertTrue(WeekSwipe.isAtEdge(19, -5));
        assertFalse(WeekSwipe.isAtEdge(19, 5));
        assertFalse(WeekSwipe.isAtEdge(10, 5));
        // follow passes travel through but damps it to 30% at an edge, and edgeTint is |dx| over
        // the width capped at 1, with 0 for zero width.
        assertEquals(30f, WeekSwipe.follow(100, true), 1e-4);
        assertEquals(100f, WeekSwipe.follow(100, false), 0f);
        assertEquals(0.5f, WeekSwipe.edgeTint(-50, 300), 1e-4);
        assertEquals(1f, WeekSwipe.edgeTint(500, 300), 0f);
        assertEquals(0f, WeekSwipe.edgeTint(50, 0), 0f);
        // travel: 22 % of the width; left brings the next week
        assertEquals(1, WeekSwipe.decide(-22, 0, 100, 1));
        assertEquals(0, WeekSwipe.decide(-21, 0, 100, 1));
        assertEquals(-1, WeekSwipe.decide(30, 0, 100, 1));
        // a fling of 500 dp/s the same way switches on its own; speed is in dp
        assertEquals(1, WeekSwipe.decide(-5, -1000, 100, 2));
        assertEquals(0, WeekSwipe.decide(-5, -999, 100, 2));
        assertEquals(-1, WeekSwipe.decide(5, 1200, 100, 2));
        // a fling against the drag does not count; travel still does
        assertEquals(0, WeekSwipe.decide(-5, 2000, 100, 1));
        assertEquals(1, WeekSwipe.decide(-40, 2000, 100, 1));
    }

    @Test
    public void layoutFiltersTheWeekMergesBackToBackCopiesAndTrimsOverlaps() {
        // Arguments are name, day, section, first week, last week, teacher, room and an optional
        // span; the expected names fit section s starting at row 2s−1.
        Course a1 = new Course("数学", 0, 1, 1, 16, "王", "A1");
        Course a2 = new Course("数学", 0, 2, 1, 16, "王", "A1");
        Course a3 = new Course("数学", 0, 3, 1, 16, "王", "A1");
        Course otherTeacher = new Course("数学", 0, 4, 1, 16, "李", "A1");
        Course gap = new Course("数学", 0, 5, 1, 16, "王", "A1");
        Course later = new Course("英语", 1, 3, 5, 8, "", "");
        Course wide = new Course("物理", 2, 1, 1, 16, "", "", 2);
        Course inside = new Course("化学", 2, 2, 1, 16, "", "");
        Course tail = new Course("生物", 2, 2, 1, 16, "", "", 2);
        List<Course> in = Arrays.asList(tail, gap, otherTeacher, a3, null, later, a1, inside, wide, a2);

        // In week 3 a1–a3 match in every field and follow each other, so they merge into span 3
        // over rows 1–6. otherTeacher breaks the chain, so gap stays separate. inside lies within
        // wide and is dropped, tail is trimmed from rows 3–6 to 5–6, and null is skipped.
        List<CourseBlock> week3 = CourseLayout.build(in, 3);
        assertEquals(Arrays.asList("数学 d0 rows[1-6]", "数学 d0 rows[7-8]", "数学 d0 rows[9-10]",
                "物理 d2 rows[1-4]", "生物 d2 rows[5-6]"), names(week3));
        assertEquals(3, week3.get(0).course.span);
        List<Course> reversed = new ArrayList<>(in);
        Collections.reverse(reversed);
        // The same blocks come out for the reversed input, so input order does not matter.
        assertEquals(names(week3), names(CourseLayout.build(reversed, 3)));
        assertTrue(names(CourseLayout.build(in, 6)).contains("英语 d1 rows[5-6]"));
        // Week 17 is past every course's last week, giving nothing, and a null list also gives an
        // empty result.
        assertEquals(0, CourseLayout.build(in, 17).size());
        assertEquals(0, CourseLayout.build(null, 1).size());

        assertFalse(CourseLayout.hasOverlap(week3));
        Course c = week3.get(0).course;
        // CourseBlock takes course, day, first row and row count: rows 1–2 and 2–3 share row 2,
        // rows 1–2 and 3–4 only touch, and different days never overlap.
        assertTrue(CourseLayout.hasOverlap(Arrays.asList(new CourseBlock(c, 0, 1, 2), new CourseBlock(c, 0, 2, 2))));
        assertFalse(CourseLayout.hasOverlap(Arrays.asList(new CourseBlock(c, 0, 1, 2), new CourseBlock(c, 0, 3, 2))));
        assertFalse(CourseLayout.hasOverlap(Arrays.asList(new CourseBlock(c, 0, 1, 2), new CourseBlock(c, 1, 1, 2))));

        // hitTest finds the block whose row range on that day holds the row, and null for an empty
        // cell.
        assertSame(week3.get(0), CourseLayout.hitTest(week3, 0, 6));
        assertSame(week3.get(4), CourseLayout.hitTest(week3, 2, 5));
        assertNull(CourseLayout.hitTest(week3, 1, 1));
        List<CourseBlock> backwards = new ArrayList<>(week3);
        Collections.reverse(backwards);
        // forDay returns one day's blocks ordered by row, whatever order they arrive in.
        assertEquals(Arrays.asList("物理 d2 rows[1-4]", "生物 d2 rows[5-6]"), names(CourseLayout.forDay(backwards, 2)));
    }

    @Test
    public void agendaTellsTheStateOfEachBlockAndFindsTheCurrentAndNextOne() {
        Course c = new Course("数学", 0, 1, 1, 16, "", "");
        CourseBlock first = new CourseBlock(c, 0, 1, 2);   // 08:00-09:40
        CourseBlock second = new CourseBlock(c, 0, 3, 2);  // 10:00-11:40
        // A block is ongoing from its start up to but not including its end, so 9:39 is ongoing
        // and 9:40 finished.
        assertEquals(Agenda.BEFORE, Agenda.status(Agenda.minutes(7, 59), first));
        assertEquals(Agenda.ONGOING, Agenda.status(Agenda.minutes(8, 0), first));
        assertEquals(Agenda.ONGOING, Agenda.status(Agenda.minutes(9, 39), first));
        assertEquals(Agenda.FINISHED, Agenda.status(Agenda.minutes(9, 40), first));
        List<CourseBlock> day = Arrays.asList(first, second);
        // In the 9:40–10:00 break there is no current block but second is next; once second is
        // current, nothing is next.
        assertSame(first, Agenda.current(day, Agenda.minutes(9, 0)));
        assertSame(second, Agenda.next(day, Agenda.minutes(9, 0)));
        assertNull(Agenda.current(day, Agenda.minutes(9, 50)));
        assertSame(second, Agenda.next(day, Agenda.minutes(9, 50)));
        assertSame(second, Agenda.current(day, Agenda.minutes(10, 0)));
        assertNull(Agenda.next(day, Agenda.minutes(10, 0)));
        assertNull(Agenda.current(day, Agenda.minutes(12, 0)));
        // A null day gives null for both lookups.
        assertNull(Agenda.current(null, 0));
        assertNull(Agenda.next(null, 0));
    }

    @Test
    public void greetingChangesAtSixElevenTwoAndSix() {
        int[] from = {0, 6, 11, 14, 18, 24};
        HashSet<String> all = new HashSet<>();
        // Each hour must greet the same as the first hour of its span, and the five spans must
        // give five different greetings.
        for (int i = 0; i + 1 < from.length; i++) {
            for (int h = from[i]; h < from[i + 1]; h++) assertEquals("hour " + h, Agenda.greeting(from[i]), Agenda.greeting(h));
            all.add(Agenda.greeting(from[i]));
        }
        assertEquals(5, all.size());
    }

    /**
     * Renders each block with toString, whose form of name, day and row range is what the layout
     * assertions compare.
     */
    private static List<String> names(List<CourseBlock> blocks) {
        List<String> out = new ArrayList<>();
        for (CourseBlock b : blocks) out.add(b.toString());
        return out;
    }
}
