/*
 * Builds DevEventInfo records, serializes them with fastjson, and passes each JSON string to
 * UtilAgent.getNetworkInterfaceByName. sendDevicePolicy picks a branch from the device feature
 * checks: TV-player devices send nothing, low-power devices send the policy from PadPolicyBuilder,
 * and all others also send nothing. sendHwTvDevicePolicy always sends two events in order: event
 * 3, then event 6.
 */
package com.huawei.dmsdpdevice.audio.policy;

import com.alibaba.fastjson.JSON;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.event.DevEventInfo;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

/**
 * DevicePolicy
 */
public final class DevicePolicy {
    /**
     * send DevicePolicy
     *
     * @param audioType the audio type
     */
    public static void sendDevicePolicy(int audioType) {
        DmsdpLog.logInfo("DevicePolicy", "begin to send DevicePolicy");
        // This check comes first, so a device that is also low-power still sends nothing.
        if (UtilAgent.isTvPlayerSupported()) {
            // nothing is sent for this device type
            return;
        } else if (UtilAgent.isLowPowerEnabled()) {
            sendPadDevicePolicy(audioType);
        }
    }

    private static void sendPadDevicePolicy(int audioType) {
        DmsdpLog.logInfo("DevicePolicy", "current device is pad，sendPadDevicePolicy"
                + ",audioType:" + audioType);
        new PadPolicyBuilder();
        // The builder's JSON string is passed on unchanged.
        UtilAgent.getNetworkInterfaceByName(PadPolicyBuilder.buildAudioPolicy(audioType));
    }

    /**
     * sendHwTvDevicePolicy
     */
    public static void sendHwTvDevicePolicy() {
        DmsdpLog.logInfo("DevicePolicy", "current device is HwTv, sendHwTvDevicePolicy"
                + ",audioType:0");
        new HwTvPolicy();

        DevEventInfo devEventInfo = new DevEventInfo();
        devEventInfo.setEvent(3);
        int samplerate = 300;
        // The value is the decimal string "300".
        devEventInfo.setValue(String.valueOf(samplerate));
        String policyInfo = JSON.toJSONString(devEventInfo);
        UtilAgent.getNetworkInterfaceByName(policyInfo);

        DevEventInfo devEventInfoAAudio = new DevEventInfo();
        devEventInfoAAudio.setEvent(6);
        StringBuilder strbuilderAAudio = new StringBuilder();
        int bitWidth = 100;
        int dataSiz = 320;
        // Builds the string "dmsdp_dynamic_audio_sync=100,320;".
        strbuilderAAudio.append("dmsdp_dynamic_audio_sync=").append(bitWidth).append(",")
                .append(dataSiz).append(";");
        devEventInfoAAudio.setValue(strbuilderAAudio.toString());
        String policyStrAAudio = JSON.toJSONString(devEventInfoAAudio);
        // Sent after the event 3 record, so the two events always go out in this order.
        UtilAgent.getNetworkInterfaceByName(policyStrAAudio);
    }

}
