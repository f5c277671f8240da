/*
 * Tracks Wi-Fi P2P discovery state and stops it. When first created, the singleton gets a P2pUtil,
 * makes a DiscoverListener and initialises AirSharing. The listener's start and stop callbacks set
 * discovering and clear starting, and connected devices are sent as events to the current filter's
 * receiver. release waits for a pending start to settle, then clears the known device ids, stops
 * the AirSharing scan and drops the filter so later connections are ignored.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.wifi.P2pDiscoveryListener;
import com.huawei.dmsdp.util.wifi.P2pUtil;

/**
 * P2p Discover
 *
 */
public final class P2pDiscover implements DiscoverStateCallback {
    private static final String TAG = "P2pDiscover";

    /**
     * release polls starting at most 20 times, 50 ms apart, so it waits up to about one second.
     */
    private static final int WAITING_COUNT = 20;
    private static final int WAITING_SLEEP = 50;

    private static P2pDiscover instance = null;

    /**
     * Volatile because release polls starting while listener callbacks on other threads clear it.
     */
    volatile boolean discovering = false;
    volatile boolean starting = false;

    DiscoverProtocolFilter filter;
    P2pUtil p2pUtil;
    DiscoverListener listener;

    private P2pDiscover() {
        DmsdpLog.logDebug(TAG, "initP2pDiscover");
        p2pUtil = P2pUtil.getInstance();
        listener = new DiscoverListener();
        AirSharingUtil.getInstance().initAirSharing();
    }

    public static synchronized P2pDiscover getInstance() {
        if (instance == null) {
            instance = new P2pDiscover();
        }
        return instance;
    }

    /**
     * stop p2p discover
     */
    @Override
    public void release() {
        DmsdpLog.logDebug(TAG, "stopDiscover");
        int waitingCount = 0;
        // Exits when a listener callback clears starting, after 20 waits, or on interrupt; in each
        // case the stop goes ahead.
        while (starting) {
            if (waitingCount >= WAITING_COUNT) {
                DmsdpLog.logError(TAG, "waitingForStartDiscover timeout");
                break;
            }
            try {
                // sleep 50 ms to wait for startDiscover finished
                Thread.sleep(WAITING_SLEEP);
            } catch (InterruptedException e) {
                DmsdpLog.logErrorWithException(TAG, "waitingForStartDiscover error", e);
                break;
            }
            waitingCount++;
        }
        DmsdpLog.logDebug("P2pUtil", "stopDiscover");
        p2pUtil.deviceIds.clear();
        AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
        DmsdpLog.logInfo("AirSharingUtil", "stopScanDevice...");
        boolean stopped;
        // Without a player client there is nothing to stop, so the scanning flag is reset directly
        // and the stop counts as failed.
        if (airSharingUtil.playerClient == null) {
            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null.");
            airSharingUtil.scanning = false;
            stopped = false;
        } else {
            stopped = airSharingUtil.playerClient.stopScan();
        }
        if (!stopped) {
            DmsdpLog.logError("P2pUtil", "AirSharing stopScanDevice fail");
        }
        // Cleared here too, so a start that never reported back does not make the next release
        // wait the full second again.
        starting = false;
        // With filter null, onDeviceConnected drops devices until a filter is set again.
        filter = null;
    }

    @Override
    public boolean isAvailable() {
        return discovering;
    }

    final class DiscoverListener implements P2pDiscoveryListener {
        private DiscoverListener() { }

        @Override
        public void onDiscoveryStarted() {
            DmsdpLog.logDebug("P2pDiscoverListener", "onDiscoverStart");
            discovering = true;
            starting = false;
        }

        @Override
        public void onDiscoveryStopped() {
            DmsdpLog.logDebug("P2pDiscoverListener", "onDiscoverStop");
            discovering = false;
            starting = false;
        }

        @Override
        public void onDeviceConnected(InnerDMSDPDevice mDmsdpDevice) {
            DmsdpLog.logDebug("P2pDiscoverListener",
                    "InnerDMSDPDevice: " + mDmsdpDevice.toString());

            // Read once into a local, so a release that nulls the field between the check and the
            // send cannot cause a null dereference.
            DiscoverProtocolFilter currentFilter = filter;
            if (currentFilter == null) {
                DmsdpLog.logError("P2pDiscoverListener", "mDiscoverProtocolFilter is null");
                return;
            }
            DiscoverEvent.send(mDmsdpDevice, 1, currentFilter.receiver);
        }

        /**
         * A lost device is only logged with its id masked; no event is sent.
         */
        @Override
        public void onDeviceDisconnected(InnerDMSDPDevice mDmsdpDevice) {
            DmsdpLog.logDebug("P2pDiscoverListener",
                    "onDeviceLost ProjectionDevice: " + DmsdpUtils.maskSensitive(
                            mDmsdpDevice.deviceId));
        }
    }
}
