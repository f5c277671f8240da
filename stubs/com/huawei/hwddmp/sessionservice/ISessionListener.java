// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.ISessionListener (session
// server callbacks).
package com.huawei.hwddmp.sessionservice;

public interface ISessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] data);

    boolean onDataAvailable(Session session, int size);

    void onMessageReceived(Session session, byte[] data);
}
