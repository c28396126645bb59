/*
 * Robolectric tests for the data layer under the timetable. They cover CourseParser's course JSON,
 * DefaultClassStore's encoding, local storage and account sync of the default class,
 * CourseRepository's cache-first course loading and ClassRepository's class list. Every test
 * shares one application Context, so anything a test writes through Prefs stays visible to its
 * later statements. Asynchronous results are collected in lists and awaited with Run.until, and
 * Run.offline runs a block with requests failing. The account test empties the account's stored
 * class in a finally block, so another run starts from the same empty record.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.Run;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Course;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.*;

/** The data rules under the timetable: the course file, the stored default class, and cache versus network. */
@RunWith(RobolectricTestRunner.class)
public class ClassDataRulesTest {

    /**
     * Account endpoint used both for the direct login and by the cloud helper's push and pull
     * actions.
     */
    private static final String USER_API = "https://app.example/api/user_api.php";
    /**
     * Address that answers 404, so a load here fails with the "HTTP 404" error.
     */
    private static final String MISSING = "https://app.example/pages/nosuch/courses.json";
    /**
     * Address that answers with a body that is not a timetable, so parsing it fails.
     */
    private static final String NOT_COURSES = "https://site.example/changelog.json";

    /**
     * One application Context for the whole class, so Prefs written by one statement are read by
     * the next.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void courseParserReadsTheAgreedShapeAndRejectsOthers() throws Exception {
        // The courses array holds a full course, a bare number 7 and a course with only name, day
        // and section. The number is skipped, which is why two courses come out.
        CourseParser.Data d = CourseParser.parse("{\"className\":\"计科2501\",\"semester\":\"2026-2027-1\",\"updated\":\"2026-09-01\","
                + "\"courses\":[{\"name\":\"高等数学\",\"day\":2,\"section\":3,\"weekStart\":2,\"weekEnd\":9,\"teacher\":\"王\",\"loc\":\"A1\",\"span\":2},"
                + "7,{\"name\":\"体育\",\"day\":4,\"section\":1}]}");
        assertEquals(Arrays.asList("计科2501", "2026-2027-1", "2026-09-01"), Arrays.asList(d.className, d.semester, d.updated));
        assertEquals(2, d.courses.size());
        Course c = d.courses.get(0);
        // The full course keeps every field in order, including the explicit span of 2.
        assertEquals(Arrays.asList("高等数学", 2, 3, 2, 9, "王", "A1", 2),
                Arrays.<Object>asList(c.name, c.day, c.section, c.weekStart, c.weekEnd, c.teacher, c.loc, c.span));
        // The short course gets a span of 1 and an empty teacher, the values used when a key is
        // absent.
        assertEquals(1, d.courses.get(1).span);
        assertEquals("", d.courses.get(1).teacher);
        // Three inputs without a courses array: an object with only className, HTML, and a
        // top-level JSON array. Each must throw JSONException.
        for (String bad : new String[]{"{\"className\":\"x\"}", "<html></html>", "[]"}) {
            try {
                CourseParser.parse(bad);
                // Reached only if parse returned normally; the message names the input that was
                // wrongly accepted.
                fail(bad);
            } catch (JSONException expected) {
                // no courses array: not a timetable
            }
        }
    }

    @Test
    public void defaultClassRoundTripsAndReadsPlainText() {
        // A full-campus choice carries a file path plus name, college and grade.
        ClassChoice full = ClassChoice.full("2025/计算机学院/计科2501.json", "计科2501", "计算机学院", "2025");
        // encode followed by decode must keep both the identity (sameAs) and the descriptive
        // fields checked on the next line.
        ClassChoice back = DefaultClassStore.decode(DefaultClassStore.encode(full));
        assertTrue(back.sameAs(full));
        assertEquals(Arrays.asList("计科2501", "计算机学院", "2025"), Arrays.asList(back.name, back.college, back.grade));
        // A preset choice round-trips as a preset with its code and name.
        ClassChoice preset = DefaultClassStore.decode(DefaultClassStore.encode(ClassChoice.preset("xy", "25云计算3班")));
        assertTrue(preset.isPreset());
        assertEquals(Arrays.asList("xy", "25云计算3班"), Arrays.asList(preset.code, preset.name));
        // a missing name falls back to the code or path
        assertEquals("zl", DefaultClassStore.decode("{\"kind\":\"preset\",\"code\":\"zl\"}").name);
        // plain text: a path is a full-campus class, a short word a preset code, longer text nothing
        ClassChoice path = DefaultClassStore.decode(" 2024/计算机学院/计科2401.json ");
        assertFalse(path.isPreset());
        assertEquals("2024/计算机学院/计科2401.json", path.filepath);
        // "lst" is read as a bare preset code.
        assertEquals("lst", DefaultClassStore.decode("lst").code);
        // A 25-letter word is too long to be a code, so it decodes to null.
        assertNull(DefaultClassStore.decode("abcdefghijklmnopqrstuvwxy"));
        // JSON of another kind, or without its code or path, is nothing (no plain-text reading)
        assertNull(DefaultClassStore.decode("{\"kind\":\"other\",\"code\":\"xy\"}"));
        // A path of only whitespace counts as no path, so the JSON decodes to null instead of
        // being retried as plain text.
        assertNull(DefaultClassStore.decode("{\"kind\":\"full\",\"path\":\" \"}"));
        assertNull(DefaultClassStore.decode("  "));
        // Whatever encode(null) produces must decode back to null.
        assertNull(DefaultClassStore.decode(DefaultClassStore.encode(null)));
    }

    @Test
    public void defaultClassFallsBackToTheStoredCodeAndOnlyPresetsSetIt() {
        // With nothing stored yet, load builds a preset from Prefs.DEFAULT_CLASS, names it with
        // Prefs.className, and writes its encoding to defaultClassJson, as the next line checks.
        ClassChoice first = DefaultClassStore.load(app);
        assertEquals(Prefs.DEFAULT_CLASS, first.code);
        assertEquals(Prefs.className(Prefs.DEFAULT_CLASS), first.name);
        assertEquals(DefaultClassStore.encode(first), Prefs.defaultClassJson(app));
        // Saving a preset also updates the stored class code.
        DefaultClassStore.saveLocal(app, ClassChoice.preset("zl", "25食品检测2班"));
        assertEquals("zl", Prefs.classCode(app));
        // Saving a full-campus class leaves the class code at "zl", yet load returns the full
        // choice with its college.
        DefaultClassStore.saveLocal(app, ClassChoice.full("2025/食品学院/食品2501.json", "食品2501", "食品学院", "2025"));
        assertEquals("zl", Prefs.classCode(app));
        assertEquals("食品学院", DefaultClassStore.load(app).college);
        // Unreadable stored JSON makes load fall back to a preset built from the class code saved
        // above.
        Prefs.setDefaultClassJson(app, "{\"kind\":\"other\"}");
        assertTrue(DefaultClassStore.load(app).sameAs(ClassChoice.preset("zl", "")));
    }

    @Test
    public void defaultClassSyncsWithTheAccount() throws Exception {
        // Each callback is recorded as "changed error", in arrival order.
        List<Object> got = new ArrayList<>();
        DefaultClassStore.Callback cb = (changed, error) -> got.add(changed + " " + error);
        // With no cookie stored, the callback runs before syncFromCloud returns, since the next
        // line checks it without waiting.
        DefaultClassStore.syncFromCloud(app, cb);
        assertEquals(Arrays.asList("false 未登录"), got);

        // Logs in directly through Http; the Set-Cookie value becomes the session that Prefs and
        // the cloud helper use.
        Http.Res login = Http.postForm(USER_API, Http.form("action", "login", "account", "demo@site.example", "password", "demo1234"), null);
        String cookie = login.setCookie;
        assertFalse(cookie.isEmpty());
        Prefs.setCookie(app, cookie);
        // Empties the account's stored class so the first sync sees no record.
        cloud(cookie, "");
        try {
            ClassChoice local = ClassChoice.preset("xy", Prefs.className("xy"));
            DefaultClassStore.saveLocal(app, local);
            // no record in the account: the local choice goes up, nothing changes here
            DefaultClassStore.syncFromCloud(app, cb);
            assertTrue(Run.until(() -> got.size() == 2));
            assertEquals("false null", got.get(1));
            assertEquals(DefaultClassStore.encode(local), cloud(cookie, null));
            // another class in the account wins, with its college and grade
            ClassChoice full = ClassChoice.full("2025/食品学院/食品2501.json", "食品2501", "食品学院", "2025");
            // pushChoice writes the account directly and returns true on success, so the next sync
            // finds a different class there.
            assertTrue(DefaultClassStore.pushChoice(app, full, cookie));
            DefaultClassStore.syncFromCloud(app, cb);
            assertTrue(Run.until(() -> got.size() == 3));
            // The cloud class differs from the local one, so it replaces it and the sync reports
            // true.
            assertEquals("true null", got.get(2));
            ClassChoice now = DefaultClassStore.load(app);
            assertTrue(now.sameAs(full));
            assertEquals(Arrays.asList("食品学院", "2025"), Arrays.asList(now.college, now.grade));
            // the same class: nothing changes
            DefaultClassStore.syncFromCloud(app, cb);
            assertTrue(Run.until(() -> got.size() == 4));
            assertEquals("false null", got.get(3));
            // a choice saved while signed in is pushed to the account
            DefaultClassStore.save(app, local);
            assertTrue(Run.until(() -> DefaultClassStore.encode(local).equals(cloud(cookie, null))));
        } finally {
            // Clears the account record whether or not the assertions passed.
            cloud(cookie, "");
        }
    }

    @Test
    public void courseRepositoryServesTheCacheFirstAndNeverCachesABadReply() throws Exception {
        // Each load names a cache slot key; k1 to k4 keep the cases apart.
        String good = "https://app.example/pages/xy/courses.json";
        // With an empty k1 slot, exactly one result arrives, from the network, and the raw body is
        // stored under k1.
        List<CourseRepository.Result> r = load("k1", good);
        assertTrue(Run.until(() -> r.size() == 1));
        assertFalse(r.get(0).fromCache);
        assertEquals(Http.get(good).body, Prefs.coursesCache(app, "k1"));
        assertEquals(CourseParser.parse(Http.get(good).body).courses.size(), r.get(0).courses.size());
        String cached = Prefs.coursesCache(app, "k1");

        // a failed request with a cache: the cache at once, then the failure, the cache kept
        List<CourseRepository.Result> failed = load("k1", MISSING);
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).fromCache);
        assertEquals(r.get(0).courses.size(), failed.get(0).courses.size());
        assertTrue(Run.until(() -> failed.size() == 2));
        assertEquals("HTTP 404", failed.get(1).error);
        assertFalse(failed.get(1).hasData());
        // a reply that is no timetable never replaces the cache
        List<CourseRepository.Result> bad = load("k1", NOT_COURSES);
        assertTrue(Run.until(() -> bad.size() == 2));
        assertEquals("数据解析失败", bad.get(1).error);
        assertEquals(cached, Prefs.coursesCache(app, "k1"));

        // nothing at all: only the error, nothing cached
        List<CourseRepository.Result> none = load("k2", MISSING);
        assertTrue(Run.until(() -> none.size() == 1));
        assertEquals("HTTP 404", none.get(0).error);
        assertNull(Prefs.coursesCache(app, "k2"));
        // An unparsable body with no cache yields one result without data and stores nothing under
        // k3.
        List<CourseRepository.Result> unparsable = load("k3", NOT_COURSES);
        assertTrue(Run.until(() -> unparsable.size() == 1));
        assertFalse(unparsable.get(0).hasData());
        assertNull(Prefs.coursesCache(app, "k3"));
        // a corrupt cache counts as none
        Prefs.saveCoursesCache(app, "k4", "{broken");
        List<CourseRepository.Result> corrupt = load("k4", MISSING);
        assertTrue(Run.until(() -> corrupt.size() == 1));
        assertFalse(corrupt.get(0).fromCache);
        assertEquals("HTTP 404", corrupt.get(0).error);
    }

    @Test
    public void classListComesFromTheNetworkAndFromItsCacheOnlyWhenOffline() throws Exception {
        List<Object[]> got = new ArrayList<>();
        // Each call is recorded as an array of grades, error and fromNetwork.
        ClassRepository.Callback cb = (grades, error, fromNetwork) -> got.add(new Object[]{grades, error, fromNetwork});
        ClassRepository.load(app, cb);
        assertTrue(Run.until(() -> got.size() == 1));
        assertNull(got.get(0)[1]);
        assertEquals(true, got.get(0)[2]);
        // Expected labels are the gradeLabel text, a space and the class count: 3 classes under
        // 2025, then 1 under 2024.
        List<String> grades = Arrays.asList(ClassChoice.gradeLabel("2025") + " 3", ClassChoice.gradeLabel("2024") + " 1");
        assertEquals(grades, labels(got.get(0)[0]));
        // The raw index.json body from FULL_ROOT is kept verbatim as the class-list cache.
        assertEquals(Http.get(ClassChoice.FULL_ROOT + "index.json").body, Prefs.classListCache(app));

        // Three loads with requests failing: first with the good cache, then with a broken cache,
        // then with no cache, each awaited before the next.
        Run.offline(() -> {
            ClassRepository.load(app, cb);
            assertTrue(Run.until(() -> got.size() == 2));
            Prefs.saveClassListCache(app, "{broken");
            ClassRepository.load(app, cb);
            assertTrue(Run.until(() -> got.size() == 3));
            Prefs.saveClassListCache(app, null);
            ClassRepository.load(app, cb);
            assertTrue(Run.until(() -> got.size() == 4));
        });
        // With a readable cache, the offline load returns the cached grades, still reports an
        // error and has fromNetwork false.
        assertEquals(grades, labels(got.get(1)[0]));
        assertEquals(false, got.get(1)[2]);
        assertNotNull(got.get(1)[1]);
        // A broken or absent cache yields null grades and an error.
        for (int i = 2; i < 4; i++) {
            assertNull(got.get(i)[0]);
            assertNotNull(got.get(i)[1]);
            assertEquals(false, got.get(i)[2]);
        }
    }

    /**
     * Returns the list at once, holding only what loadUrl delivered synchronously; later results
     * are appended as they arrive, which is why callers poll its size.
     */
    private List<CourseRepository.Result> load(String key, String url) {
        List<CourseRepository.Result> out = new ArrayList<>();
        CourseRepository.loadUrl(app, key, url, out::add);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<String> labels(Object grades) {
        List<String> out = new ArrayList<>();
        // The label format matches the expected strings built in the class-list test.
        for (ClassRepository.Grade g : (List<ClassRepository.Grade>) grades) out.add(g.label + " " + g.classes.size());
        return out;
    }

    /** The account's stored default class; a non-null value is pushed first. */
    private static String cloud(String cookie, String set) {
        try {
            // set == null only reads. An empty string clears the account's stored class, and any
            // other text replaces it under APP_KEY.
            if (set != null) {
                JSONObject data = new JSONObject().put(DefaultClassStore.APP_KEY, set);
                Http.postForm(USER_API, Http.form("action", "push", "data", data.toString()), cookie);
            }
            Http.Res r = Http.postForm(USER_API, Http.form("action", "pull"), cookie);
            // optString gives "" when the account holds no class under APP_KEY.
            return new JSONObject(r.body).getJSONObject("data").optString(DefaultClassStore.APP_KEY, "");
        } catch (Exception e) {
            // Wraps checked exceptions so the helper can be called inside Run.until lambdas.
            throw new AssertionError(e);
        }
    }
}
