package com.huawei.dmsdpdevice.channel.auth;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.auth.AuthModeManager;
import com.huawei.dmsdpdevice.auth.HmsAuthManager;
import com.huawei.dmsdpdevice.auth.TrustAuthManager;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;

import java.util.List;
import java.util.Map;

/**
 * Channel type 10: answers the source's auth mode negotiation (a refused mode disconnects), runs
 * the trust auth for a device over the channel it is already connected on, and reports the channel
 * ready once the auth succeeds (ChannelAuthCallback). The HMS auth answers the same device.
 */
public final class AuthChannel implements Channel {
    private static final String TAG = "AuthChannel";

    private static AuthChannel instance;

    final ChannelManagerAgent channelManagerAgent;

    /**
     * Set while the HMS account auth still has to confirm the device.
     */
    volatile boolean authPending = false;

    private AuthChannel(ChannelManagerAgent channelManagerAgent) {
        this.channelManagerAgent = channelManagerAgent;
    }

    public static synchronized AuthChannel getInstance(ChannelManagerAgent channelManagerAgent) {
        if (instance == null) {
            instance = new AuthChannel(channelManagerAgent);
        }
        return instance;
    }

    public int getChannelType() {
        return 10;
    }

    @Override
    public int getType() {
        return getChannelType();
    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        authPending = HmsAuthManager.getInstance().isAuthReady();
        HmsAuthManager.getInstance().setAuthDevice(device);
        channelManagerAgent.registerChannel(device, this);
        TrustAuthManager.getInstance().startAuthDevice(device, new ChannelAuthCallback(this));
        AuthModeManager.getInstance().startNegotiAuthMode(device, (peer, result, authMode) -> {
            if (result != 0) {
                channelManagerAgent.disconnectDevice(getChannelType(), peer);
            }
        });
        return 0;
    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        TrustAuthManager.getInstance().stopAuthDevice();
        AuthModeManager.getInstance().stopNegotiAuthMode();
        authPending = false;
        channelManagerAgent.unregisterChannel(device, this);
        ChannelManagerAgent.sendChannelClosedEvent(device, getChannelType(), 1);
        return 0;
    }

    /**
     * Data goes out on the device's transport channel, the one registered besides this one.
     */
    @Override
    public int write(InnerDMSDPDevice device, int module, byte[] data) {
        List<Channel> channels = channelManagerAgent.getChannelMap().get(device);
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel != this) {
                    return channel.write(device, module, data);
                }
            }
        }
        DmsdpLog.logError(TAG, "no transport channel for the device");
        return -1;
    }

    @Override
    public String getHostIp() {
        return null;
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }
}
