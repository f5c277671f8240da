/*
 * Binder callback that parses data into a BaseEntity with JsonUtils.fromJson and passes that
 * object, along with errCode and errInfo, to the ResultCallback in its field. Whatever fromJson
 * returns for data it cannot parse is passed on as it is.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.BaseEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyNetConfigManager$10 extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        this.callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, BaseEntity.class));
    }
}
