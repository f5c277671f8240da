package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.subsystem.SubsystemItem;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxySubsystemManager$1 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String str, int i, String str2, String str3) {
        // The payload is parsed as a JSON list of SubsystemItem before being passed on with code
        // and message.
        callback.onResult(i, str2, JsonUtils.listFromJson(str3, SubsystemItem.class));
    }
}
