/*
 * Turns an ICommCallback reply payload into a list of strings for callback, keeping the code and
 * message as received.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.utils.JsonUtils;
import com.huawei.hilink.framework.kit.utils.Lists;

import java.util.List;

public class AiLifeProxyDeviceManager$44
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    // A null or empty payload becomes Lists.newEmptyList() without any JSON parse being attempted.
    List stringList = TextUtils.isEmpty(data) ? Lists.newEmptyList()
        : JsonUtils.listFromJson(data, String.class);
    callback.onResult(errCode, errInfo, stringList);
  }
}
