// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.SessionService (session
// servers and sessions). This bus runs in one process: openSession reaches the session server of
// the peer name registered here, and both ends see the other as node "local".
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionService {
    private static final Map<String, ISessionListener> SERVERS = new ConcurrentHashMap<>();

    private static final AtomicInteger CHANNEL_IDS = new AtomicInteger();

    private static volatile int errorCode;

    public static int createSessionServer(String packageName, String sessionName, ISessionListener listener) {
        SERVERS.put(sessionName, listener);
        return 0;
    }

    public static int removeSessionServer(String packageName, String sessionName) {
        return SERVERS.remove(sessionName) == null ? -1 : 0;
    }

    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        ISessionListener mine = SERVERS.get(mySessionName);
        ISessionListener theirs = SERVERS.get(peerSessionName);
        if (theirs == null) {
            errorCode = -1;
            return null;
        }
        int channelId = CHANNEL_IDS.incrementAndGet();
        Session local = new Session(peerDeviceId, channelId);
        Session remote = new Session("local", channelId);
        local.peer = remote;
        local.peerListener = theirs;
        remote.peer = local;
        remote.peerListener = mine;
        theirs.onSessionOpened(remote);
        return local;
    }

    public static int closeSession(Session session) {
        if (session.peerListener != null) {
            session.peerListener.onSessionClosed(session.peer);
        }
        return 0;
    }

    public static int cancelSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        return 0;
    }

    public static int getErrorCodeEx() {
        return errorCode;
    }
}
