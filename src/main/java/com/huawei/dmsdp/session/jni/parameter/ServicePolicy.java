package com.huawei.dmsdp.session.jni.parameter;

/**
 * Service级别的服务策略
 */
public class ServicePolicy {
    /**
     * 服务类型
     */
    private int serviceType;

    /**
     * multiTrans
     */
    private int multiTrans;

    /**
     * getServiceType
     *
     * @return serviceType
     */
    public int getServiceType() {
        // There is no constructor, so serviceType and multiTrans are 0 until they are set.
        return serviceType;
    }

    /**
     * getMultiTrans
     *
     * @return multiTrans
     */
    public int getMultiTrans() {
        return multiTrans;
    }

    /**
     * setServiceType
     *
     * @param serviceType serviceType
     */
    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * setMultiTrans
     *
     * @param multiTrans multiTrans
     */
    public void setMultiTrans(int multiTrans) {
        this.multiTrans = multiTrans;
    }
}
