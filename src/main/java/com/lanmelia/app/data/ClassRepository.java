package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.ClassChoice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 全班课表的班级列表：全班文件夹的 index.json，按年级分组（接口 + 本地缓存 + 内置兜底）。 */
public final class ClassRepository {

    private static final String INDEX = ClassChoice.FULL_ROOT + "index.json";

    private ClassRepository() {}

    public static final class Clazz {
        public final String name;
        public final String college;
        public final String grade;
        /** 全班文件夹下的相对路径，交给 ClassChoice.full。 */
        public final String filepath;

        public Clazz(String name, String college, String grade, String filepath) {
            this.name = name;
            this.college = college;
            this.grade = grade;
            this.filepath = filepath;
        }
    }

    public static final class Grade {
        public final String label;
        public final List<Clazz> classes;

        public Grade(String label, List<Clazz> classes) {
            this.label = label;
            this.classes = classes;
        }
    }

    public interface Callback {
        void onDone(List<Grade> grades, String error, boolean fromNetwork);
    }

    /** 没有网络结果也没有缓存时由调用方展示的内置列表；load 自己不返回它。 */
    public static List<Grade> fallback() {
        return group(Arrays.asList(
                new Clazz("计科2501", "计算机学院", "2025", "2025/计算机学院/计科2501.json"),
                new Clazz("计科2502", "计算机学院", "2025", "2025/计算机学院/计科2502.json"),
                new Clazz("信安2503", "网络空间安全学院", "2025", "2025/网络空间安全学院/信安2503.json"),
                new Clazz("软工2401", "计算机学院", "2024", "2024/计算机学院/软工2401.json")));
    }

    /**
     * Calls back once: a network result gives (grades, null, true); a failure gives the cached
     * list, or null when there is none, with the error and fromNetwork false.
     */
    public static void load(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        Tasks.run(new Tasks.Job<List<Grade>>() {
            @Override
            public List<Grade> run() throws IOException, JSONException {
                Http.Res r = Http.get(INDEX);
                if (!r.isOk()) throw new IOException("HTTP " + r.code);
                List<Grade> grades = parse(r.body);
                // Saved only after it parsed, so a bad reply never replaces a good cache.
                Prefs.saveClassListCache(app, r.body);
                return grades;
            }
        }, new Tasks.Done<List<Grade>>() {
            @Override
            public void onDone(List<Grade> result, Exception error) {
                if (error == null) {
                    cb.onDone(result, null, true);
                    return;
                }
                List<Grade> cached = null;
                String body = Prefs.classListCache(app);
                try {
                    if (body != null && !body.isEmpty()) cached = parse(body);
                } catch (JSONException e) {
                    // A corrupt cache counts as no cache.
                }
                cb.onDone(cached, "班级列表加载失败，检查一下网络", false);
            }
        });
    }

    private static List<Grade> parse(String body) throws JSONException {
        JSONArray arr = new JSONObject(body).getJSONArray("classes");
        ArrayList<Clazz> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects or have no file path cannot be opened, so they are skipped.
            if (o == null || o.optString("filepath", "").isEmpty()) continue;
            list.add(new Clazz(o.optString("name", ""), o.optString("college", ""),
                    o.optString("grade", ""), o.optString("filepath", "")));
        }
        return group(list);
    }

    /** Groups by grade in first-seen order, then sorts the grades newest first. */
    private static List<Grade> group(List<Clazz> list) {
        LinkedHashMap<String, List<Clazz>> byGrade = new LinkedHashMap<>();
        for (Clazz c : list) {
            List<Clazz> g = byGrade.get(c.grade);
            if (g == null) {
                g = new ArrayList<>();
                byGrade.put(c.grade, g);
            }
            g.add(c);
        }
        ArrayList<String> keys = new ArrayList<>(byGrade.keySet());
        keys.sort(ClassChoice::compareGradeDesc);
        ArrayList<Grade> out = new ArrayList<>();
        for (String k : keys) {
            String label = ClassChoice.gradeLabel(k);
            out.add(new Grade(label.isEmpty() ? "其它" : label, byGrade.get(k)));
        }
        return out;
    }
}
