/*
 * Keeps the resourceHeld flag and a single 25-minute guard timer in step with calls made through
 * the powerkit service object. A background thread polls once a second: it calls startGuardTimer
 * when services are running or devices are connected, and releaseResource when neither holds or
 * after the timer has fired. startGuardTimer and releaseResource share LOCK, and each reschedules
 * or cancels the one timer task. The listener given at construction sets connected, which gates
 * every service call.
 */
package com.huawei.dmsdp.events;

import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class PowerKitManager {
    private static final Object LOCK = new Object();
    private GuardThread guardThread;
    private com.huawei.android.powerkit.a_2 powerKitService;
    private com.huawei.android.powerkit.b powerKitListener;
    /**
     * Volatile because the listener writes it and the guard thread reads it.
     */
    private volatile boolean connected;

    private int guardState = 0; // 0: idle, 1: timer expired and release pending, 2: apply requested by guard thread
    /**
     * Set only after applyResource returns true; cleared by releaseResource, the timer task and
     * the listener's b().
     */
    private volatile boolean resourceHeld = false;
    private Timer guardTimer = new Timer();
    private TimerTask guardTask = new GuardTimerTask();

    private PowerKitManager() {
        DmsdpLog.logInfo("PowerKitManager", "init Powerkit service");
        // b() sets connected, tries startGuardTimer, then clears resourceHeld even if that
        // succeeded, so the guard thread re-evaluates from its not-held branch; a() only clears
        // connected.
        powerKitListener = new com.huawei.android.powerkit.b() {
            @Override
            public final void a() {
                DmsdpLog.logInfo("PowerKitManager", "Powerkit service disconnected.");
                connected = false;
            }

            @Override
            public final void b() {
                DmsdpLog.logInfo("PowerKitManager", "Powerkit service connected.");
                connected = true;
                startGuardTimer();
                resourceHeld = false;
            }
        };
        powerKitService = com.huawei.android.powerkit.a_2.a(DmsdpUtils.getContext(), powerKitListener);
        // If connected is already set when the service object is returned, the same start sequence
        // runs here.
        if (connected) {
            startGuardTimer();
            resourceHeld = false;
        }
        guardThread = new GuardThread();
        guardThread.start();
    }

    public static PowerKitManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns false without any call when not connected or the service object is null, and also on
     * RemoteException; otherwise the result is the second call's return value.
     */
    private boolean applyResource() {
        DmsdpLog.logInfo("PowerKitManager", "applyForResourceUse");
        boolean enable = false;

        if (connected && powerKitService != null) {
            try {
                powerKitService.a("");
                enable = powerKitService.a("", "");
                DmsdpLog.logInfo("PowerKitManager", "applyForResourceUse success = " + enable);
            } catch (RemoteException e) {
                DmsdpLog.logError("PowerKitManager", "calling powerkit api error");
            }
        }

        return enable;
    }

    private boolean unapplyResource() {
        DmsdpLog.logInfo("PowerKitManager", "unapplyForResourceUse");
        boolean success = false;

        if (connected && powerKitService != null) {
            try {
                success = powerKitService.a("");
                DmsdpLog.logInfo("PowerKitManager", "unapplyForResourceUse success = " + success);
            } catch (RemoteException e) {
                DmsdpLog.logError("PowerKitManager", "calling powerkit api error");
            }
        }

        return success;
    }

    /**
     * On success the old task is cancelled, purged from the timer queue and replaced, since a
     * TimerTask can be scheduled only once; 25 * 60 * 1000 is 1,500,000 ms. On failure the current
     * task keeps running.
     */
    private void startGuardTimer() {
        synchronized (LOCK) {
            if (applyResource()) {
                resourceHeld = true;
                guardTask.cancel();
                guardTimer.purge();
                guardTask = new GuardTimerTask();
                guardTimer.schedule(guardTask, 25 * 60 * 1000);
            }
        }
    }

    /**
     * On failure resourceHeld and the pending task stay as they were.
     */
    public final void releaseResource() {
        synchronized (LOCK) {
            if (unapplyResource()) {
                resourceHeld = false;
                guardTask.cancel();
                guardTimer.purge();
            }
        }
    }

    /**
     * Runs on the Timer thread and makes no service call; it marks the release as pending and the
     * guard thread performs it on its next poll.
     */
    final class GuardTimerTask extends TimerTask {
        @Override
        public final void run() {
            DmsdpLog.logInfo("PowerKitManager", "GuardTimerTask running...");
            guardState = 1;
            resourceHeld = false;
        }
    }

    final class GuardThread extends Thread {
        GuardThread() {
            super.setName("DMSDPGuardThread");
        }

        @Override
        public final void run() {
            DmsdpLog.logInfo("PowerKitManager", "Guard thread start running.");
            // Example: the timer fires with no services and no devices, giving state 1 and held
            // false; the next poll skips reapplying, sees state 1, releases and resets to 0. With
            // services still running, the reapply sets state 2, so the pending release is skipped.
            for (;;) {
                if (!resourceHeld) {
                    if ((ServiceController.InstanceHolder.getInstance().hasRunningServices()
                            || !DeviceManager.getInstance().connectedDevices.isEmpty()) && connected) {
                        startGuardTimer();
                        guardState = 2;
                    }
                    if (guardState == 1) {
                        releaseResource();
                        guardState = 0;
                    }
                } else {
                    if (!ServiceController.InstanceHolder.getInstance().hasRunningServices() && connected
                            && DeviceManager.getInstance().connectedDevices.isEmpty()) {
                        releaseResource();
                        guardState = 0;
                    }
                }
                try {
                    // An interrupt is logged and the loop keeps polling.
                    TimeUnit.MILLISECONDS.sleep(1000L);
                } catch (InterruptedException e) {
                    DmsdpLog.logError("PowerKitManager", "GuardThread InterruptedException");
                }
            }
        }
    }

    /**
     * Holder idiom: the instance, and so the guard thread, is created on the first getInstance
     * call.
     */
    static final class InstanceHolder {
        private static final PowerKitManager INSTANCE = new PowerKitManager();
    }
}
