/*
 * Builds a RuleEntity from the raw reply payload with RuleParser.parseRule. It forwards that
 * entity to callback with the code and message as received, without first checking for failure.
 */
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
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    RuleEntity ruleEntity = RuleParser.parseRule(data);
    callback.onResult(errCode, errInfo, ruleEntity);
  }
}
