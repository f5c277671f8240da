// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
package com.huawei.security.deviceauth;

public interface HwDevAuthCallback {
    void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] returnData);

    boolean onDataTransmit(String sessionId, byte[] data);

    void onSessionKeyReturned(String sessionId, byte[] sessionKey);

    ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode);
}
