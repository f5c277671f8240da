package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$5
  extends ICommCallback.Stub
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  /**
   * The proxy and the callback are both final, so they are fixed at construction.
   */
  public AiLifeProxyDeviceManager$5(AiLifeDeviceProxy paramAiLifeDeviceProxy, ResultCallback paramResultCallback)
  {
    proxy = paramAiLifeDeviceProxy;
    callback = paramResultCallback;
  }
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Forwards the code, message and raw payload string with no parsing.
    callback.onResult(paramInt, paramString2, paramString3);
  }
}
