/*
 * Robolectric tests that drive MainActivity and its 我的 tab against the server through real
 * requests, covering the update offer, the account flow and the online-count heartbeat. Each test
 * builds its own activity, and Run.settle or Run.until lets the main looper and the background
 * requests move while conditions are polled. Server state is read back through Http calls to the
 * user API with a session cookie, and sign-up codes come from the server's log file. The
 * OnlineStore heartbeat is static, so it is stopped after every test.
 */
package com.lanmelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmelia.app.data.Avatars;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.Http;
import com.lanmelia.app.data.OnlineStore;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.ThemeStore;
import com.lanmelia.app.data.UserStore;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.logic.Palette;
import com.lanmelia.app.logic.ThemePalette;
import com.lanmelia.app.ui.MineFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (update), 15 (account) and 16 (online count), through MainActivity and its 我的 tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * User API endpoint, used both to read the signed-in user back from the server and to sign in
     * a second session as if from another device.
     */
    private static final String USER_API = "https://files.example/api/user_api.php";
    /** A 1×1 PNG, as a picked avatar. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * The heartbeat lives in static OnlineStore state that outlives the activity, so it is stopped
     * here and each test starts with no tick pending.
     */
    @After
    public void stopHeartbeat() {
        OnlineStore.stop();
    }

    /**
     * Only the later check needs the advertised version string; the first launch must stay quiet
     * for 2 s and then show a dialog, and accepting it must end in the signature toast with no APK
     * file left behind.
     */
    @Test
    public void updateOfferedAfterThreeSecondsDownloadRefusedByForeignSignerAndLaterIgnoresItToday() throws Exception {
        // Reads whatever version the server advertises right now, so the ignore check below
        // matches it without a fixed number.
        String latest = new JSONObject(Http.get("https://site.example/update.json").body).getString("version");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds is still before the offer is due, so no dialog may exist yet.
        Run.settle(2000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Run.until(() -> ShadowDialog.getLatestDialog() != null));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast says the installer could not be opened because the package's signature differs
        // from the installed app's.
        assertTrue(Run.until(() -> "无法唤起安装器：安装包签名与当前应用不一致".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(main.getExternalFilesDir("apk"), "update.apk").exists());

        // 我的 → 检查更新 offers it again; 稍后 ignores that version for today
        View mine = mineTab(main);
        // A manual check from the 我的 tab opens a second dialog, and the count of two includes the
        // one from launch.
        mine.findViewById(R.id.rowUpdate).performClick();
        assertTrue(Run.until(() -> ShadowDialog.getShownDialogs().size() == 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The short settle lets the negative button's handler store the ignored version before the
        // prefs are read.
        Run.settle(200);
        assertTrue(Prefs.isUpdateIgnoredToday(main, latest));

        // A fresh launch waited well past the offer delay still shows no third dialog, because the
        // version is ignored for today.
        Robolectric.buildActivity(MainActivity.class).setup();
        Run.settle(4500);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The steps share one activity and one account, so each step depends on the state the one
     * before it left.
     */
    @Test
    public void accountRegistersEditsProfileUploadsAvatarSignsOutAndSignInSyncsClassAndSkin() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        Context app = main.getApplicationContext();
        View mine = mineTab(main);
        // The nanosecond suffix makes the e-mail, user name and password unique per run, so
        // repeated runs against the same server do not collide; for example, n = 123456789 gives
        // name u123456789.
        long n = System.nanoTime() % 1_000_000_000L;
        String email = "u" + n + "@site.example", name = "u" + n, pw = "pw" + n;

        mine.findViewById(R.id.btnGoRegister).performClick();
        type(mine, R.id.etRegEmail, email);
        mine.findViewById(R.id.btnSendCode).performClick();
        // The code is sent by a background request, so this polls the server log until a send_code
        // line for this address appears.
        assertTrue(Run.until(() -> codeFor(email) != null));
        type(mine, R.id.etRegCode, codeFor(email));
        type(mine, R.id.etRegUsername, name);
        type(mine, R.id.etRegPassword, pw);
        mine.findViewById(R.id.btnRegister).performClick();
        // Success replaces the register card with the user card, and the nickname starts out equal
        // to the user name.
        assertTrue(Run.until(() -> mine.findViewById(R.id.userCard).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, mine.findViewById(R.id.registerCard).getVisibility());
        assertEquals(name, text(mine, R.id.tvNickname));
        assertTrue(text(mine, R.id.tvEmail).contains(email));

        // nickname edit reaches the server
        String nick = "新昵称" + n % 1000;
        // n % 1000 keeps the new nickname short; for example, n = 123456789 gives 新昵称789.
        mine.findViewById(R.id.btnEditProfile).performClick();
        // The edit dialog is found by the hint of its nickname field rather than by id.
        Dialog edit = dialogWithField("昵称");
        field(edit.getWindow().getDecorView(), "昵称").setText(nick);
        ((AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Run.until(() -> nick.equals(text(mine, R.id.tvNickname))));
        // Checks the server's copy through the stored session cookie, not only the label on
        // screen.
        assertEquals(nick, serverMe(Prefs.cookie(app)).getString("nickname"));

        // avatar: the system picker's answer is uploaded
        mine.findViewById(R.id.ivAvatar).performClick();
        // Tapping the avatar starts an activity for a result; the test takes that intent and
        // answers it with a content Uri whose stream yields the PNG bytes.
        ShadowActivity sa = shadowOf(main);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://picker.test/pics/face.png");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PNG));
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The hint text reads "avatar updated" once the upload has finished.
        assertTrue(Run.until(() -> "头像已更新".equals(text(mine, R.id.tvAvatarHint))));
        String avatar = serverMe(Prefs.cookie(app)).getString("avatar");
        assertFalse(avatar.isEmpty());
        // The cached user must carry the same avatar path the server returned.
        assertEquals(avatar, UserStore.cachedUser(app).avatar);
        // a reused avatar view rebound to someone without a picture keeps that one's letter, even for a
        // name whose hash is Integer.MIN_VALUE
        ImageView reused = new ImageView(main);
        // The first call starts a load of a real picture into the view, and the second rebinds it
        // to a user with no picture; after 1.5 s the view must still hold the same letter
        // drawable, so the earlier load did not overwrite it.
        Avatars.load(reused, avatar, nick, 40);
        Avatars.load(reused, "", "polygenelubricants", 40);
        Drawable letter = reused.getDrawable();
        Run.settle(1500);
        assertSame(letter, reused.getDrawable());

        // sign out → sign-in card
        mine.findViewById(R.id.btnLogout).performClick();
        // The cards switch at once on tap, before any settling, while the toast only needs to show
        // up eventually.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.loginCard).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.userCard).getVisibility());
        assertTrue(Run.until(() -> "已退出登录".equals(ShadowToast.getTextOfLatestToast())));
        // Sign-out leaves the stored cookie as an empty string.
        assertEquals("", Prefs.cookie(app));

        // another device stores a class and a skin for the account
        String other = Http.postForm(USER_API, Http.form("action", "login", "account", email, "password", pw), null).setCookie;
        // The second configured class and the second built-in skin are pushed with the other
        // session's cookie, so this app's own prefs take no part in storing them.
        String code = Prefs.CLASSES[1][0];
        String skin = ThemePalette.BUILT_IN[1].id;
        assertTrue(DefaultClassStore.pushChoice(app, ClassChoice.preset(code, Prefs.className(code)), other));
        assertTrue(ThemeStore.pushToCloud(app, new ThemeStore.State(skin, false, null), other));

        // sign in by user name: profile, then class and skin follow the account
        type(mine, R.id.etAccount, name);
        type(mine, R.id.etPassword, pw);
        mine.findViewById(R.id.btnLogin).performClick();
        // The sign-in uses the user name, not the e-mail, and the wait ends only when both the
        // skin and the class have been written locally.
        assertTrue(Run.until(() -> skin.equals(ThemeStore.load(app).themeId) && code.equals(DefaultClassStore.load(app).code)));
        assertEquals(nick, UserStore.cachedUser(app).nickname);
        // The applied palette follows the synced skin id.
        assertEquals(skin, Palette.current().id);
        // The controller ends up holding a different activity instance, so the main screen is
        // recreated after the sign-in.
        assertTrue(Run.until(() -> ctl.get() != main));
    }

    /**
     * Advancing the looper clock by 45 s should produce a new Online object, while 90 s after
     * pause should not; the checks compare identity, so each response must give a new object.
     */
    @Test
    public void heartbeatRepeatsWhileMainScreenIsInFrontAndCountShowsOnMine() {
        // Stops any heartbeat still running from elsewhere, so the first tick seen comes from this
        // activity's start.
        OnlineStore.stop();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        View mine = mineTab(ctl.get());
        // The label starts with "当前在线 " once the first count has arrived.
        assertTrue(Run.until(() -> text(mine, R.id.tvOnline).startsWith("当前在线 ")));
        assertTrue(OnlineStore.lastKnown().online >= 1);

        Run.settle(500);
        OnlineStore.Online before = OnlineStore.lastKnown();
        // Moving the looper clock 45 s forward makes the next scheduled tick due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(Run.until(() -> OnlineStore.lastKnown() != before));

        // After pause, 90 s of looper time and one real second bring no new count, so the
        // heartbeat runs only while the screen is in front.
        ctl.pause();
        Run.settle(500);
        OnlineStore.Online paused = OnlineStore.lastKnown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Run.settle(1000);
        assertSame(paused, OnlineStore.lastKnown());
    }

    /**
     * Selecting the item commits a fragment switch, and the 300 ms settle lets it run before the
     * fragment's view is looked up; an AssertionError is thrown when no MineFragment exists.
     */
    private static View mineTab(MainActivity main) {
        main.<BottomNavigationView>findViewById(R.id.bottomNav).setSelectedItemId(R.id.nav_mine);
        Run.settle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) return f.requireView();
        }
        throw new AssertionError("no 我的 tab");
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The code send_code printed to the stand-in server's output (target/stub/server.log). */
    private static String codeFor(String email) {
        try {
            String code = null;
            for (String line : Files.readAllLines(Paths.get("target/stub/server.log"))) {
                if (line.startsWith("send_code " + email + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
            }
            return code;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Posts action me with the given cookie and returns its "user" object, which throws when the
     * server answers without one.
     */
    private static JSONObject serverMe(String cookie) throws Exception {
        return new JSONObject(Http.postForm(USER_API, Http.form("action", "me"), cookie).body).getJSONObject("user");
    }

    /**
     * Scans from the newest shown dialog back to the oldest and takes the first one still showing
     * that holds a field with this hint.
     */
    private static Dialog dialogWithField(String hint) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && field(shown.get(i).getWindow().getDecorView(), hint) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog with " + hint);
    }

    /**
     * Depth-first search of the view tree; String.valueOf turns a missing hint into "null", so a
     * field with no hint does not match a real hint.
     */
    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }
}
