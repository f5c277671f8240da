/*
 * Shares one static thread pool for background tasks, with three core threads, eight at most and a
 * 100-task queue.
 */
package com.huawei.common.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    /**
     * Threads beyond the core three start only once the queue is full; after that, DiscardPolicy
     * drops new tasks silently.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 8, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(100),
        new ThreadPoolExecutor.DiscardPolicy());

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void setThreadFactory(ThreadFactory threadFactory) {
        executor.setThreadFactory(threadFactory);
    }
}
