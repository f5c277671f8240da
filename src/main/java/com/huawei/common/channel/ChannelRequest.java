package com.huawei.common.channel;

import com.huawei.common.session.KeyPair;

/**
 * ChannelRequest
 * 
 * 
 */
public final class ChannelRequest {
    /**
     * channel name
     */
    public String name;

    /**
     * channel session
     */
    public KeyPair session;

    /**
     * data
     */
    public byte[] data;

    /**
     * token
     */
    public String token;

    /**
     * ChannelRequest
     *
     * @param channelName channelName
     * @param session     session
     */
    public ChannelRequest(String channelName, KeyPair session) {
        // data and token stay null until callers assign the public fields.
        this.name = channelName;
        this.session = session;
    }
}
