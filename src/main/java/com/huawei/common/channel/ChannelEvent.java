package com.huawei.common.channel;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

/**
 * ChannelEvent
 * 
 */
public final class ChannelEvent {
    /**
     * channel open event
     */
    public static final int CHANNEL_CONNECTED = 1;
    /**
     * channel open fail event
     */
    public static final int CHANNEL_FAIL = 2;
    /**
     * channel ready event
     */
    public static final int CHANNEL_READY = 3;
    /**
     * channel close event
     */
    public static final int CHANNEL_CLOSED = 4;
    /**
     * device service update event
     */
    public static final int DEVICE_SERVICE_UPDATE = 5;
    public static final int CHANNEL_OPEN_SESSION_FAIL = 19;
    public static final int CHANNEL_FAIL_CODE = 18;

    /**
     * project service connect event
     */
    public static final int PROJECT_CONNECT_EVENT = 7;

    /**
     * project service disconnect event
     */
    public static final int PROJECT_DISCONNECT_EVENT = 9;

    /**
     * soft bus not supported event
     */
    public static final int NOT_SUPPORT_SOFT_BUS = 31;

    /**
     * Public fields are read directly by subscribers. deviceService is set only by the
     * two-argument constructor.
     */
    public InnerDMSDPDevice device;
    public ServiceInfo deviceService;
    public int event;
    public int param;
    public Object data;
    public int type;


    /**
     * Events built with this constructor come only from send, which posts them at once.
     */
    private ChannelEvent(InnerDMSDPDevice device, int event, int param, Object data, int type) {
        this.device = device;
        this.event = event;
        this.param = param;
        this.data = data;
        this.type = type;
    }

    /**
     * Device Service update packet
     *
     * @param device        device
     * @param deviceService device Service
     */
    public ChannelEvent(InnerDMSDPDevice device, ServiceInfo deviceService) {
        this.device = device;
        this.deviceService = deviceService;
        // Event is fixed at 15 and type at 2, and param stays 0. This is separate from
        // DEVICE_SERVICE_UPDATE (5), which is sent through send.
        this.event = 15;
        this.data = null;
        this.type = 2;
    }

    /**
     * send ChannelEvent
     *
     * @param device device
     * @param event  channel event
     * @param param  param
     * @param data   data
     * @param type   channel type
     */
    public static void send(InnerDMSDPDevice device, int event, int param, Object data, int type) {
        // device may be null. The log then prints "null" instead of calling toString.
        DmsdpLog.logInfo("ChannelEvent", "send channel event. event:" + event + " device:" + (null != device ? device.toString() : "null"));
        CommonUtil.getSharedInstance().post(new ChannelEvent(device, event, param, data, type));
    }
}
