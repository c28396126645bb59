/*
 * Robolectric tests for the event log, the VaultRepository file store, AdminApi calls and
 * Downloader, each run against the server. Got and await turn a callback into a value the test can
 * check synchronously. signIn logs the app in through UserStore so that its later calls carry the
 * session. Sent events are checked by reading them back through the admin events action under a
 * separate admin login.
 */
package com.lanmelia.app.data;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.lanmelia.app.Run;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 (event log), 18 (file store), 19 (admin calls) and 20 (downloads), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SiteCallsJobsTest {

    /** What an asynchronous call handed to its callback. */
    static final class Got<T> {
        /**
         * done is volatile and set last in set, so a thread polling it also sees the value and
         * error written before it.
         */
        volatile boolean done;
        T value;
        String error;

        void set(T v, String e) {
            value = v;
            error = e;
            done = true;
        }
    }

    /**
     * Runs the call with a fresh Got and waits until its set runs; the test fails if that never
     * happens.
     */
    static <T> Got<T> await(Consumer<Got<T>> call) {
        Got<T> g = new Got<>();
        call.accept(g);
        assertTrue(Run.until(() -> g.done));
        return g;
    }

    /** Signs the app in, the way 我的 does. */
    static void signIn(Context app, String account, String password) {
        // A successful login leaves the session cookie in Prefs, which the download test later
        // reads.
        Got<UserStore.User> g = await(x -> UserStore.login(app, account, password, x::set));
        assertNull(g.error);
    }

    /** The events the server kept, newest first (admin events action, as admin). */
    static JSONArray serverEvents() throws Exception {
        // A separate admin login made with Http alone, so the app's stored session is left
        // unchanged.
        String admin = Http.postForm("https://files.example/api/user_api.php",
                Http.form("action", "login", "account", "admin@site.example", "password", "admin123"), null).setCookie;
        // Asks for up to 500 events so that recent ones are in range.
        return new JSONObject(Http.postForm(AdminApi.API, Http.form("action", "events", "limit", "500"), admin).body)
                .getJSONArray("data");
    }

    /** The kept events whose message starts with mark. */
    static JSONArray eventsMarked(String mark) throws Exception {
        // Filters by message prefix so events from other runs are ignored.
        JSONArray all = serverEvents(), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("message").startsWith(mark)) out.put(all.getJSONObject(i));
        }
        return out;
    }

    @Test
    public void eventLogSendsOnlyListedEventsWithSensitiveKeysScrubbedAtEveryLevel() throws Exception {
        // Unique per run, so only this test's events match.
        String mark = "ev" + System.nanoTime();
        // Sensitive keys at three depths (password, token, Cookie, verify_code) sit next to keys
        // that must survive (where, keep, note).
        JSONObject detail = new JSONObject().put("where", "test").put("password", "p")
                .put("inner", new JSONObject().put("token", "t").put("keep", 1)
                        .put("deep", new JSONObject().put("Cookie", "c").put("verify_code", "v").put("note", "n")));
        // An event type not on the list must never reach the server.
        EventLog.log("not_listed", true, mark);
        EventLog.log("page_error", false, mark, null, detail);
        // Polls until the server has kept an event with this mark; a failed fetch counts as not
        // yet.
        assertTrue(Run.until(() -> {
            try {
                return eventsMarked(mark).length() > 0;
            } catch (Exception e) {
                return false;
            }
        }));
        // Gives a wrongly sent unlisted event time to arrive before the count of 1 is checked.
        Run.settle(300);
        JSONArray kept = eventsMarked(mark);
        assertEquals(1, kept.length());
        JSONObject ev = kept.getJSONObject(0);
        assertEquals("page_error", ev.getString("event"));
        JSONObject d = ev.getJSONObject("detail");
        assertEquals("test", d.getString("where"));
        assertFalse(d.has("password"));
        JSONObject inner = d.getJSONObject("inner");
        assertFalse(inner.has("token"));
        assertEquals(1, inner.getInt("keep"));
        JSONObject deep = inner.getJSONObject("deep");
        assertFalse(deep.has("Cookie"));
        assertFalse(deep.has("verify_code"));
        assertEquals("n", deep.getString("note"));

        // the app's own start event: its version code is scrubbed too ("code" in the key)
        JSONArray all = serverEvents();
        JSONObject start = null;
        // The events are newest first, so the first app_start found is the most recent.
        for (int i = 0; i < all.length() && start == null; i++) {
            if ("app_start".equals(all.getJSONObject(i).getString("event"))) start = all.getJSONObject(i);
        }
        assertNotNull(start);
        assertTrue(start.getJSONObject("detail").has("version"));
        assertFalse(start.getJSONObject("detail").has("versionCode"));
    }

    @Test
    public void fileStoreListsUploadsUpdatesAndDeletesOwnFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Listing without a session fails with NEED_LOGIN.
        Got<VaultRepository.Space> out = await(g -> VaultRepository.list(app, null, g::set));
        assertEquals("NEED_LOGIN", out.error);
        signIn(app, "demo@site.example", "demo1234");

        // In the public space, each item is public and none is blocked.
        VaultRepository.Space pub = shared(app);
        assertFalse(pub.items.isEmpty());
        for (VaultRepository.Item it : pub.items) assertTrue(it.isPublic && !it.blocked);

        String name = "v" + System.nanoTime() + ".txt";
        byte[] bytes = "中转测试".getBytes(StandardCharsets.UTF_8);
        // The upload source is written to the cache directory; a successful upload deletes it, as
        // the check below shows.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        Uploader.Picked picked = new Uploader.Picked(f, name, "text/plain", f.length());
        // Uploads with a note and the public flag false, so the file shows only in the user's own
        // space.
        Got<String> up = await(g -> VaultRepository.upload(app, picked, "备注一", false, g::set));
        assertNull(up.error);
        assertFalse(f.exists());

        VaultRepository.Item mine = find(own(app), name);
        assertNotNull(mine);
        assertTrue(mine.mine);
        assertEquals("备注一", mine.note);
        assertFalse(mine.isPublic);
        assertEquals(bytes.length, mine.size);
        // A private file is absent from the public list.
        assertNull(find(shared(app), name));

        // Changes the note and makes the file public, after which it appears in the shared list
        // with the new note.
        Got<String> upd = await(g -> VaultRepository.update(app, mine.id, "备注二", true, g::set));
        assertNull(upd.error);
        VaultRepository.Item now = find(shared(app), name);
        assertNotNull(now);
        assertEquals("备注二", now.note);

        // Deletes by id; the file then disappears from the user's own list.
        Got<String> del = await(g -> VaultRepository.delete(app, mine.id, g::set));
        assertNull(del.error);
        assertNull(find(own(app), name));
    }

    @Test
    public void adminCallsReportNeedLoginNeedAdminOrData() {
        Context app = RuntimeEnvironment.getApplication();
        // With no session the result needs login, counts as blocked and is not ok.
        AdminApi.Result r = admin(app, "users");
        assertTrue(r.needLogin && r.blocked() && !r.ok);

        // A non-admin session gets needAdmin and an empty data array.
        signIn(app, "demo@site.example", "demo1234");
        r = admin(app, "users");
        assertTrue(r.needAdmin && !r.needLogin && !r.ok);
        assertEquals(0, r.data().length());

        // Signing in as admin replaces the session; the user list then starts with the admin
        // account.
        signIn(app, "admin@site.example", "admin123");
        r = admin(app, "users");
        assertTrue(r.ok && !r.blocked());
        assertEquals("admin@site.example", r.data().optJSONObject(0).optString("email"));
        // Extra arguments are key and value pairs; limit 1 returns a single event.
        r = admin(app, "events", "limit", "1");
        assertTrue(r.ok);
        assertEquals(1, r.data().length());
    }

    @Test
    public void downloadsCarryTheSessionCookieFallBackToTheBrowserAndReportAnEmptyAddress() {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, "demo@site.example", "demo1234");
        String url = "https://files.example/api/vault.php?action=download&id=1";
        // An http(s) address is queued with DownloadManager. The request carries the stored
        // session as a Cookie header, and a toast names the file.
        Downloader.enqueue(app, url, "提纲.txt", null);
        DownloadManager.Request req = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertNotNull(req);
        assertEquals(url, shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("Cookie", Prefs.cookie(app))));
        assertEquals("已开始下载：提纲.txt", ShadowToast.getTextOfLatestToast());

        // the download manager refuses a non-http address: the browser gets it
        Downloader.enqueue(app, "ftp://files.example/pub/kit.zip", null, null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("ftp://files.example/pub/kit.zip", browser.getDataString());

        // An empty address only shows a toast: no activity starts and no second request is queued.
        Downloader.enqueue(app, "", "x", null);
        assertEquals("下载地址是空的", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(1));
    }

    private static AdminApi.Result admin(Context app, String action, String... query) {
        // AdminApi.get hands back only a Result, so it is stored with a null error.
        Got<AdminApi.Result> g = await(x -> AdminApi.get(app, action, r -> x.set(r, null), query));
        return g.value;
    }

    private static VaultRepository.Space shared(Context app) {
        Got<VaultRepository.Space> g = await(x -> VaultRepository.list(app, "public", x::set));
        assertNull(g.error);
        return g.value;
    }

    private static VaultRepository.Space own(Context app) {
        Got<VaultRepository.Space> g = await(x -> VaultRepository.list(app, null, x::set));
        assertNull(g.error);
        // Listing with a null space returns only the user's own items.
        for (VaultRepository.Item it : g.value.items) assertTrue(it.mine);
        return g.value;
    }

    private static VaultRepository.Item find(VaultRepository.Space s, String name) {
        // Returns the first item with that name, or null when the space has none.
        for (VaultRepository.Item it : s.items) if (it.name.equals(name)) return it;
        return null;
    }
}
