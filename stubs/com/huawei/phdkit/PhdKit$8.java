// Stand-in for the watch kit SDK's notification task: sends one notification to a watch.
package com.huawei.phdkit;

public final class PhdKit$8 implements Runnable {
    private final PhdKit kit;
    private final int templateId;
    private final Notification notification;
    private final int eventAction;
    private final String deviceId;

    public PhdKit$8(PhdKit kit, int templateId, Notification notification, int eventAction, String deviceId) {
        this.kit = kit;
        this.templateId = templateId;
        this.notification = notification;
        this.eventAction = eventAction;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        kit.sendNotification(templateId, notification, eventAction, deviceId);
    }
}
