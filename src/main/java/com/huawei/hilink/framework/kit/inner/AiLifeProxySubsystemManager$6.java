package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.subsystem.SubsystemInfo;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxySubsystemManager$6 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String str, int i, String str2, String str3) {
        // The payload is parsed as a single SubsystemInfo JSON object; the first string is
        // ignored.
        callback.onResult(i, str2, (SubsystemInfo) JsonUtils.fromJson(str3, SubsystemInfo.class));
    }
}
