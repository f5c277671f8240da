/*
 * Routes discovery requests to the backends for each transport. startDiscover turns the filter's
 * flags into message codes through the inherited postMessage. handleDiscoverMessage switches on
 * the code to start the backend: 1 BLE, 2 P2P, 4 local app, 5 HiLink, 6 CoAP, 7 HiWear, 8 device
 * manager, 9 softbus. Code 3 is posted for BR but has no case here. stopDiscoverByProtocol maps
 * protocol bits to each backend's release through stopDiscoverInterface.
 */
package com.huawei.dmsdp.discover;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverManager;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.dm.DmProxy;
import com.huawei.dmsdp.util.wifi.P2pUtil;
import com.huawei.phdkit.PhdKit;
import com.huawei.phdkit.PhdKit$3;

/**
 * @see DiscoverManager
 */
public final class DiscoverManagerProxy extends DiscoverManager {
    private static DiscoverManagerProxy instance;

    private DiscoverManagerProxy() {
    }

    public static synchronized DiscoverManagerProxy getInstance() {
        if (instance == null) {
            instance = new DiscoverManagerProxy();
        }
        return instance;
    }

    /**
     * @param filter discover protocol
     */
    public final int startDiscover(DiscoverProtocolFilter filter) {
        // The filter must not be null, since toString is called on it before any check.
        DmsdpLog.logDebug("DiscoverManagerProxy", "startDiscover with filter:" + filter.toString());
        // BLE, BR, P2P and local are matched as exact combinations, and combinations not listed
        // post nothing. For example, BLE and BR without P2P match no branch, while BLE alone
        // matches here whatever isUseLocal is.
        if (filter.isUseBle && !filter.isUseBr && !filter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with BLE");
            postMessage(1, filter);
        }
        if (!filter.isUseBle && filter.isUseBr && !filter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with BR");
            postMessage(3, filter);
        }
        if (!filter.isUseBle && !filter.isUseBr && filter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with P2P");
            postMessage(2, filter);
        }
        if (filter.isUseBle && !filter.isUseBr && filter.isUseP2p) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with BLE and P2P");
            postMessage(1, filter);
            postMessage(2, filter);
        }
        // The !isUseLocal test separates this case from the Local_p2p_br branch below, so the two
        // never both post.
        if (!filter.isUseBle && filter.isUseBr && filter.isUseP2p && !filter.isUseLocal) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with BR and P2P");
            postMessage(2, filter);
            postMessage(3, filter);
        }

        if (!filter.isUseBle && !filter.isUseBr && !filter.isUseP2p && filter.isUseLocal) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with Local");
            postMessage(4, filter);
        }
        if (!filter.isUseBle && filter.isUseBr && filter.isUseP2p && filter.isUseLocal) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with Local_p2p_br");
            postMessage(4, filter);
            postMessage(2, filter);
            postMessage(3, filter);
        }
        if (filter.isUseBle && filter.isUseBr && filter.isUseP2p && filter.isUseLocal) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with Ble_Local_p2p_br");
            postMessage(4, filter);
            postMessage(1, filter);
            postMessage(2, filter);
            postMessage(3, filter);
        }

        if (filter.isUseHiLink) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with Hilink...");
            postMessage(5, filter);
        }

        // Softbus is preferred whenever the data bus service is available, even for a CoAP-only
        // request. Without it, CoAP falls back to message 6, and a softbus-only request posts
        // nothing.
        if (filter.isUseCoap || filter.isUseSoftBus) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with softbus.");

            if (DmsdpUtils.isDataBusServiceAvailable()) {
                postMessage(9, filter);
            } else if (filter.isUseCoap) {
                postMessage(6, filter);
            } else {
                DmsdpLog.logError("DiscoverManagerProxy", "Softbus is unsupported");
            }
        }

        if (filter.isUseHiWear) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "start discover with Hiwear...");
            postMessage(7, filter);
        }

        // Connected devices are reported to the receiver right away, before the device-manager
        // message is posted.
        notifyDiscoveredDevices(filter);

        if (filter.isUseDm) {
            postMessage(8, filter);
        }

        // The return value is always 0, whatever was posted.
        return 0;
    }

    private static void notifyDiscoveredDevices(DiscoverProtocolFilter filter) {
        for (InnerDMSDPDevice device : DeviceManager.getInstance().connectedDevices.values()) {
            // Only business ids 1, 2 and 3 count as already discovered; other connected devices
            // are skipped.
            switch (device.businessId) {
                case 1:
                case 2:
                case 3:
                    DiscoverEvent.send(device, 1, filter.receiver);
                    break;
                default:
                    break;
            }
        }
    }

    public final int stopDiscoverByProtocol(int discoverProtocol) {
        DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscover with protocol:" + discoverProtocol);
        // Bit 4 stops P2P, whose start message is 2, so any queued start is cancelled before
        // release.
        if ((discoverProtocol & 4) == 4) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:4");
            cancelMessages(2);
            stopDiscoverInterface(P2pDiscover.getInstance());
        }
        if ((discoverProtocol & 1) == 1) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:1");
            stopDiscoverInterface(BleDiscover.getInstance());
        }
        // BR has no backend to release, so only its queued start messages (code 3) are cancelled.
        if ((discoverProtocol & 2) == 2) {
            cancelMessages(3);
        }
        if ((discoverProtocol & 0x10) == 0x10) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:16");
            stopDiscoverInterface(LocalAppDiscover.getInstance());
        }
        if ((discoverProtocol & 0x20) == 0x20) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:32");
            stopDiscoverInterface(HilinkDiscover.InstanceHolder.INSTANCE);
        }
        // This repeats the start-side choice, so release reaches the same backend that start
        // picked, as long as data bus availability has not changed.
        if ((discoverProtocol & 0x40) == 0x40
            || (discoverProtocol & 0x200) == 0x200) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:" + discoverProtocol);
            if (DmsdpUtils.isDataBusServiceAvailable()) {
                stopDiscoverInterface(SoftBusDiscoverProxy.getInstance());
            } else if ((discoverProtocol & 0x40) == 0x40) {
                stopDiscoverInterface(CoapDiscover.getInstance());
            } else {
                DmsdpLog.logError("DiscoverManagerProxy", "Softbus is unsupported");
            }
        }

        if ((discoverProtocol & 0x80) == 0x80) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol with protocol:128");
            stopDiscoverInterface(HiwearDiscover.getInstance());
        }

        if ((discoverProtocol & 0x100) == 0x100) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "dm stopDiscoverByProtocol with protocol:256");
            stopDiscoverInterface(DeviceManagementDiscover.getInstance());
        }
        return 0;
    }

    private static void stopDiscoverInterface(DiscoverStateCallback discoverInterface) {
        if (null == discoverInterface) {
            DmsdpLog.logDebug("DiscoverManagerProxy", "stopDiscoverByProtocol, but discoverInterface is null");
            return;
        }
        // isAvailable is only logged; release is called whether or not discovery is running.
        DmsdpLog.logDebug("DiscoverManagerProxy", "isDiscoverRunning:" + discoverInterface.isAvailable());
        discoverInterface.release();
    }

    @Override
    protected final void handleDiscoverMessage(Message msg) {
        Object extraObj = null;
        // Any obj that is not a filter becomes a null filter. BLE and P2P check for it, and the
        // other backends receive it as is.
        if (msg.obj instanceof DiscoverProtocolFilter) {
            extraObj = msg.obj;
        }
        DiscoverProtocolFilter filter = (DiscoverProtocolFilter)extraObj;
        DmsdpLog.logInfo("DiscoverManagerProxy", "handleMessage: " + msg.what);
        switch (msg.what) {
            case 1:
                BleDiscover.getInstance().startDiscover(filter);
                break;
            case 2: {
                P2pDiscover p2pDiscover = P2pDiscover.getInstance();
                DmsdpLog.logDebug("P2pDiscover", "startDiscover");
                p2pDiscover.discovering = true;
                if (filter == null) {
                    DmsdpLog.logError("P2pDiscover", "DiscoverProtocolFilter is null");
                    return;
                }
                p2pDiscover.filter = filter;
                P2pUtil p2pUtil = p2pDiscover.p2pUtil;
                P2pDiscover.DiscoverListener listener = p2pDiscover.listener;
                DmsdpLog.logDebug("P2pUtil", "startDiscover");
                // The device id set is cleared before the listener check, so it is emptied even
                // when that start is abandoned.
                p2pUtil.deviceIds.clear();
                if (listener == null) {
                    DmsdpLog.logDebug("P2pUtil", "P2pUtilDiscoverListener is null");
                    return;
                }
                p2pUtil.discoveryListener = listener;
                p2pUtil.lastEventTime = System.currentTimeMillis();
                if (!p2pUtil.wifiManager.isWifiEnabled()) {
                    DmsdpLog.logError("P2pUtil", "Wifi is disable");
                    return;
                }
                // Waits for the player client to finish initializing, and gives up on timeout
                // before any scan is attempted.
                if (!AirSharingUtil.getInstance().waitForPlayerClientInit()) {
                    DmsdpLog.logError("P2pUtil", "AirSharing init failed because of timeout.");
                    return;
                }
                AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
                DmsdpLog.logInfo("AirSharingUtil", "startScanDevice...");
                PlayerClient playerClient = airSharingUtil.playerClient;
                boolean isScanStarted = false;
                if (playerClient == null) {
                    DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null.");
                    // With no player client, the scanning flag is cleared and isScanStarted stays
                    // false, which logs the failure below.
                    airSharingUtil.scanning = false;
                } else {
                    isScanStarted = airSharingUtil.playerClient.startScan();
                }
                if (!isScanStarted) {
                    DmsdpLog.logError("P2pUtil", "AirSharing startScanDevice fail");
                }
                return;
            }
            case 4: {
                LocalAppDiscover localAppDiscover = LocalAppDiscover.getInstance();
                localAppDiscover.startTime = System.currentTimeMillis();
                DmsdpLog.logDebug("LocalAppDiscover",
                    "startDiscover LocalAPP, startDiscoverTime: " + localAppDiscover.startTime);
                localAppDiscover.filter = filter;
                Intent intent = new Intent();
                intent.setAction("com.huawei.dmsdp.DMSDP_STARTDISCOVERY");
                intent.addFlags(16777216);
                // Only receivers holding this permission get the start broadcast; found devices
                // come back through localAppDiscover.filter.
                DmsdpUtils.getContext().sendBroadcast(intent, "com.huawei.dmsdp.permission.localappservice");
                return;
            }
            case 5:
                HilinkDiscover.InstanceHolder.INSTANCE.startDiscover(filter);
                return;
            case 6:
                CoapDiscover.getInstance().coapUtil.startDiscover(filter);
                break;
            case 7: {
                HiwearDiscover hiwearDiscover = HiwearDiscover.getInstance();
                DmsdpLog.logDebug("HiwearDiscover", "startDiscover: ");
                hiwearDiscover.startTime = System.currentTimeMillis();
                hiwearDiscover.discovering = true;
                PhdKit kit = PhdKit.getInstance(DmsdpUtils.getContext());
                HiwearDiscoveryListener discoveryCallback = new HiwearDiscoveryListener(hiwearDiscover, filter);
                Log.i("PhdKit", "startDiscovery enter");
                // Discovery runs on the kit's executor, so this handler thread is not blocked by
                // it.
                kit.executor.execute(new PhdKit$3(kit, discoveryCallback));
                return;
            }
            case 8: {
                DeviceManagementDiscover dmDiscover = DeviceManagementDiscover.getInstance();
                DmsdpLog.logDebug("DeviceManagementDiscover", "startDiscover: ");
                // The filter and the flag are set before device manager init. If init fails, START
                // is still sent below.
                dmDiscover.discoverFilter = filter;
                dmDiscover.discovering = true;
                DmProxy dmProxy = DmProxy.getInstance();
                DmProxy.DeviceStateListener2 stateListener = dmDiscover.deviceStateListener;
                // The device manager is initialized and the callback registered only when no
                // listener exists yet; this mirrors the teardown in stopDiscovery.
                if (dmProxy.hasNoListeners()) {
                    if (dmProxy.initDeviceManager() != 0) {
                        DmsdpLog.logError("DMProxy", "init device manager failed");
                        dmDiscover.handler.sendMessage(dmDiscover.handler.obtainMessage(1, null));
                        return;
                    }
                    Bundle bundle = new Bundle();
                    dmProxy.deviceManager.registerDeviceStateCallback(DmsdpUtils.getDmsdpPackageName(), bundle,
                        dmProxy.deviceStateCallback);
                }
                synchronized (dmProxy.lock) {
                    // The contains check keeps repeated starts from adding the same listener
                    // twice.
                    if (!dmProxy.listeners.contains(stateListener)) {
                        dmProxy.listeners.add(stateListener);
                    }
                }
                // Code 1 is DiscoverHandler.START_DISCOVERY, which fetches trusted devices and
                // arms the 10-second timeout.
                dmDiscover.handler.sendMessage(dmDiscover.handler.obtainMessage(1, null));
                return;
            }
            case 9:
                SoftBusDiscoverProxy.getInstance().startDiscover(filter);
                return;
            default:
                break;
        }
    }
}
