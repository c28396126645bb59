/*
 * Tests of the rules that the account, event, online, update and download code keeps. Pure holds
 * plain JUnit checks of name formatting and section-name cleaning. OnDevice runs under Robolectric
 * against the server and reuses SiteCallsJobsTest helpers: Got and await turn callbacks into
 * values, and eventsMarked and serverEvents read logged events back. Each OnDevice test stops the
 * static heartbeat afterwards.
 */
package com.lanmelia.app.data;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Pair;

import com.lanmelia.app.Run;
import com.lanmelia.app.logic.Urls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.lanmelia.app.data.SiteCallsJobsTest.Got;
import static com.lanmelia.app.data.SiteCallsJobsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account, event, online, update and download jobs rest on. */
@RunWith(Enclosed.class)
public class AccountRulesTest {

    /** Pure rules, plain JUnit. */
    public static class Pure {
        @Test
        public void profileNameFallsBackNicknameUsernameMailLocalPartAndAccountLineFoldsSameName() {
            assertEquals("小蓝", new UserStore.User(1, "a@b.c", "demo", " 小蓝 ", "", true, "").displayName());
            assertEquals("demo", new UserStore.User(1, "a@b.c", " demo ", "  ", "", true, "").displayName());
            assertEquals("a", new UserStore.User(1, "a@b.c", "", null, null, true, "").displayName());
            assertEquals("@x.y", new UserStore.User(1, "@x.y", "", "", "", true, "").displayName());
            assertEquals("@demo  ·  a@b.c", new UserStore.User(1, "a@b.c", "demo", "", "", true, "").accountLine());
            assertEquals("@demo", new UserStore.User(1, "demo", "demo", "", "", true, "").accountLine());
            assertEquals("a@b.c", new UserStore.User(1, " a@b.c ", " ", "", "", true, "").accountLine());
        }

        @Test
        public void sectionNamesLoseLeadingEmojiButNeverBecomeEmpty() {
            // Surrounding spaces and leading emoji are removed, but a name made only of emoji
            // keeps that emoji, and null gives "".
            assertEquals("聊天", EventLog.cleanSectionName(" 🎉 ✨聊天 "));
            assertEquals("🎉", EventLog.cleanSectionName(" 🎉 "));
            assertEquals("", EventLog.cleanSectionName(null));
        }
    }

    /** Rules that need the Android host and the stand-in server. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnDevice {
        /**
         * The Robolectric application is used as the context for every store call.
         */
        private final Application app = RuntimeEnvironment.getApplication();

        @After
        public void stopHeartbeat() {
            OnlineStore.stop();
        }

        /**
         * Both events carry the mark, but made_up is not an allowed event, so only net_error must
         * reach the server.
         */
        @Test
        public void eventsOutsideTheListAreDroppedOnEveryPathAndKeysScrubbedByAnyCaseSubstring() throws Exception {
            String mark = "rule" + System.nanoTime();
            EventLog.logSync("made_up", true, mark, null);
            StringBuilder longMsg = new StringBuilder(mark);
            while (longMsg.length() < 400) longMsg.append('x');
            // Four of the six detail keys are removed by the key filter, leaving only kept and
            // list.
            EventLog.logSync("net_error", false, longMsg.toString(), new JSONObject()
                    .put("userPassword", 1).put("X-Token", 2).put("PWD_hint", 3).put("zipCode", 4)
                    .put("list", new JSONArray().put(5)).put("kept", "k"));
            JSONArray kept = SiteCallsJobsTest.eventsMarked(mark);
            assertEquals(1, kept.length());
            JSONObject ev = kept.getJSONObject(0);
            assertEquals("net_error", ev.getString("event"));
            assertFalse(ev.getBoolean("ok"));
            assertEquals(301, ev.getString("message").length());
            assertTrue(ev.getString("message").endsWith("…"));
            JSONObject d = ev.getJSONObject("detail");
            assertEquals(2, d.length());
            assertEquals("k", d.getString("kept"));
            assertEquals(5, d.getJSONArray("list").getInt(0));

            // a blank class name in a section event is labelled CLASS_UNSET
            String page = "p" + System.nanoTime();
            // A section event with an emoji name and a blank class name is sent in the background,
            // so the test polls for its unique page value.
            EventLog.section(app, "📅 课表", "  ", page);
            assertTrue(Run.until(() -> sectionEvent(page) != null));
            JSONObject s = sectionEvent(page);
            assertEquals("课表", s.getJSONObject("detail").getString("section"));
            assertEquals(EventLog.CLASS_UNSET, s.getJSONObject("detail").getString("class_name"));
            assertFalse(s.has("account"));
        }

