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
  public final void onResult(int paramInt, String paramString1, String paramString2)
  {
    // An empty or null payload gives an empty list without parsing. Any code, non-zero included,
    // is forwarded unchanged, unlike the rule-list callback.
    List localList = TextUtils.isEmpty(paramString2) ? Lists.newEmptyList()
        : JsonUtils.listFromJson(paramString2, SimpleEntity.class);
    callback.onResult(paramInt, paramString1, localList);
  }
}
