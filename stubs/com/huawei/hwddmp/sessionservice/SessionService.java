// Stand-in for the soft bus SDK's com.huawei.hwddmp.sessionservice.SessionService (session
// servers and sessions). Session servers are kept by name in this process; openSession joins the
// caller's server to the named peer server in this process.
package com.huawei.hwddmp.sessionservice;

import android.os.Process;

import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.util.HashMap;
import java.util.Map;

public class SessionService {
    private static final int ERROR_NO_SERVER = -1;

    private static final Map<String, ISessionListener> SERVERS = new HashMap<>();

    private static int nextChannelId = 1;

    private static int lastError = 0;

    public static synchronized int createSessionServer(String packageName, String sessionName,
            ISessionListener listener) {
        SERVERS.put(sessionName, listener);
        return 0;
    }

    public static synchronized int removeSessionServer(String packageName, String sessionName) {
        return SERVERS.remove(sessionName) == null ? ERROR_NO_SERVER : 0;
    }

    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        Session mine;
        Session theirs;
        synchronized (SessionService.class) {
            ISessionListener myListener = SERVERS.get(mySessionName);
            ISessionListener peerListener = SERVERS.get(peerSessionName);
            if (myListener == null || peerListener == null) {
                lastError = ERROR_NO_SERVER;
                return null;
            }
            int channelId = nextChannelId++;
            mine = new Session(peerDeviceId, channelId, Process.myUid(), myListener);
            theirs = new Session(peerDeviceId, channelId, Process.myUid(), peerListener);
            mine.peer = theirs;
            theirs.peer = mine;
            lastError = 0;
        }
        theirs.listener.onSessionOpened(theirs);
        mine.listener.onSessionOpened(mine);
        return mine;
    }

    public static int closeSession(Session session) {
        if (session == null || session.isClosed) {
            return ERROR_NO_SERVER;
        }
        session.isClosed = true;
        Session peer = session.peer;
        if (peer != null && !peer.isClosed) {
            peer.isClosed = true;
            peer.listener.onSessionClosed(peer);
        }
        return 0;
    }

    public static synchronized int getErrorCodeEx() {
        return lastError;
    }
}
