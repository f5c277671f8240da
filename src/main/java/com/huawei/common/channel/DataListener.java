package com.huawei.common.channel;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * DataListener
 * 
 * 
 */
public interface DataListener {
    /**
     * onDataReceived
     *
     * @param device device
     * @param data   data
     */
    void onDataReceived(InnerDMSDPDevice device, byte[] data);
}
