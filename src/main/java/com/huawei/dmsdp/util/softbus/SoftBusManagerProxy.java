package com.huawei.dmsdp.util.softbus;

import android.content.Context;

import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.softbus.SessionInfo2;
import com.huawei.common.util.softbus.SoftBusManager;
import com.huawei.dmsdp.util.DmsdpUtils;

/**
 * 跨设备建链能力工具类
 *
 */
public class SoftBusManagerProxy extends SoftBusManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SoftBusManagerProxy instance;

    /**
     * SoftBusCallback 软总线监听回调类
     */
    public interface SoftBusCallback {
        /**
         * onSessionClosed 关闭Session
         *
         * @param deviceId 目标设备的Mac唯一标识
         * @param sessionId sessionId
         */
        void onSessionClosed2(String deviceId, int sessionId);

        /**
         * onStreamCreated 创建Stream
         *
         * @param deviceId 目标设备的Mac唯一标识
         * @param sessionId sessionId
         * @param streamType 数据类型
         */
        void onStreamCreated(String deviceId, SessionInfo2 sessionId, int streamType);

        /**
         * onDataReceived 收到数据的回调
         *
         * @param deviceId 目标设备的ID信息
         * @param data 收到的目标设备数据
         */
        void onDataReceived(String deviceId, byte[] data);
    }

    // 接口回调事件
    public SoftBusCallback adapter;

    // 构造函数私有化
    private SoftBusManagerProxy(Context appContext) {
        super(appContext, false);
    }

    /**
     * 获取单例实例
     *
     * @param context 上下文
     * @return SoftBusManagerProxy
     */
    public static SoftBusManagerProxy getInstance(Context context) {
        // Only the context passed on the very first call is used; later contexts are ignored.
        Context appContext = context;
        if (instance == null) {
            synchronized (SoftBusManagerProxy.class) {
                if (instance == null) {
                    instance = new SoftBusManagerProxy(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * 根据networkId获取设备UDID
     *
     * @param networkId 设备的networkId
     * @return UDID，获取失败时为空串
     */
    public final String getUdidByNetworkId(String networkId) {
        connectDeviceManager();
        return deviceManager == null ? "" : deviceManager.getUdidByNodeId(networkId);
    }

    /**
     * onSessionChanged会话发生变化时使用
     *
     * @param deviceId 目标设备的Mac唯一标识
     * @param sessionId 会话的ID值
     * @param sessionRole 会话的角色
     * @return 始终返回0
     */
    @Override
    public final int onSessionChanged(String deviceId, int sessionId, int sessionRole) {
        // Always returns 0. Without a callback the event is only logged.
        if (!isAdapterNull(adapter)) {
            adapter.onSessionClosed2(deviceId, sessionRole);
        }
        return 0;
    }

    /**
     * onStreamCreated创建流的时使用
     *
     * @param deviceId 目标设备的Mac唯一标识
     * @param sessionInfo 会话信息
     * @param streamType 流类型
     */
    @Override
    public final void onStreamCreated(String deviceId, SessionInfo2 sessionInfo, int streamType) {
        if (!isAdapterNull(adapter)) {
            adapter.onStreamCreated(deviceId, sessionInfo, streamType);
        }
    }

    /**
     * onMessageReceived收到目标设备的数据回调
     *
     * @param deviceId 目标设备的Mac唯一标识
     * @param data 收到的目标设备数据
     */
    @Override
    public final void onMessageReceived2(String deviceId, byte[] data) {
        if (!isAdapterNull(adapter)) {
            adapter.onDataReceived(deviceId, data);
        }
    }

    /**
     * Logs and reports true for a null callback, so events arriving before adapter is set are
     * dropped.
     */
    private static boolean isAdapterNull(SoftBusCallback adapter) {
        if (adapter == null) {
            DmsdpLog.logError("SoftBusManagerProxy", "callback is null");
            return true;
        }
        return false;
    }

    /**
     * 触发了创建Origin端的Session会话
     *
     * @param hashId 目标设备的ID信息
     */
    public final void startSession(String hashId) {
        DmsdpLog.logInfo("SoftBusManagerProxy", "startSession");
        // Posted to the shared handler, so the session opens on that thread after this method has
        // returned.
        DmsdpUtils.getHandler().post(() -> doStartSession(hashId));
    }

    private void doStartSession(String hashId) {
        openOriginSession(hashId);
    }

    /**
     * 创建目标Sink端的的Session回话
     *
     * @param hashId 目标设备的ID信息
     * @param sessionKey 会话数据
     */
    public final void openSession(String hashId, int[] sessionKey) {
        DmsdpLog.logInfo("SoftBusManagerProxy", "openSession");
        // The lambda holds the same sessionKey array, so changes the caller makes before the task
        // runs are seen.
        DmsdpUtils.getHandler().post(() -> doOpenSession(hashId, sessionKey));
    }

    private void doOpenSession(String hashId, int[] sessionKey) {
        openNewSession(hashId, sessionKey);
    }

    /**
     * 发送数据
     *
     * @param hashId 目标设备的ID信息
     * @param data 发送给目标设备的数据
     */
    public final void sendData(String hashId, byte[] data) {
        DmsdpLog.logInfo("SoftBusManagerProxy", "sendData");
        // Runs on the caller's thread, unlike startSession and openSession.
        onDataReceived(hashId, data);
    }

    /**
     * 停止连接
     *
     * @param hashId 目标设备的ID信息
     */
    public final void stopSession(String hashId) {
        DmsdpLog.logInfo("SoftBusManagerProxy", "stopSession");
        // Also runs synchronously on the caller's thread.
        closeOrCancelSession(hashId);
    }
}
