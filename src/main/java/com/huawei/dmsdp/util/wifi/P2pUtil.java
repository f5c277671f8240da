/*
 * Keeps one shared owner for a Wi-Fi P2P session built on AirSharingUtil: the constructor picks a
 * handler looper, gets the Wi-Fi and P2P system services, and registers a WifiP2pBroadcastReceiver
 * whose events come back through WifiP2pListener into onDeviceDisconnected and the public fields.
 * The public fields globalProjectionDevice, connectListener and deviceIds are shared by the
 * broadcast receiver, ConnectHandler and LinkSpeedReceiver, which read and clear them as events
 * arrive. ConnectHandler turns delayed messages into a reconnect (code 999) or a connect timeout
 * (any other code). The static helpers find the local IPv4 address on a P2P network interface by
 * name prefix.
 */
package com.huawei.dmsdp.util.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.NearbyDeviceConverter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WiFi P2P工具类
 * 实际是对Air Sharing的再封装
 */
public final class P2pUtil {
    // 单例对象
    private static P2pUtil instance;
    // Wi-fi Manager
    public WifiManager wifiManager;
    // 连接信息
    public WifiP2pInfo wifiP2pInfo;
    // Wi-Fi P2P管理类
    private WifiP2pManager p2pManager;
    // Channel
    private WifiP2pManager.Channel p2pChannel;
    // P2P BroadcastReceiver
    private BroadcastReceiver p2pStateReceiver;
    // Channel监听
    private WifiP2pListener channelListener;
    // 连接监听
    public P2pConnectionListener connectListener;
    // 搜索监听
    public P2pDiscoveryListener discoveryListener;
    // 储存正在进行连接的设备deviceId
    public List<String> deviceIds;
    /**
     * Device of the current projection session; callbacks fire only while it is set, and a
     * disconnect report or a broadcast-driven disconnect clears it.
     */
    public ProjectionDevice globalProjectionDevice;
    private P2pUtil() {
        DmsdpLog.logDebug("P2pUtil", "init P2pUtil");
        // Handler messages run on a new "P2pUtil" thread when the first getInstance call is off
        // the main thread, and on the main thread otherwise.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HandlerThread thread = new HandlerThread("P2pUtil");
            thread.start();
            connectHandler = new ConnectHandler(thread.getLooper());
        } else {
            connectHandler = new ConnectHandler(Looper.getMainLooper());
        }

        // A copy-on-write list, so the handler thread and main-thread callbacks can remove ids
        // while others iterate it.
        deviceIds = new CopyOnWriteArrayList<>();

        DmsdpLog.logDebug("P2pUtil", "initWifi");
        Object wifiService = CommonUtil.getContext().getSystemService("wifi");
        if (wifiService instanceof WifiManager) {
            wifiManager = (WifiManager) wifiService;
        }

        DmsdpLog.logDebug("P2pUtil", "initP2p");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        channelListener = new WifiP2pListener();

