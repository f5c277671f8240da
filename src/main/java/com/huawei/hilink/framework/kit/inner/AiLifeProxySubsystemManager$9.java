package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxySubsystemManager$9 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String str, int i, String str2, String str3) {
        // Forwards code, message and payload unchanged; the first string is ignored.
        callback.onResult(i, str2, str3);
    }
}
