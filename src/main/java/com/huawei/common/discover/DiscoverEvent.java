/*
 * Wraps a device, an event code and a payload into an event object, logs the event code, and posts
 * the event through the shared instance from CommonUtil.
 */
package com.huawei.common.discover;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

/**
 * send event
 *
 */

public final class DiscoverEvent {
    public int eventType;
    public InnerDMSDPDevice device;
    public Object payload;

    /**
     * Set event msg
     *
     */
    private DiscoverEvent(InnerDMSDPDevice device, int eventType, Object payload) {
        this.device = device;
        this.eventType = eventType;
        this.payload = payload;
    }

    /**
     * send event msg
     *
     */
    public static void send(InnerDMSDPDevice device, int eventType, Object payload) {
        DmsdpLog.logDebug("DiscoverEvent", "send event:" + eventType);
        CommonUtil.getSharedInstance().post(new DiscoverEvent(device, eventType, payload));
    }
}
