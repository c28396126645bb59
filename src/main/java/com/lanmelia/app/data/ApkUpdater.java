/*
 * Downloads an update package into app-specific external storage and asks the system to install
 * it, refusing packages whose name or signing certificates differ from the running app.
 * downloadAndInstall runs the download through Tasks, then passes the file to install. install
 * checks signatures first and, on Android 8.0 and later, opens the unknown-sources settings page
 * instead of the installer when the app may not install packages yet. Every outcome is reported
 * once through Callback as a flag and a user-facing message.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public final class ApkUpdater {

    public interface Callback {
        void onDone(boolean ok, String message);
    }

    private ApkUpdater() {}

    /**
     * 下载远程 apk 到指定文件，阻塞调用，失败抛异常。后台线程调用。
     */
    public static void downloadApk(File target, String remoteUrl) throws IOException {
        download(remoteUrl, target);
    }

    /**
     * 拉起系统安装。
     */
    public static void installApk(Context ctx, File apk) {
        install(ctx, apk);
    }

    /**
     * Connect timeout is 15 s and read timeout 60 s. A non-2xx status throws before the output
     * file is opened, so an earlier file at that path is left as it was. A failure closing fos is
     * ignored, but one closing the input stream propagates; disconnect runs in every case.
     */
    private static void download(String url, File out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(out);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                }
                fos.flush();
            } finally {
                try { fos.close(); } catch (IOException ignored) {}
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The application context is kept so the job holds no Activity. The file name is fixed, so
     * each call overwrites the previous download.
     */
    public static void downloadAndInstall(Context ctx, String downloadUrl, Callback cb) {
        final Context app = ctx.getApplicationContext();
        Tasks.run(new Tasks.Job<File>() {
            public File run() throws IOException {
                File dir = app.getExternalFilesDir("apk");
                if (dir == null) {
                    throw new IOException("没有可写的存储空间");
                }
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("创建下载目录失败");
                }
                File apk = new File(dir, "update.apk");
                downloadApk(apk, downloadUrl);
                return apk;
            }
        }, new Tasks.Done<File>() {
            public void onDone(File apk, Exception err) {
                if (err != null || apk == null) {
                    cb.onDone(false, "下载失败：" + (err == null ? "未知错误" : err.getMessage()));
                    return;
                }
                // install throws SecurityException on a signer mismatch, and FileProvider throws
                // when the authority is not declared; both end here as ok false. ok is true also
                // when install only opened the settings page.
                try {
                    installApk(app, apk);
                    cb.onDone(true, "已下载完成，请在系统弹窗里确认安装");
                } catch (Exception e) {
                    cb.onDone(false, "无法唤起安装器：" + e.getMessage());
                }
            }
        });
    }

    private static void install(Context ctx, File apk) {
        if (!sameSigner(ctx, apk)) {
            apk.delete();
            throw new SecurityException("安装包签名与当前应用不一致");
        }
        // The authority must match a FileProvider declared in the manifest as the package name
        // plus ".fileprovider", otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because ctx may be the application context rather than an Activity;
        // the read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When permission is missing the installer intent is not started; the user has to grant it
        // and run the update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
            Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            allow.setData(Uri.parse("package:" + ctx.getPackageName()));
            allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(allow);
            return;
        }
        ctx.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private static boolean sameSigner(Context ctx, File apk) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An archive the package manager cannot parse, or one with another package name, counts as
        // a different signer.
        if (archive == null || !ctx.getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = self.signatures;
            Signature[] b = archive.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Compared as sets, so order does not matter but every certificate must appear on both
            // sides; empty or missing arrays never match.
            return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
