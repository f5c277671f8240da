package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.rule.RuleEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$11
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Parses the payload as a RuleEntity through JsonUtils, not RuleParser, and forwards it with
    // the code and message.
    callback.onResult(paramInt, paramString2, (RuleEntity)JsonUtils.fromJson(paramString3, RuleEntity.class));
  }
}
