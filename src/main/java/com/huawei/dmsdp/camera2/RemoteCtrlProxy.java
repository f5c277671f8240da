/*
 * Adapts the DeviceCapability start and stop calls to the RemoteCtrlManager singleton. start
 * passes the current device from RemoteDeviceHolder, reports onReady for result 0 and onFailure
 * for anything else, and returns the result unchanged. stop always reports onReady and returns 0.
 */
package com.huawei.dmsdp.camera2;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.remote.RemoteDeviceHolder;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;

import java.util.Map;

/**
 * 远程控制代理实现类
 */
public final class RemoteCtrlProxy implements DeviceCapability {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static RemoteCtrlProxy sInstance = new RemoteCtrlProxy();

    private RemoteCtrlProxy() {
    }

    /**
     * 获取RemoteCtrlProxy单例
     *
     * @return RemoteCtrlProxy单例
     */
    public static RemoteCtrlProxy getInstance() {
        return sInstance;
    }

    /**
     * Starts the watch camera for the remote-control peer of the service's device.
     */
    @Override
    public int start(ServiceInfo serviceInfo, int type, int socketId, Map socketInfos, CapabilityCallback listener) {
        DmsdpLog.logDebug("DVRemoteCtrlProxy", "startRemoteCtrlService");
        int result = RemoteCtrlManager.getInstance().startRemoteCtrl(RemoteDeviceHolder.getInstance().currentDevice);
        // Only 0 counts as success; any other code, negative or positive, makes the listener
        // report failure.
        if (result == 0) {
            listener.onReady();
        } else {
            listener.onFailure();
        }
        return result;
    }

    @Override
    public int stop(ServiceInfo serviceInfo, int type, int socketId, CapabilityCallback listener) {
        DmsdpLog.logDebug("DVRemoteCtrlProxy", "stopRemoteCtrlService");
        RemoteCtrlManager.getInstance().stopRemoteCtrl();
        listener.onReady();
        return 0;
    }
}
