/*
 * Binder callback that forwards errCode, errInfo and data to its ResultCallback field and drops
 * cmd. The field must be assigned before the first message.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyNetConfigManager$6 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        this.callback.onResult(errCode, errInfo, data);
    }
}
