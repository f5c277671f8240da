/*
 * Receives disconnect requests through the IConnectCallback binder stub and closes every channel
 * of the named device. disconnectDevice looks up the device in DeviceManager.connectedDevices and
 * its channel list in ChannelManagerProxy's channel map on the calling thread. It then posts the
 * disconnect loop to its own HandlerThread, so the binder call returns without waiting for the
 * disconnects.
 */
package com.huawei.dmsdp.events;

import android.emcom.IConnectCallback;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.manage.DeviceManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectCallback extends IConnectCallback.Stub {
    private Handler handler;

    public ConnectCallback() {
        HandlerThread handlerThread = new HandlerThread(ConnectCallback.class.getSimpleName());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    static final class ConnectCallbackHolder {
        private static final ConnectCallback INSTANCE = new ConnectCallback();
    }

    public static final ConnectCallback getInstance() {
        return ConnectCallbackHolder.INSTANCE;
    }

    @Override
    public void disconnectDevice(String deviceId, String channelType) {
        DmsdpLog.logDebug("AllconnectCallback", "disconnect the device");
        InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(deviceId);
        ConcurrentHashMap<InnerDMSDPDevice, List<Channel>> channelMap = ChannelManagerProxy.getInstance().getChannelMap();
        // An unknown device or a missing map ends the call after logging, and nothing is
        // disconnected.
        if (device == null || channelMap == null) {
            DmsdpLog.logError("AllconnectCallback", "device or deviceChannelList is null");
            return;
        }
        List<Channel> channelInterfaceList = channelMap.get(device);
        if (channelInterfaceList == null) {
            DmsdpLog.logError("AllconnectCallback", "channelInterfaceList is null");
            return;
        }
        // The loop walks the list captured at call time and issues one disconnectDevice per
        // channel, using each channel's own type.
        handler.post(() -> {
            for (Channel channel : channelInterfaceList) {
                DmsdpLog.logInfo("AllconnectCallback", "disconnect device when no alive service exist. device:" + device.toString());
                ChannelManagerProxy.getInstance().disconnectDevice(channel.getType(), device);
            }
        });
    }
}
