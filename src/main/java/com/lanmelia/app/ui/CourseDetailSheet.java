/*
 * Builds and shows a bottom-sheet dialog for one tapped timetable block. It inflates the detail
 * layout, fills it from the block and its course (name, day with section and time range, teacher,
 * location, week range, raw rows and span), then shows it. Everything is static and no state is
 * kept.
 */
package com.lanmelia.app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmelia.app.R;
import com.lanmelia.app.logic.Course;
import com.lanmelia.app.logic.CourseBlock;
import com.lanmelia.app.logic.SchoolTime;
import com.lanmelia.app.logic.WeekMath;

/**
 * 课表格子点击后弹出课程详情。
 * 在底栏里贴一张卡片：课程名、上课时间、老师、教室，还有周次区间。
 */
public final class CourseDetailSheet {

    private CourseDetailSheet() {}

    /** 大节号显示，两节一个大节，例如"第3-4大节"。 */
    private static String sectionLabel(CourseBlock b) {
        // Pairs rows into sections with integer division, so rows 1 and 2 give 1, and rows 3 and 4
        // give 2.
        int firstSec = (b.firstRow + 1) / 2;
        int lastSec = (b.lastRow() + 1) / 2;
        // A block whose rows fall in one section gets a single number instead of a range.
        if (firstSec == lastSec) return "第" + firstSec + "大节";
        return "第" + firstSec + "-" + lastSec + "大节";
    }

    public static void show(Activity act, CourseBlock b) {
        // Returns without a dialog if the activity is closing or either argument is missing.
        if (act == null || act.isFinishing() || b == null) return;
        Course c = b.course;

        BottomSheetDialog dlg = new BottomSheetDialog(act);
        View v = LayoutInflater.from(act).inflate(R.layout.sheet_course_detail, null);
        ((TextView) v.findViewById(R.id.tvName)).setText(c.name);

        // b.day indexes DAY_FULL directly, so it must be a valid index into that array.
        String when = WeekMath.DAY_FULL[b.day] + " " + sectionLabel(b)
                + " / " + SchoolTime.rangeLabel(b.firstRow, b.lastRow());
        ((TextView) v.findViewById(R.id.tvWhen)).setText(when);

        ((TextView) v.findViewById(R.id.tvTeacher))
                .setText(c.teacher.isEmpty() ? "未填写" : c.teacher);
        ((TextView) v.findViewById(R.id.tvLocation))
                .setText(c.loc.isEmpty() ? "未填写" : c.loc);

        ((TextView) v.findViewById(R.id.tvWeeks)).setText(c.weekRangeLabel());

        StringBuilder meta = new StringBuilder();
        // Shows raw row numbers, unlike the paired section label above.
        meta.append("第 ").append(b.firstRow).append("-").append(b.lastRow()).append(" 节");
        // The span note is added only when the course spans more than one section.
        if (c.span > 1) meta.append("（连上 ").append(c.span).append(" 个大节）");
        ((TextView) v.findViewById(R.id.tvMeta)).setText(meta.toString());

        dlg.setContentView(v);
        dlg.show();
    }
}
