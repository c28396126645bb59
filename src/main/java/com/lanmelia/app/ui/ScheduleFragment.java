/*
 * Shows one class's timetable a week at a time. The class comes from DefaultClassStore or from
 * applyChoice. CourseRepository fills the shared courses list, and render turns it into blocks for
 * the current week through CourseLayout and hands them to TimetableView. Buttons and swipes move
 * between weeks 1 and 19, and onResume and onHiddenChanged re-check the stored class and the date.
 * The loading, loadingKey and pendingReload fields let only one load run at a time, and they queue
 * a class switch that happens during that load.
 */
package com.lanmelia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanmelia.app.R;
import com.lanmelia.app.data.CourseRepository;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.CourseLayout;
import com.lanmelia.app.logic.WeekMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 「课表」tab：加载并渲染课表 + 周切换 + 格子里点课程看详情。 */
public class ScheduleFragment extends Fragment {

    /**
     * Bundle key for the displayed week, so it survives recreation.
     */
    private static final String KEY_WEEK = "week";

    private ClassChoice choice = null;
    /**
     * Courses of the current class. Empty means nothing is shown yet, which decides whether the
     * progress view appears, whether a cached result is accepted and whether applyChoice goes
     * ahead.
     */
    private final List<Course> courses = new ArrayList<>();
    /**
     * Kept so that syncWithPrefs can notice that the day has changed since the last render.
     */
    private long todayEpochDay;

    /**
     * changeWeek keeps this within 1 to 19; the other assignments take WeekMath.weekOf of today.
     */
    private int week = 1;
    /**
     * Only one load runs at a time; loadingKey holds the cache key of the class that load was
     * started for.
     */
    private boolean loading = false;
    private String loadingKey = "";
    /** 加载期间又换了班级：结果出来后再拉一次新的。 */
    private boolean pendingReload = false;

    /**
     * These views are null until onViewCreated, which is why render and the class-switch paths
     * check timetable first.
     */
    private TimetableView timetable;
    private TextView tvWeek, tvWeekDate, tvEmpty;
    private View emptyView, progress, gridArea;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must come before week, which is derived from it.
        todayEpochDay = today();
        week = savedInstanceState != null
                ? savedInstanceState.getInt(KEY_WEEK, WeekMath.weekOf(todayEpochDay))
                : WeekMath.weekOf(todayEpochDay);
        if (choice == null) choice = DefaultClassStore.load(requireContext());

        timetable = view.findViewById(R.id.timetable);
        tvWeek = view.findViewById(R.id.tvWeek);
        tvWeekDate = view.findViewById(R.id.tvWeekDate);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        emptyView = view.findViewById(R.id.emptyView);
        progress = view.findViewById(R.id.progress);
        gridArea = view.findViewById(R.id.gridArea);

