package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.extra.PlaceholderE;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$17
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Parses the payload into a PlaceholderE without checking the code first, so failure
    // responses are parsed too.
    callback.onResult(paramInt, paramString2, (PlaceholderE)JsonUtils.fromJson(paramString3, PlaceholderE.class));
  }
}
