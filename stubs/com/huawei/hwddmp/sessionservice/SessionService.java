// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.SessionService (session
// servers and sessions). This bus runs in one process, where the source and the sink register
// servers of the same names: openSession reaches the server of the peer name that the other side
// registered (not the opener's, the one that last (re)created the opener's name), and both ends
// see the other as node "local". removeSessionServer names no side: a name that both sides serve
// keeps both servers (every removal in this code is followed by that side's re-creation, which
// replaces its own server).
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionService {
    // the servers of each name, the one (re)created last at the end
    private static final Map<String, List<ISessionListener>> SERVERS = new HashMap<>();

    private static final AtomicInteger CHANNEL_IDS = new AtomicInteger();

    private static volatile int errorCode;

    public static synchronized int createSessionServer(String packageName, String sessionName,
            ISessionListener listener) {
        List<ISessionListener> servers = SERVERS.computeIfAbsent(sessionName, name -> new ArrayList<>());
        servers.remove(listener);
        servers.add(listener);
        return 0;
    }

    public static synchronized int removeSessionServer(String packageName, String sessionName) {
        List<ISessionListener> servers = SERVERS.get(sessionName);
        if (servers == null) {
            return -1;
        }
        if (servers.size() == 1) {
            SERVERS.remove(sessionName);
        }
        return 0;
    }

    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        ISessionListener mine;
        ISessionListener theirs = null;
        synchronized (SessionService.class) {
            List<ISessionListener> own = SERVERS.getOrDefault(mySessionName, new ArrayList<>());
            mine = own.isEmpty() ? null : own.get(own.size() - 1);
            for (ISessionListener server : SERVERS.getOrDefault(peerSessionName, new ArrayList<>())) {
                if (server != mine) {
                    theirs = server;
                }
            }
        }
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
