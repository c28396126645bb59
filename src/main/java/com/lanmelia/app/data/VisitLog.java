/*
 * Sends one JSON event describing the app's start to a fixed endpoint, at most once per process
 * because the flag is static. reportAppStart builds the body on the calling thread, then hands the
 * POST to Tasks.run. Errors in building, scheduling or sending end silently.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.os.Build;

import java.util.Random;

import org.json.JSONObject;

/**
 * Anonymous usage telemetry: one event per launch, fire and forget.
 * Failures are swallowed and never reach the user.
 */
public final class VisitLog {

    private static final String API = "https://timetable.example/api/log_api.php";
    /**
     * Timeouts passed to Http.postJson, in milliseconds.
     */
    private static final int CONNECT_MS = 4000;
    private static final int READ_MS = 5000;

    private static final Random RANDOM = new Random();
    private static volatile boolean reported = false;

    private VisitLog() {
    }

    public static void reportAppStart(Context context) {
        if (reported) return;
        // The flag is set before the body is built, so a failed build or send is not retried in
        // this process.
        reported = true;
        final String body = buildBody(context.getApplicationContext());
        // A null body means buildBody threw, so nothing is scheduled.
        if (body == null) return;

        try {
            Tasks.run(new Tasks.Job<Void>() {
                @Override
                public Void run() {
                    try {
                        Http.postJson(API, body, null, CONNECT_MS, READ_MS);
                    } catch (Throwable e) {
                        // Failures are ignored.
                    }
                    return null;
                }
            }, new Tasks.Done<Void>() {
                @Override
                public void onDone(Void result, Exception error) {
                    // Don't bother to look.
                }
            });
        } catch (Throwable e) {
            // Scheduling failures are ignored.
        }
    }

    private static String buildBody(Context context) {
        try {
            JSONObject data = new JSONObject();
            // The id joins the millisecond clock with a random number from 0 to 9999, e.g.
            // "app_<millis>_42".
            data.put("id", "app_" + System.currentTimeMillis() + "_" + RANDOM.nextInt(10000));
            data.put("os", "Android " + Build.VERSION.RELEASE);
            data.put("device", "\u624b\u673a");
            data.put("browser", "\u8bfe\u8868\u8f6f\u4ef6 " + versionName(context));
            data.put("page", "\u8f6f\u4ef6");
            data.put("title", "\u8f6f\u4ef6");
            data.put("referrer", "");
            return data.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    private static String versionName(Context context) {
        try {
            String v = UpdateChecker.currentVersionName(context);
            // A null version becomes empty, leaving only the fixed prefix and its trailing space
            // in "browser".
            return v == null ? "" : v;
        } catch (Throwable e) {
            return "";
        }
    }
}
