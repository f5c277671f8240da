/*
 * Carries a session event (event code, device id, service id, channel type and role) to
 * subscribers. Because the constructor is private, instances can only be made through send. send
 * logs the code and posts the new object to the shared instance returned by
 * CommonUtil.getSharedInstance(). toString passes both ids through CommonUtil.maskSensitive, so
 * the string can go to logs.
 */
package com.huawei.common.session;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

public final class SessionEvent
{
    /**
     * Public fields, assigned by the constructor and read directly by whoever receives the posted
     * event.
     */
    public int channelType;
    public String deviceId;
    public int event;
    public int role;
    public String serviceId;

    private SessionEvent(int event, String deviceId, String serviceId, int channelType, int role)
    {
        this.event = event;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.channelType = channelType;
        this.role = role;
    }

    public final String toString()
    {
        // Only the ids are masked; the event code, channel type and role are written as plain
        // numbers.
        StringBuilder stringbuilder = new StringBuilder("SessionEvent{mEvent=");
        stringbuilder.append(event);
        stringbuilder.append(", mDeviceId='");
        stringbuilder.append(CommonUtil.maskSensitive(deviceId));
        stringbuilder.append("', mServiceId='");
        stringbuilder.append(CommonUtil.maskSensitive(serviceId));
        stringbuilder.append("', mChannelType=");
        stringbuilder.append(channelType);
        stringbuilder.append(", role: ");
        stringbuilder.append(role);
        stringbuilder.append("}");
        return stringbuilder.toString();
    }

    public static void send(int event, String deviceId, String serviceId, int channelType, int role)
    {
        DmsdpLog.logDebug("SessionEvent", (new StringBuilder("send session event:")).append(event).toString());
        CommonUtil.getSharedInstance().post(new SessionEvent(event, deviceId, serviceId, channelType, role));
    }
}
