// Stand-in for the watch kit SDK's discovery task: starts a discovery on the kit.
package com.huawei.phdkit;

import android.os.RemoteException;
import android.util.Log;

public final class PhdKit$3 implements Runnable {
    private final PhdKit kit;
    private final DiscoveryListener listener;

    public PhdKit$3(PhdKit kit, DiscoveryListener listener) {
        this.kit = kit;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            kit.startDiscovery(listener);
        } catch (RemoteException e) {
            Log.e("PhdKit", "startDiscovery failed");
        }
    }
}
