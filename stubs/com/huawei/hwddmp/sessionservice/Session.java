// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.Session (one end of a soft bus
// session). Here both ends live in this process: what one end sends reaches the other end's
// session listener.
package com.huawei.hwddmp.sessionservice;

public class Session {
    private static final String LOCAL_IP = "127.0.0.1";

    private final String peerDeviceId;

    private final int channelId;

    private final int peerUid;

    Session peer;

    ISessionListener listener;

    boolean isClosed;

    Session(String peerDeviceId, int channelId, int peerUid, ISessionListener listener) {
        this.peerDeviceId = peerDeviceId;
        this.channelId = channelId;
        this.peerUid = peerUid;
        this.listener = listener;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public int getPeerUid() {
        return peerUid;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getMyIp() {
        return LOCAL_IP;
    }

    public String getPeerIp() {
        return LOCAL_IP;
    }

    public int sendMessage(byte[] data) {
        if (isClosed || peer == null || peer.listener == null || data == null) {
            return -1;
        }
        peer.listener.onMessageReceived(peer, data);
        return 0;
    }

    public int sendBytes(byte[] data) {
        if (isClosed || peer == null || peer.listener == null || data == null) {
            return -1;
        }
        peer.listener.onBytesReceived(peer, data);
        return 0;
    }
}
