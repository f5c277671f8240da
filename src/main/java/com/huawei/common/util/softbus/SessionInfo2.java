package com.huawei.common.util.softbus;

public final class SessionInfo2 {
    /**
     * Peer device id.
     */
    public String peerDeviceId;
    /**
     * My ip address.
     */
    public String myIp;
    /**
     * Peer ip address.
     */
    public String peerIp;
    /**
     * error code.
     */
    public int errorCode;

    public SessionInfo2(String peerDeviceId) {
        this.peerDeviceId = peerDeviceId;
    }
}
