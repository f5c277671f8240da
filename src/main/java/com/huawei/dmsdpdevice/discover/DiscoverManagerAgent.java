/*
 * A lazily created singleton over DiscoverManager. startDiscover turns a filter's protocol flags
 * into discovery messages posted to the base class, and handleDiscoverMessage receives each
 * message and logs its code and filter.
 */
package com.huawei.dmsdpdevice.discover;

import android.os.Message;

import com.huawei.common.discover.DiscoverManager;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.util.DmsdpLog;

public final class DiscoverManagerAgent extends DiscoverManager {
    private static DiscoverManagerAgent instance;

    private DiscoverManagerAgent() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DiscoverManagerAgent getInstance() {
        if (instance == null) {
            instance = new DiscoverManagerAgent();
        }
        return instance;
    }

    public final int startDiscover(DiscoverProtocolFilter discoverProtocolFilter) {
        DmsdpLog.logDebug("DiscoverManagerAgent", "startDiscover with filter:" + discoverProtocolFilter.toString());
        // Each branch tests all three flags, so at most one matches. By the logs, code 1 is BLE, 3
        // is BR and 2 is P2P, and the combinations with P2P also post a delayed message carrying
        // the filter. A filter with no flags, BLE with BR, or all three posts nothing, and the
        // return is 0 in every case.
        if (discoverProtocolFilter.isUseBle && !discoverProtocolFilter.isUseBr && !discoverProtocolFilter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerAgent", "start discover with BLE");
            postMessage(1, discoverProtocolFilter);
        }
        if (!discoverProtocolFilter.isUseBle && discoverProtocolFilter.isUseBr && !discoverProtocolFilter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerAgent", "start discover with BR");
            postMessage(3, discoverProtocolFilter);
        }
        if (!discoverProtocolFilter.isUseBle && !discoverProtocolFilter.isUseBr && discoverProtocolFilter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerAgent", "start discover with P2P");
            postMessage(2, discoverProtocolFilter);
        }
        if (discoverProtocolFilter.isUseBle && !discoverProtocolFilter.isUseBr && discoverProtocolFilter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerAgent", "start discover with BLE and P2P");
            postMessage(1, discoverProtocolFilter);
            postDelayedMessage((Object) discoverProtocolFilter);
        }
        if (!discoverProtocolFilter.isUseBle && discoverProtocolFilter.isUseBr && discoverProtocolFilter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerAgent", "start discover with BR and P2P");
            postMessage(3, discoverProtocolFilter);
            postDelayedMessage((Object) discoverProtocolFilter);
        }
        return 0;
    }

    @Override
    protected final void handleDiscoverMessage(Message msg) {
        Object discoverProtocolFilter;
        // A message whose obj is not a filter is logged with "null".
        if (msg.obj instanceof DiscoverProtocolFilter) {
            discoverProtocolFilter = (DiscoverProtocolFilter) msg.obj;
        } else {
            discoverProtocolFilter = null;
        }
        StringBuilder sb = new StringBuilder("handleMessage: ");
        sb.append(msg.what);
        sb.append(" filter:");
        sb.append(discoverProtocolFilter == null ? "null" : discoverProtocolFilter);
        DmsdpLog.logInfo("DiscoverManagerAgent", sb.toString());
        switch (msg.what) {
        }
    }
}
