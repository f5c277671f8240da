/*
 * Binder callback that passes errCode, errInfo and data unchanged to the ResultCallback in its
 * public field and drops cmd. The field is dereferenced without a check, so it must be set before
 * a message arrives.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyBiManager$1 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        this.callback.onResult(errCode, errInfo, data);
    }
}
