// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// The session an auth operation runs in: its id, service type and the two parties.
package com.huawei.security.deviceauth;

public class SessionInfo {
    final String sessionId;

    final String serviceType;

    final byte[] selfId;

    final int selfType;

    byte[] peerId;

    final int peerType;

    final Object extra;

    public SessionInfo(String sessionId, String serviceType, byte[] selfId, int selfType, byte[] peerId,
        int peerType, Object extra) {
        this.sessionId = sessionId;
        this.serviceType = serviceType;
        this.selfId = selfId;
        this.selfType = selfType;
        this.peerId = peerId;
        this.peerType = peerType;
        this.extra = extra;
    }

    public String getSessionId() {
        return sessionId;
    }

    public byte[] getSelfId() {
        return selfId;
    }

    public byte[] getPeerId() {
        return peerId;
    }

    public void setPeerId(byte[] peerId) {
        this.peerId = peerId;
    }
}
