/*
 * Keeps one process-wide conflict state, built lazily through InstanceHolder when getInstance
 * first runs. Construction sets state to 0 and lastStatus to -1, and reset puts state back to 0
 * under a static lock.
 */
package com.huawei.dmsdpdevice.connectconflict;

import com.huawei.common.util.DmsdpLog;

public final class ConnectConflictManager {
    /**
     * Static, so it would be shared by every instance, although the holder creates only one.
     */
    private static final Object lock = new Object();
    private int lastStatus;
    private int state;

    // Lets the holder class reach the private constructor.
    ConnectConflictManager(byte b) {
        this();
    }

    private ConnectConflictManager() {
        DmsdpLog.logInfo("ConnectConflictManager", "init");
        this.state = 0;
        this.lastStatus = -1;
    }

    static final class InstanceHolder {
        private static final ConnectConflictManager instance = new ConnectConflictManager((byte) 0);
    }

    public static ConnectConflictManager getInstance() {
        return InstanceHolder.instance;
    }

    public final void reset() {
        synchronized (lock) {
            this.state = 0;
        }
    }
}
