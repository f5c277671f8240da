/*
 * Binder reply callback that decodes the data string as a single SubsystemItem with
 * JsonUtils.fromJson and passes it, with the error code and text, to callback.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.subsystem.SubsystemItem;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxySubsystemManager$3 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, SubsystemItem.class));
    }
}
