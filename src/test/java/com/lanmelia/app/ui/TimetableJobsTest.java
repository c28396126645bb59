/*
 * Checks the agenda tab, the timetable tab, choosing a default class and the all-classes list.
 * Course data comes two ways: JSON written with Prefs.saveCoursesCache under the default class's
 * cache key and read inside Run.offline, and server JSON fetched directly and turned into blocks
 * by CourseParser and CourseLayout.build. Timetable contents are compared as lists of
 * CourseBlock.toString strings, so order and layout both count. The week label "第 N 周" is the
 * shared handle: toWeek steps the buttons by reading it, and swipes and week limits are checked
 * through it.
 */
package com.lanmelia.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmelia.app.MainActivity;
import com.lanmelia.app.R;
import com.lanmelia.app.Run;
import com.lanmelia.app.data.CourseParser;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.Http;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.logic.Agenda;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.CourseLayout;
import com.lanmelia.app.logic.Urls;
import com.lanmelia.app.logic.WeekMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6: the agenda, the timetable, choosing the default class, and all classes. */
@RunWith(RobolectricTestRunner.class)
public class TimetableJobsTest {

    /**
     * Fixes local time at 10:50 by installing a time zone, caches four courses, three today and
     * one tomorrow, and expects the agenda to list today's three by section with their status.
     */
    @Test
    public void agendaGreetsWithTodayAndListsTodaysCoursesWithTheirState() throws Exception {
        // a local clock at 10:50: one block of today is over, one on now, one still to come
        TimeZone zone = TimeZone.getDefault();
        // Minutes since midnight UTC right now, from 0 to 1439.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        // The offset in minutes puts local time on minute 650, 10:50; at 03:00 UTC, utc is 180,
        // the offset is (650 - 180 + 1440) % 1440 = 470 minutes, and 180 + 470 = 650.
        TimeZone.setDefault(new SimpleTimeZone((int) ((650 - utc + 1440) % 1440) * 60000, "agenda"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            ClassChoice choice = DefaultClassStore.load(app);
            // Day, week and weekday come from the app's own helpers after the zone change, so the
            // expected header line uses the same clock the agenda sees.
            long day = ScheduleFragment.today();
            int week = WeekMath.weekOf(day), wd = WeekMath.weekday(day);
            // Courses go in out of order, sections 5, 1 and 2 today plus section 2 tomorrow with
            // the weekday wrapped by % 7, so the expected list checks both the sorting and that
            // only today's courses appear.
            String cache = "{\"courses\":[" + course("晚课", wd, 5) + "," + course("早课", wd, 1) + ","
                    + course("午课", wd, 2) + "," + course("明天的课", (wd + 1) % 7, 2) + "]}";
            Prefs.saveCoursesCache(app, choice.cacheKey(), cache);
            Run.offline(() -> {
                MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
                View v = shown(a, R.id.nav_agenda).getView();
                assertEquals(Agenda.greeting(10), text(v, R.id.tvGreeting));
                assertEquals(WeekMath.fullDate(day) + " · " + WeekMath.DAY_FULL[wd] + " · 第 " + week + " 周",
                        text(v, R.id.tvTodayLine));
                assertEquals(choice.name, text(v, R.id.tvClassHint));
                List<String> rows = new ArrayList<>();
                LinearLayout list = v.findViewById(R.id.agendaList);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // Each row is flattened to name and status, with the tag appended only when
                    // visible; in the expected list only the running course shows one.
                    rows.add(text(row, R.id.tvName) + " " + text(row, R.id.tvStatus)
                            + (row.findViewById(R.id.tvTag).getVisibility() == View.VISIBLE ? " " + text(row, R.id.tvTag) : ""));
                }
                assertEquals(Arrays.asList("早课 已结束", "午课 上课中 正在上", "晚课 未开始"), rows);
            });
        } finally {
            // The default time zone is process-wide, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * The cache holds one course on day 0, section 1, weeks 1 to 19; it is shown offline, kept
     * after the offline load ends, and then replaced by the server's data on refresh.
     */
    @Test
    public void timetableShowsTheCacheOfflineThenRefreshesAndMovesThroughWeeks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ClassChoice choice = DefaultClassStore.load(app);
        String cache = "{\"className\":\"x\",\"courses\":[{\"name\":\"缓存课\",\"day\":0,\"section\":1,\"weekStart\":1,\"weekEnd\":19}]}";
        Prefs.saveCoursesCache(app, choice.cacheKey(), cache);
        View[] v = new View[1];
        Run.offline(() -> {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            v[0] = shown(a, R.id.nav_schedule).getView();
            // Offline, the grid must already show the cached block, in its toString form.
            assertEquals(Arrays.asList("缓存课 d0 rows[1-2]"), names(timetable(v[0]).getBlocks()));
            // The spinner must go away even with the network down, while the cached block stays on
            // the grid.
            assertTrue(Run.until(() -> v[0].findViewById(R.id.progress).getVisibility() == View.GONE));
        });
        TimetableView tv = timetable(v[0]);
        assertEquals(Arrays.asList("缓存课 d0 rows[1-2]"), names(tv.getBlocks()));
        // Server courses are fetched directly so each week's expected layout can be built with
        // CourseLayout.build.
        List<Course> server = courses(choice.url());
        v[0].findViewById(R.id.btnRefresh).performClick();
        // The toast confirms the refresh finished before any week is compared with the server
        // data.
        assertTrue(Run.until(() -> "课表已更新".equals(ShadowToast.getTextOfLatestToast())));

        // weeks 1..19 by the buttons, no further
        toWeek(v[0], 1);
        assertEquals(names(CourseLayout.build(server, 1)), names(tv.getBlocks()));
        // At week 1 the previous button must refuse with a toast and leave the label unchanged.
        v[0].findViewById(R.id.btnPrevWeek).performClick();
        assertEquals("已经是第 1 周", ShadowToast.getTextOfLatestToast());
        assertEquals("第 1 周", text(v[0], R.id.tvWeek));
        // a drag to the left brings the next week, to the right the one before
        Run.settle(300);
        // A negative share drags right to left; see swipe for the points it sends.
        swipe(tv, -0.6f);
        assertEquals("第 2 周", text(v[0], R.id.tvWeek));
        assertEquals(names(CourseLayout.build(server, 2)), names(tv.getBlocks()));
        swipe(tv, 0.6f);
        assertEquals("第 1 周", text(v[0], R.id.tvWeek));
        toWeek(v[0], 19);
        // At week 19 neither a drag to the left nor the next button may move on, and the button
        // shows its own toast.
        swipe(tv, -0.6f);
        v[0].findViewById(R.id.btnNextWeek).performClick();
        assertEquals("第 19 周", text(v[0], R.id.tvWeek));
        assertEquals("已经是第 19 周", ShadowToast.getTextOfLatestToast());

        // a tap on a course opens its detail sheet
        toWeek(v[0], 1);
        // tapUntilSheet returns only a newly shown BottomSheetDialog.
        BottomSheetDialog sheet = tapUntilSheet(tv);
        List<String> names = new ArrayList<>();
        // The sheet may show any of week 1's courses, so its name and week-range label only need
        // to match one block.
        for (CourseBlock b : tv.getBlocks()) names.add(b.course.name + " " + b.course.weekRangeLabel());
        // getRootView climbs from the name label to the sheet's root, where the week label is then
        // looked up.
        View sv = sheet.findViewById(R.id.tvName).getRootView();
        assertTrue(names.contains(text(sv, R.id.tvName) + " " + text(sv, R.id.tvWeeks)));
    }

    /**
     * A refresh is started, the fragment detached so its view is torn down and later reattached
     * with a new view; a second refresh on the new view must still complete.
     */
    @Test
    public void aTimetableViewRebuiltWhileItsLoadRunsStillLoads() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = shown(a, R.id.nav_schedule);
        f.getView().findViewById(R.id.btnRefresh).performClick();
        // commitNow runs the detach at once, while the first refresh may still be running.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        Run.settle(1500);
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        Run.settle(1500);
        // Clearing toasts keeps a toast left by the first refresh from satisfying the wait below.
        ShadowToast.reset();
        f.getView().findViewById(R.id.btnRefresh).performClick();
        assertTrue(Run.until(() -> "课表已更新".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aClassPickedFromTheTimetableBecomesTheDefaultThatTimetableAndAgendaLoad() throws Exception {
        // The controller is kept so the main activity can be paused and stopped while the picker
        // is in front, then brought back.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View v = shown(a, R.id.nav_schedule).getView();
        v.findViewById(R.id.btnPickClass).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(ClassPickerActivity.class.getName(), in.getComponent().getClassName());
        // pause and stop give the main activity the lifecycle it would have behind the picker, so
        // the restart below has to load the new default.
        c.pause().stop();
        ClassPickerActivity p = Robolectric.buildActivity(ClassPickerActivity.class, in).setup().get();
        p.findViewById(R.id.tabAll).performClick();
        View host = p.findViewById(R.id.listHost);
        // tabAll lists every class; the wait lasts until the list shows the class's label.
        assertTrue(Run.until(() -> find(host, "软件2502") != null));
        ((View) find(host, "软件2502").getParent().getParent()).performClick();
        // The click went to the label's grandparent, the row; picking must finish the picker and
        // save the choice read back next.
        assertTrue(p.isFinishing());
        ClassChoice chosen = DefaultClassStore.load(a);
        // The saved choice must carry the file path, name, college and grade of that class and
        // must not count as a preset.
        assertEquals(Arrays.asList("2025/计算机学院/软件2502.json", "软件2502", "计算机学院", "2025", false),
                Arrays.asList(chosen.filepath, chosen.name, chosen.college, chosen.grade, chosen.isPreset()));

        // v is still the timetable view captured before the picker opened, and it must now show
        // the newly chosen class.
        c.restart().start().resume();
        List<Course> server = courses(chosen.url());
        toWeek(v, 1);
        assertTrue(Run.until(() -> names(CourseLayout.build(server, 1)).equals(names(timetable(v).getBlocks()))));
        // The week-date line ends with the class name, and the agenda's class hint shows it as
        // well.
        assertTrue(text(v, R.id.tvWeekDate).endsWith("软件2502"));
        View agenda = shown(a, R.id.nav_agenda).getView();
        assertEquals("软件2502", text(agenda, R.id.tvClassHint));
    }

    /**
     * Opens the class list from the grade row in 我的, checks its headings, then opens one class and
     * compares its timetable with the server's.
     */
    @Test
    public void allClassesListByGradeAndCollegeAndOpenOneClasssTimetable() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(a, R.id.nav_mine).getView().findViewById(R.id.rowGrade).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        ClassListActivity list = Robolectric.buildActivity(ClassListActivity.class, in).setup().get();
        ViewGroup content = list.findViewById(R.id.boardContent);
        assertTrue(Run.until(() -> find(content, "计科2401") != null));
        List<String> titles = new ArrayList<>();
        // Only direct TextView children are collected, so the headings are read and the class
        // labels, which sit deeper in their rows, are left out.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) titles.add(((TextView) content.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList(ClassChoice.gradeLabel("2025") + "（3 个班）", "计算机学院", "食品学院",
                ClassChoice.gradeLabel("2024") + "（1 个班）"), titles);

        ((View) find(content, "计科2401").getParent().getParent()).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<ClassTimetableActivity> tc = Robolectric.buildActivity(ClassTimetableActivity.class, open).create();
        ClassTimetableActivity t = tc.get();
        // while it loads, the spinner is not shown together with the "no classes" panel
        assertFalse(t.findViewById(R.id.progress).getVisibility() == View.VISIBLE
                && t.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // The rest of the lifecycle runs only after that early check.
        tc.start().postCreate(null).resume().visible();
        View root = t.findViewById(R.id.rootLayout);
        // The expected data comes from the full-timetable root plus the class's encoded file path.
        List<Course> server = courses(ClassChoice.FULL_ROOT + Urls.encodePath("2024/计算机学院/计科2401.json"));
        toWeek(root, 1);
        assertTrue(Run.until(() -> names(CourseLayout.build(server, 1)).equals(names(timetable(root).getBlocks()))));
        // The layout comparison alone would pass on two empty lists, so the server data must also
        // be non-empty.
        assertFalse(server.isEmpty());
        assertTrue(text(root, R.id.tvWeekDate).startsWith("计科2401"));
    }

    /**
     * Selects the tab, idles the main looper so the fragment transaction runs, and returns the
     * first fragment that is not hidden, or null if all are.
     */
    private static Fragment shown(MainActivity a, int tab) {
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (!f.isHidden()) return f;
        return null;
    }

    /**
     * Builds one course as JSON text for weeks 1 to 19; the name is pasted in unescaped, so it
     * must not contain quotes or backslashes.
     */
    private static String course(String name, int day, int section) {
        return "{\"name\":\"" + name + "\",\"day\":" + day + ",\"section\":" + section + ",\"weekStart\":1,\"weekEnd\":19}";
    }

    private static List<Course> courses(String url) throws Exception {
        return CourseParser.parse(Http.get(url).body).courses;
    }

    private static TimetableView timetable(View root) {
        return root.findViewById(R.id.timetable);
    }

    /**
     * A missing id yields a null view and a NullPointerException, which fails the calling test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The toString of each block is the comparable form every timetable assertion here uses.
     */
    private static List<String> names(List<CourseBlock> blocks) {
        List<String> out = new ArrayList<>();
        for (CourseBlock b : blocks) out.add(b.toString());
        return out;
    }

    /**
     * Exact-text depth-first search, root included, returning the first match in child order.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Steps the week buttons to the given week. */
    private static void toWeek(View root, int week) {
        // At most 19 clicks, enough to cross weeks 1 to 19; each pass strips non-digits from the
        // label, so "第 12 周" becomes 12, and clicks towards the target.
        for (int i = 0; i < 19 && !text(root, R.id.tvWeek).equals("第 " + week + " 周"); i++) {
            int now = Integer.parseInt(text(root, R.id.tvWeek).replaceAll("\\D", ""));
            root.findViewById(now < week ? R.id.btnNextWeek : R.id.btnPrevWeek).performClick();
        }
        // Fails if the target week was not reached within the allowed clicks.
        assertEquals("第 " + week + " 周", text(root, R.id.tvWeek));
    }

    /** A one-finger horizontal drag across the given share of the grid's width. */
    private static void swipe(TimetableView tv, float share) {
        // The drag is centred on the grid: it starts half its length before the middle and ends
        // half past it; with width 1000 and share -0.6, x0 is 500 + 300 = 800 and the points run
        // 800, 650, 500, 200, 200 at mid-height.
        float w = tv.getWidth(), y = tv.getHeight() / 2f, x0 = w / 2 - share * w / 2;
        // A zero width means the view was never laid out, so the drag would cover no distance.
        assertTrue(w > 0);
        long t = SystemClock.uptimeMillis();
        float[] xs = {x0, x0 + share * w / 4, x0 + share * w / 2, x0 + share * w, x0 + share * w};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // One down, three moves and an up, 40 ms apart on a shared down time; the last move and
        // the up sit at the same point.
        for (int i = 0; i < xs.length; i++) tv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, actions[i], xs[i], y, 0));
    }

    /** Taps the grid point by point until a course's detail sheet opens. */
    private static BottomSheetDialog tapUntilSheet(TimetableView tv) {
        // The dialog shown before tapping, so a dialog already open is not taken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        long t = SystemClock.uptimeMillis();
        // Taps a 39 by 59 grid of points across the view, up to 2301 taps.
        for (int i = 1; i < 40; i++) {
            for (int j = 1; j < 60; j++) {
                float x = tv.getWidth() * i / 40f, y = tv.getHeight() * j / 60f;
                // Each tap starts a second after the previous one, with its up 50 ms after its
                // down, so every down-up pair stands apart in time.
                t += 1000;
                tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a dialog that differs from the earlier one and is a bottom sheet counts.
                if (d != before && d instanceof BottomSheetDialog) return (BottomSheetDialog) d;
            }
        }
        throw new AssertionError("no course sheet opened");
    }
}
