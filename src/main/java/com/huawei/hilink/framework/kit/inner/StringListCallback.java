/*
 * Adapts an ICommCallback reply into a list of strings parsed by JsonUtils.listFromJson. It
 * delivers that list to callback with the original code and message, and both references are fixed
 * at construction.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.utils.JsonUtils;
import com.huawei.hilink.framework.kit.utils.Lists;

import java.util.List;

public class StringListCallback
  extends ICommCallback.Stub
{
  public final AiLifeDeviceProxy proxy;
  public final ResultCallback callback;
  
  public StringListCallback(AiLifeDeviceProxy proxy, ResultCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public final void onCommMessage(String cmd, int errCode, String errInfo, String data)
  {
    // A null or empty payload becomes Lists.newEmptyList() instead of being parsed; for example,
    // data "" with code 0 delivers an empty list.
    List stringList = TextUtils.isEmpty(data) ? Lists.newEmptyList()
        : JsonUtils.listFromJson(data, String.class);
    callback.onResult(errCode, errInfo, stringList);
  }
}
