// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyAdapter (client of the nearby
// service); here the adapter is handed out at once. Sockets are opened in process: a socket
// opened for a business reaches the listener registered for it, joined by a pair of pipes.
// Publishing keeps the listener; no radio scan runs here, so it finds no device.
package com.huawei.nearbysdk;

import android.content.Context;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NearbyAdapter {
    private static final int ERROR_NO_PEER = -1;

    private static final Map<Integer, SocketListener> LISTENERS = new ConcurrentHashMap<>();

    private static final Map<PublishListener, Integer> PUBLISHERS = new ConcurrentHashMap<>();

    public boolean publish(NearbyConfig.BusinessTypeEnum type, int businessId, int mode, PublishListener listener) {
        PUBLISHERS.put(listener, businessId);
        return true;
    }

    public boolean unPublish(PublishListener listener) {
        return PUBLISHERS.remove(listener) != null;
    }

    public static void createInstance(Context context, NearbyAdapterCallback callback) {
        callback.onAdapterGet(new NearbyAdapter());
    }

    public boolean registerSocketListener(NearbyConfig.BusinessTypeEnum type, int businessId,
        SocketListener listener) {
        LISTENERS.put(businessId, listener);
        return true;
    }

    public boolean unRegisterSocketListener(SocketListener listener) {
        return LISTENERS.values().remove(listener);
    }

    public boolean openNearbySocket(NearbyConfig.BusinessTypeEnum type, int channel, int businessId, String tag,
        NearbyDevice device, int timeoutMillis, CreateSocketListener callback) {
        SocketListener listener = LISTENERS.get(businessId);
        if (listener == null) {
            callback.onCreateFail(ERROR_NO_PEER);
            return false;
        }
        try {
            PipedInputStream clientIn = new PipedInputStream();
            PipedInputStream serverIn = new PipedInputStream();
            NearbySocket client = new NearbySocket(channel, device, clientIn, new PipedOutputStream(serverIn));
            NearbySocket server = new NearbySocket(channel, device, serverIn, new PipedOutputStream(clientIn));
            new Thread(() -> listener.onConnectRequest(new ChannelCreateRequest(server))).start();
            callback.onCreateSuccess(client);
            return true;
        } catch (IOException e) {
            callback.onCreateFail(ERROR_NO_PEER);
            return false;
        }
    }
}
