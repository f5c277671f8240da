/*
 * Gives the input service the local device UDID and device ids by querying a soft-bus
 * DeviceManager. Both public getters first call connectDeviceManager. It posts DeviceManager
 * creation to a private HandlerThread, then sleeps the calling thread for up to 500 ms until the
 * connection listener sets connected. If no manager exists after that, the getters return an empty
 * string without querying.
 */
package com.huawei.dmsdpdevice.input;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.util.Util;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;

/**
 * 该类用于给输入服务提供一些基本信息
 * 获取本地UDID（设备标识符）和设备ID都依赖于软总线服务
 */
public class SoftBusManagerInput {
    /**
     * Written on the worker thread and read by callers, hence volatile; once set it is never
     * cleared, even on disconnect.
     */
    private volatile DeviceManager deviceManager;
    /**
     * Set only by the listener callbacks; while false, every getter call retries the connect and
     * waits again.
     */
    private volatile boolean connected = false;
    private HandlerThread thread;

    private static volatile SoftBusManagerInput instance;
    /**
     * Used when the DeviceManager is built, so setContext has to run before the first getter call.
     */
    private static Context context;

    private SoftBusManagerInput() {
        this.thread = new HandlerThread("SoftBusManagerInput");
        this.thread.start();
    }

    /**
     * 获取单例对象
     *
     * @return SoftBusManagerInput对象
     */
    public static SoftBusManagerInput getInstance() {
        // Double-checked locking; because instance is volatile, a second thread never sees a
        // half-built object.
        if (instance == null) {
            synchronized (SoftBusManagerInput.class) {
                if (instance == null) {
                    instance = new SoftBusManagerInput(); // 懒汉式单例
                }
            }
        }
        return instance;
    }

    /**
     * 设置上下文
     *
     * @param inContext context
     */
    public static void setContext(Context inContext) {
        context = inContext;
    }

    /**
     * 获取本地设备的UDID（Unique Device Identifier）
     *
     * @return UDID
     */
    public final String getLocalUdid() {
        String networkId = "";
        // 先取networkId再取UDID
        connectDeviceManager();
        if (deviceManager == null) {
            DmsdpLog.logError("SoftBusManagerInput", "mSoftBusDeviceManager is null");
            return "";
        }
        NodeBasicInfo nodeBasicInfo = deviceManager.getLocalBasicInfo();
        // If no basic info comes back, networkId stays empty rather than null and still reaches
        // getUdidByNodeId; the null check below only catches a null getNodeId result.
        if (nodeBasicInfo != null) {
            networkId = nodeBasicInfo.getNodeId();
        }
        DmsdpLog.logInfo("SoftBusManagerInput", "getLocalNetworkId: " + Util.anonymizeData(networkId));
        DmsdpLog.logDebug("SoftBusManagerInput", "getLocalUDID");
        // Does nothing when already connected; otherwise it posts again and may wait up to another
        // 500 ms.
        connectDeviceManager();
        if (networkId == null) {
            DmsdpLog.logError("SoftBusManagerInput", "get local device's udid failed because networkId is null");
            return "";
        }
        if (deviceManager == null) {
            DmsdpLog.logError("SoftBusManagerInput", "mSoftBusDeviceManager is null");
            return "";
        }
        return deviceManager.getUdidByNodeId(networkId);
    }

    /**
     * 根据UDID获取设备ID
     *
     * @param curUdid curUdid
     * @return 设备ID
     */
    public final String getDeviceId(String curUdid) {
        connectDeviceManager();
        // Returns empty only when the manager was never created; if it exists but is not connected
        // yet, the query still goes ahead.
        if (deviceManager == null) {
            return "";
        }

        return deviceManager.getDeviceId(curUdid);
    }

    /**
     * Posts DeviceManager creation to the worker thread, then blocks the caller until connected or
     * until the wait ends. It returns quietly even if still unconnected; a manager already made is
     * kept, so a later call only waits again.
     */
    private void connectDeviceManager() {
        if (connected) {
            return;
        }
        // A new Handler is made on each call, but all of them use the same worker looper, so
        // creation requests run one after another.
        Handler handler = new Handler(this.thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Stops repeated posts, made while still unconnected, from building a second
                // manager.
                if (deviceManager != null) {
                    return;
                }
                DmsdpLog.logDebug("SoftBusManagerInput", "connect soft bus device manager.");
                deviceManager = new DeviceManager(context, new DeviceManager.ServiceConnectionListener() {
                    /**
                     * 软总线服务连接成功时标记已连接
                     */
                    public final void onServiceConnected() {
                        DmsdpLog.logDebug("SoftBusManagerInput", "DeviceManager onServiceConnected.");
                        connected = true;
                    }

                    /**
                     * 软总线服务断开时标记未连接
                     */
                    public final void onServiceDisconnected() {
                        DmsdpLog.logDebug("SoftBusManagerInput", "DeviceManager onServiceDisconnected.");
                        connected = false;
                    }
                });
                // bindDevMonitor runs here on the worker thread; connected becomes true only when
                // the listener reports back.
                deviceManager.bindDevMonitor();
            }
        });
        waitForConnection();
    }

    /**
     * 超时等待连接成功 最多等待500毫秒
     */
    private void waitForConnection() {
        // 10 tries of 50 ms give at most 500 ms, and the loop exits as soon as connected turns
        // true.
        int waitTimes = 10;
        while (!connected && waitTimes > 0) {
            try {
                Thread.sleep(50); // ms为单位
                waitTimes--;
            } catch (InterruptedException e) {
                DmsdpLog.logError("SoftBusManagerInput", "getLocalDeviceInfo InterruptedException:"
                        + e.getLocalizedMessage());
                // Restores the interrupt flag and stops waiting, so the caller goes on
                // unconnected.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
