/*
 * Runs one remote device through group authentication and connection, with the step chosen by the
 * Integer property 1034 on the device. Action 1 completes the connection: it opens and registers
 * the channel and marks it connected. Action 2 hands the device to the auth agent to accept. Any
 * other value holds the device, starts authentication and notifies receivers. connect, disconnect
 * and the auth-failure callback share the held device and the connected flag. disconnect tears
 * down the session only when a connection was completed, and always releases the held device and
 * resets the connect-conflict manager.
 */
package com.huawei.dmsdpdevice.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.auth.GroupAuthAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.connectconflict.ConnectConflictManager;
import com.huawei.dmsdpdevice.softbus.SoftBusNegotiator;
import com.huawei.dmsdpdevice.softbus.SoftbusSingleton;

import java.util.Map;

public class SoftBusAuthChannel implements Channel {
    private static volatile SoftBusAuthChannel instance;

    private ChannelManagerAgent channelHub;

    private String deviceId;

    /**
     * Set only by an action-1 connect; disconnect uses it to decide whether to close the session,
     * send the closed event and unregister.
     */
    private volatile boolean connected = false;

    private GroupAuthAgent authAgent;

    /**
     * Taken from property 1035 of the device that becomes held, then stamped onto each action-1
     * device.
     */
    private int castType = 0;

    private ChannelListener callback = new ChannelListener() {
    };
    /**
     * Acts on the held device and not on the callback argument; does nothing if no device is held,
     * otherwise drops it and resets the connect-conflict manager.
     */
    private GroupAuthAgent.IAuthCallback authCallback = new GroupAuthAgent.IAuthCallback() {
        @Override
        public void onDeviceAuthFail(InnerDMSDPDevice device) {
            if (SoftBusAuthChannel.this.device == null) {
                return;
            }
            UtilAgent.getContext();
            SoftbusSingleton.getInstance();
            SoftBusAuthChannel.this.device = null;
            ConnectConflictManager.getInstance().reset();
        }
    };
    /**
     * Device being authenticated or connected; null when idle, after disconnect or after an auth
     * failure.
     */
    private InnerDMSDPDevice device;

    private SoftBusAuthChannel(ChannelManagerAgent channelHub) {
        this.channelHub = channelHub;
        authAgent = GroupAuthAgent.getInstance(UtilAgent.getContext());
        UtilAgent.getContext();
        SoftbusSingleton.getInstance();
    }

    /**
     * Double-checked locking on the volatile field builds at most one instance.
     */
    public static SoftBusAuthChannel getInstance(ChannelManagerAgent channelHub) {
        if (instance == null) {
            synchronized (SoftBusAuthChannel.class) {
                if (instance == null) {
                    instance = new SoftBusAuthChannel(channelHub);
                }
            }
        }
        return instance;
    }

    @Override
    public int getType() {
        return 17;
    }

    @Override
    public final int connect(InnerDMSDPDevice device) {
        if (device == null) {
            return -1;
        }
        // Stamps this channel's type into property 1036 before dispatching on the action.
        device.putProperty(1036, getType());
        int action = 0;
        // A missing or non-Integer action counts as 0, which takes the start-authentication
        // branch.
        Object actionValue = device.getProperty(1034);
        if (actionValue instanceof Integer) {
            action = (int) actionValue;
        }
        DmsdpLog.logInfo("PLAT_SoftBusAuthChannelAgent", "connectDevice action " + action);
        if (action == 1) {
            boolean restart = false; // set when another device is already held
            // The first held device fixes the cast type; a later action-1 device keeps it, e.g.
            // held cast type 2 and a new device with 1035 = 0 gets 1035 rewritten to 2.
            if (this.device == null) {
                this.device = device;
                setCastType(device);
            } else {
                restart = true;
            }

            device.putProperty(1035, castType);
            deviceId = device.remoteIp;
            ChannelManagerAgent.sendChannelOpenedEvent(device, getType(), 1);
            channelHub.registerChannel(device, this);
            connected = true;
            // For a restart, the new device's temporary permission is removed only after it has
            // been registered.
            if (restart) {
                authAgent.removeTempPermissionDevice(device.deviceId);
            }
        } else if (action == 2) {
            authAgent.acceptConnection(device);
        } else {
            // Any device already held is replaced without a check, and its cast type is read
            // again.
            this.device = device;
            setCastType(device);
            DmsdpLog.logInfo("PLAT_SoftBusAuthChannelAgent", "reply to connect request");
            authAgent.startAuthDevice(this.device, authCallback);
            InnerDMSDPDevice curDevice = this.device;
            // Receivers get change code 125 under the held device's businessId.
            ReceiverManager.getInstance().notifyDeviceChange(curDevice.businessId, curDevice, 125, null);
        }
        return 0;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map map) {
        // Parameter updates are never supported here; the result is always -7.
        return -7;
    }

    @Override
    public final int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("PLAT_SoftBusAuthChannelAgent", "disconnectDevice");
        // The argument is ignored and the held device is disconnected; with nothing held the
        // result is -1.
        if (this.device == null) {
            return -1;
        }
        authAgent.stopAuthDevice();
        UtilAgent.getContext();
        SoftbusSingleton.getInstance();
        // Without a completed action-1 connection only authentication is stopped, and no closed
        // event is sent.
        if (connected) {
            SoftBusNegotiator negotiator = SoftBusNegotiator.getInstance(UtilAgent.getContext());
            String remoteDeviceId = this.device.deviceId;
            // Session teardown uses the held device's deviceId, and the negotiator's device
            // reference is then cleared.
            negotiator.manager.buildErrorSessionInfo(remoteDeviceId);
            negotiator.device = null;
            ChannelManagerAgent.sendChannelClosedEvent(this.device, getType(), 1);
            channelHub.unregisterChannel(this.device, this);
            deviceId = null;
            connected = false;
        }
        this.device = null;
        ConnectConflictManager.getInstance().reset();
        return 0;
    }

    @Override
    public final int write(InnerDMSDPDevice device, int type, byte[] data) {
        DmsdpLog.logError("PLAT_SoftBusAuthChannelAgent", "Not support");
        return -1;
    }

    @Override
    public final String getHostIp() {
        return deviceId;
    }

    private void setCastType(final InnerDMSDPDevice dmsdpDevice) {
        // A missing or non-Integer property gives cast type 0; the value is also published to
        // DeviceManager2.castType.
        Object castTypeValue = dmsdpDevice.getProperty(1035);
        if (castTypeValue instanceof Integer) {
            castType = (int) castTypeValue;
        } else {
            castType = 0;
        }
        DeviceManager2.getInstance().castType = castType;
        DmsdpLog.logInfo("PLAT_SoftBusAuthChannelAgent", "casttype is " + castType);
    }
}
