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
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    if (!TextUtils.isEmpty(paramString3))
    {
      List localList = JsonUtils.listFromJson(paramString3, RoomEntity.class);
      // A non-empty payload with no list entries becomes code -1 with "no room info", replacing
      // the service code.
      if ((localList != null) && (!localList.isEmpty()))
      {
        // Only the first room is returned, and any further entries are ignored.
        callback.onResult(paramInt, paramString2, (RoomEntity)localList.get(0));
        return;
      }
      callback.onResult(-1, "no room info", null);
      return;
    }
    // An empty or null payload forwards the service code with a null room.
    callback.onResult(paramInt, paramString2, null);
  }
}
