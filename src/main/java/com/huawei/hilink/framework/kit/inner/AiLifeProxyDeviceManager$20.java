/*
 * Extracts the first RoomEntity from a JSON list payload and reports it to callback, replacing the
 * outcome with its own failure when no room is found.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.RoomEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

import java.util.List;

public class AiLifeProxyDeviceManager$20
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    if (!TextUtils.isEmpty(data))
    {
      List roomList = JsonUtils.listFromJson(data, RoomEntity.class);
      // A payload that parses to no rooms overrides the incoming code with -1, even on a
      // successful reply.
      if ((roomList != null) && (!roomList.isEmpty()))
      {
        callback.onResult(errCode, errInfo, (RoomEntity)roomList.get(0));
        return;
      }
      callback.onResult(-1, "no room info", null);
      return;
    }
    // Empty data keeps the incoming code and message with a null room.
    callback.onResult(errCode, errInfo, null);
  }
}
