/*
 * Maps a LargeClientCallback result to a list of MemberDeviceEntity objects through
 * JsonUtils.listFromJson. It passes that list to callback with the code and message as received.
 */
package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.MemberDeviceEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$19
  extends LargeClientCallback
{
  public ResultCallback callback;
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    callback.onResult(errCode, errInfo, JsonUtils.listFromJson(data, MemberDeviceEntity.class));
  }
}
