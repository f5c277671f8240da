/*
 * Deserializes the reply payload as one RoomEntity through JsonUtils.fromJson. It forwards that
 * entity to callback with the unchanged code and message, without checking whether the call
 * succeeded.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.RoomEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$21
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    RoomEntity roomEntity = JsonUtils.fromJson(data, RoomEntity.class);
    callback.onResult(errCode, errInfo, roomEntity);
  }
}
