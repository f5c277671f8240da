/*
 * Serializes event 3 with fastjson, setting its value by audioType.
 */
package com.huawei.dmsdpdevice.audio.policy;

import com.alibaba.fastjson.JSON;
import com.huawei.common.util.event.DevEventInfo;

/**
 * PadPolicyBuilder
 */
public final class PadPolicyBuilder {
    public static String buildAudioPolicy(int audioType) {
        int samplerate;
        // An audioType of 8 gives the value "250", and any other type gives "150".
        if (audioType == 8) {
            samplerate = 250;
        } else {
            samplerate = 150;
        }
        DevEventInfo devEventInfo = new DevEventInfo();
        devEventInfo.setEvent(3);
        devEventInfo.setValue(String.valueOf(samplerate));
        return JSON.toJSONString(devEventInfo);
    }
}
