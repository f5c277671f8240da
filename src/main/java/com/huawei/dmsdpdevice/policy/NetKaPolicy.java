/*
 * Turns the source screen's lock and unlock codes, plus a keep-alive mode that callers write into
 * a public field, into one of two keep-alive policy strings. The chosen string is pushed through
 * SessionManagerAgent. notifySourceScreenState records the screen state and then calls
 * applyKaPolicy, which picks the string while holding a shared lock. A locked screen selects the
 * idle string whatever kaMode holds.
 */
package com.huawei.dmsdpdevice.policy;

import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

public final class NetKaPolicy {
    private static final String TAG = "NetKaPolicy";
    private static final String KA_POLICY_IDLE = "dormancy:1;ka_interval:30;";
    private static final String KA_POLICY_WORKING = "dormancy:0;ka_interval:2;";
    private static final int SOURCE_SCREEN_LOCKED = 16;
    private static final int SOURCE_SCREEN_UNLOCKED = 32;
    private static final int SCREEN_STATE_LOCK = 3;
    private static final int SCREEN_STATE_UNLOCK = 4;
    private static final int KA_MODE_WORK = 1;
    private static final int KA_MODE_IDLE = 2;
    private static final Object lock = new Object();
    private static volatile NetKaPolicy instance = null;
    /**
     * Stays 0 until the first valid notification; applyKaPolicy treats every value other than
     * SCREEN_STATE_LOCK as unlocked.
     */
    public int screenState = 0;
    /**
     * Callers write this directly: 1 selects the working string, 2 selects idle, and any other
     * value, including the initial 0, falls back to working.
     */
    public int kaMode = 0;

    private NetKaPolicy() {

    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized NetKaPolicy getInstance() {
        if (instance == null) {
            instance = new NetKaPolicy();
        }

        return instance;
    }

    /**
     * Only the raw codes 16 and 32 are accepted; any other value is logged and leaves both the
     * state and the pushed policy unchanged.
     */
    public final void notifySourceScreenState(int state) {
        if (state == SOURCE_SCREEN_LOCKED) {
            screenState = SCREEN_STATE_LOCK;
            applyKaPolicy();
        } else if (state == SOURCE_SCREEN_UNLOCKED) {
            screenState = SCREEN_STATE_UNLOCK;
            applyKaPolicy();
        } else {
            HwLog.e(TAG, "notifySourceScreenState param error");
        }
    }

    public final void applyKaPolicy() {
        // The lock is static and shared, so policy pushes from different threads are sent one at a
        // time.
        synchronized (lock) {
            if (screenState == SCREEN_STATE_LOCK) {
                HwLog.d(TAG, "DEVICE_STATE_SCREEN_LOCK setDmsdpPolicy KA_POLICY_IDLE");
                SessionManagerAgent.getInstance().setDmsdpPolicy(KA_POLICY_IDLE);
            } else {
                if (kaMode == KA_MODE_WORK) {
                    HwLog.d(TAG, "DEVICE_STATE_SCREEN_ON setDmsdpPolicy KA_POLICY_WORKING");
                    SessionManagerAgent.getInstance().setDmsdpPolicy(KA_POLICY_WORKING);
                } else if (kaMode == KA_MODE_IDLE) {
                    HwLog.d(TAG, "DEVICE_STATE_SCREEN_OFF setDmsdpPolicy KA_POLICY_IDLE");
                    SessionManagerAgent.getInstance().setDmsdpPolicy(KA_POLICY_IDLE);
                } else {
                    HwLog.d(TAG, "onUpdateNetKAEPolicy default working");
                    SessionManagerAgent.getInstance().setDmsdpPolicy(KA_POLICY_WORKING);
                }
            }
        }
    }
}
