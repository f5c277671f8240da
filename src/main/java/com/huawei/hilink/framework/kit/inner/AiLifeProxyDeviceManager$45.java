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
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // An empty or null payload yields a null entity without calling the parser. The code is
    // forwarded unchanged either way.
    DeviceHistoryListEntity localEntity = TextUtils.isEmpty(paramString3) ? null
        : (DeviceHistoryListEntity)JsonUtils.fromJson(paramString3, DeviceHistoryListEntity.class);
    callback.onResult(paramInt, paramString2, localEntity);
  }
}
