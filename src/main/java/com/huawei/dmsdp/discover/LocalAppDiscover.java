/*
 * Lazily created singleton state for local-app discovery. It exposes public start-time, flag and
 * filter fields, and release and isAvailable only clear or read the flag.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.util.DmsdpLog;

/**
 * Local APP Discover
 *
 */
public final class LocalAppDiscover implements DiscoverStateCallback {
    private static final String TAG = "LocalAppDiscover";

    /**
     * Guarded by the synchronized getInstance, which creates it on the first call.
     */
    private static LocalAppDiscover instance = null;

    public long startTime = 0L;
    public boolean discovering = false;
    public DiscoverProtocolFilter filter;

    /**
     * LocalAppDiscover Constructor
     *
     */
    private LocalAppDiscover() {
        DmsdpLog.logDebug(TAG, "init LocalAppDiscover");
    }

    /**
     * get LocalAppDiscover instance
     * @return LocalAppDiscover instance
     */
    public static synchronized LocalAppDiscover getInstance() {
        if (instance == null) {
            instance = new LocalAppDiscover();
        }
        return instance;
    }

    /**
     * stop LocalAppDiscover
     */
    @Override
    public void release() {
        DmsdpLog.logDebug(TAG, "stopDiscover LocalAPP");
        // Only the flag is cleared; filter and startTime keep their last values.
        this.discovering = false;
    }

    @Override
    public boolean isAvailable() {
        return discovering;
    }
}
