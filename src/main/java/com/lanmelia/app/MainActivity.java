/*
 * Hosts five bottom-navigation tabs in one container, each as a fragment found by a fixed tag.
 * switchTab hides every existing tab fragment and shows the target, adding it on first visit, so
 * switching never destroys a fragment. The starting tab comes from saved state, or else from the
 * EXTRA_NAV_ID extra, and currentTab is written back in onSaveInstanceState; openTab reaches a
 * running instance through onNewIntent. Each switch reports a section event and calls
 * onTabVisible, both deduplicated by remembered values. The activity also applies a class code
 * passed by intent, runs OnlineStore between onResume and onPause, and offers an update dialog
 * about three seconds after creation.
 */
package com.lanmelia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.lanmelia.app.data.ApkUpdater;
import com.lanmelia.app.data.DefaultClassStore;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.data.OnlineStore;
import com.lanmelia.app.data.Prefs;
import com.lanmelia.app.data.UpdateChecker;
import com.lanmelia.app.logic.ClassChoice;
import com.lanmelia.app.ui.AgendaFragment;
import com.lanmelia.app.ui.ChatFragment;
import com.lanmelia.app.ui.MineFragment;
import com.lanmelia.app.ui.ScheduleFragment;
import com.lanmelia.app.ui.StudyFragment;
import com.lanmelia.app.ui.TabVisible;
import com.lanmelia.app.ui.Themer;

/**
 * 主界面：底部五个 Tab（日程 / 课表 / 聊天 / 学习 / 我的）。
 *
 * 各 Tab 仅隐藏/显示切换，Fragment 不会被销毁，切换时各页状态得以保留。
 * 当前 Tab 通过 onSaveInstanceState 保存并在重建时恢复。
 */
public class MainActivity extends AppCompatActivity {

    /** 唤起指定 Tab 时使用的 Intent extra。 */
    public static final String EXTRA_NAV_ID = "nav_id";
    /** 随 Intent 带来的班级码，打开后切到该班级。 */
    public static final String EXTRA_CLASS = "class_code";

    /**
     * Bundle key under which onSaveInstanceState stores currentTab and onCreate reads it back.
     */
    private static final String KEY_TAB = "current_tab";

    private static final String TAG_AGENDA = "agenda";
    private static final String TAG_SCHEDULE = "schedule";
    private static final String TAG_CHAT = "chat";
    private static final String TAG_STUDY = "study";
	private static final String TAG_MINE = "mine";
    /**
     * Agenda is the start tab when nothing else is given, and it is the tab onBackPressed returns
     * to before it allows exit.
     */
    private static final int DEFAULT_TAB = R.id.nav_agenda;

    private int currentTab = DEFAULT_TAB;
    private BottomNavigationView bottomNav;
    // 上次上报过的分区，用于去重
    private String lastLoggedSection = null;
    // 上次通知为可见的 Tab 标签，用于去重
    private String lastNotifiedTag = null;

    /** 切到指定 Tab，并同步底栏选中项。 */
    public void switchToTab(int tabId) {
        // Selecting the item can itself fire the item-selected listener, which also calls
        // switchTab. The second call is harmless: the fragment already exists, and both the
        // section report and the visibility notification are deduplicated.
        if (bottomNav != null) bottomNav.setSelectedItemId(tabId);
        switchTab(tabId);
    }

