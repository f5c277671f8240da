/*
 * Carries the settings for registering a discover listener: business ID, listener, and discovery,
 * filter and channel types. DiscoverListenerReceiver copies these fields when it is constructed.
 */
package com.huawei.common.domain;

import com.huawei.dmsdpsdk.IDiscoverListener;

public final class DiscoverListenerConfig {
    public int businessId;
    public IDiscoverListener listener;
    public int discoverType;
    public int filterType;
    public int channelType;

    public DiscoverListenerConfig(int businessId, IDiscoverListener listener, int discoverType, int filterType,
        int channelType) {
        this.businessId = businessId;
        this.listener = listener;
        this.discoverType = discoverType;
        this.filterType = filterType;
        this.channelType = channelType;
    }
}
