/*
 * Relays only the error code and message of an ICommCallback reply to statusCallback.onError,
 * ignoring the cmd and data payload.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ErrorCallback;

public class AiLifeProxyDeviceManager$43
  extends ICommCallback.Stub
{
  public ErrorCallback statusCallback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    statusCallback.onError(errCode, errInfo);
  }
}
