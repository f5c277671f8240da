package com.huawei.dmsdp.capability;

/**
 * 回调类
 * 各个能力就绪后，通过该回调告知DMSDP Service该设备已准备就绪
 */
public interface CapabilityCallback {
    /**
     * 能力准备就绪
     */
    void onReady();

    /**
     * 能力开启失败
     */
    void onFailure();
}
