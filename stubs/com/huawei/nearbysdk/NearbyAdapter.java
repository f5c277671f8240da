// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyAdapter (client of the nearby
// service); here the adapter is handed out at once. No nearby link exists here: socket listeners
// are kept, and opening a socket to a device fails.
package com.huawei.nearbysdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NearbyAdapter {
    public static void createInstance(Context context, NearbyAdapterCallback callback) {
        callback.onAdapterGet(new NearbyAdapter());
    }

    public static final int ERROR_NO_LINK = -1;

    private final List<SocketListener> socketListeners = new CopyOnWriteArrayList<>();

    public boolean registerSocketListener(NearbyConfig.BusinessTypeEnum businessType, int businessId,
            SocketListener listener) {
        return listener != null && socketListeners.add(listener);
    }

    public boolean unRegisterSocketListener(SocketListener listener) {
        return socketListeners.remove(listener);
    }

    public boolean openNearbySocket(NearbyConfig.BusinessTypeEnum businessType, int channel, int businessId,
            String tag, NearbyDevice device, int timeout, CreateSocketListener listener) {
        listener.onCreateFail(ERROR_NO_LINK);
        return false;
    }
}
