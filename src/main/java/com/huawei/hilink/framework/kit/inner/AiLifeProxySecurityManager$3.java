/*
 * Binder callback that reports only errCode and errInfo to the ErrorCallback in its public field
 * and discards cmd and data. Set the field before use.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ErrorCallback;

public class AiLifeProxySecurityManager$3 extends ICommCallback.Stub {
    public ErrorCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        this.callback.onError(errCode, errInfo);
    }
}
