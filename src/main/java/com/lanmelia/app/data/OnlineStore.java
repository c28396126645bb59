/*
 * Sends heartbeat requests to a remote endpoint and keeps the latest online counts. start stores
 * the application context and posts TICK on the main looper. Each tick sends one ping and
 * schedules the next until stop clears running. ping sends the device id and app version in the
 * query with the saved cookie, parses the JSON reply, stores it in last and tells an optional
 * callback. Any failure is dropped without a callback. last, appContext and running are static fields
 * shared by all of these paths.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmelia.app.logic.Urls;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** 在线人数：后台每 45 秒心跳一次。 */
public final class OnlineStore {

    public interface Callback {
        void onDone(Online online);
    }

    /**
     * Copies of the reply fields. A missing field reads as 0, except window, which defaults to
     * 120.
     */
    public static final class Online {
        public final int online;
        public final int logged;
        public final int today;
        public final int window;

        public Online(int online, int logged, int today, int window) {
            this.online = online;
            this.logged = logged;
            this.today = today;
            this.window = window;
        }
    }

    private static final String API = "https://online-api.example/api/online.php";
    private static final long INTERVAL_MS = 45_000L;

    private static Online last;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Context appContext;
    /**
     * Stops a second start from creating a second tick chain, and lets stop end rescheduling.
     */
    private static boolean running = false;

    private OnlineStore() {
    }

    /** 拿最近一次心跳（可能为 null）。 */
    public static Online lastKnown() {
        return last;
    }

    static void setLast(Online o) {
        last = o;
    }

    static void pingServer() {
        ping(null);
    }

    /**
     * Does nothing until start has set appContext, so refresh called before start never calls back.
     */
    private static void ping(final Callback cb) {
        final Context ctx = appContext;
        if (ctx == null) return;
        Tasks.run(new Tasks.Job<Online>() {
            @Override
            public Online run() throws IOException, JSONException {
                // The form body is empty, and every parameter rides in the URL, encoded through
                // encodeUrl.
                Http.Res r = Http.postForm(
                        API + "?action=ping&device_id=" + encodeUrl(Prefs.deviceId(ctx))
                                + "&version=" + encodeUrl(UpdateChecker.currentVersionName(ctx)),
                        Http.form(),
                        Prefs.cookie(ctx));
                // A body that is not JSON throws JSONException and a "success": false reply throws
                // IOException; both end in the silent error path below.
                JSONObject obj = new JSONObject(r.body);
                if (!obj.optBoolean("success", false)) {
                    throw new IOException(obj.optString("message", "心跳失败"));
                }
                return new Online(
                        obj.optInt("online", 0),
                        obj.optInt("logged", 0),
                        obj.optInt("today", 0),
                        obj.optInt("window", 120)
                );
            }
        }, new Tasks.Done<Online>() {
            @Override
            public void onDone(Online result, Exception error) {
                // Both last and the callback are updated only after a successful reply.
                if (error != null || result == null) return;
                setLast(result);
                if (cb != null) cb.onDone(result);
            }
        });
    }

    /** 由界面主动触发一次心跳。 */
    public static void refresh(Callback cb) {
        ping(cb);
    }

    public static void start(Context ctx) {
        if (running) return;
        running = true;
        appContext = ctx.getApplicationContext();
        // Clears any queued tick first, so exactly one chain runs after start.
        HANDLER.removeCallbacks(TICK);
        HANDLER.post(TICK);
    }

    public static void stop() {
        running = false;
        HANDLER.removeCallbacks(TICK);
    }

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            pingServer();
            // The next tick is posted only while running, so stop ends the chain after at most the
            // current tick.
            if (running) HANDLER.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * A null value is sent as an empty parameter.
     */
    static String encodeUrl(String s) {
        if (s == null) return "";
        return Urls.encode(s);
    }
}
