/*
 * Adapts an ICommCallback reply for a ResultCallback by deserializing the payload as a single
 * RuleEntity with JsonUtils. It forwards the code and message as received, whatever the code is.
 */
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
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, RuleEntity.class));
  }
}