        @Test
        public void userStoreKeepsTheSessionCookieAndRefreshesOnlyWhenTheCacheCannotBeTrusted() throws Exception {
            Got<UserStore.User> none = new Got<>();
            // With no session the callback still runs, with no user and no error.
            UserStore.maybeRefresh(app, none::set);
            assertTrue(none.done && none.value == null && none.error == null);

            SiteCallsJobsTest.signIn(app, "demo@site.example", "demo1234");
            String cookie = Prefs.cookie(app);
            // Only the name=value part of the session cookie is kept, with no attributes after a
            // semicolon.
            assertTrue(cookie.startsWith("LMSESSID=") && !cookie.contains(";"));
            assertEquals(cookie, Prefs.lastMeCookie(app));
            String nick = UserStore.cachedUser(app).nickname;

            // fresh, same session, complete cache: answered at once from the cache
            String cached = "{\"id\":2,\"nickname\":\"缓存\",\"avatar\":\"/a.png\"}";
            // A cache that is fresh, belongs to the same session and has an avatar is returned
            // before any request is made.
            Prefs.setUserJson(app, cached);
            Got<UserStore.User> quick = new Got<>();
            UserStore.maybeRefresh(app, quick::set);
            assertTrue(quick.done);
            assertEquals("缓存", quick.value.nickname);

            // no avatar, another session, or older than five minutes: asks the server
            Prefs.setUserJson(app, "{\"id\":2,\"nickname\":\"缓存\"}");
            // Each of the three untrusted-cache cases must bring back the server's nickname
            // instead of the cached one.
            assertEquals(nick, refreshed().nickname);
            Prefs.setUserJson(app, cached);
            Prefs.setLastMe(app, "LMSESSID=other");
            assertEquals(nick, refreshed().nickname);
            Prefs.setUserJson(app, cached);
            Prefs.setLastMe(app, cookie);
            // Sets the last refresh to 301 000 ms ago, just past the five-minute limit of 300 000
            // ms.
            app.getSharedPreferences("lanmelia_prefs", Context.MODE_PRIVATE).edit()
                    .putLong("last_me_at", System.currentTimeMillis() - 301_000L).commit();
            assertEquals(nick, refreshed().nickname);

            // the server refuses the session: the cache stands in, with the error
            Prefs.setUserJson(app, cached);
            // With the server refusing the session, the callback gets both the error and the
            // cached user.
            Prefs.setCookie(app, "LMSESSID=expired");
            Got<UserStore.User> fallback = await(g -> UserStore.maybeRefresh(app, g::set));
            assertNotNull(fallback.error);
            assertEquals("缓存", fallback.value.nickname);

            // signing out ends the session on the server and drops it here
            Prefs.setCookie(app, cookie);
            // Sign-out clears both the cookie and the cached user, and the server then reports
            // needLogin for the old cookie.
            Got<UserStore.User> out = await(g -> UserStore.logout(app, g::set));
            assertNull(out.error);
            assertEquals("", Prefs.cookie(app));
            assertNull(UserStore.cachedUser(app));
            JSONObject me = new JSONObject(Http.postForm("https://files.example/api/user_api.php",
                    Http.form("action", "me"), cookie).body);
            assertTrue(me.optBoolean("needLogin"));
        }

        /**
         * Waits for one refresh and requires that it finished without an error.
         */
        private UserStore.User refreshed() {
            Got<UserStore.User> g = await(x -> UserStore.maybeRefresh(app, x::set));
            assertNull(g.error);
            return g.value;
        }

        /**
         * With no session, the request carries no Cookie header; a blank title falls back to the
         * file name taken from the URL.
         */
        @Test
        public void downloaderSendsNoCookieWhenSignedOutAndFallsBackToBrowserThenMessage() {
            String url = "https://files.example/files/a%20b.pdf?x=1";
            Downloader.enqueue(app, url, "  ", "");
            DownloadManager.Request req = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
            assertEquals(Urls.fileName(url), shadowOf(req).getTitle().toString());
            for (Pair<String, String> h : shadowOf(req).getRequestHeaders()) assertNotEquals("Cookie", h.first);

            // no download service: the browser gets the address
            Context noManager = new ContextWrapper(app) {
                // Reports no download service, which makes Downloader use the browser fallback.
                @Override
                public Object getSystemService(String name) {
                    return Context.DOWNLOAD_SERVICE.equals(name) ? null : super.getSystemService(name);
                }
            };
            Downloader.enqueue(noManager, url, null, null);
            // The view intent holds the raw URL and NEW_TASK, since it is started from an
            // application context.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            // and no browser either: a message
            shadowOf(app).checkActivities(true);
            // checkActivities(true) makes starting an intent that no activity handles fail, so the
            // toast saying no browser is available is shown instead.
            Downloader.enqueue(noManager, url, null, null);
            assertEquals("没有可用的浏览器", ShadowToast.getTextOfLatestToast());
        }

