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

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
