/*
 * Binder callback that passes errCode, errInfo and data to the static
 * AiLifeEventDispatcher.dispatch, ignoring cmd and holding no state.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;

public class AiLifeProxyBleManager$1 extends ICommCallback.Stub {
    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        AiLifeEventDispatcher.dispatch(errCode, errInfo, data);
    }
}
