/*
 * Forwards an ICommCallback reply to callback with its raw string payload, code and message, doing
 * no parsing.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$38
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, data);
  }
}
