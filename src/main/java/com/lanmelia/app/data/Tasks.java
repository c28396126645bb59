/*
 * Runs a blocking Job on a fixed pool of three background threads and posts its result or
 * exception to a Done callback on the main thread.
 */
package com.lanmelia.app.data;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/** 简单的「后台拉取 → 主线程回调」异步工具。 */
public final class Tasks {

    /**
     * At most three jobs run at once; further jobs wait in the executor's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Tasks() {
    }

    public interface Job<T> {
        T run() throws AppCommentRepository.NeedLoginException, BoardRepository.NeedLoginException,
                VaultRepository.NeedLoginException, IOException, JSONException;
    }

    public interface Done<T> {
        void onDone(T result, Exception error);
    }

    public static Handler mainHandler() {
        return MAIN;
    }

    public static void onMain(Runnable r) {
        // Runs inline when already on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    public static <T> void run(final Job<T> job, final Done<T> done) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = job.run();
                } catch (Exception e) {
                    error = e;
                }
                final T r = result;
                final Exception err = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        done.onDone(r, err);
                    }
                });
            }
        });
    }
}
