/*
 * Deserializes an ICommCallback reply payload into a DeviceHistoryListEntity and passes it to
 * callback with the original code and message.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.DeviceHistoryListEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$45
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    // A null or empty payload skips parsing and yields a null entity, so callers must handle null
    // even when the code shows success.
    DeviceHistoryListEntity historyEntity = TextUtils.isEmpty(data) ? null
        : JsonUtils.fromJson(data, DeviceHistoryListEntity.class);
    callback.onResult(errCode, errInfo, historyEntity);
  }
}
