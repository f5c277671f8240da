/*
 * Bridges an ICommCallback reply to a ResultCallback. It parses the string payload as a
 * MainHelpEntity with JsonUtils and passes the code and message on unchanged.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.MainHelpEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$1
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, MainHelpEntity.class));
  }
}
