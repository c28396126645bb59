/*
 * Lists every class by grade, with a college subheading where needed, on the shared board page.
 * Each row opens that class's timetable. When the loaded grade list is null or empty, a fallback
 * list from ClassRepository is rendered instead, and the subtitle marks it as offline.
 */
package com.lanmelia.app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelia.app.R;
import com.lanmelia.app.data.ClassRepository;
import com.lanmelia.app.data.EventLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 全班课表：按年级、学院列出全部班级，点班级打开 ClassTimetableActivity。 */
public class ClassListActivity extends BoardActivity {

    @Override public String pageTitle() { return "全班课表"; }

    @Override public void onLoad() {
        showLoading("正在加载班级列表…");
        setSubtitle(null);
        ClassRepository.load(this, new ClassRepository.Callback() {
            @Override public void onDone(List<ClassRepository.Grade> grades, String err, boolean fromNetwork) {
                if (isFinishing() || isDestroyed()) return;
                if (grades == null || grades.isEmpty()) {
                    // The fallback case shows any error. With real data, an error is shown only
                    // when the data did not come from the network.
                    render(ClassRepository.fallback(), true);
                    if (err != null) toast(err);
                    return;
                }
                render(grades, false);
                if (!fromNetwork && err != null) toast(err);
            }
        });
    }

    private void render(List<ClassRepository.Grade> grades, boolean fallback) {
        clearContent();
        showContent();
        int total = 0;
        // The total is summed first so the subtitle can show the full count before the sections
        // are built.
        for (ClassRepository.Grade g : grades) total += g.classes.size();
        setSubtitle("共 " + total + " 个班" + (fallback ? "（离线兜底列表）" : " · 点班级看课表"));
        for (ClassRepository.Grade g : grades) {
            addSectionTitle(g.label + "（" + g.classes.size() + " 个班）");
            // 按学院分组，多个学院时加学院小标题
            LinkedHashMap<String, List<ClassRepository.Clazz>> byCollege = new LinkedHashMap<>();
            for (ClassRepository.Clazz c : g.classes) {
                List<ClassRepository.Clazz> list = byCollege.get(c.college);
                if (list == null) { list = new ArrayList<>(); byCollege.put(c.college, list); }
                list.add(c);
            }
            for (Map.Entry<String, List<ClassRepository.Clazz>> e : byCollege.entrySet()) {
                // Subheadings appear only when a grade spans several colleges. Example: colleges
                // A, B, A give two groups, A with 2 classes and B with 1, each with its own title;
                // a grade with only college A gets none.
                if (byCollege.size() > 1 && e.getKey() != null && !e.getKey().isEmpty()) {
                    addCollegeTitle(e.getKey());
                }
                // Each college group gets its own card.
                LinearLayout card = addCard();
                for (final ClassRepository.Clazz c : e.getValue()) {
                    View row = addTwoLineRow(card, c.name, "点击查看 " + c.name + " 的课表", null, R.color.text);
                    row.setOnClickListener(v -> openClass(c));
                }
            }
        }
    }

    /** 学院小标题 */
    private void addCollegeTitle(String college) {
        TextView t = new TextView(this);
        t.setText(college);
        t.setTextSize(11.5f);
        t.setTextColor(color(R.color.accent));
        t.setPadding(dp(10), dp(6), dp(4), dp(6));
        // It is added straight to the page content, so it sits above the card created next.
        content.addView(t);
    }

    private void openClass(ClassRepository.Clazz c) {
        EventLog.section(this, "课表", c.name, "全班课表页");
        ClassTimetableActivity.open(this, c);
    }
}
