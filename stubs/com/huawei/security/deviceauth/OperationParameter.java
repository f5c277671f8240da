// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
package com.huawei.security.deviceauth;

public class OperationParameter {
    final String sessionId;
    String serviceType;
    HwDevAuthCallback callbackHandler;
    byte[] selfId;
    int selfType;

    public OperationParameter(String sessionId) {
        this.sessionId = sessionId;
    }

    public OperationParameter(SessionInfo sessionInfo) {
        this.sessionId = sessionInfo.sessionId;
        this.serviceType = sessionInfo.serviceType;
        this.selfId = sessionInfo.selfId;
        this.selfType = sessionInfo.selfType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setCallbackHandler(HwDevAuthCallback callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public void setSelfId(byte[] selfId) {
        this.selfId = selfId;
    }

    public void setSelfType(int selfType) {
        this.selfType = selfType;
    }
}
