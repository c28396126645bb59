/*
 * Opens the theme and changelog screens from the 我的 tab and checks their effects. The skin test
 * picks a theme, a preset accent, a typed hex accent and then a reset, and after each step
 * compares both Palette.current() and the state ThemeStore loads back. The changelog test matches
 * timeline rows with the server's version list, then refreshes inside Run.offline and expects the
 * rows to stay, with the cache hint shown and the error view hidden.
 */
package com.lanmelia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmelia.app.MainActivity;
import com.lanmelia.app.R;
import com.lanmelia.app.Run;
import com.lanmelia.app.data.Http;
import com.lanmelia.app.data.ThemeStore;
import com.lanmelia.app.data.UpdateChecker;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 12 and 13: skins picked in ThemeActivity, and the changelog timeline, both opened from 我的. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SkinAndChangelogJobsTest {

    @Test
    public void pickedSkinAccentAndResetBecomeTheCurrentPaletteAndTheSavedState() {
        // The theme screen is built from the intent the 我的 row started, so it opens as the app
        // opens it.
        ActivityController<ThemeActivity> c = Robolectric.buildActivity(ThemeActivity.class, openFromMine(R.id.rowTheme)).setup();
        ThemePalette forest = ThemePalette.byId("forest");
        tap(c.get().findViewById(R.id.themeGrid), forest.label);
        // Run.settle runs before the palette and the saved state are read.
        Run.settle(200);
        assertEquals(forest, Palette.current());
        assertEquals("forest", ThemeStore.load(c.get()).themeId);

        // A preset dot turns the custom accent on, over the same skin.
        View dot = ((ViewGroup) c.get().findViewById(R.id.presetRow)).getChildAt(3);
        int color = ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor();
        dot.performClick();
        // The expected palette keeps the forest skin with the dot's colour as hex accent, and the
        // saved state must flag the accent as custom.
        assertEquals(ThemePalette.withCustomAccent("forest", ThemePalette.toHex(color)), Palette.current());
        assertTrue(ThemeStore.load(c.get()).customAccent);

        ((EditText) c.get().findViewById(R.id.etHex)).setText("#12AB9C");
        c.get().findViewById(R.id.btnHexApply).performClick();
        // Typed in upper case, the accent comes back in lower case, both in the palette and in the
        // saved state.
        assertEquals("#12ab9c", Palette.current().accentHex);
        // The state compared here is the forest skin, accent on, with the typed colour.
        assertTrue(ThemeStore.load(c.get()).sameAs(new ThemeStore.State("forest", true, "#12ab9c")));

        c.get().findViewById(R.id.btnReset).performClick();
        Run.settle(200);
        // Reset must bring back the cyber skin, and the saved state must equal the defaults.
        assertEquals(ThemePalette.byId("cyber"), Palette.current());
        assertTrue(ThemeStore.load(c.get()).sameAs(ThemeStore.State.defaults()));
    }

    @Test
    public void changelogShowsTheServersVersionsThenItsCacheWhenOffline() throws Exception {
        ChangelogActivity log = Robolectric.buildActivity(ChangelogActivity.class, openFromMine(R.id.rowChangelog)).setup().get();
        JSONArray versions = new JSONObject(Http.get("https://site.example/changelog.json").body).getJSONArray("versions");
        ViewGroup list = log.findViewById(R.id.timelineList);
        // One timeline row per server version; row i is then checked against entry i, so the order
        // must match too.
        assertTrue(Run.until(() -> list.getChildCount() == versions.length()));
        String current = UpdateChecker.currentVersionName(log);
        for (int i = 0; i < versions.length(); i++) {
            String v = versions.getJSONObject(i).getString("version");
            View row = list.getChildAt(i);
            assertNotNull(v, textView(row, v));
            // The current-version tag must appear on exactly the row whose version equals the
            // installed version name; the latest tag only on the first row, and only when that
            // version is not the installed one.
            assertEquals(v, v.equals(current), textView(row, "当前版本") != null);
            assertEquals(v, i == 0 && !v.equals(current), textView(row, "最新版本") != null);
        }
        View hint = log.findViewById(R.id.tvCacheHint);
        assertEquals(View.GONE, hint.getVisibility());

        // Refresh is clicked inside Run.offline; the wait ends when the cache hint becomes
        // visible.
        Run.offline(() -> {
            log.findViewById(R.id.btnRefresh).performClick();
            assertTrue(Run.until(() -> hint.getVisibility() == View.VISIBLE));
        });
        // The failed refresh must leave the earlier rows in place and keep the error view hidden.
        assertEquals(versions.length(), list.getChildCount());
        assertNotNull(textView(list.getChildAt(0), versions.getJSONObject(0).getString("version")));
        assertEquals(View.GONE, log.findViewById(R.id.errorView).getVisibility());
    }

    /** Starts the app, opens 我的 and taps the row; returns the screen it starts. */
    private static Intent openFromMine(int row) {
        // Waits for the row to exist in the 我的 tab before clicking it, and fails if the click
        // started no screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_mine);
        assertTrue(Run.until(() -> main.findViewById(row) != null));
        main.findViewById(row).performClick();
        Intent in = shadowOf(main).getNextStartedActivity();
        assertNotNull(in);
        return in;
    }

    /**
     * Exact-text depth-first search over the subtree, root included, returning the first match in
     * child order.
     */
    private static TextView textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = textView(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void tap(View root, String text) {
        // Climbs from the label to its nearest ancestor with a click listener and clicks that, so
        // a label inside a row reaches the row's handler.
        View v = textView(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
