// Stand-in for the soft bus SDK's auth-message service (com.huawei.hwddmp.authmsgservice): one
// instance per package and bus name, keeping its listeners. This bus runs in one process: a
// channel opened on a bus name reaches the instance that another package registered listeners on
// under the same bus name (the peer end), and both ends see the other as node "local". The
// opening end hears of the open after openChannel has returned. With no such peer, opening fails
// (-1) and nothing is sent.
package com.huawei.hwddmp.authmsgservice;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AuthMsgService {
    private static final Map<String, AuthMsgService> INSTANCES = new ConcurrentHashMap<>();

    private static final Map<Long, AuthMsgService[]> CHANNELS = new ConcurrentHashMap<>();

    private static final AtomicLong CHANNEL_IDS = new AtomicLong();

    private final String busName;

    private final List<IAuthMsgListener> listeners = new CopyOnWriteArrayList<>();

    private AuthMsgService(String busName) {
        this.busName = busName;
    }

    public static AuthMsgService getInstance(String packageName, String busName) {
        return INSTANCES.computeIfAbsent(packageName + "#" + busName, key -> new AuthMsgService(busName));
    }

    public int addListener(IAuthMsgListener listener) {
        if (listener == null) {
            return -1;
        }
        listeners.add(listener);
        return 0;
    }

    public long openChannel(JSONObject authInfo, String requestId) {
        AuthMsgService peer = INSTANCES.values().stream()
            .filter(s -> s != this && s.busName.equals(busName) && !s.listeners.isEmpty())
            .findFirst().orElse(null);
        if (peer == null) {
            return -1;
        }
        long channelId = CHANNEL_IDS.incrementAndGet();
        CHANNELS.put(channelId, new AuthMsgService[] {this, peer});
        peer.listeners.forEach(l -> l.onChannelOpened(channelId, requestId, "local", true));
        new Handler(Looper.getMainLooper()).post(
            () -> listeners.forEach(l -> l.onChannelOpened(channelId, requestId, "local", false)));
        return channelId;
    }

    public void closeChannel(long channelId) {
        AuthMsgService[] ends = CHANNELS.remove(channelId);
        if (ends != null) {
            (ends[0] == this ? ends[1] : ends[0]).listeners.forEach(l -> l.onChannelClosed(channelId, ""));
        }
    }

    public int sendMsg(long channelId, byte[] data) {
        AuthMsgService[] ends = CHANNELS.get(channelId);
        if (ends == null) {
            return -1;
        }
        (ends[0] == this ? ends[1] : ends[0]).listeners.forEach(l -> l.onMsgReceived(channelId, data));
        return 0;
    }
}
