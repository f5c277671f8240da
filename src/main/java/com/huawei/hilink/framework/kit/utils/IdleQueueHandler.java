/*
 * On each idle pass, sends an empty message to the poster's handler one second later. Because it
 * returns true it stays registered, so it keeps scheduling messages while the queue goes idle.
 */
package com.huawei.hilink.framework.kit.utils;

import android.os.Handler;
import android.os.MessageQueue;

public class IdleQueueHandler implements MessageQueue.IdleHandler {
    public final IdleHandlerPoster poster;

    public IdleQueueHandler(IdleHandlerPoster idleHandlerPoster) {
        this.poster = idleHandlerPoster;
    }

    @Override
    public boolean queueIdle() {
        Handler handler = this.poster.handler;
        handler.sendMessageDelayed(handler.obtainMessage(), 1000L);
        return true;
    }
}