        Object p2pService = CommonUtil.getContext().getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pService instanceof WifiP2pManager) {
            p2pManager = (WifiP2pManager) p2pService;
            // The channel gets no ChannelListener of its own; channelListener reaches the P2P
            // events only through the broadcast receiver below.
            p2pChannel = p2pManager.initialize(CommonUtil.getContext(), Looper.getMainLooper(), null);
            p2pStateReceiver = new WifiP2pBroadcastReceiver(p2pManager, p2pChannel, channelListener);
            // If the P2P service is unavailable, p2pManager and p2pChannel stay null and no
            // broadcast receiver is registered.
            CommonUtil.getContext().registerReceiver(p2pStateReceiver, filter);
        }
    }

    /**
     * Lazy singleton; synchronized so the constructor runs once and the receiver is registered
     * once.
     */
    public static synchronized P2pUtil getInstance() {
        if (instance == null) {
            instance = new P2pUtil();
        }

        return instance;
    }

    /**
     * 断开指定设备
     *
     * @param device DMSDPDevice
     * @return int
     */
    public static int disconnectDevice(InnerDMSDPDevice device) {
        DmsdpLog.logDebug("P2pUtil", "P2pUtil disconnectDevice");
        if (device == null) {
            return -1;
        }

        if (AirSharingUtil.getInstance().disconnectDevice()) {
            return 0;
        } else {
            DmsdpLog.logError("P2pUtil", "execute disconnectDevice fail");
            return -1;
        }
    }

    /**
     * 获取本地P2P ip地址
     *
     * @return P2P ip地址
     */
    public static String getLocalP2pIpAddress() {
        DmsdpLog.logDebug("P2pUtil", "getLocalP2pIpAddress");

        // Returns null when no P2P interface exists; otherwise the first non-loopback IPv4 address
        // it carries, or null if it has none.
        if (getP2pNetworkInterface() == null) {
            return null;
        }

        for (Enumeration<InetAddress> enumIpAddress = getP2pNetworkInterface().getInetAddresses();
        enumIpAddress.hasMoreElements();) {
            InetAddress inetAddress = enumIpAddress.nextElement();
            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                return inetAddress.getHostAddress();
            }
        }

        return null;
    }

    private static NetworkInterface getP2pNetworkInterface() {
        // Interfaces with the "p2p-p2p0-" name prefix are tried before "p2p0", so the first prefix
        // wins whenever both exist.
        NetworkInterface networkInterface = getNetworkInterfaceByName("p2p-p2p0-");
        if (networkInterface == null) {
            networkInterface = getNetworkInterfaceByName("p2p0");
        }

        return networkInterface;
    }

    /**
     * Matches by prefix with startsWith and returns the first match in enumeration order; returns
     * null when nothing matches or enumeration throws SocketException.
     */
    private static NetworkInterface getNetworkInterfaceByName(String interfaceName) {
        DmsdpLog.logDebug("P2pUtil", "getNetworkInterfaceByName");

        NetworkInterface networkInterface = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) {
                DmsdpLog.logDebug("P2pUtil", "nis is null, failed to get network interfaces: "
                    + CommonUtil.maskSensitive(interfaceName));
                return null;
            }

            while (nis.hasMoreElements()) {
                NetworkInterface tempInterface = nis.nextElement();
                if (tempInterface == null) {
                    DmsdpLog.logDebug("P2pUtil", "ni is null");
                    continue;
                }
                if (tempInterface.getName().startsWith(interfaceName)) {
                    networkInterface = tempInterface;
                    break;
                }
            }
        } catch (SocketException e) {
            DmsdpLog.logError("P2pUtil", "getNetworkInterfaceByName fail: " + e.getLocalizedMessage());
        }

        return networkInterface;
    }

    public long lastEventTime = 0L;
    // 连续低速次数
    int lowSpeedCount = 0;

    /**
     * 设备断开处理：有等待断开的消息时重新连接设备，否则上报断开
     */
    public final void onDeviceDisconnected() {
        // A pending 999 message means a reconnect is waiting; connecting now and removing the
        // message stops ConnectHandler from connecting a second time.
        if (connectHandler.hasMessages(999)) {
            AirSharingUtil.getInstance().connectDevice(globalProjectionDevice);
            connectHandler.removeMessages(999);
        } else {
            // If the listener or device is missing, nothing is reported and globalProjectionDevice
            // is left as it is.
            if (connectListener != null && globalProjectionDevice != null) {
                DmsdpLog.logDebug("P2pUtil", "onDeviceDisconnected");
                InnerDMSDPDevice device = NearbyDeviceConverter.convertProjectionDevice(globalProjectionDevice);
                boolean isHwTv = globalProjectionDevice.g == 2;
                DmsdpLog.logDebug("P2pUtil", "disconnect device is huawei tv: " + isHwTv);
                // Property 5019 carries the flag from comparing g with 2, the same way the
                // connected path in WifiP2pBroadcastReceiver sets it.
                device.putProperty(5019, Boolean.valueOf(isHwTv));
                connectListener.onDisconnected(device);
                if (globalProjectionDevice.c != null) {
                    deviceIds.remove(globalProjectionDevice.c);
                }

                globalProjectionDevice = null;
            }
        }
    }

    /**
     * Channel监听
     */
    public class WifiP2pListener implements WifiP2pManager.ChannelListener {
        // 外部P2pUtil实例
        final P2pUtil owner = P2pUtil.this;

        @Override
        public void onChannelDisconnected() {
            // A P2P DISCONNECTED broadcast is routed here as well as a channel loss.
            onDeviceDisconnected();
        }
    }

    public ConnectHandler connectHandler;

    /**
     * 处理等待断开与连接超时消息
     */
    public final class ConnectHandler extends Handler {
        ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages that arrive with no projection device are dropped without any action.
            if (globalProjectionDevice == null) {
                Log.e("P2pUtil", "mGlobalProjectionDevice is null.");
                return;
            }

            if (msg.what == 999) {
                Log.i("P2pUtil", "wait disconnect timeout, connect.");
                AirSharingUtil.getInstance().connectDevice(globalProjectionDevice);
            } else {
                Log.i("P2pUtil", "30s connect timeout.");
                AirSharingUtil.getInstance().disconnectDevice();

                InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertProjectionDevice(globalProjectionDevice);
                if (dmsdpDevice == null || deviceIds == null || connectListener == null) {
                    return;
                }
                deviceIds.remove(dmsdpDevice.deviceId);
                connectListener.onConnectTimeout(dmsdpDevice);
                // Clearing the listener stops later onConnected, onDisconnected or onLinkSpeedLow
                // callbacks from reaching a caller that has already received a timeout.
                connectListener = null;
            }
        }
    }

    public LinkSpeedReceiver linkSpeedReceiver;

    /**
     * 注销Link Speed广播
     */
    public final void unregisterLinkSpeedReceiver() {
        DmsdpLog.logDebug("P2pUtil", "unregisterLinkSpeedBroadCast");
        // The null check and the reset to null make repeated calls harmless; Android throws
        // IllegalArgumentException when an unregistered receiver is unregistered.
        if (linkSpeedReceiver != null) {
            CommonUtil.getContext().unregisterReceiver(linkSpeedReceiver);
            linkSpeedReceiver = null;
        }
    }

    public final class LinkSpeedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                DmsdpLog.logError("P2pUtil", "action is null");
                return;
            }
            if ("com.huawei.net.wifi.p2p.LINK_SPEED".equals(action)) {
                // A missing extra reads as -1, which resets the low-speed count.
                int linkSpeed = intent.getIntExtra("linkSpeed", -1);
                DmsdpLog.logDebug("P2pUtil", "linkSpeed is: " + linkSpeed);
                // Only speeds from 1 to 100 count as low, and any other value resets the run.
                // Example: reports 80, 90 give counts 1 and 2, so the event fires; reports 80,
                // 150, 90 give 1, 0, 1, so it does not.
                if (linkSpeed > 0 && linkSpeed <= 100) {
                    lowSpeedCount += 1;
                } else {
                    lowSpeedCount = 0;
                }

                if (lowSpeedCount == 2) {
                    Log.i("P2pUtil", "report link speed low event");
                    if (connectListener != null && globalProjectionDevice != null) {
                        String deviceId = globalProjectionDevice.c;
                        if (!TextUtils.isEmpty(deviceId)) {
                            connectListener.onLinkSpeedLow(deviceId);
                            // The count is reset only after a report; when the device's c field is
                            // empty or the listener is null, the count goes above 2 and no report
                            // fires until a speed outside 1 to 100 resets it.
                            lowSpeedCount = 0;
                        }
                    } else {
                        DmsdpLog.logError("P2pUtil", "mListener or mGlobalProjectionDevice is null");
                    }
                }
            }
        }
    }
}
