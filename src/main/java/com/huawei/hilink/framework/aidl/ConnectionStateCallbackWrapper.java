/*
 * Binder callback object for connection state whose two overrides are final and do nothing, so
 * state changes and errors that reach it are dropped.
 */
package com.huawei.hilink.framework.aidl;

/**
 * 设备状态回调类
 */
public class ConnectionStateCallbackWrapper extends IConnectionStateCallback.Stub {

    /**
     * 连接状态变化回调接口
     *
     * @param connectionState 连接状态
     */
    @Override
    public final void onConnectionStateChanged(final int connectionState) {
    }

    @Override
    public final void onConnectionStateError(int errorCode) {
    }
}
