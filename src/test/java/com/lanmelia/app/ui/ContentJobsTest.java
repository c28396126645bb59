/*
 * Drives the running app under Robolectric through chat posting, study-link routing, the reader,
 * the files board and the tools list. Each test starts MainActivity, moves between tabs with the
 * bottom navigation and finds views by their exact visible text. It then checks the outcome
 * against what the same endpoints return when fetched directly with Http.get and parsed by the
 * app's own parsers. A screen opened by a tap is caught as the next started Intent and built as a
 * separate activity from it. Downloads are checked on the shadow DownloadManager by reading its
 * most recent request after a tap.
 */
package com.lanmelia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmelia.app.MainActivity;
import com.lanmelia.app.R;
import com.lanmelia.app.Run;
import com.lanmelia.app.data.Http;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.ReaderRepository;
import com.lanmelia.app.data.StudyRepository;
import com.lanmelia.app.data.UserStore;
import com.lanmelia.app.logic.HtmlParser;
import com.lanmelia.app.logic.LinkRouter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 7-11: chat, study links, reader, files and tools, driven through the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentJobsTest {

    /**
     * Comment feed read back after posting; the test treats the last row of its data array as the
     * newest post.
     */
    private static final String COMMENTS = "https://app.example/api/app_comment.php?limit=100";

    @Test
    public void chatPostsWhenSignedInAndOffersSignInOtherwise() throws Exception {
        // setup() takes the activity through create, start and resume, so the tabs exist before
        // navigation starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        nav.setSelectedItemId(R.id.nav_chat);
        // The count label gains text once the chat feed has loaded, so waiting on it keeps the
        // footer checks from running against an unloaded screen.
        assertTrue(Run.until(() -> {
            TextView count = main.findViewById(R.id.tvChatCount);
            return count != null && count.getText().length() > 0;
        }));
        ViewGroup footer = main.findViewById(R.id.chatFooter);
        // Signed out, the footer holds no text input at all; its first child is the sign-in entry,
        // whose click must switch to the 我的 tab.
        assertNull(find(footer, v -> v instanceof EditText));
        footer.getChildAt(0).performClick();
        assertEquals(R.id.nav_mine, nav.getSelectedItemId());

        // One-element array so the callback lambda can write its outcome: "ok" on success or the
        // error itself, and null until the callback runs.
        String[] login = {null};
        UserStore.login(main, "demo@site.example", "demo1234", (u, err) -> login[0] = err == null ? "ok" : err);
        assertTrue(Run.until(() -> login[0] != null));
        assertEquals("ok", login[0]);
        // Reselecting the chat tab after sign-in must swap the footer to an input box, which the
        // wait below checks for.
        nav.setSelectedItemId(R.id.nav_chat);
        assertTrue(Run.until(() -> find(footer, v -> v instanceof EditText) != null));
        // nanoTime makes the message unique per run, so matching it against the server's last row
        // shows that this post reached the server and not an older one.
        String msg = "chat test " + System.nanoTime();
        ((EditText) find(footer, v -> v instanceof EditText)).setText(msg);
        // tap climbs from the "发送" label to its nearest clickable ancestor.
        tap(footer, "发送");
        ViewGroup content = main.findViewById(R.id.chatContent);
        // The post must appear in the chat list as its own exact-text TextView before the server
        // is queried.
        assertTrue(Run.until(() -> textView(content, msg) != null));
        JSONArray rows = new JSONObject(Http.get(COMMENTS).body).getJSONArray("data");
        assertEquals(msg, rows.getJSONObject(rows.length() - 1).getString("content"));

        // A session the server no longer knows turns the input back into the sign-in bar.
        Prefs.setCookie(main, "LMSESSID=expired");
        ((EditText) find(footer, v -> v instanceof EditText)).setText("after expiry");
        tap(footer, "发送");
        // The wait needs the input to vanish; afterwards the cached user must be cleared and the
        // first footer child must again carry a click listener as the sign-in entry.
        assertTrue(Run.until(() -> find(footer, v -> v instanceof EditText) == null));
        assertNull(UserStore.cachedUser(main));
        assertTrue(footer.getChildAt(0).hasOnClickListeners());
    }

    /**
     * Every link the server lists is tapped in turn and checked against the target
     * LinkRouter.route gives for it, so the expectations follow whatever the seed data holds.
     */
    @Test
    public void studyLinkTapsGoWhereLinkRouterSendsThem() throws Exception {
        MainActivity main = studyTab();
        ViewGroup cards = main.findViewById(R.id.cardContainer);
        Set<Integer> kinds = new HashSet<>();
        for (StudyRepository.Link l : serverLinks()) {
            LinkRouter.Target t = LinkRouter.route(l.name, l.url);
            kinds.add(t.kind);
            tap(cards, l.name);
            // getNextStartedActivity consumes the intent, so each pass sees only the screen
            // started by its own tap, or null if none was.
            Intent in = shadowOf(main).getNextStartedActivity();
            // A download link must start no screen and must enqueue a request for the link's own
            // URL.
            if (t.kind == LinkRouter.DOWNLOAD) {
                assertNull(l.name, in);
                assertEquals(l.url, lastDownload().getUri().toString());
                continue;
            }
            // screenOf maps the kind to an activity class; course and comment links reopen
            // MainActivity with the tab and the class code as extras.
            assertEquals(l.name, screenOf(t.kind).getName(), in.getComponent().getClassName());
            if (t.kind == LinkRouter.COURSE || t.kind == LinkRouter.COMMENTS) {
                int tab = t.kind == LinkRouter.COURSE ? R.id.nav_schedule : R.id.nav_chat;
                assertEquals(tab, in.getIntExtra(MainActivity.EXTRA_NAV_ID, 0));
                assertEquals(t.classCode, in.getStringExtra(MainActivity.EXTRA_CLASS));
            } else if (t.kind == LinkRouter.READER) {
                assertEquals(t.url, in.getStringExtra("url"));
                assertEquals(t.interactive, in.getBooleanExtra("interactive", false));
            }
        }
        // The set only grows with distinct kinds, so this fails if the seed data leaves any route
        // unexercised.
        assertEquals("the seeded links cover every route", 7, kinds.size());
    }

    /**
     * The reader is opened from the study list as a user would open it, and what it shows is
     * compared with an independent parse of the same URL.
     */
    @Test
    public void readerShowsEveryBlockOfThePage() throws Exception {
        Intent in = openFromStudy(l -> l.url.endsWith("/pages/network/"));
        ActivityController<ReaderActivity> ctl = Robolectric.buildActivity(ReaderActivity.class, in).setup();
        ReaderActivity reader = ctl.get();
        String url = in.getStringExtra("url");
        HtmlParser.Doc doc = HtmlParser.parse(Http.get(url).body);
        ViewGroup content = reader.findViewById(R.id.readerContent);
        // Waiting for at least as many children as blocks, then asserting the exact count, catches
        // both missing and extra rows.
        assertTrue(Run.until(() -> content.getChildCount() >= doc.blocks.size()));
        // Besides one child per block, the reader adds one notice for an interactive page and one
        // for a truncated page; an interactive page with 12 blocks that is not truncated must have
        // 13 children.
        int notices = (in.getBooleanExtra("interactive", false) ? 1 : 0) + (doc.truncated ? 1 : 0);
        assertEquals(doc.blocks.size() + notices, content.getChildCount());
        assertEquals(doc.title, ((TextView) reader.findViewById(R.id.tvReaderTitle)).getText().toString());
        Set<Integer> types = new HashSet<>();
        for (HtmlParser.Block b : doc.blocks) {
            types.add(b.type);
            // Each block's text and each table cell must appear as an exact-text TextView; the
            // loop reads rows for every block, so it relies on rows never being null.
            if (b.text != null) assertNotNull(b.text, textView(content, b.text));
            for (List<String> row : b.rows) for (String cell : row) assertNotNull(cell, textView(content, cell));
        }
        assertEquals("the page has every block type", 10, types.size());
        // After loading, the page must also be stored in the reader's cache file for that URL.
        assertTrue(ReaderRepository.cachedFile(reader, url).isFile());

        // turned or re-skinned, the reader comes back at the same place
        NestedScrollView scroll = reader.findViewById(R.id.readerScroll);
        scroll.scrollTo(0, 150);
        assertEquals(150, scroll.getScrollY());
        // recreate() rebuilds the activity with a new view tree, so the wait reads the new
        // instance's scroll view, and the offset must come back there.
        ReaderActivity again = ctl.recreate().get();
        assertTrue(Run.until(() -> ((NestedScrollView) again.findViewById(R.id.readerScroll)).getScrollY() == 150));
    }

    /**
     * The first file the board endpoint lists is the one tapped; its url and name must become the
     * download request's URI and title.
     */
    @Test
    public void fileTapHandsTheFileToTheDownloadManager() throws Exception {
        Intent in = openFromStudy(l -> LinkRouter.route(l.name, l.url).kind == LinkRouter.FILES);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, in).setup().get();
        JSONObject first = new JSONObject(Http.get("https://files.example/api/vault.php?action=board").body)
                .getJSONArray("files").getJSONObject(0);
        ViewGroup content = files.findViewById(R.id.boardContent);
        // optString inside the polled lambda gives an empty string for a missing name rather than
        // throwing.
        assertTrue(Run.until(() -> textView(content, first.optString("name")) != null));
        tap(content, first.getString("name"));
        ShadowDownloadManager.ShadowRequest req = lastDownload();
        assertEquals(first.getString("url"), req.getUri().toString());
        assertEquals(first.getString("name"), req.getTitle().toString());
    }

    /**
     * The server links decide the expected contents: a tool must be listed and open in the reader
     * as interactive, a download link must be listed and enqueue a download, and the network study
     * note must not appear.
     */
    @Test
    public void toolsListTheToolLinksAndOpenOrDownloadThem() throws Exception {
        Intent in = openFromStudy(l -> LinkRouter.route(l.name, l.url).kind == LinkRouter.TOOLS);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, in).setup().get();
        ViewGroup content = tools.findViewById(R.id.boardContent);
        StudyRepository.Link tool = null, pack = null, note = null;
        // Later matches overwrite earlier ones, so each variable holds the last link of its kind;
        // one left null makes the name reads below throw.
        for (StudyRepository.Link l : serverLinks()) {
            int kind = LinkRouter.route(l.name, l.url).kind;
            if (kind == LinkRouter.TOOLS) tool = l;
            if (kind == LinkRouter.DOWNLOAD) pack = l;
            if (l.url.endsWith("/pages/network/")) note = l;
        }
        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned tool variable.
        String toolName = tool.name;
        assertTrue(Run.until(() -> textView(content, toolName) != null));
        assertNull("study notes are not tools", textView(content, note.name));
        tap(content, tool.name);
        Intent open = shadowOf(tools).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tool.url, open.getStringExtra("url"));
        assertTrue(open.getBooleanExtra("interactive", false));
        tap(content, pack.name);
        assertEquals(pack.url, lastDownload().getUri().toString());
    }

    // ---- helpers ----

    private static MainActivity studyTab() throws Exception {
        // Opens the study tab and waits until it shows one name label per server link, so callers
        // can tap any link by its name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_study);
        int n = serverLinks().size();
        assertTrue(Run.until(() -> {
            ViewGroup cards = main.findViewById(R.id.cardContainer);
            return cards != null && count(cards, v -> v.getId() == R.id.tvName) == n;
        }));
        return main;
    }

    /** Taps the first study link that matches and returns the screen it starts. */
    private static Intent openFromStudy(Predicate<StudyRepository.Link> which) throws Exception {
        MainActivity main = studyTab();
        // Links are tried in server order; the first match is tapped and its started intent
        // returned, which is null if the tap started nothing.
        for (StudyRepository.Link l : serverLinks()) {
            if (!which.test(l)) continue;
            tap(main.findViewById(R.id.cardContainer), l.name);
            return shadowOf(main).getNextStartedActivity();
        }
        throw new AssertionError("no such study link");
    }

    /**
     * Fetches the link list directly and flattens its categories in order with the app's own
     * parser, giving the links the study tab should show.
     */
    private static List<StudyRepository.Link> serverLinks() throws Exception {
        JSONArray data = new JSONObject(Http.get("https://site.example/api/links_api.php?action=links").body)
                .getJSONArray("data");
        List<StudyRepository.Link> out = new ArrayList<>();
        for (StudyRepository.Category c : StudyRepository.parseLinks(data)) out.addAll(c.links);
        return out;
    }

    /**
     * Maps a route kind to the activity a tap should start; every kind without its own case,
     * course and comment links among them, expects MainActivity.
     */
    private static Class<?> screenOf(int kind) {
        switch (kind) {
            case LinkRouter.CLASS_LIST: return ClassPickerActivity.class;
            case LinkRouter.FILES: return FilesActivity.class;
            case LinkRouter.TOOLS: return ToolsActivity.class;
            case LinkRouter.READER: return ReaderActivity.class;
            default: return MainActivity.class;
        }
    }

    /**
     * Requests accumulate across taps in a test, so this returns the newest one, after failing if
     * none has been enqueued.
     */
    private static ShadowDownloadManager.ShadowRequest lastDownload() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue("a download was enqueued", dm.getRequestCount() > 0);
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    /**
     * Depth-first search in child order that tests the root itself first and returns the first
     * match, or null.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), p);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Counts matches over the whole subtree, the root included.
     */
    private static int count(View v, Predicate<View> p) {
        int n = p.test(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), p);
        }
        return n;
    }

    /**
     * Matches the whole text exactly, so a label holding the text among other words is not found.
     */
    private static TextView textView(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** Clicks the nearest clickable view around the text, as a finger on it would. */
    private static void tap(View root, String text) {
        View v = textView(root, text);
        // Fails with the text as message when no such label exists; the climb lets a label inside
        // a card reach the card's handler.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
