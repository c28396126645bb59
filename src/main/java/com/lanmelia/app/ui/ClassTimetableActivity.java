/*
 * Shows the timetable of one class in its own screen, reusing the schedule layout and
 * TimetableView with a week counter separate from the main page. open() packs a ClassChoice into
 * intent extras, and onCreate rebuilds a ClassChoice from them to derive the cache key, URL and
 * source tag. onCreate then wires the week buttons, swipe and refresh, renders once and starts a
 * load. load() replaces the shared courses list from CourseRepository results, and render()
 * redraws the grid and header from courses and week. Whether the empty panel shows depends on the
 * courses list and the visibility of the progress view together.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanmelia.app.R;
import com.lanmelia.app.data.ClassRepository;
import com.lanmelia.app.data.CourseRepository;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.CourseLayout;
import com.lanmelia.app.logic.WeekMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 单班课表页，复用 TimetableView，周次独立、可左右切换。
 */
public class ClassTimetableActivity extends AppCompatActivity {

    /**
     * Keys used only by open() to write and by onCreate to read; both sides must stay in step or
     * the class details arrive as null.
     */
    private static final String EXTRA_NAME = "class_name";
    private static final String EXTRA_PATH = "class_path";
    private static final String EXTRA_CODE = "class_code";
    private static final String EXTRA_GRADE = "class_grade";
    private static final String EXTRA_COLLEGE = "class_college";

    /**
     * Filled only by load() callbacks, always by clear-then-addAll, and read by render() on every
     * redraw.
     */
    private final List<Course> courses = new ArrayList<>();
    private String cacheKey = "", url = "", className = "", sourceTag = "";
    /**
     * Kept within 1..19 by changeWeek; it starts at the week that contains today.
     */
    private int week = 1;
    private long todayEpochDay;

    private TimetableView timetable;
    private TextView tvWeek, tvWeekDate, tvEmpty;
    private View emptyView, progress, gridArea;

    /**
     * Turns a repository class into a full ClassChoice with no code, so both entry points share
     * the extras path below.
     */
    public static void open(Context ctx, ClassRepository.Clazz c) {
        if (ctx == null || c == null) return;
        open(ctx, ClassChoice.full(c.filepath, c.name, c.college, c.grade));
    }

    public static void open(Context ctx, ClassChoice choice) {
        if (ctx == null || choice == null) return;
        Intent i = new Intent(ctx, ClassTimetableActivity.class);
        i.putExtra(EXTRA_NAME, choice.name);
        i.putExtra(EXTRA_PATH, choice.filepath);
        // When this code is non-empty, onCreate takes the preset branch and ignores path, grade
        // and college.
        i.putExtra(EXTRA_CODE, choice.code);
        i.putExtra(EXTRA_GRADE, choice.grade);
        i.putExtra(EXTRA_COLLEGE, choice.college);
        ctx.startActivity(i);
    }

    @Override
    public void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        Themer.applyTheme(this);
        setContentView(R.layout.fragment_schedule); // 复用课表页布局
        Themer.applyAccentAfterLayout(this);
        applySystemBarInsets();

        // Missing extras fall back to the name "课表" and an empty path, so ClassChoice never gets
        // null for these two.
        className = getIntent().getStringExtra(EXTRA_NAME);
        String filepath = getIntent().getStringExtra(EXTRA_PATH);
        String code = getIntent().getStringExtra(EXTRA_CODE);
        if (className == null) className = "课表";
        if (filepath == null) filepath = "";
        ClassChoice choice;
        if (code != null && !code.isEmpty()) {
            choice = ClassChoice.preset(code, className);
        } else {
            choice = ClassChoice.full(filepath, className,
                    getIntent().getStringExtra(EXTRA_COLLEGE),
                    getIntent().getStringExtra(EXTRA_GRADE));
        }
        // Derived once here and never changed, so a refresh reloads the same key and URL.
        cacheKey = choice.cacheKey();
        url = choice.url();
        sourceTag = choice.sourceShort();
        EventLog.section(this, "课表", className, "单班课表页");

        // Set only at creation, so a page left open past midnight keeps the old today highlight
        // and the old starting week.
        todayEpochDay = today();
        week = WeekMath.weekOf(todayEpochDay);

        tvWeek = findViewById(R.id.tvWeek);
        tvWeekDate = findViewById(R.id.tvWeekDate);
        tvEmpty = findViewById(R.id.tvEmpty);
        emptyView = findViewById(R.id.emptyView);
        progress = findViewById(R.id.progress);
        gridArea = findViewById(R.id.gridArea);
        timetable = findViewById(R.id.timetable);