        // 课程格高度跟随可用区域的高度。
        gridArea.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int h = b - t;
            if (h > 0) timetable.setAvailableHeight(h);
        });
        // The listener runs on every layout pass; this posted check sets the height again once the
        // first layout has run.
        gridArea.post(() -> {
            if (gridArea.getHeight() > 0) timetable.setAvailableHeight(gridArea.getHeight());
        });

        // 格子里点课程：弹「这节课上什么」。
        timetable.setOnCourseListener(new TimetableView.OnCourseListener() {
            @Override public void onCourseClick(CourseBlock block) {
                CourseDetailSheet.show(requireActivity(), block);
            }
            // Swipes go through changeWeek just like the buttons, so the same week bounds apply.
            @Override public void onSwipeWeek(int delta) { changeWeek(delta); }
        });

        ImageButton prev = view.findViewById(R.id.btnPrevWeek);
        ImageButton next = view.findViewById(R.id.btnNextWeek);
        ImageButton refresh = view.findViewById(R.id.btnRefresh);
        ImageButton pick = view.findViewById(R.id.btnPickClass);
        prev.setOnClickListener(v -> changeWeek(-1));
        next.setOnClickListener(v -> changeWeek(+1));
        // A manual refresh passes true so the user gets a toast on success or failure.
        refresh.setOnClickListener(v -> reload(true));
        pick.setOnClickListener(v -> pickClass());

        // Drawing first shows the week title and the grid before any data arrives.
        render();
        reload(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncWithPrefs();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) syncWithPrefs();   // tab 从别处切回来时兜底
    }

    /** 默认班级变了 → 重建；跨了一天 → 跳回当前周并重画「今天」高亮。幂等。 */
    private void syncWithPrefs() {
        if (getContext() == null) return;
        ClassChoice now = DefaultClassStore.load(getContext());
        // A different stored class drops the old courses so its data cannot appear under the new
        // class.
        if (!now.sameAs(choice)) {
            choice = now;
            courses.clear();
            // Without a view there is nothing to draw; onViewCreated will render and load later.
            if (timetable != null) { render(); reload(true); }
            return;
        }
        long today = today();
        // On a new day the display jumps back to the current week, discarding any week the user
        // was browsing.
        if (today != todayEpochDay) {
            todayEpochDay = today;
            week = WeekMath.weekOf(today);
            render();
        }
    }

    /** 切周（第 1 周、第 19 周为边界）。 */
    private void changeWeek(int delta) {
        // For example, at week 19 with delta +1, next is 20, so only the toast appears and week
        // stays 19.
        int next = week + delta;
        if (next < 1) { toast("已经是第 1 周"); return; }
        if (next > 19) { toast("已经是第 19 周"); return; }
        week = next;
        render();
    }

    /** 加载当前班课表；forceRefresh 时给出结果提示。 */
    private void reload(boolean forceRefresh) {
        Context ctx = getContext();
        if (ctx == null) return;

        // For example, if class A is loading and the user switches to B, loadingKey "A" differs
        // from B's key, so B is queued and loaded when A's result arrives.
        if (loading) {
            // 加载中换了班级：记着，拿到这次结果再加载新的。
            if (!loadingKey.equals(choice.cacheKey())) pendingReload = true;
            return;
        }
        loading = true;
        loadingKey = choice.cacheKey();
        // When courses are already shown, the refresh runs without the spinner.
        if (courses.isEmpty()) progress.setVisibility(View.VISIBLE);

        CourseRepository.load(ctx, choice, new CourseRepository.Callback() {
            @Override public void onResult(CourseRepository.Result result) {
                // A final result that finds no view still ends the load, so the next view's
                // load is not dropped.
                if (!isAdded() || getView() == null) {
                    if (!result.fromCache) loading = false;
                    return;
                }

                // A cached result only fills an empty list for the current class. It never ends
                // the load or hides progress, so the final result is still awaited.
                if (result.fromCache) {
                    // 缓存若已不属于当前班级则忽略
                    if (result.hasData() && courses.isEmpty()
                            && result.classCode.equals(choice.cacheKey())) {
                        courses.clear();
                        courses.addAll(result.courses);
                        render();
                    }
                    return;
                }
                loading = false;
                progress.setVisibility(View.GONE);

                // 结果不属于当前班（加载期间又换班）→ 静默发起新班加载
                if (!result.classCode.equals(choice.cacheKey())) {
                    pendingReload = false;
                    reload(forceRefresh);
                    return;
                }
                // Data replaces the list. No data with an empty list shows the error screen. No
                // data with courses already shown keeps them and only toasts on a manual refresh.
                if (result.hasData()) {
                    courses.clear();
                    courses.addAll(result.courses);
                    render();
                    if (forceRefresh) toast("课表已更新");
                } else if (courses.isEmpty()) {
                    showError(result.error);
                } else if (forceRefresh) {
                    toast("刷新失败：" + result.error);          // 保留旧数据
                }

                if (pendingReload) {                            // 有挂起的换班请求 → 加载新班
                    pendingReload = false;
                    reload(true);
                }
            }
        });
    }

    /** 渲染周标题 + 把本周课程交给课程格。 */
    private void render() {
        if (timetable == null) return;
        // The Monday of the week is reused both for the grid columns and for the date line.
        long mondayEpoch = WeekMath.mondayOfWeek(week);
        timetable.setData(CourseLayout.build(courses, week), week, mondayEpoch, todayEpochDay);

        tvWeek.setText("第 " + week + " 周");
        tvWeekDate.setText(dateLine(mondayEpoch));

        // With no courses, the loading text is set only when the empty view is hidden, so an error
        // message shown earlier is not overwritten.
        if (!courses.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else if (!loading && emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
            tvEmpty.setText("正在加载课表…");
        }
    }

    /** 日期行：当前周显示「今天日期」，其它周显示本周日期范围；末尾附上班级名。 */
    private String dateLine(long mondayEpoch) {
        String name = choice == null ? "" : choice.name;
        StringBuilder sb = new StringBuilder();
        // The current week shows today's weekday and full date; any other week shows Monday to
        // Sunday (Monday plus 6).
        if (week == WeekMath.weekOf(todayEpochDay)) {
            sb.append(WeekMath.DAY_FULL[WeekMath.weekday(todayEpochDay)]).append(" / ")
                    .append(WeekMath.fullDate(todayEpochDay));
        } else {
            sb.append(WeekMath.shortDate(mondayEpoch)).append(" - ")
                    .append(WeekMath.shortDate(mondayEpoch + 6));
        }
        sb.append(" · ").append(name);
        return sb.toString();
    }

    private void showError(String message) {
        emptyView.setVisibility(View.VISIBLE);
        // A null message leaves an empty middle line.
        tvEmpty.setText("课表没加载出来\n" + (message == null ? "" : message) + "\n点右上角刷新重试");
    }

    private void pickClass() {
        ClassPickerActivity.open(requireContext());
    }

    /** 外部请求切到某班。 */
    public void applyClass(String classCode) {
        // Null or unknown class codes are ignored.
        if (classCode != null && Prefs.isKnownClass(classCode))
            applyChoice(ClassChoice.preset(classCode, Prefs.className(classCode)));
    }

    /** 切到指定班级；已是该班且已有课程时不动。 */
    public void applyChoice(ClassChoice next) {
        if (next == null) return;
        // The same class with no courses still goes ahead, so calling this again retries the load.
        if (next.sameAs(choice) && !courses.isEmpty()) return;

        choice = next;
        todayEpochDay = today();
        // Switching class always resets the view to the current week.
        week = WeekMath.weekOf(todayEpochDay);
        courses.clear();
        if (timetable != null) { render(); reload(true); }
    }

    private void toast(String msg) {
        // Guarded because requireContext throws once the fragment is detached.
        if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static long today() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added to get 1 to 12.
        return WeekMath.toEpochDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_WEEK, week);
    }
}
