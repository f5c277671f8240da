package com.huawei.hwkitassistant.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Schedule a task to run after specific timeout, provide cancel
 *
 */
public class TimeoutHandler extends Handler {
    /**
     * 3000 ms
     */
    private static final int DELAY = 3000;
    private ConcurrentMap<Integer, Runnable> tasks = new ConcurrentHashMap<Integer, Runnable>();

    /**
     * constructor with looper parameter
     *
     * @param looper looper
     */
    public TimeoutHandler(Looper looper) {
        super(looper);
    }

    /**
     * schedule a task to run after specific timeout
     *
     * @param taskId   task id
     * @param runnable task to run
     */
    public final void schedule(int taskId, Runnable runnable) {
        // Cancelling first drops any earlier task and pending message for this id, so only the
        // latest runnable fires, and only once.
        cancel(taskId);

        tasks.put(taskId, runnable);

        // The task id is also the message's what code, so each id has at most one pending message
        // on this handler.
        this.sendEmptyMessageDelayed(taskId, DELAY);
    }

    /**
     * cancel a scheduled task
     *
     * @param taskId to be canceled
     * @return true - done;
     */
    public final boolean cancel(int taskId) {
        if (tasks.remove(taskId) != null) {
            this.removeMessages(taskId);

            return true;
        }

        return false;
    }

    /**
     * handle message
     */
    @Override
    public void handleMessage(Message msg) {
        if (tasks.containsKey(msg.what)) {
            // The removed value is checked again because cancel may remove the task on another
            // thread after containsKey returns.
            Runnable runnable = tasks.remove(msg.what);

            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
