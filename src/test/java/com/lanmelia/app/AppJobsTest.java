/*
 * Robolectric tests of the application's start and of MainActivity's five bottom-navigation tabs.
 * The start test signs in as admin and reads stats and events from the admin API, so it can see
 * which app_start, app_crash and visit events each run of LanmeLiaApp.onCreate sends. It saves the
 * global skin, night mode and crash handler first and restores them in a finally block. The tab
 * tests switch items, then call shown, which idles the main looper and returns the single fragment
 * that is not hidden.
 */
package com.lanmelia.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmelia.app.data.AdminApi;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.Http;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.ThemeStore;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;
import com.lanmelia.app.ui.AgendaFragment;
import com.lanmelia.app.ui.ChatFragment;
import com.lanmelia.app.ui.MineFragment;
import com.lanmelia.app.ui.ScheduleFragment;
import com.lanmelia.app.ui.StudyFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the app's start and the main screen's five tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Calls onCreate twice on the live application, each time with a different stored skin, and
     * checks the applied palette and night mode, the crash-handler chain and the event counts on
     * the server.
     */
    @Test
    public void appStartAppliesTheStoredSkinChainsTheCrashHandlerAndLogsStartAndOneVisit() throws Exception {
        LanmeLiaApp app = (LanmeLiaApp) RuntimeEnvironment.getApplication();
        // The admin session cookie is needed for the stats and events actions.
        String admin = Http.postForm("https://app.example/api/user_api.php", Http.form("action", "login",
                "account", "admin@site.example", "password", "admin123"), null).setCookie;
        // Waits until the launch's own visit has been counted, so the baseline taken next includes
        // it.
        Run.settle(800);
        assertTrue(Run.until(() -> admin(admin, "stats").optJSONObject("data").optInt("visits") >= 1));
        int visits = admin(admin, "stats").getJSONObject("data").getInt("visits");
        int starts = events(admin, "app_start").length();
        // Palette, night mode and crash handler are global to the process and are put back in
        // finally, so later tests see the values they started with.
        ThemePalette palette = Palette.current();
        int night = AppCompatDelegate.getDefaultNightMode();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        List<String> chained = new ArrayList<>();
        try {
            // In these states the boolean true leads to MODE_NIGHT_NO and false to MODE_NIGHT_YES,
            // as the assertions below check.
            ThemeStore.State light = new ThemeStore.State("forest", true, "#ff8800");
            Prefs.setThemeJson(app, light.encode());
            // the crash reaches the handler that was there before, after app_crash is on the server
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e.getMessage() + " "
                    + events(admin, "app_crash").optJSONObject(0).optString("message")));
            // Re-runs the start on the existing application so that the stored forest state is
            // read and the new crash handler wraps the one just installed.
            app.onCreate();
            assertEquals(light.palette(), Palette.current());
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            String boom = "boom " + System.nanoTime();
            // The recording handler appends the newest app_crash message, with the events list
            // read newest first; for boom = "boom 42" the recorded entry is "boom 42 boom 42",
            // which shows the crash event was stored before the previous handler ran.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(boom));
            assertEquals(Arrays.asList(boom + " " + boom), chained);
            JSONObject crash = events(admin, "app_crash").getJSONObject(0);
            // The crash detail carries the exception's class name as its type.
            assertEquals(IllegalStateException.class.getName(), crash.getJSONObject("detail").getString("type"));

            Prefs.setThemeJson(app, new ThemeStore.State("purple", false, null).encode());
            app.onCreate();
            assertEquals(ThemePalette.byId("purple"), Palette.current());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // each start logs app_start; the visit is logged once per process
            assertTrue(poll(() -> events(admin, "app_start").length() == starts + 2));
            // The pause gives any extra visit event time to arrive, and the unchanged count shows
            // that visits are not logged again by onCreate.
            Thread.sleep(500);
            assertEquals(visits, admin(admin, "stats").getJSONObject("data").getInt("visits"));
        } finally {
            // Restores the handler first, so a failed assertion above cannot leave the recording
            // lambda installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(was);
            Palette.setCurrent(palette);
            AppCompatDelegate.setDefaultNightMode(night);
        }
    }

    /**
     * Two rounds over all five tabs must return the same fragment instances, so switching hides
     * and shows fragments instead of recreating them.
     */
    @Test
    public void mainScreenKeepsItsFiveTabsAliveAndBackReturnsToTheAgenda() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        List<String> titles = new ArrayList<>();
        // Titles are read in menu order and must match the five labels exactly.
        for (int i = 0; i < nav.getMenu().size(); i++) titles.add(nav.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("日程", "课表", "聊天", "学习", "我的"), titles);
        int[] ids = {R.id.nav_agenda, R.id.nav_schedule, R.id.nav_chat, R.id.nav_study, R.id.nav_mine};
        Class<?>[] types = {AgendaFragment.class, ScheduleFragment.class, ChatFragment.class, StudyFragment.class, MineFragment.class};
        Fragment[] first = new Fragment[5];
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 5; i++) {
                nav.setSelectedItemId(ids[i]);
                Fragment f = shown(a);
                assertTrue(types[i].isInstance(f));
                if (round == 0) first[i] = f;
                else assertSame(first[i], f);
            }
        }
        // Exactly five fragments exist after ten switches, one for each tab.
        assertEquals(5, a.getSupportFragmentManager().getFragments().size());
        // Back from the 我的 tab returns to the agenda tab and its original fragment instead of
        // finishing the activity.
        a.onBackPressed();
        assertEquals(R.id.nav_agenda, nav.getSelectedItemId());
        assertSame(first[0], shown(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void tabSurvivesRecreationAndIntentsChooseTabAndClass() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_study);
        // Calling shown idles the looper, so the switch to the study tab is committed before the
        // recreation.
        shown(c.get());
        c.recreate();
        MainActivity a = c.get();
        assertEquals(R.id.nav_study, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertTrue(shown(a) instanceof StudyFragment);

        // openTab while the screen runs: the intent comes back as a new intent
        MainActivity.openTab(a, R.id.nav_schedule, "xy");
        // Robolectric only records the started activity, so the test hands the intent back through
        // newIntent, as a running screen would receive it.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), in.getComponent().getClassName());
        c.newIntent(in);
        assertEquals(R.id.nav_schedule, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());
        Fragment schedule = shown(a);
        assertTrue(schedule instanceof ScheduleFragment);
        // The class extra is stored as the default class.
        assertEquals("xy", DefaultClassStore.load(a).code);
        TextView line = schedule.getView().findViewById(R.id.tvWeekDate);
        // The schedule's week-date line ends with the class's display name once the tab has
        // loaded.
        assertTrue(Run.until(() -> line.getText().toString().endsWith(Prefs.className("xy"))));

        // a fresh start with the extras; an unknown class code is ignored
        Intent fresh = new Intent(a, MainActivity.class).putExtra(MainActivity.EXTRA_NAV_ID, R.id.nav_chat)
                .putExtra(MainActivity.EXTRA_CLASS, "zl");
        // A launch built with the extras opens on the chat tab and stores class zl.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, fresh).setup().get();
        assertTrue(shown(b) instanceof ChatFragment);
        assertEquals("zl", DefaultClassStore.load(b).code);
        // An unknown code leaves the stored class at zl.
        Robolectric.buildActivity(MainActivity.class, new Intent(a, MainActivity.class)
                .putExtra(MainActivity.EXTRA_CLASS, "nosuch")).setup();
        assertEquals("zl", DefaultClassStore.load(b).code);
    }

    /**
     * Waits without running the main looper: a night-mode change recreates every AppCompat activity
     * still alive, and earlier tests leave theirs behind on a looper that has been reset since.
     */
    private static boolean poll(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 150 checks 100 ms apart, about 15 s, with one last check after the loop.
        for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        return cond.getAsBoolean();
    }

    /** The one tab fragment on screen, once the pending switch has run. */
    static Fragment shown(MainActivity a) {
        // Idling runs any pending fragment transaction first; a second visible fragment fails the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment out = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("two tabs shown", out);
                out = f;
            }
        }
        return out;
    }

    /**
     * Builds the form as action first and then the extra key-value pairs, and wraps any exception
     * in an AssertionError so that lambdas and suppliers can call it.
     */
    private static JSONObject admin(String cookie, String action, String... more) {
        try {
            List<String> kv = new ArrayList<>(Arrays.asList("action", action));
            kv.addAll(Arrays.asList(more));
            return new JSONObject(Http.postForm(AdminApi.API, Http.form(kv.toArray(new String[0])), cookie).body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Asks for at most 500 events of one kind; optJSONArray yields null when the response has no
     * data array.
     */
    private static JSONArray events(String cookie, String event) {
        return admin(cookie, "events", "event", event, "limit", "500").optJSONArray("data");
    }
}
