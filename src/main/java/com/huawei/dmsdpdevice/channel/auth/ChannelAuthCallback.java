/*
 * Turns a trust-authentication outcome into channel actions for one AuthChannel. Failure
 * disconnects the device on the channel's type, while success sends a channel-ready event unless
 * HMS auth is ready and the channel still has auth pending.
 */
package com.huawei.dmsdpdevice.channel.auth;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpdevice.auth.HmsAuthManager;
import com.huawei.dmsdpdevice.auth.TrustAuthManager;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;

final class ChannelAuthCallback
  implements TrustAuthManager.TrustAuthResultCallback
{
  private final AuthChannel channel;

  ChannelAuthCallback(AuthChannel channel)
  {
    this.channel = channel;
  }

  @Override
  public final void onAuthSuccess(final InnerDMSDPDevice device)
  {
    if ((!HmsAuthManager.getInstance().isAuthReady()) || (!this.channel.authPending))
    {
      ChannelManagerAgent channelManagerAgent = this.channel.channelManagerAgent;
      ChannelManagerAgent.sendChannelReadyEvent(device, this.channel.getChannelType(), 1);
    }
  }

  @Override
  public final void onAuthFail(final InnerDMSDPDevice device)
  {
    this.channel.channelManagerAgent.disconnectDevice(this.channel.getChannelType(), device);
  }
}
