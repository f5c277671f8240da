/*
 * Converts a LargeClientCallback result into a list of HiLinkDeviceEntity objects for callback.
 * Both references are fixed at construction.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$30
  extends LargeClientCallback
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  public AiLifeProxyDeviceManager$30(AiLifeDeviceProxy proxy, ResultCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    // Any nonzero code skips parsing and reports a null result with the original code and message.
    if (errCode != 0)
    {
      callback.onResult(errCode, errInfo, null);
      return;
    }
    callback.onResult(errCode, errInfo, JsonUtils.listFromJson(data, HiLinkDeviceEntity.class));
  }
}
