package com.lanmelia.app.data;

import com.lanmelia.app.logic.Course;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 解析 courses.json：班级名、学期、更新日期和课程列表。 */
public final class CourseParser {

    private CourseParser() {}

    public static final class Data {
        public final String className;
        public final String semester;
        public final String updated;
        public final List<Course> courses;

        public Data(String className, String semester, String updated, List<Course> courses) {
            this.className = className;
            this.semester = semester;
            this.updated = updated;
            this.courses = courses;
        }
    }

    /**
     * A body that is not a JSON object, or has no "courses" array, throws JSONException. Entries
     * that are not objects are skipped; a missing span counts as 1.
     */
    public static Data parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.getJSONArray("courses");
        ArrayList<Course> courses = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            courses.add(new Course(o.optString("name", ""), o.optInt("day", 0),
                    o.optInt("section", 1), o.optInt("weekStart", 1), o.optInt("weekEnd", 1),
                    o.optString("teacher", ""), o.optString("loc", ""), o.optInt("span", 1)));
        }
        return new Data(root.optString("className", ""), root.optString("semester", ""),
                root.optString("updated", ""), courses);
    }
}
