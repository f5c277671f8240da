/*
 * Receives a numeric error code and its message through one method, without any result data.
 */
package com.huawei.hilink.framework.kit.callback;

public interface ErrorCallback {
    void onError(int errorCode, String errorMsg);
}
