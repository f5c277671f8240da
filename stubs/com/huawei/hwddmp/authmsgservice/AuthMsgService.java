// Stand-in for the soft bus SDK's auth-message service (com.huawei.hwddmp.authmsgservice): one
// instance per package and bus name, keeping its listeners. The auth channels run over the soft
// bus to a peer device; no soft bus link exists here, so opening a channel fails (-1) and
// nothing is sent.
package com.huawei.hwddmp.authmsgservice;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthMsgService {
    private static final Map<String, AuthMsgService> INSTANCES = new ConcurrentHashMap<>();

    private final List<IAuthMsgListener> listeners = new CopyOnWriteArrayList<>();

    public static AuthMsgService getInstance(String packageName, String busName) {
        return INSTANCES.computeIfAbsent(packageName + "#" + busName, key -> new AuthMsgService());
    }

    public int addListener(IAuthMsgListener listener) {
        if (listener == null) {
            return -1;
        }
        listeners.add(listener);
        return 0;
    }

    public long openChannel(JSONObject authInfo, String requestId) {
        return -1;
    }

    public void closeChannel(long channelId) {
    }

    public int sendMsg(long channelId, byte[] data) {
        return -1;
    }
}
