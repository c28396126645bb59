package com.lanmelia.app;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: lets the app's background work (real requests to the stand-in server) and its main looper run. */
public final class Run {
    private Run() {}

    /** Runs the main looper for about ms of real time, its clock moving along. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs the main looper until cond holds (at most 15 s); false when it never did. */
    public static boolean until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return true;
            step();
        }
        return cond.getAsBoolean();
    }

    /** A step of a test, which may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs step with every https request sent to a closed port, as when the network is down. */
    public static void offline(Step step) throws Exception {
        settle(1000); // lets the start's own requests (the one visit of the process) go out first
        String host = System.getProperty("https.proxyHost"), port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            step.run();
        } finally {
            if (host == null) System.clearProperty("https.proxyHost"); else System.setProperty("https.proxyHost", host);
            if (port == null) System.clearProperty("https.proxyPort"); else System.setProperty("https.proxyPort", port);
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
