/*
 * Runs each submitted task on one shared cached thread pool, which reuses idle threads and starts
 * new ones when none is free.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局共用的后台线程池
 */
public class ThreadHelper {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void runInBackground(Runnable task) {
        EXECUTOR.execute(task);
    }
}
