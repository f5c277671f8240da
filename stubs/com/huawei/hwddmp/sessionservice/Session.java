// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.Session (one end of a soft bus
// session). In this in-process bus a message sent on one end reaches the other end's listener on
// the bus's own thread, as from another device: the sender's thread never runs the other side.
package com.huawei.hwddmp.sessionservice;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Session {
    // one delivery thread keeps the messages of all sessions in the order sent
    private static final Executor BUS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "SoftBusSessions");
        thread.setDaemon(true);
        return thread;
    });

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
        ISessionListener listener = peerListener;
        BUS.execute(() -> listener.onMessageReceived(peer, bytes));
        return 0;
    }

    public int sendBytes(byte[] data) {
        if (peerListener == null) {
            return -1;
        }
        ISessionListener listener = peerListener;
        BUS.execute(() -> listener.onBytesReceived(peer, data));
        return 0;
    }
}
