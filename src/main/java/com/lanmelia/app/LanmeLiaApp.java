/*
 * Sets up the process once at launch. ThemeStore is initialised before the palette is read, and
 * the app-wide night mode is then forced from the palette's light flag instead of the system
 * setting. A default uncaught-exception handler is placed in front of whatever handler was already
 * installed, so a crash is written synchronously as an app_crash event with the thread, the
 * exception type and a trimmed stack before the previous handler runs. An app_start event with SDK
 * level and device model is then logged, and VisitLog is told about the start.
 */
package com.lanmelia.app;

import android.app.Application;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.data.ThemeStore;
import com.lanmelia.app.data.VisitLog;
import com.lanmelia.app.logic.Palette;

import org.json.JSONObject;

/**
 * 全局初始化：
 *  - 初始化主题存储与全局夜间模式
 *  - 安装未捕获异常处理，崩溃时先记录 app_crash 事件
 *  - 记录 app_start 事件
 */
public class LanmeLiaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeStore.init(this);
        // 夜间模式跟随当前 Palette 的明暗，而不是系统设置
        AppCompatDelegate.setDefaultNightMode(
                Palette.current().light
                        ? AppCompatDelegate.MODE_NIGHT_NO
                        : AppCompatDelegate.MODE_NIGHT_YES);
        installCrashHandler();
        reportStart();
        VisitLog.reportAppStart(this);
    }

    /** 安装未捕获异常处理：先同步记录一条 app_crash 事件，再交给原有的处理器。 */
    private void installCrashHandler() {
        // This is captured before it is replaced, so the new handler can pass the crash on to it
        // afterwards instead of swallowing it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Any failure while building or writing the event is caught as Throwable, so
                // logging can never stop the crash from reaching the previous handler below.
                try {
                    JSONObject extra = EventLog.appInfo(LanmeLiaApp.this);
                    extra.put("thread", thread == null ? "?" : thread.getName());
                    extra.put("type", throwable == null ? "unknown" : throwable.getClass().getName());
                    extra.put("stack", stackOf(throwable));
                    // 进程即将结束，同步记录后再交给原 handler
                    EventLog.logSync("app_crash", false,
                            throwable == null ? "未知崩溃" : String.valueOf(throwable.getMessage()), extra);
                } catch (Throwable ignored) {
                    // 记录失败时忽略，不影响原有的崩溃处理
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    // 没有原 handler 就退出，保证进程终止
                    System.exit(1);
                }
            }
        });
    }

    /** 把异常的栈帧（最多 15 帧）与 caused by 拼成可读文本。 */
    private static String stackOf(Throwable t) {
        if (t == null) return "";
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] frames = t.getStackTrace();
        if (frames != null) {
            // At most 15 frames are written. For example, a 40-frame trace gives 15 "at" lines and
            // then one line saying 25 more remain.
            int limit = Math.min(frames.length, 15);
            for (int i = 0; i < limit; i++) {
                sb.append("at ").append(frames[i]).append('\n');
            }
            if (frames.length > limit) sb.append("... 还有 ").append(frames.length - limit).append(" 层\n");
        }
        // Only the immediate cause's class and message are appended, not its frames or any deeper
        // causes.
        Throwable cause = t.getCause();
        if (cause != null) {
            sb.append("caused by ").append(cause.getClass().getName()).append(": ")
                    .append(cause.getMessage()).append('\n');
        }
        return sb.toString();
    }

    /** 记录 app 启动事件。 */
    private void reportStart() {
        try {
            JSONObject extra = EventLog.appInfo(this);
            extra.put("sdk", Build.VERSION.SDK_INT);
            extra.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            // This goes through EventLog.log rather than logSync as in the crash path, and any
            // exception is dropped so a logging failure cannot break onCreate.
            EventLog.log("app_start", true, "App 启动", null, extra);
        } catch (Throwable ignored) {
        }
    }
}
