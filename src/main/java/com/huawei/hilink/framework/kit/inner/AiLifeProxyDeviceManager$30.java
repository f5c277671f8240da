package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$30
  extends LargeClientCallback
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  public AiLifeProxyDeviceManager$30(AiLifeDeviceProxy paramAiLifeDeviceProxy, ResultCallback paramResultCallback)
  {
    proxy = paramAiLifeDeviceProxy;
    callback = paramResultCallback;
  }
  
  @Override
  public final void onResult(int paramInt, String paramString1, String paramString2)
  {
    // A non-zero code reports a null list and skips parsing the device payload.
    if (paramInt != 0)
    {
      callback.onResult(paramInt, paramString1, null);
      return;
    }
    // Only code 0 reaches the HiLinkDeviceEntity list parse.
    callback.onResult(paramInt, paramString1, JsonUtils.listFromJson(paramString2, HiLinkDeviceEntity.class));
  }
}
