/*
 * Passes a LargeClientCallback result straight to callback with its raw string payload, code and
 * message, doing no parsing.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$2
  extends LargeClientCallback
{
  public ResultCallback callback;
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, data);
  }
}
