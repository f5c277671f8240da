/*
 * Reacts to authentication results for the owner's host: success posts message 2 or announces the
 * opened channel, and failure disconnects the device through the host's manager.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.auth.TrustAuthManager2;
import com.huawei.dmsdp.auth.HmsAuthManager2;

final class AuthStateAdapter implements TrustAuthManager2.AuthListener {
    final AuthChannelHost.ChannelAuthListener owner;

    /**
     * 通过构造函数设置成员属性值.
     *
     * @param host ChannelAuthListener.
     */
    AuthStateAdapter(AuthChannelHost.ChannelAuthListener host) {
        this.owner = host;
    }

    @Override
    public void onAuthSuccess(InnerDMSDPDevice device) {
        // serverSide picks the branch; only the client side sends the opened event, tagged with
        // the host's own channel type.
        if (owner.host.serverSide) {
            HmsAuthManager2.SingletonHolder.getInstance().postMessage(2, null);
        } else {
            ChannelManagerProxy.sendChannelOpenedEvent(device, owner.host.getType(), 2);
        }
    }

    @Override
    public void onAuthFailure(InnerDMSDPDevice device) {
        owner.host.manager.disconnectDevice(owner.host.getType(), device);
    }
}
