/*
 * Binds to a remote service and keeps its binder interface while connected.
 * HilinkServiceConnection receives the bind callbacks. On connect it stores the interface,
 * registers the state callback, sets bound and wakes a thread waiting on the connected condition.
 * On disconnect or close it unregisters the callback and clears the service. close unbinds only
 * while active is true, and records the time in the static lastUnbindTime, which all proxies
 * share.
 */
package com.huawei.hilink.framework.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.Closeable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 集成平台Object
 */
public final class HilinkServiceProxy implements Closeable {

    /**
     * Set from SystemClock.elapsedRealtime, so it counts milliseconds since boot, sleep included,
     * and is not a wall-clock time.
     */
    public static long lastUnbindTime;

    public boolean bound;

    public HilinkServiceConnection connection = new HilinkServiceConnection();

    public ReentrantLock lock = new ReentrantLock();

    public Condition connected = lock.newCondition();

    public IHilinkService service;

    /**
     * Volatile so that a close on one thread sees a value written on another thread.
     */
    public volatile boolean active;

    public Context context;

    /**
     * 唤醒等待服务连接的线程
     */
    public static void signalConnected(HilinkServiceProxy proxy) {
        ReentrantLock lock = proxy.lock;
        // The lock must be held to call signal, or signal throws IllegalMonitorStateException;
        // signal wakes at most one waiting thread.
        lock.lock();
        try {
            proxy.connected.signal();
        } finally {
            lock.unlock();
        }
    }

    public static IHilinkService getService(HilinkServiceProxy proxy) {
        return proxy.service;
    }

    public static IHilinkService setService(HilinkServiceProxy proxy, IHilinkService service) {
        proxy.service = service;
        return service;
    }

    public static boolean markBound(HilinkServiceProxy proxy) {
        proxy.bound = true;
        return true;
    }

    @Override
    public final void close() {
        if (context == null || active != true) {
            return;
        }
        // Cleared before cleanup so that a second close returns at the guard instead of unbinding
        // twice.
        active = false;
        connection.release();
        context.unbindService(connection);
        lastUnbindTime = SystemClock.elapsedRealtime();
    }

    public class HilinkServiceConnection implements ServiceConnection {

        public MarkerInterface listener;

        /**
         * stateCallback 注册的内容
         */
        public IConnectionStateCallback stateCallback;

        /**
         * proxy外部类对象
         */
        public HilinkServiceProxy proxy = HilinkServiceProxy.this;

        private void release() {
            // Unregisters only when both a service and a callback exist, and ignores a
            // RemoteException; the service is cleared either way.
            if (HilinkServiceProxy.getService(this.proxy) != null && this.stateCallback != null) {
                try {
                    HilinkServiceProxy.getService(this.proxy).removeConnectionStateCallback(this.stateCallback);
                } catch (RemoteException e) {
                    // 忽略远程异常
                }
                this.stateCallback = null;
            }
            HilinkServiceProxy.setService(this.proxy, null);
            if (this.listener != null) {
                this.listener = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HilinkServiceProxy.setService(this.proxy, IHilinkService.Stub.asInterface(service));
            if (HilinkServiceProxy.getService(this.proxy) != null) {
                try {
                    HilinkServiceProxy.getService(this.proxy).addConnectionStateCallback(this.stateCallback);
                } catch (RemoteException e) {
                    // 忽略远程异常
                }
            }

            HilinkServiceProxy.markBound(this.proxy);
            // Signalled last, after the service is stored and bound is set, so a woken thread
            // finds both in place.
            HilinkServiceProxy.signalConnected(this.proxy);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.release();
        }
    }
}
