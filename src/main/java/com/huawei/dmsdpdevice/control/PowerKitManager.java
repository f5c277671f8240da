/*
 * Keeps a power-service resource hold named by AIRSHARING_RESOURCE while the service is in use.
 * The singleton's constructor binds to the power service with a listener that flips connected and
 * applies the hold on connect, then starts a guard thread. The thread renews the hold while
 * guarding is on and the last apply is missing or TIMEOUT old, and releases it once guarding is
 * off and lastUpdateTime is IDLETIMEOUT old. connected, guardEnabled and lastUpdateTime are shared
 * between the listener, callers and that thread.
 */
package com.huawei.dmsdpdevice.control;

import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Power manager module
 */
public final class PowerKitManager {
    private static final String TAG = "AGENT_PowerKitManager";

    private static final String AIRSHARING_RESOURCE = "com.huawei.dmsdp";

    private static final String AIRSHARING_TAG = "user-DMSDP in use";

    /**
     * 1,500,000 ms is 25 minutes: an applied hold older than this is renewed.
     */
    private static final long TIMEOUT = 1500000L;

    /**
     * 60,000 ms is one minute of idleness since lastUpdateTime before a hold may be released.
     */
    private static final long IDLETIMEOUT = 60000L;

    /**
     * Poll interval of one second, used only on passes that neither apply nor release.
     */
    private static final long SLEEPTIME = 1000L;

    /**
     * Starts at construction time; release requires at least IDLETIMEOUT to have passed since this
     * value.
     */
    public volatile long lastUpdateTime = SystemClock.elapsedRealtime();

    /**
     * Starts false, but the GuardThread constructor sets it to true, so guarding is on from
     * construction; while false the loop stops renewing and may release.
     */
    public AtomicBoolean guardEnabled = new AtomicBoolean(false);

    /**
     * Written by the listener callbacks; applyResource and unapplyResource do nothing while it is
     * false.
     */
    volatile boolean connected;
    private GuardThread guardThread;
    private com.huawei.android.powerkit.a_2 powerKitService;
    private com.huawei.android.powerkit.b powerKitListener;

    private PowerKitManager() {
        // isSupported always returns true, so binding and the guard thread are always set up.
        if (isSupported()) {
            DmsdpLog.logDebug(TAG, "init PowerKitManager");
            powerKitListener = new com.huawei.android.powerkit.b() {
                @Override
                public final void a() {
                    DmsdpLog.logInfo(TAG, "Powerkit service disconnected");
                    connected = false;
                }

                @Override
                public final void b() {
                    DmsdpLog.logInfo(TAG, "Powerkit service connected");
                    connected = true;
                    applyResource();
                }
            };
            powerKitService = com.huawei.android.powerkit.a_2.a(UtilAgent.getContext(), powerKitListener);
            guardThread = new GuardThread();
            guardThread.start();
        }
    }

    public static boolean isSupported() {
        return true;
    }

    final boolean applyResource() {
        boolean applied = false;
        if (connected && null != powerKitService) {
            try {
                // The single-argument call, the same one unapplyResource uses to release, runs
                // first; the result reflects only the second call.
                powerKitService.a(AIRSHARING_RESOURCE);
                applied = powerKitService.a(AIRSHARING_RESOURCE, AIRSHARING_TAG);
            } catch (RemoteException e) {
                // A failed call leaves the result false, so the guard thread's applied stays false
                // and it tries again on its next pass.
                DmsdpLog.logError(TAG, "calling powerkit api error");
            }
        }
        DmsdpLog.logInfo(TAG, "applyForResourceUse success = " + applied);
        return applied;
    }

    final boolean unapplyResource() {
        boolean unapplied = false;
        if (connected && null != powerKitService) {
            try {
                // A false result leaves the guard thread's applied true, so the release is
                // attempted again on the next pass.
                unapplied = powerKitService.a(AIRSHARING_RESOURCE);
            } catch (RemoteException e) {
                DmsdpLog.logError(TAG, "calling powerkit api error");
            }
        }
        DmsdpLog.logInfo(TAG, "unapplyForResourceUse success = " + unapplied);
        return unapplied;
    }

    public static final class PowerKitManagerHolder {
        /**
         * The holder builds the instance on first getInstance, which binds the service and starts
         * the guard thread.
         */
        private static final PowerKitManager INSTANCE = new PowerKitManager();

        public static PowerKitManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Polling loop that alone writes applied and appliedTime, deciding each pass whether to apply,
     * release or sleep.
     */
    final class GuardThread extends Thread {
        private volatile boolean applied;
        private long appliedTime;

        GuardThread() {
            super.setName("DMSDPGuardThread");
            applied = false;
            appliedTime = 0;
            guardEnabled.set(true);
        }

        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "Guard thread start running");
            while (true) {
                // Example: applied at t=0 ms, at t=1,500,000 the age equals TIMEOUT, the < test
                // fails and needApply turns true, renewing the hold.
                boolean needApply;
                // check applied resources' expiring date
                needApply = guardEnabled.get() && connected && !(applied
                    && (SystemClock.elapsedRealtime() - appliedTime) < TIMEOUT);
                if (needApply) {
                    DmsdpLog.logInfo(TAG, "is Need to Apply");
                }
                if (needApply) {
                    if (applyResource()) {
                        applied = true;
                        appliedTime = SystemClock.elapsedRealtime();
                    }
                } else {
                    // Example: guarding off, connected, a hold held and lastUpdateTime 60,000 ms
                    // ago meets every condition and releases.
                    boolean needUnapply =
                        !guardEnabled.get() && connected && (SystemClock.elapsedRealtime() - lastUpdateTime) >= (
                            IDLETIMEOUT) && applied;
                    if (needUnapply) {
                        DmsdpLog.logInfo(TAG, "is Need to UnApply");
                    }
                    if (needUnapply) {
                        if (unapplyResource()) {
                            applied = false;
                        }
                    } else {
                        // An interrupt is only logged and the loop goes on, so the thread never
                        // leaves run.
                        try {
                            TimeUnit.MILLISECONDS.sleep(SLEEPTIME);
                        } catch (InterruptedException ie) {
                            DmsdpLog.logError(TAG, "GuardThread InterruptedException");
                        }
                    }
                }
            }
        }
    }
}
