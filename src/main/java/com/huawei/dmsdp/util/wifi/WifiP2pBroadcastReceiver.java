/*
 * Turns the three P2P system broadcasts registered by P2pUtil into updates of P2pUtil state,
 * reaching it through listener.owner. A connected broadcast asks the manager for connection info;
 * the async answer stores it in wifiP2pInfo and, when a projection device is set, reports
 * onConnected with that device. A DISCONNECTED state goes to
 * WifiP2pListener.onChannelDisconnected, which ends in P2pUtil.onDeviceDisconnected. Discovery
 * start and stop broadcasts are forwarded to the discovery listener, and a P2P state change is
 * only logged.
 */
package com.huawei.dmsdp.util.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.NearbyDeviceConverter;

/**
 * P2P BroadcastReceiver
 */
public class WifiP2pBroadcastReceiver extends BroadcastReceiver {
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private P2pUtil.WifiP2pListener listener;

    public WifiP2pBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            P2pUtil.WifiP2pListener listener) {
        p2pManager = manager;
        p2pChannel = channel;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // A P2P enable or disable change is only logged; it drives no callback.
                DmsdpLog.logDebug(
                    "WifiP2pBroadcastReceiver", "WIFI_P2P_STATE_CHANGED_ACTION: " +
                    intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                final NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                if (networkInfo == null) {
                    DmsdpLog.logError("WifiP2pBroadcastReceiver", "networkInfo is null");
                    return;
                }
                DmsdpLog.logDebug("WifiP2pBroadcastReceiver", "WIFI_P2P_CONNECTION_CHANGED_ACTION ");
                if (networkInfo.isConnected()) {
                    // The answer comes asynchronously on the channel's looper, which P2pUtil
                    // initializes with the main looper.
                    p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public final void onConnectionInfoAvailable(WifiP2pInfo info) {
                            DmsdpLog.logDebug("P2pUtil", "onConnectionInfoAvailable");
                            // The info is stored even when no projection device is set, so
                            // wifiP2pInfo follows the latest connection.
                            listener.owner.wifiP2pInfo = info;

                            if (listener.owner.globalProjectionDevice != null) {
                                InnerDMSDPDevice dmsdpDevice =
                                        NearbyDeviceConverter.convertProjectionDevice(
                                                listener.owner.globalProjectionDevice);
                                // Property 5019 gets the flag from comparing g with 2, matching
                                // the disconnect report in P2pUtil.
                                boolean isHwTv = listener.owner.globalProjectionDevice.g == 2;
                                DmsdpLog.logDebug("P2pUtil", "projection device is huawei tv: " + isHwTv);
                                dmsdpDevice.putProperty(
                                    5019, Boolean.valueOf(isHwTv));
                                if (listener.owner.connectListener != null) {
                                    listener.owner.connectListener.onConnected(
                                            listener.owner.wifiP2pInfo, dmsdpDevice);
                                }
                            }
                        }
                    });
                    DmsdpLog.logDebug("WifiP2pBroadcastReceiver", "p2p connect");
                } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    listener.onChannelDisconnected();
                    DmsdpLog.logError("WifiP2pBroadcastReceiver", "p2p disconnect");
                }
                break;
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                // A missing state extra defaults to STOPPED, so it is reported as
                // onDiscoveryStopped.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                // Discovery events are dropped when no discovery listener has been set on P2pUtil.
                if (listener != null && listener.owner.discoveryListener != null) {
                    if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                        listener.owner.discoveryListener.onDiscoveryStarted();
                    } else if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                        listener.owner.discoveryListener.onDiscoveryStopped();
                    }
                }
                break;
            default:
                break;
        }
    }
}
