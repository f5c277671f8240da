package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HomeInfoEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$28
  extends LargeClientCallback
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  /**
   * The proxy and the callback are both final, so they are fixed at construction.
   */
  public AiLifeProxyDeviceManager$28(AiLifeDeviceProxy paramAiLifeDeviceProxy, ResultCallback paramResultCallback)
  {
    proxy = paramAiLifeDeviceProxy;
    callback = paramResultCallback;
  }
  
  @Override
  public final void onResult(int paramInt, String paramString1, String paramString2)
  {
    // Parses a HomeInfoEntity list whatever the code, with no empty-payload guard.
    callback.onResult(paramInt, paramString1, JsonUtils.listFromJson(paramString2, HomeInfoEntity.class));
  }
}
