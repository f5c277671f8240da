package com.huawei.hilink.framework.kit.inner;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.MemberInfo;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public class AiLifeProxyDeviceManager$24
  extends ICommCallback.Stub
{
  public ResultCallback callback;
  
  @Override
  public final void onCommMessage(String paramString1, int paramInt, String paramString2, String paramString3)
  {
    // Parses the payload into a MemberInfo and forwards it with the code, without checking the
    // code first.
    callback.onResult(paramInt, paramString2, (MemberInfo)JsonUtils.fromJson(paramString3, MemberInfo.class));
  }
}
