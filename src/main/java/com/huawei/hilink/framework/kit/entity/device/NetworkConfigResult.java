/*
 * Carries a network configuration result, an IP address and a broadcast flag, mapped to JSON by
 * fastjson.
 */
package com.huawei.hilink.framework.kit.entity.device;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

/**
 * Network Configuration Result.
 */
public class NetworkConfigResult {
    /**
     * IP Address
     **/
    @JSONField(name = "ipAddress")
    public String mIpAddress;

    /**
     * Is Broadcast Enable, if broadcast enables ? true : false
     **/
    @JSONField(name = "broadcastEnable")
    public boolean mIsBroadcastEnable;

    /**
     * Both constructors end here, so a new instance always starts with broadcast disabled. The
     * public no-argument constructor passes an empty IP, which stays until deserialization fills
     * ipAddress.
     */
    private NetworkConfigResult(String ipAddress) {
        this.mIpAddress = ipAddress;
        this.mIsBroadcastEnable = false;
    }

    /**
     * Default Constructor
     */
    public NetworkConfigResult() {
        this("");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("NetworkConfigResult {");
        // The IP is masked before logging, and the boolean is printed inside quotes.
        sb.append("mIpAddress = '").append(MaskUtils.maskSensitive(mIpAddress)).append('\'').append(", ");
        sb.append("mIsBroadcastEnable = '").append(mIsBroadcastEnable).append('\'').append('}');
        return sb.toString();
    }
}
