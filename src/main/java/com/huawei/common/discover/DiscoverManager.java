/*
 * Runs discovery messages on a dedicated HandlerThread started in the constructor. Subclasses post
 * messages by message code and handle each one in handleDiscoverMessage, which runs one message at
 * a time on that thread.
 */
package com.huawei.common.discover;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.util.DmsdpLog;

/**
 * 处理消息
 *
 */

public abstract class DiscoverManager {
    private DiscoverMsgHandler handler;

    public DiscoverManager() {
        DmsdpLog.logDebug("DiscoverManager", "init");
        HandlerThread thread = new HandlerThread(DiscoverMsgHandler.class.getSimpleName());
        thread.start();
        handler = new DiscoverMsgHandler(thread.getLooper());
    }

    /**
     * Inner and non-static, so each handler forwards to its own manager instance.
     */
    public class DiscoverMsgHandler extends Handler {
        DiscoverMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DiscoverManager.this.handleDiscoverMessage(msg);
        }
    }

    protected abstract void handleDiscoverMessage(Message msg);

    protected final void postMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * Always uses message code 2 with a 5000 ms delay, so cancelMessages(2) drops any that are
     * still pending.
     */
    protected final void postDelayedMessage(Object obj) {
        handler.sendMessageDelayed(handler.obtainMessage(2, obj), 5000L);
    }

    protected final void cancelMessages(int what) {
        handler.removeMessages(what);
    }
}
