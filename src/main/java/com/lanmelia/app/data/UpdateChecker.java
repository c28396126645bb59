/*
 * Fetches a JSON update descriptor in the background and compares its versionCode with the
 * installed app's. The callback runs on the main thread and gets the Info only when the remote
 * code is higher, null when it is not, and one fixed message on any failure.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** 异步拉取 update.json 中的更新信息（阻塞拉取由 {@link Tasks} 放后台线程）。 */
public final class UpdateChecker {

    private static final String URL = "https://site.example/update.json";

    public static final class Info {
        public final String version;
        public final int versionCode;
        public final String url;
        public final String note;

        public Info(String version, int versionCode, String url, String note) {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
            this.note = note;
        }
    }

    private UpdateChecker() {
    }

    /** 回调在主线程；远端 versionCode 更大时回传 Info，否则为 null。 */
    public static void check(Context ctx, final Callback cb) {
        // The installed version is read on the calling thread before the job is queued.
        final int current = currentVersionCode(ctx);
        Tasks.run(new Tasks.Job<Info>() {
            @Override
            public Info run() throws IOException, JSONException {
                Http.Res r = Http.get(URL);
                if (!r.isOk()) throw new IOException("HTTP " + r.code);
                JSONObject o = new JSONObject(r.body);
                // Missing fields become "" or 0, so a descriptor without versionCode is never
                // newer, even when current is 0.
                Info info = new Info(
                    o.optString("version", ""),
                    o.optInt("versionCode", 0),
                    o.optString("url", ""),
                    o.optString("note", "")
                );
                if (info.versionCode > current) return info;
                return null;
            }
        }, new Tasks.Done<Info>() {
            @Override
            public void onDone(Info info, Exception error) {
                // Any failure, HTTP or JSON, collapses into one fixed message and a null Info.
                cb.onDone(info, error == null ? null : "检查更新失败，稍后再试");
            }
        });
    }

    public static int currentVersionCode(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The cast keeps the low 32 bits of the long version code, which is the plain
            // versionCode when no major part is set.
            return (int) p.getLongVersionCode();
        } catch (Exception e) {
            // On failure this returns 0, so any positive remote versionCode counts as an update.
            return 0;
        }
    }

    public static String currentVersionName(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A null versionName becomes "", so callers never get null.
            return p.versionName != null ? p.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    public interface Callback {
        void onDone(Info info, String error);
    }
}
