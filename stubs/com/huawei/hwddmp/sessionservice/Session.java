// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.Session (one end of a soft bus
// session). In this in-process bus a message sent on one end reaches the other end's listener.
package com.huawei.hwddmp.sessionservice;

import android.os.Process;

public class Session {
    final String peerDeviceId;

    final int channelId;

    Session peer;

    ISessionListener peerListener;

    Session(String peerDeviceId, int channelId) {
        this.peerDeviceId = peerDeviceId;
        this.channelId = channelId;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public int getPeerUid() {
        return Process.myUid();
    }

    public int getChannelId() {
        return channelId;
    }

    public String getMyIp() {
        return "127.0.0.1";
    }

    public String getPeerIp() {
        return "127.0.0.1";
    }

    public int sendMessage(byte[] bytes) {
        if (peerListener == null) {
            return -1;
        }
        peerListener.onMessageReceived(peer, bytes);
        return 0;
    }

    public int sendBytes(byte[] data) {
        if (peerListener == null) {
            return -1;
        }
        peerListener.onBytesReceived(peer, data);
        return 0;
    }
}
