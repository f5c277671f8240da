/*
 * Binder reply callback that passes the error code, error text and raw data string unchanged to
 * the callback field and ignores the command name; callback must be set before any reply arrives.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyServiceManager$2 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        callback.onResult(errCode, errInfo, data);
    }
}
