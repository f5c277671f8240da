/*
 * Concrete channel of type 1 whose onSocketReady sends the opened event at once, with no further
 * step.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * Plain TCP channel of type 1: opened as soon as the socket is up.
 */
public final class SocketChannel extends AuthChannelHost {
    private static volatile SocketChannel instance;

    private SocketChannel(ChannelManagerProxy manager) {
        super(manager);
    }

    /**
     * The manager passed to the first call is the one kept; later calls return that instance and
     * ignore their argument.
     */
    public static SocketChannel getInstance(ChannelManagerProxy manager) {
        if (instance == null) {
            synchronized (SocketChannel.class) {
                if (instance == null) {
                    instance = new SocketChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    void onSocketReady(InnerDMSDPDevice device) {
        ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
    }

    @Override
    public int getType() {
        return 1;
    }
}
