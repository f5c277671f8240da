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
    public static void dispatch(int i, String str, String str2) {
        switch (i) {
            // The payload is a JSON object holding mac, status and newStatus.
            case 648011:
                if (!TextUtils.isEmpty(str2)) {
                    JSONObject parseObject = JsonUtils.parseObject(str2);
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
                if (!TextUtils.isEmpty(str2)) {
                    JSONObject parseObject2 = JsonUtils.parseObject(str2);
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
                    Integer.parseInt(str2);
                    return;
                } catch (NumberFormatException e) {
                    return;
                }
            default:
                return;
        }
    }
}
