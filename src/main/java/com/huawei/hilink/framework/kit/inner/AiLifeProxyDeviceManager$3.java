package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$3
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Forwards the code, message and raw payload string with no parsing.
    callback.onResult(paramInt, paramString2, paramString3);
  }
}
