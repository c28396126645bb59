package com.lanmelia.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanmelia.app.R;
import com.lanmelia.app.data.CourseRepository;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.logic.Agenda;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.CourseLayout;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.SchoolTime;
import com.lanmelia.app.logic.WeekMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 「日程」tab：问候、今天的日期和教学周、默认班级今天的课和各自的状态。 */
public class AgendaFragment extends Fragment implements TabVisible {

    private ClassChoice choice;
    private long todayEpochDay;
    private final List<Course> courses = new ArrayList<>();
    /** loaded：已拿到过这个班的课表；error：还没有课表时最近一次的出错文字。 */
    private boolean loaded;
    private String error;

    private TextView tvGreeting, tvTodayLine, tvClass, tvNoClass;
    private LinearLayout list;
    private View noClassView;

    public AgendaFragment() { super(R.layout.fragment_agenda); }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        tvGreeting = v.findViewById(R.id.tvGreeting);
        tvTodayLine = v.findViewById(R.id.tvTodayLine);
        tvClass = v.findViewById(R.id.tvClassHint);
        tvNoClass = v.findViewById(R.id.tvNoClassHint);
        list = v.findViewById(R.id.agendaList);
        noClassView = v.findViewById(R.id.noClassView);
        onTabVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        onTabVisible();
    }

    /** 再次显示时：班级或日期变了就重新加载，否则只按当前时间重画状态。 */
    @Override
    public void onTabVisible() {
        if (!isAdded() || getView() == null) return;
        ClassChoice now = DefaultClassStore.load(requireContext());
        long today = ScheduleFragment.today();
        if (!now.sameAs(choice) || today != todayEpochDay) {
            choice = now;
            todayEpochDay = today;
            courses.clear();
            loaded = false;
            error = null;
            render();
            load();
        } else {
            render();
        }
    }

    private void load() {
        final String key = choice.cacheKey();
        CourseRepository.load(requireContext(), choice, result -> {
            // 回调可能晚到：页面已离开，或加载期间又换了班级。
            if (!isAdded() || getView() == null || !key.equals(choice.cacheKey())) return;
            if (result.hasData()) {
                courses.clear();
                courses.addAll(result.courses);
                loaded = true;
                error = null;
            } else if (!loaded) {
                error = result.error;
            }
            render();
        });
    }

    private void render() {
        Calendar c = Calendar.getInstance();
        int minutes = Agenda.minutes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        int week = WeekMath.weekOf(todayEpochDay);
        tvGreeting.setText(Agenda.greeting(c.get(Calendar.HOUR_OF_DAY)));
        tvTodayLine.setText(WeekMath.fullDate(todayEpochDay) + " · " + WeekMath.DAY_FULL[WeekMath.weekday(todayEpochDay)]
                + " · 第 " + week + " 周");
        tvClass.setText(choice.name.isEmpty() ? EventLog.CLASS_UNSET : choice.name);

        List<CourseBlock> blocks = CourseLayout.forDay(CourseLayout.build(courses, week), WeekMath.weekday(todayEpochDay));
        list.removeAllViews();
        if (blocks.isEmpty()) {
            noClassView.setVisibility(View.VISIBLE);
            if (error != null) tvNoClass.setText("课表没加载出来\n" + error);
            else if (!loaded) tvNoClass.setText("正在加载今天的课…");
            else tvNoClass.setText("今天没有课，好好休息");
            return;
        }
        noClassView.setVisibility(View.GONE);
        CourseBlock now = Agenda.current(blocks, minutes);
        CourseBlock mark = now != null ? now : Agenda.next(blocks, minutes);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (final CourseBlock b : blocks) {
            View row = inflater.inflate(R.layout.item_agenda_course, list, false);
            int status = Agenda.status(minutes, b);
            row.findViewById(R.id.dot).setBackgroundColor(Palette.colorFor(b.course.name));
            ((TextView) row.findViewById(R.id.tvName)).setText(b.course.name);
            ((TextView) row.findViewById(R.id.tvTime)).setText(SchoolTime.rangeLabel(b.firstRow, b.lastRow()));
            ((TextView) row.findViewById(R.id.tvTeacher)).setText(b.course.teacher.isEmpty() ? "未填写" : b.course.teacher);
            ((TextView) row.findViewById(R.id.tvLocation)).setText(b.course.loc.isEmpty() ? "未填写" : b.course.loc);
            TextView tvStatus = row.findViewById(R.id.tvStatus);
            tvStatus.setText(status == Agenda.ONGOING ? "上课中" : status == Agenda.FINISHED ? "已结束" : "未开始");
            tvStatus.setTextColor(Themer.color(requireContext(), status == Agenda.ONGOING ? R.color.accent : R.color.muted));
            TextView tvTag = row.findViewById(R.id.tvTag);
            tvTag.setVisibility(b == mark ? View.VISIBLE : View.GONE);
            tvTag.setText(b == now ? "正在上" : "下一节");
            if (status == Agenda.FINISHED) row.setAlpha(0.55f);
            row.setClipToOutline(true);
            row.setOnClickListener(x -> CourseDetailSheet.show(requireActivity(), b));
            list.addView(row);
        }
    }
}
