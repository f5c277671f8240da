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
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    // Parses the payload into a PlaceholderE without checking the code first, so failure
    // responses are parsed too.
    callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, PlaceholderE.class));
  }
}