    /**
     * 应用 Intent 带过来的班级码（EXTRA_CLASS，可空）：校验 → 存为默认班级 →
     * 记一条 classSwitched 事件 → 课表页已存在则立即切过去。
     * 读完即移除该 extra，避免重复触发。
     */
    private void applyPendingClass(Intent in) {
        if (in == null) return;
        String code = in.getStringExtra(EXTRA_CLASS);
        // The extra is removed before validation, so even an unknown code is consumed and reusing
        // the same Intent later does nothing.
        in.removeExtra(EXTRA_CLASS);
        if (code == null || !Prefs.isKnownClass(code)) return;
        DefaultClassStore.save(this, ClassChoice.preset(code, Prefs.className(code)));
        EventLog.classSwitched(this, Prefs.className(code), "精选", "学习页");
        // Only a ScheduleFragment that already exists is updated directly; otherwise this method
        // only saves the default class.
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_SCHEDULE);
        if (f instanceof ScheduleFragment) ((ScheduleFragment) f).applyClass(code);
    }

    /**
     * 适配全面屏：左/顶/右的系统栏与刘海 inset 作为根容器 padding，
     * 底部 inset 作为底栏的底部 padding。
     */
    private void applySystemBarInsets() {
        final View root = findViewById(R.id.rootLayout);
        if (root == null) return;
        // 让内容绘制到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                // 左/顶/右给容器，底部由底栏处理
                v.setPadding(bars.left, bars.top, bars.right, 0);
                if (bottomNav != null) bottomNav.setPadding(0, 0, 0, bars.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
        // Asks for an insets pass now, so the padding is applied without waiting for another
        // layout change.
        ViewCompat.requestApplyInsets(root);
    }

    /** 按 Tab id 新建对应 Fragment，未知 id 时为课表页。 */
    private Fragment createFragment(int navId) {
        // Any id other than the four checked ones gives a ScheduleFragment. tagOf and
        // sectionNameOf use the same fallback, so the fragment, its tag and its section stay
        // consistent.
        if (navId == R.id.nav_agenda) return new AgendaFragment();
        if (navId == R.id.nav_chat) return new ChatFragment();
        if (navId == R.id.nav_study) return new StudyFragment();
		if (navId == R.id.nav_mine) return new MineFragment();
        return new ScheduleFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 须在 setContentView 之前定主题
        Themer.applyTheme(this);
        setContentView(R.layout.activity_main);
        Themer.applyAccentAfterLayout(this);
        applySystemBarInsets();

        bottomNav = findViewById(R.id.bottomNav);
        Themer.tintBottomNav(bottomNav);
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switchTab(item.getItemId());
                // Returning true lets the bar show the item as selected.
                return true;
            }
        });

        // 重建时恢复上次的 Tab；否则取 Intent 指定的 Tab
        int initialTab = DEFAULT_TAB;
        // A saved tab wins over the intent, so a recreated activity keeps the user's tab even if
        // the launching intent named another one. A value of 0 in the intent means no tab was
        // requested.
        if (savedInstanceState != null) {
            initialTab = savedInstanceState.getInt(KEY_TAB, DEFAULT_TAB);
        } else {
            int navFromIntent = getIntent().getIntExtra(EXTRA_NAV_ID, 0);
            if (navFromIntent != 0) initialTab = navFromIntent;
        }
        currentTab = initialTab;
        bottomNav.setSelectedItemId(initialTab);
        switchTab(initialTab);
        // This runs after the first switchTab, so the schedule fragment already exists when the
        // initial tab is the schedule tab.
        applyPendingClass(getIntent());

        // 启动后延迟检测更新
        scheduleAutoUpdateCheck();
    }

    /** 主题被更换后返回前台 → 重建 Activity 套用新主题。 */
    @Override
    public void onResume() {
        super.onResume();
        // The early return means OnlineStore is not started on an instance that is about to be
        // torn down; the new instance starts it in its own onResume.
        if (Themer.needsRecreate(this)) {
            recreate();
            return;
        }
        OnlineStore.start(this);
    }

    @Override
    public void onPause() {
        // 离开前台时停止，onResume 时重新开始
        OnlineStore.stop();
        super.onPause();
    }

    /** Activity 已存在时切到 Intent 指定的 Tab，并应用带过来的班级码。 */
    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        int navFromIntent = intent.getIntExtra(EXTRA_NAV_ID, 0);
        // A request for the tab already showing is ignored, so repeated openTab calls do not
        // re-report or re-notify.
        if (navFromIntent != 0 && navFromIntent != currentTab) {
            bottomNav.setSelectedItemId(navFromIntent);
            switchTab(navFromIntent);
        }
        applyPendingClass(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    /**
     * 切换 Tab：隐藏所有已存在的 Tab Fragment，目标 Fragment 已存在就显示，
     * 首次访问再 add。同时上报一次分区事件。
     */
    private void switchTab(int navId) {
        // currentTab is updated before anything else, so onSaveInstanceState and onBackPressed
        // always see the requested tab.
        currentTab = navId;
        String section = sectionNameOf(navId);
        reportSection(section);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        // 所有已存在的 Tab Fragment 全部隐藏
        String[] allTags = {TAG_AGENDA, TAG_SCHEDULE, TAG_CHAT, TAG_STUDY, TAG_MINE};
        // All five tags are hidden, the target included, and then the target is shown, so exactly
        // one tab fragment is visible whatever the previous state was.
        for (String t : allTags) {
            Fragment f = fm.findFragmentByTag(t);
            if (f != null) tx.hide(f);
        }

        // 目标 Tab：存在就显示，不存在就 add
        String targetTag = tagOf(navId);
        Fragment target = fm.findFragmentByTag(targetTag);
        if (target == null) {
            target = createFragment(navId);
            tx.add(R.id.fragmentContainer, target, targetTag);
        } else {
            tx.show(target);
        }
        // 立即执行，紧接着的重复调用才找得到刚 add 的 Fragment；允许状态丢失，避免在保存状态之后提交时崩溃
        tx.commitNowAllowingStateLoss();

        // 可见 Tab 变化时通知目标 Fragment（lastNotifiedTag 去重）
        if (!targetTag.equals(lastNotifiedTag)) {
            lastNotifiedTag = targetTag;
            if (target instanceof TabVisible) ((TabVisible) target).onTabVisible();
        }
    }

    /**
     * Maps a nav id to its fragment tag. The result must match the tags that switchTab and
     * applyPendingClass search for.
     */
    private String tagOf(int navId) {
        if (navId == R.id.nav_agenda) return TAG_AGENDA;
        if (navId == R.id.nav_chat) return TAG_CHAT;
        if (navId == R.id.nav_study) return TAG_STUDY;
        if (navId == R.id.nav_mine) return TAG_MINE;
        return TAG_SCHEDULE;
    }

    /** Tab → 中文分区名。 */
    private String sectionNameOf(int navId) {
        if (navId == R.id.nav_agenda) return "日程";
        if (navId == R.id.nav_chat) return "聊天";
        if (navId == R.id.nav_study) return "学习";
        if (navId == R.id.nav_mine) return "我的";
        return "课表";
    }

    /** 上报分区切换（去重：同一分区不重报）。课表页附带当前默认班级。 */
    private void reportSection(String section) {
        if (section == null) return;
        // For example, agenda → agenda logs only one event, while agenda → study → agenda logs
        // three.
        if (section.equals(lastLoggedSection)) return;
        lastLoggedSection = section;
        // This literal must stay equal to the schedule name returned by sectionNameOf, or the
        // event that carries the class is never sent.
        if ("课表".equals(section)) {
            ClassChoice choice = DefaultClassStore.load(this);
            // When no default class is saved, an empty name is sent.
            EventLog.section(this, section, choice == null ? "" : choice.name, "课表页");
        } else {
            EventLog.section(this, section);
        }
    }

    /**
     * 启动约 3 秒后检测一次更新；有新版且今天未忽略时弹出更新弹窗。
     */
    private void scheduleAutoUpdateCheck() {
        // The check is posted with a 3000 ms delay on the decor view, so it does not run during
        // onCreate.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Activity 已结束时不再检测
                if (isFinishing() || isDestroyed()) return;
                UpdateChecker.check(MainActivity.this, new UpdateChecker.Callback() {
                    @Override
                    public void onDone(UpdateChecker.Info info, String error) {
                        // The callback can arrive well after the runnable, so the activity is
                        // checked again before any dialog is shown.
                        if (isFinishing() || isDestroyed()) return;
                        if (error != null || info == null) return;          // 查询失败或无新版：静默
                        // Prefs decides from the version whether this update was dismissed today;
                        // if it was, nothing is shown.
                        if (Prefs.isUpdateIgnoredToday(MainActivity.this, info.version)) return;
                        showUpdateDialog(info);
                    }
                });
            }
        }, 3000);
    }

    /** 展示更新弹窗。「稍后」记为忽略该版本，「立即更新」开始下载安装。 */
    public void showUpdateDialog(final UpdateChecker.Info info) {
        // Each button gets its own UpdateDialogListener built with the same info and a different
        // int. runIgnoreUpdate and runUpdateDownload below are its static entry points back into
        // this activity.
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + info.version)
                .setMessage(info.note == null || info.note.isEmpty() ? "是否现在更新？" : info.note)
                .setNegativeButton("稍后", new UpdateDialogListener(this, info, 0))
                .setPositiveButton("立即更新", new UpdateDialogListener(this, info, 1))
                .show();
    }

    /** UpdateDialogListener 的两个入口，分别转给 skipUpdate / startDownload。 */
    static void runIgnoreUpdate(MainActivity a, UpdateChecker.Info info, DialogInterface d, int w) { a.skipUpdate(info, d, w); }
    static void runUpdateDownload(MainActivity a, UpdateChecker.Info info, DialogInterface d, int w) { a.startDownload(info, d, w); }

    /** 「稍后」：记录忽略该版本。 */
    private void skipUpdate(UpdateChecker.Info info, DialogInterface dialog, int w) {
        // Stores the dismissed version, which the automatic check later reads through
        // Prefs.isUpdateIgnoredToday.
        Prefs.ignoreUpdate(this, info.version);
    }

    /** 「立即更新」：优先用返回的下载链接，空则回落默认地址。 */
    private void startDownload(UpdateChecker.Info info, DialogInterface dialog, int w) {
        String url = info.url;
        // A null or empty url in the update info falls back to a fixed download address.
        if (url == null || url.isEmpty()) url = "https://downloads.example/latest.apk";
        Toast.makeText(this, "开始下载…", Toast.LENGTH_SHORT).show();

        ApkUpdater.downloadAndInstall(this, url, new ApkUpdater.Callback() {
            @Override
            public void onDone(boolean ok, String msg) {
                // The message from ApkUpdater is shown whether ok is true or false.
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 打开（或切换到）指定 Tab。MainActivity 已在运行时走 onNewIntent 切 Tab；
     * 否则新建，onCreate 读 extra 落到对应 Tab。
     */
    public static void openTab(Context ctx, int navId, @Nullable String classCode) {
        Intent in = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP clears any activities above an existing MainActivity
        // and delivers the intent to it through onNewIntent instead of creating a new instance.
        in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.putExtra(EXTRA_NAV_ID, navId);
        // Without a class code no EXTRA_CLASS is put, and applyPendingClass then returns at its
        // null check.
        if (classCode != null) in.putExtra(EXTRA_CLASS, classCode);
        ctx.startActivity(in);
    }

    @Override
    public void onBackPressed() {
        // 在非默认 Tab 按返回 → 回到默认 Tab（日程），而不是直接退出
        if (currentTab != DEFAULT_TAB) {
            // Selecting the item fires the item-selected listener, which does the actual
            // switchTab. Only on the default tab does back fall through to the normal behaviour.
            bottomNav.setSelectedItemId(DEFAULT_TAB);
            return;
        }
        super.onBackPressed();
    }
}
