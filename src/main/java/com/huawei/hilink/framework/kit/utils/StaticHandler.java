/*
 * A Handler base that refers to its target only through a WeakReference, so a queued message does
 * not keep the target reachable. handleMessage is final, so subclasses cannot override it.
 */
package com.huawei.hilink.framework.kit.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 静态Handler
 *
 * @param <T> T 弱引用类
 */
public abstract class StaticHandler<T> extends Handler {
    /**
     * This may be null, and its referent may be collected at any time, so it is checked before
     * use.
     */
    public WeakReference<T> ref;

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (ref != null && ref.get() != null) {
            ref.get();
        }
    }
}
