/*
 * Converts a LargeClientCallback result into a list of HomeInfoEntity objects with
 * JsonUtils.listFromJson and forwards it to callback unchanged in code and message.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HomeInfoEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$28
  extends LargeClientCallback
{
  /**
   * Both references are final and supplied through the constructor, unlike the sibling callbacks
   * whose field is assigned after creation.
   */
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  public AiLifeProxyDeviceManager$28(AiLifeDeviceProxy proxy, ResultCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, JsonUtils.listFromJson(data, HomeInfoEntity.class));
  }
}
