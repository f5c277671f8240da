// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.ISessionListener (events of
// the sessions of a session server).
package com.huawei.hwddmp.sessionservice;

public interface ISessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] bytes);

    boolean onDataAvailable(Session session, int size);

    void onMessageReceived(Session session, byte[] bytes);
}
