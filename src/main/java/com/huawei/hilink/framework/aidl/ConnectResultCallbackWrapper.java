/*
 * Binder callback object for connection results whose two overrides are final and do nothing, so
 * any result that reaches it is dropped.
 */
package com.huawei.hilink.framework.aidl;

/**
 * 设备连接结果回调接口类
 */
public class ConnectResultCallbackWrapper extends IConnectResultCallback.Stub {

    /**
     * 连接结果回调
     *
     * @param ret 连接结果
     */
    @Override
    public final void onConnectResult(final int ret) {
    }

    @Override
    public final void onConnectResultWithCode(int ret, int code) {
    }
}
