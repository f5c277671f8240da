/*
 * Forwards an ICommCallback reply to callback, building the result with RuleParser.parseRule on
 * the raw payload rather than plain JSON binding.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.utils.RuleParser;

public class AiLifeProxyDeviceManager$12
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, RuleParser.parseRule(data));
  }
}
