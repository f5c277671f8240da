/*
 * Receives a client's remote callback together with the final result code for that client.
 */
package com.huawei.dmsdp.util.security.hms;

import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

public interface ResultListener {
    void onResult(IDeviceCallback callback, int errorCode);
}