        // 单班无“换班级”按钮
        View pick = findViewById(R.id.btnPickClass);
        if (pick != null) pick.setVisibility(View.GONE);

        // Hands the grid area's current height to the timetable after each layout pass; a zero
        // height during early layout is skipped. Example: top 120, bottom 1800 gives 1680.
        gridArea.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, or, ob) -> {
            int h = btm - t;
            if (h > 0) timetable.setAvailableHeight(h);
        });

        // A tap opens the block's detail sheet; a swipe goes through changeWeek, so the same 1..19
        // limits apply as for the buttons.
        timetable.setOnCourseListener(new TimetableView.OnCourseListener() {
            @Override public void onCourseClick(CourseBlock block) {
                CourseDetailSheet.show(ClassTimetableActivity.this, block);
            }
            @Override public void onSwipeWeek(int delta) {
                changeWeek(delta);
            }
        });

        findViewById(R.id.btnPrevWeek).setOnClickListener(v -> changeWeek(-1));
        findViewById(R.id.btnNextWeek).setOnClickListener(v -> changeWeek(1));
        findViewById(R.id.btnRefresh).setOnClickListener(v -> load(true));

        // load(false) shows progress and fetches, and render() then draws the header and an empty
        // grid before any data arrives, without the "no classes" panel while the spinner shows.
        load(false);
        render();
    }

    /**
     * Lets content draw behind the system bars, then pads the root by the bars plus any display
     * cutout so nothing sits under them. The insets are returned unconsumed, and
     * requestApplyInsets triggers the first pass.
     */
    private void applySystemBarInsets() {
        final View root = findViewById(R.id.rootLayout);
        if (root == null) return;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * A move past either end only shows a toast and leaves week and the grid unchanged. Example:
     * week 19 plus 1 gives 20, which is refused.
     */
    private void changeWeek(int delta) {
        int nw = week + delta;
        if (nw < 1) { toast("已经是第 1 周"); return; }
        if (nw > 19) { toast("已经是第 19 周"); return; }
        week = nw;
        render();
    }

    /**
     * The spinner shows only when nothing is on screen yet. A result flagged fromCache is taken
     * only into an empty list, so it never overwrites network data. A network result hides the
     * spinner and, on success, replaces the list. On failure, the error panel appears only when
     * nothing is shown; otherwise a manual refresh gets a toast.
     */
    private void load(final boolean force) {
        if (progress != null && courses.isEmpty()) progress.setVisibility(View.VISIBLE);
        CourseRepository.loadUrl(this, cacheKey, url, new CourseRepository.Callback() {
            @Override public void onResult(CourseRepository.Result r) {
                // Results that arrive after the Activity is finishing or destroyed are dropped, so
                // its views are not touched.
                if (isFinishing() || isDestroyed()) return;
                if (r.fromCache) {
                    if (r.hasData() && courses.isEmpty()) {
                        courses.clear();
                        courses.addAll(r.courses);
                        render();
                    }
                } else {
                    progress.setVisibility(View.GONE);
                    if (r.hasData()) {
                        courses.clear();
                        courses.addAll(r.courses);
                        render();
                        if (force) toast("课表已更新");
                    } else if (courses.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        tvEmpty.setText("课表没加载出来\n" + (r.error == null ? "" : r.error)
                                + "\n点右上角刷新重试");
                        // A null error text is logged and shown with a generic message instead of
                        // "null".
                        EventLog.log("page_error", false, r.error == null ? "课表加载失败" : r.error);
                    } else if (force) {
                        toast("刷新失败：" + r.error);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the blocks for the current week from the full course list on every call, so a week
     * change needs no reload.
     */
    private void render() {
        if (timetable == null) return;
        long monday = WeekMath.mondayOfWeek(week);
        timetable.setData(CourseLayout.build(courses, week), week, monday, todayEpochDay);
        tvWeek.setText("第 " + week + " 周");
        // The header reads like "name · tag  ·  共 12 门课"; the tag part drops out when the tag is
        // empty, and the count drops out when there are no courses.
        tvWeekDate.setText(className + (sourceTag.isEmpty() ? "" : " · " + sourceTag)
                + (courses.isEmpty() ? "" : "  ·  共 " + courses.size() + " 门课"));
        setTitle(className);
        // The empty panel is shown only when no load is in progress, so the spinner and the "no
        // classes" text never show together.
        if (!courses.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else if (progress.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
            tvEmpty.setText("这个班这周没有课");
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calendar months start at 0 and are shifted by one before toEpochDay; for example, March
     * arrives as 2 and is passed as 3.
     */
    private static long today() {
        Calendar c = Calendar.getInstance();
        return WeekMath.toEpochDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
