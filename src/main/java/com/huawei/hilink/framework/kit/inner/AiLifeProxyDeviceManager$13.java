/*
 * Converts a LargeClientCallback result into a list of SimpleEntity objects and hands it to
 * callback with the original code and message.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.SimpleEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;
import com.huawei.hilink.framework.kit.utils.Lists;

import java.util.List;

public class AiLifeProxyDeviceManager$13
  extends LargeClientCallback
{
  public ResultCallback callback;
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    // A null or empty payload yields Lists.newEmptyList() without any JSON parse being attempted.
    List simpleEntities = TextUtils.isEmpty(data) ? Lists.newEmptyList()
        : JsonUtils.listFromJson(data, SimpleEntity.class);
    callback.onResult(errCode, errInfo, simpleEntities);
  }
}