        /**
         * The first tick comes at once with a 120-second window, and calling start again while
         * running adds no extra tick.
         */
        @Test
        public void heartbeatStartsAtOnceRepeatsEvery45sOnlyOnceAndStopsUntilStartedAgain() {
            OnlineStore.stop();
            OnlineStore.start(app);
            assertTrue(Run.until(() -> OnlineStore.lastKnown() != null && OnlineStore.lastKnown().online >= 1));
            assertEquals(120, OnlineStore.lastKnown().window);
            Run.settle(300);
            OnlineStore.Online first = OnlineStore.lastKnown();
            OnlineStore.start(app);
            Run.settle(1000);
            assertSame(first, OnlineStore.lastKnown());

            // about 42 s since the first tick: none yet; past 45 s: the next one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            // About 42 s after the first tick the next one must not have arrived yet.
            Run.settle(500);
            assertSame(first, OnlineStore.lastKnown());
            // Five more seconds crosses 45 s, so the next tick comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(Run.until(() -> OnlineStore.lastKnown() != first));

            // After stop, 90 s of looper time brings nothing new, and starting again ticks at
            // once.
            OnlineStore.stop();
            Run.settle(300);
            OnlineStore.Online stopped = OnlineStore.lastKnown();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            Run.settle(1000);
            assertSame(stopped, OnlineStore.lastKnown());
            OnlineStore.start(app);
            assertTrue(Run.until(() -> OnlineStore.lastKnown() != stopped));
        }

        /**
         * A version code one below the server's gets an offer with its version and URL; an equal
         * code gets neither a value nor an error.
         */
        @Test
        public void updateIsOfferedOnlyForAHigherVersionCode() throws Exception {
            JSONObject latest = new JSONObject(Http.get("https://site.example/update.json").body);
            PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            self.setLongVersionCode(latest.getInt("versionCode") - 1);
            Got<UpdateChecker.Info> newer = await(g -> UpdateChecker.check(app, g::set));
            assertNull(newer.error);
            assertEquals(latest.getString("version"), newer.value.version);
            assertEquals(latest.getString("url"), newer.value.url);

            self.setLongVersionCode(latest.getInt("versionCode"));
            Got<UpdateChecker.Info> same = await(g -> UpdateChecker.check(app, g::set));
            assertNull(same.value);
            assertNull(same.error);
        }

        /**
         * The ignore holds only for the stored version and only on the stored date; an old date
         * ends it, and a null ignore matches neither "" nor null.
         */
        @Test
        public void anIgnoredUpdateStaysQuietOnlyForThatVersionAndOnlyToday() {
            Prefs.ignoreUpdate(app, "3.1");
            assertTrue(Prefs.isUpdateIgnoredToday(app, "3.1"));
            assertFalse(Prefs.isUpdateIgnoredToday(app, "3.2"));
            app.getSharedPreferences("lanmelia_prefs", Context.MODE_PRIVATE).edit()
                    .putString("ignored_update_date", "2000-1-1").commit();
            assertFalse(Prefs.isUpdateIgnoredToday(app, "3.1"));
            Prefs.ignoreUpdate(app, null);
            assertFalse(Prefs.isUpdateIgnoredToday(app, ""));
            assertFalse(Prefs.isUpdateIgnoredToday(app, null));
        }

        /**
         * Scans all server events for one whose detail page equals the given value; any failure
         * returns null so Run.until keeps polling.
         */
        private static JSONObject sectionEvent(String page) {
            try {
                JSONArray all = SiteCallsJobsTest.serverEvents();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject d = all.getJSONObject(i).optJSONObject("detail");
                    if (d != null && page.equals(d.optString("page"))) return all.getJSONObject(i);
                }
            } catch (Exception ignored) {
                // not there yet
            }
            return null;
        }
    }
}
