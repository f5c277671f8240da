package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.utils.RuleParser;

public class AiLifeProxyDeviceManager$12
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // The payload goes through RuleParser, not JsonUtils, before it reaches the caller.
    callback.onResult(paramInt, paramString2, RuleParser.parseRule(paramString3));
  }
}
