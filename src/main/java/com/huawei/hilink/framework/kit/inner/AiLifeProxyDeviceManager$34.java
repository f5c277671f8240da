/*
 * Parses an ICommCallback reply payload as a single HiLinkDeviceEntity via JsonUtils. It hands the
 * result to callback with the code and message passed through unchanged.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$34
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, JsonUtils.fromJson(data, HiLinkDeviceEntity.class));
  }
}
