/*
 * Reports each ICommCallback reply's code and message to statusCallback.onError, ignoring cmd and
 * data. The proxy and statusCallback references are supplied once through the constructor.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ErrorCallback;

public class AiLifeProxyDeviceManager$6
  extends ICommCallback.Stub
{
  public final AiLifeDeviceProxy proxy;
  public final ErrorCallback statusCallback;
  
  public AiLifeProxyDeviceManager$6(AiLifeDeviceProxy proxy, ErrorCallback statusCallback)
  {
    this.proxy = proxy;
    this.statusCallback = statusCallback;
  }
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    statusCallback.onError(errCode, errInfo);
  }
}
