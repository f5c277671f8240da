package com.huawei.common.channel;

import com.huawei.common.domain.InnerDMSDPDevice;

import java.util.Map;

/**
 * Channel
 * 
 */
public interface Channel {
    /**
     * channel connect
     *
     * @param device device
     * @return int
     */
    int connect(InnerDMSDPDevice device);

    /**
     * channel disconnect
     *
     * @param device device
     * @return int
     */
    int disconnect(InnerDMSDPDevice device);

    /**
     * write data
     *
     * @param device device
     * @param module moduleid
     * @param data   written data
     * @return int
     */
    int write(InnerDMSDPDevice device, int module, byte[] data);

    /**
     * get type
     *
     * @return type
     */
    int getType();

    /**
     * get host ip
     *
     * @return host ip
     */
    String getHostIp();

    /**
     * update params
     *
     * @param device device
     * @param params parameter
     * @return result
     */
    int updateParams(InnerDMSDPDevice device, Map params);
}
