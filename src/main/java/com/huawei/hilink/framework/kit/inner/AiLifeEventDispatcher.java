package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hilink.framework.kit.utils.JsonUtils;

public final class AiLifeEventDispatcher {
    public static AiLifeEventDispatcher instance = new AiLifeEventDispatcher();

    /**
     * Reads payload fields by event code; other codes, empty payloads and unparsable JSON return
     * quietly.
     */
    public static void dispatch(int errCode, String errInfo, String data) {
        switch (errCode) {
            // The payload is a JSON object holding mac, status and newStatus.
            case 648011:
                if (!TextUtils.isEmpty(data)) {
                    JSONObject parseObject = JsonUtils.parseObject(data);
                    if (parseObject == null) {
                        return;
                    }
                    parseObject.getString("mac");
                    JsonUtils.getInteger(parseObject, "status").intValue();
                    JsonUtils.getInteger(parseObject, "newStatus").intValue();
                }
                break;
            // The payload is a JSON object holding mtu and status.
            case 648012:
                if (!TextUtils.isEmpty(data)) {
                    JSONObject parseObject2 = JsonUtils.parseObject(data);
                    if (parseObject2 == null) {
                        return;
                    }
                    JsonUtils.getInteger(parseObject2, "mtu").intValue();
                    JsonUtils.getInteger(parseObject2, "status").intValue();
                    return;
                }
                break;
            case 648013:
                try {
                    // The payload must be a decimal integer; a NumberFormatException is swallowed.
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
