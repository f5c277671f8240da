/*
 * Turns a LargeClientCallback result into a list of RuleEntity objects built by RuleParser. It
 * delivers that list to callback with the original error code and message.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.rule.RuleEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;
import com.huawei.hilink.framework.kit.utils.RuleParser;

import java.util.ArrayList;
import java.util.List;

public class AiLifeProxyDeviceManager$10
  extends LargeClientCallback
{
  public ResultCallback callback;
  
  @Override
  public final void onResult(int errCode, String errInfo, String data)
  {
    // A nonzero code short-circuits with a null result, so success always yields a list, possibly
    // empty.
    if (errCode != 0)
    {
      callback.onResult(errCode, errInfo, null);
      return;
    }
    // The payload is a JSON list of strings, each parsed into a rule; blank or unparsable entries are skipped
    List<RuleEntity> ruleList = new ArrayList<>(10);
    // A null or empty payload on success gives an empty list rather than null; for example, data
    // "" with code 0 delivers zero rules.
    if (!TextUtils.isEmpty(data))
    {
      List<String> ruleStrings = JsonUtils.listFromJson(data, String.class);
      // A null list from listFromJson is treated like an empty one.
      if (ruleStrings != null)
      {
        for (String ruleString : ruleStrings)
        {
          if (!TextUtils.isEmpty(ruleString))
          {
            RuleEntity ruleEntity = RuleParser.parseRule(ruleString);
            if (ruleEntity != null) {
              ruleList.add(ruleEntity);
            }
          }
        }
      }
    }
    callback.onResult(errCode, errInfo, ruleList);
  }
}
