/*
 * Routes one service message by its error code and parses the data payload for the codes that
 * carry one. Code 648011 reads mac, status and newStatus from a JSON object, 648012 reads mtu and
 * status, and 648013 reads the data as a decimal integer. Any other code returns at once.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public final class AiLifeEventDispatcher {
    public static AiLifeEventDispatcher instance = new AiLifeEventDispatcher();

    public static void dispatch(int errCode, String errInfo, String data) {
        switch (errCode) {
            case 648011:
                // For both JSON codes, empty data skips parsing, and data that
                // JsonUtils.parseObject turns into null ends the call before any field is read.
                if (!TextUtils.isEmpty(data)) {
                    JSONObject payloadJson = JsonUtils.parseObject(data);
                    if (payloadJson == null) {
                        return;
                    }
                    payloadJson.getString("mac");
                    JsonUtils.getInteger(payloadJson, "status").intValue();
                    JsonUtils.getInteger(payloadJson, "newStatus").intValue();
                }
                break;
            case 648012:
                if (!TextUtils.isEmpty(data)) {
                    JSONObject payloadJson = JsonUtils.parseObject(data);
                    if (payloadJson == null) {
                        return;
                    }
                    JsonUtils.getInteger(payloadJson, "mtu").intValue();
                    JsonUtils.getInteger(payloadJson, "status").intValue();
                    return;
                }
                break;
            case 648013:
                try {
                    // A null or non-numeric data string makes parseInt throw
                    // NumberFormatException, which is caught, so this case never throws for bad
                    // input.
                    Integer.parseInt(data);
                    return;
                } catch (NumberFormatException e) {
                    return;
                }
            default:
                return;
        }
    }
}
