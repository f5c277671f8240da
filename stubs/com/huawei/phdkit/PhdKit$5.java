// Stand-in for the watch kit SDK's receiver task: registers the data receiver of one watch.
package com.huawei.phdkit;

public final class PhdKit$5 implements Runnable {
    private final PhdKit kit;
    private final String deviceId;
    private final DataReceiveListener listener;

    public PhdKit$5(PhdKit kit, String deviceId, DataReceiveListener listener) {
        this.kit = kit;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    public void run() {
        kit.registerReceiver(deviceId, listener);
    }
}
