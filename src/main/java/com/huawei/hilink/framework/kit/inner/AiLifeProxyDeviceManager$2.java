package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AiLifeProxyDeviceManager$2
  extends LargeClientCallback
{
  public ResultCallback callback;
  
  @Override
  public final void onResult(int paramInt, String paramString1, String paramString2)
  {
    // Passes the raw payload string through unparsed, together with the code and message.
    callback.onResult(paramInt, paramString1, paramString2);
  }
}
