package com.huawei.dmsdp.channel;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.auth.AuthModeManager;
import com.huawei.dmsdp.auth.HmsAuthManager2;
import com.huawei.dmsdp.auth.TrustAuthManager2;

/**
 * TCP channel of type 10 for screen projection. Once the socket is up the peer has to agree on the
 * same-account auth mode (AuthModeManager), then it is authenticated through TrustAuthManager2
 * with that mode; on the listening side the HMS auth of HmsAuthManager2 follows and
 * opens the channel, on the connecting side the channel opens after the trust auth.
 */
public final class ScreenChannel extends AuthChannelHost {
    private static volatile ScreenChannel instance;

    private ScreenChannel(ChannelManagerProxy manager) {
        super(manager);
    }

    public static ScreenChannel getInstance(ChannelManagerProxy manager) {
        if (instance == null) {
            synchronized (ScreenChannel.class) {
                if (instance == null) {
                    instance = new ScreenChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    void onSocketReady(InnerDMSDPDevice device) {
        if (serverSide) {
            HmsAuthManager2.SingletonHolder.getInstance().authDevice = device;
        }
        AuthModeManager.getInstance().startNegotiation(device, 1, (peer, result, authMode) -> {
            if (result == 0) {
                TrustAuthManager2.getInstance().startAuth(peer, new AuthStateAdapter(new ChannelAuthListener(this)));
            } else {
                manager.disconnectDevice(getType(), peer);
            }
        });
    }

    @Override
    public int getType() {
        return 10;
    }
}
