// Stand-in for the watch kit SDK's subscribe task: subscribes a listener to watch state changes.
package com.huawei.phdkit;

public final class PhdKit$6 implements Runnable {
    private final PhdKit kit;
    private final String type;
    private final DeviceStateListener listener;

    public PhdKit$6(PhdKit kit, String type, DeviceStateListener listener) {
        this.kit = kit;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        kit.subscribeDevice(type, listener);
    }
}
