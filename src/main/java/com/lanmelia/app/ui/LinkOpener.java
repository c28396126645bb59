/*
 * Sends a parsed link target to the matching in-app screen. open logs the target's title, then
 * switches on its kind. It starts the files or tools page, the class picker, or a main tab, or
 * queues a system download. Any other kind opens in the reader page.
 */
package com.lanmelia.app.ui;

import android.app.Activity;
import android.content.Intent;

import com.lanmelia.app.MainActivity;
import com.lanmelia.app.R;
import com.lanmelia.app.data.Downloader;
import com.lanmelia.app.data.EventLog;
import com.lanmelia.app.logic.LinkRouter;
import com.lanmelia.app.logic.Urls;

/** 所有链接点击都在 App 内部分流到对应页面。 */
public final class LinkOpener {

    private LinkOpener() {}

    /** 按目标类型分流，其余类型用阅读页打开。 */
    public static void open(Activity act, LinkRouter.Target t) {
        if (act == null || t == null) return;
        // Logging happens before the switch, so every non-null target is recorded, including
        // downloads.
        EventLog.section(act, t.title);
        switch (t.kind) {
            case LinkRouter.FILES: // 文件传输
                act.startActivity(new Intent(act, FilesActivity.class));
                return;
            case LinkRouter.TOOLS: // 工具
                act.startActivity(new Intent(act, ToolsActivity.class));
                return;
            case LinkRouter.CLASS_LIST: // 选择班级
                ClassPickerActivity.open(act);
                return;
            case LinkRouter.COMMENTS: // 聊天页
                MainActivity.openTab(act, R.id.nav_chat, null);
                return;
            case LinkRouter.COURSE: // 课表页
                // The chat tab gets null, but the schedule tab gets the target's class code.
                MainActivity.openTab(act, R.id.nav_schedule, t.classCode);
                return;
            case LinkRouter.DOWNLOAD: // 直接下载文件
                // The saved file name is taken from the URL itself.
                Downloader.enqueue(act, t.url, Urls.fileName(t.url), "来自清染小窝");
                return;
            default:
                ReaderActivity.open(act, t.url, titleOf(t), t.interactive);
        }
    }

    private static String titleOf(LinkRouter.Target t) {
        // A null or whitespace-only title, such as "  ", is replaced by the fixed app title.
        return t.title == null || t.title.trim().isEmpty() ? "清染小窝" : t.title;
    }
}
