/*
 * Registers an idle handler on the message queue of the thread that runs it. That thread must have
 * a Looper, and handler must be set first.
 */
package com.huawei.hilink.framework.kit.utils;

import android.os.Handler;
import android.os.Looper;

public final class IdleHandlerPoster implements Runnable {
    public Handler handler;

    @Override
    public final void run() {
        Looper.myQueue().addIdleHandler(new IdleQueueHandler(this));
    }
}
