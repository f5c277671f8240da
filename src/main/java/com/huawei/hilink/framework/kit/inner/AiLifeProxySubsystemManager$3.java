package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.subsystem.SubsystemItem;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxySubsystemManager$3 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String str, int i, String str2, String str3) {
        // The payload is parsed as a single SubsystemItem JSON object; the first string is
        // ignored.
        callback.onResult(i, str2, (SubsystemItem) JsonUtils.fromJson(str3, SubsystemItem.class));
    }
}
