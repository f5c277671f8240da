/*
 * Forwards an ICommCallback reply to callback as a raw string with its code and message. The proxy
 * and callback are fixed as final fields by the constructor.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$5
  extends ICommCallback.Stub
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  public AiLifeProxyDeviceManager$5(AiLifeDeviceProxy proxy, ResultCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, data);
  }
}
