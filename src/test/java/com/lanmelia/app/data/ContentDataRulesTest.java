/*
 * Robolectric tests at SDK 35 for three stores that pair a local copy with the server. ThemeStore
 * sync uploads the local theme to an account with none and otherwise adopts the account's theme
 * and palette. StudyRepository shows cached links first and keeps quiet when the later request
 * fails. ChangelogStore falls back to its cache only when the cache yields entries. The theme test
 * registers a fresh account by reading the emailed code from a server log file, and the helpers
 * turn callbacks into values by polling with Run.until.
 */
package com.lanmelia.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelia.app.Run;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ThemeStore's sync with the account, and the cache-versus-network rules of the study links and the changelog. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentDataRulesTest {

    /**
     * Account endpoint for pull and push of the synced theme keys.
     */
    private static final String USER_API = "https://site.example/api/user_api.php";
    /**
     * Links endpoint; the test compares its live body with the cached copy.
     */
    private static final String LINKS_API = "https://site.example/api/links_api.php?action=links";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void themeSyncPushesLocalToAnEmptyAccountAndOtherwiseTakesTheCloudState() throws Exception {
        // Before any registration, no cookie is stored, so the sync reports no change and the
        // sign-in error text.
        assertEquals("false|未登录", syncNow());
        // register leaves the new account's cookie in Prefs and returns it.
        String cookie = register();
        ThemeStore.State local = new ThemeStore.State("forest", true, "#123456");
        ThemeStore.saveLocal(ctx, local);

        // The new account has no theme, so the local state is uploaded: the encoded state under
        // APP_KEY and the bare skin id "forest" under SITE_KEY.
        assertEquals("false|null", syncNow());
        JSONObject cloud = pull(cookie);
        assertTrue(ThemeStore.decode(cloud.getString(ThemeStore.APP_KEY)).sameAs(local));
        assertEquals("forest", cloud.getString(ThemeStore.SITE_KEY));

        // An unreadable app state falls back to the web version's skin id, without an accent.
        Http.postForm(USER_API, Http.form("action", "push", "data",
                "{\"lanmelia_app_theme\":\"not json\",\"lanmelia_theme\":\"sky\"}"), cookie);
        // The sync takes "sky" without an accent and applies it to Palette.current.
        assertEquals("true|null", syncNow());
        assertTrue(ThemeStore.load(ctx).sameAs(new ThemeStore.State("sky", false, null)));
        assertEquals(ThemePalette.byId("sky"), Palette.current());

        ThemeStore.State neon = new ThemeStore.State("neon", true, "#abcdef");
        // pushToCloud writes the account directly; the next sync adopts "neon" with its custom
        // accent, and a repeat sync reports no change.
        assertTrue(ThemeStore.pushToCloud(ctx, neon, cookie));
        assertEquals("true|null", syncNow());
        assertEquals(ThemePalette.withCustomAccent("neon", "#abcdef"), Palette.current());
        assertEquals("false|null", syncNow());

        // A save while signed in is pushed to the account.
        ThemeStore.save(ctx, new ThemeStore.State("glass", false, null));
        // save pushes in the background, so the account is polled; pullQuietly keeps exceptions
        // out of the lambda.
        assertTrue(Run.until(() -> "glass".equals(pullQuietly(cookie).optString(ThemeStore.SITE_KEY))));
    }

    @Test
    public void studyLinksShowTheCacheFirstAndKeepItWhenTheNetworkFails() throws Exception {
        // The cache holds a blank category, a link with an emoji, an untrimmed description and a
        // relative URL, a link with a blank name, and a bare number 5. Parsing drops the
        // blank-named link and the number, strips the emoji and trims text.
        Prefs.saveLinksCache(ctx, "{\"success\":true,\"data\":["
                + "{\"category_name\":\" \",\"name\":\"A😀\",\"url\":\"/pages/a/\",\"description\":\" d \"},"
                + "{\"category_name\":\"📚 笔记\",\"name\":\"  \",\"url\":\"x\"},"
                + "{\"category_name\":\"📚 笔记\",\"name\":\"B\",\"url\":\"https://x.example/b\"}, 5]}");
        List<Object[]> calls = new ArrayList<>();
        StudyRepository.Callback cb = (cats, err, fromCache) -> calls.add(new Object[]{cats, err, fromCache});
        // The cache is delivered before load returns, with fromCache true.
        StudyRepository.load(ctx, cb);
        assertEquals("the cache is shown at once", 1, calls.size());
        List<StudyRepository.Category> cached = cats(calls.get(0));
        assertEquals(true, calls.get(0)[2]);
        assertEquals(2, cached.size());
        // The blank category name is replaced by a fallback name.
        assertEquals("其它", cached.get(0).name);
        StudyRepository.Link a = cached.get(0).links.get(0);
        // The relative URL "/pages/a/" is resolved against the site's origin.
        assertEquals(Arrays.asList("A", "d", "https://site.example/pages/a/"), Arrays.asList(a.name, a.description, a.url));
        assertEquals("笔记", cached.get(1).name);
        assertEquals(1, cached.get(1).links.size());
        assertEquals("https://x.example/b", cached.get(1).links.get(0).url);

        // The second call comes from the network, without error. Its link count equals the data
        // array's length, and the raw body replaces the cache.
        assertTrue(Run.until(() -> calls.size() == 2));
        assertEquals(false, calls.get(1)[2]);
        assertNull(calls.get(1)[1]);
        int links = 0;
        for (StudyRepository.Category c : cats(calls.get(1))) links += c.links.size();
        String body = Http.get(LINKS_API).body;
        assertEquals(new JSONObject(body).getJSONArray("data").length(), links);
        assertEquals(body, Prefs.linksCache(ctx));

        calls.clear();
        // With a good cache and requests failing, only the cache call is made; settle leaves time
        // for any late callback to show up.
        Run.offline(() -> {
            StudyRepository.load(ctx, cb);
            Run.settle(1500);
        });
        assertEquals("a failure after the cache stays silent", 1, calls.size());
        assertEquals(true, calls.get(0)[2]);

        // An unreadable cache counts as none, so the offline load makes one call: an empty list,
        // an error and fromCache false.
        Prefs.saveLinksCache(ctx, "not json");
        calls.clear();
        Run.offline(() -> {
            StudyRepository.load(ctx, cb);
            assertTrue(Run.until(() -> calls.size() == 1));
        });
        assertEquals(Collections.emptyList(), cats(calls.get(0)));
        assertNotNull(calls.get(0)[1]);
        assertEquals(false, calls.get(0)[2]);
    }

    @Test
    public void changelogFallsBackToACleanedCacheOnlyWhenItHasEntries() throws Exception {
        // The cache has one entry whose notes are " a ", "" and "  ", then a bare string "x" and
        // an empty object. Two entries come out, and the notes reduce to ["a"].
        Prefs.saveChangelogCache(ctx, "{\"versions\":[{\"version\":\"9.9\",\"date\":\"2030-01-01\","
                + "\"notes\":[\" a \",\"\",\"  \"]},\"x\",{}]}");
        Object[] r = changelogOffline();
        List<ChangelogStore.Entry> entries = (List<ChangelogStore.Entry>) r[0];
        assertEquals(2, entries.size());
        assertEquals("9.9", entries.get(0).version);
        assertEquals(Collections.singletonList("a"), entries.get(0).noteLines());
        // The cached entries are flagged as from cache, while the error still reports the failed
        // request.
        assertEquals(true, r[1]);
        assertNotNull(r[2]);

        // An unparsable cache and an empty versions array both give an empty list, fromCache false
        // and an error.
        for (String bad : new String[]{"{", "{\"versions\":[]}"}) {
            Prefs.saveChangelogCache(ctx, bad);
            r = changelogOffline();
            assertEquals(bad, Collections.emptyList(), r[0]);
            assertEquals(bad, false, r[1]);
            assertNotNull(bad, r[2]);
        }
    }

    // ---- helpers ----

    private Object[] changelogOffline() throws Exception {
        // A one-slot array lets the callback lambda hand back its arguments.
        Object[][] out = {null};
        Run.offline(() -> {
            ChangelogStore.load(ctx, (entries, fromCache, err) -> out[0] = new Object[]{entries, fromCache, err});
            // Waits for the callback inside the offline block so the load cannot reach the
            // network.
            assertTrue(Run.until(() -> out[0] != null));
        });
        return out[0];
    }

    @SuppressWarnings("unchecked")
    private static List<StudyRepository.Category> cats(Object[] call) {
        return (List<StudyRepository.Category>) call[0];
    }

    private String syncNow() {
        String[] out = {null};
        // Flattens the sync callback to "changed|err" for one-line comparisons.
        ThemeStore.syncFromCloud(ctx, (changed, err) -> out[0] = changed + "|" + err);
        assertTrue(Run.until(() -> out[0] != null));
        return out[0];
    }

    private static JSONObject pull(String cookie) throws Exception {
        return new JSONObject(Http.postForm(USER_API, Http.form("action", "pull"), cookie).body).getJSONObject("data");
    }

    /**
     * Returns an empty object on any failure so it can be polled inside Run.until.
     */
    private static JSONObject pullQuietly(String cookie) {
        try {
            return pull(cookie);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Registers a fresh account (the code comes from the stand-in server's log) and returns its cookie. */
    private String register() throws Exception {
        // nanoTime makes the address unique, so each run registers a new account.
        String email = "theme" + System.nanoTime() + "@t2.example";
        String[] done = {null};
        UserStore.sendRegisterCode(ctx, email, (m, err) -> done[0] = err == null ? "ok" : err);
        assertTrue(Run.until(() -> done[0] != null));
        assertEquals("ok", done[0]);
        String[] code = {null};
        // Polls the log until the code line appears; the assignment inside the condition keeps the
        // code that was found.
        assertTrue(Run.until(() -> (code[0] = codeSentTo(email)) != null));
        done[0] = null;
        UserStore.register(ctx, email, "secret123", "", "", code[0], (u, err) -> done[0] = err == null ? "ok" : err);
        assertTrue(Run.until(() -> done[0] != null));
        assertEquals("ok", done[0]);
        return Prefs.cookie(ctx);
    }

    private static String codeSentTo(String email) {
        try {
            // Matches lines of the form "send_code <email> … <code>" and takes the last
            // space-separated token as the code. The path is relative to the working directory.
            for (String line : Files.readAllLines(Paths.get("target/stub/server.log"), StandardCharsets.UTF_8)) {
                if (line.startsWith("send_code " + email + " ")) return line.substring(line.lastIndexOf(' ') + 1);
            }
        } catch (java.io.IOException ignored) {
            // Not written yet.
        }
        // null means the file or the line is not there yet, so the caller keeps polling.
        return null;
    }
}
