package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.rule.RuleEntity;
import com.huawei.hilink.framework.kit.utils.RuleParser;

public class AiLifeProxyDeviceManager$9
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Parses the payload with RuleParser without checking the code first, then forwards the result
    // with the code and message.
    RuleEntity localRuleEntity = RuleParser.parseRule(paramString3);
    callback.onResult(paramInt, paramString2, localRuleEntity);
  }
}
