/*
 * Starts a file download through Android's DownloadManager, saving into the public Downloads
 * directory with the login cookie attached. It falls back to opening the URL in a browser when no
 * DownloadManager is available or building or enqueueing the request throws. An empty URL, a
 * started download and browser failures are reported with toasts.
 */
package com.lanmelia.app.data;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lanmelia.app.logic.Urls;

/**
 * 文件下载：优先系统下载管理器，失败再退浏览器。
 */
public final class Downloader {

    private Downloader() {}

    /**
     * 用系统下载管理器入队。文件落到 /Download/。
     *
     * @param url      直链 URL
     * @param fileName 服务端给的文件名（可空，空时从 URL 末段猜）
     * @param desc     通知描述（可空，有默认描述）
     */
    public static void enqueue(Context ctx, String url, String fileName, String desc) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(ctx, "下载地址是空的", Toast.LENGTH_SHORT).show();
            return;
        }
        // A blank fileName is replaced by a name derived from the URL through Urls.fileName; that
        // one name is both the notification title and the saved file name.
        String name = fileName != null && !fileName.trim().isEmpty()
                ? fileName.trim() : Urls.fileName(url);
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(name);
            req.setDescription(desc == null || desc.isEmpty() ? "来自示例站点" : desc);
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // 带上登录 cookie
            String cookie = Prefs.cookie(ctx);
            if (cookie != null && !cookie.isEmpty()) {
                // The cookie goes along so the download request carries the logged-in session, as
                // the app's other requests do.
                req.addRequestHeader("Cookie", cookie);
            }
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                openInBrowser(ctx, url);
                return;
            }
            dm.enqueue(req);
            Toast.makeText(ctx, "已开始下载：" + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, e.g. DownloadManager.Request rejecting a URL whose scheme is not http
            // or https, hands the URL to a browser instead.
            openInBrowser(ctx, url);
        }
    }

    public static void openInBrowser(Context ctx, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
            // application context.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
