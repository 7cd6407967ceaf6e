/*
 * Runs each task on a cached pool, which reuses idle threads and starts a new one, without limit,
 * when all are busy.
 */
package com.dranenix.acmn.utils.andr.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool of background threads.
 */
public class ThreadPool {
    private static final AtomicInteger sCount = new AtomicInteger();
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The shared counter gives each thread a distinct name: ThreadPool-1, ThreadPool-2,
            // and so on.
            Thread t = new Thread(r, "ThreadPool-" + sCount.incrementAndGet());
            // Daemon threads do not keep the process's JVM alive on their own.
            t.setDaemon(true);
            return t;
        }
    });

    private ThreadPool() {
    }

    public static void execute(Runnable r) {
        sExecutor.execute(r);
    }
}
