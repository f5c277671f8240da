/*
 * Holds one discovery request: mode, timeout, target receiver and a protocol bit mask, which the
 * constructor expands into one boolean per protocol.
 */
package com.huawei.common.discover;

import com.huawei.common.controller.DiscoverListenerReceiver;

/**
 * Discover protocol filter
 *
 */

public final class DiscoverProtocolFilter {
    public int discoverMode;
    public int timeoutMillis;
    public int protocolMask;
    public DiscoverListenerReceiver receiver;
    public boolean isUseBle;
    public boolean isUseP2p;
    public boolean isUseBr;
    public boolean isUseLocal;
    public boolean isUseHiLink;
    public boolean isUseCoap;
    public boolean isUseHiWear;
    public boolean isUseDm;
    public boolean isUseSoftBus;

    /**
     * protocolMask use multi filter
     *
     */
    public DiscoverProtocolFilter(int protocolMask, int discoverMode, int timeoutMillis,
        DiscoverListenerReceiver receiver) {
        // The flags are computed only here, so changing protocolMask later leaves them stale.
        this.protocolMask = protocolMask;
        this.discoverMode = discoverMode;
        this.timeoutMillis = timeoutMillis;
        this.receiver = receiver;
        // Each flag tests one bit: 1 BLE, 2 BR, 4 P2P, 0x10 local, 0x20 HiLink, 0x40 CoAP, 0x80
        // HiWear, 0x100 DM and 0x200 SoftBus. For mask 0x45 (1 + 4 + 0x40), only isUseBle,
        // isUseP2p and isUseCoap are true. Bit 0x08 and bits above 0x200 are ignored.
        this.isUseBle = (protocolMask & 1) == 1;
        this.isUseP2p = (protocolMask & 4) == 4;
        this.isUseBr = (protocolMask & 2) == 2;
        this.isUseLocal = (protocolMask & 0x10) == 16;
        this.isUseHiLink = (protocolMask & 0x20) == 32;
        this.isUseCoap = (protocolMask & 0x40) == 64;
        this.isUseHiWear = (protocolMask & 0x80) == 128;
        this.isUseDm = (protocolMask & 0x100) == 256;
        this.isUseSoftBus = (protocolMask & 0x200) == 512;
    }

    /**
     * Prints only the protocol flags, not the mask, mode, timeout or receiver.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DiscoverProtocolFilter{");
        builder.append("isUseBle=").append(isUseBle);
        builder.append(", isUseP2p=").append(isUseP2p);
        builder.append(", isUseBr=").append(isUseBr);
        builder.append(", isUseLocal=").append(isUseLocal);
        builder.append(", isUseHiLink=").append(isUseHiLink);
        builder.append(", isUseCoap=").append(isUseCoap);
        builder.append(", isUseHiWear=").append(isUseHiWear);
        builder.append(", isUseDm=").append(isUseDm);
        builder.append(", isUseSoftBus=").append(isUseSoftBus);
        builder.append('}');
        return builder.toString();
    }
}
