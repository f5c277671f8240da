// Stand-in for the watch kit SDK's unsubscribe task: drops a watch state listener.
package com.huawei.phdkit;

public final class PhdKit$7 implements Runnable {
    private final PhdKit kit;
    private final String type;
    private final DeviceStateListener listener;

    public PhdKit$7(PhdKit kit, String type, DeviceStateListener listener) {
        this.kit = kit;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        kit.unSubscribeDevice(type, listener);
    }
}
