/*
 * Gives the process one shared executor whose single thread, named msp-executor, runs submitted
 * tasks one at a time in the order they were submitted.
 */
package com.heytap.mspsdk.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread Executor: runs tasks in order on one background thread.
 *
 */
public class ThreadExecutor {
    private static final ThreadExecutor INSTANCE = new ThreadExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "msp-executor");
        // A daemon thread does not keep the JVM alive once the other threads have ended.
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
