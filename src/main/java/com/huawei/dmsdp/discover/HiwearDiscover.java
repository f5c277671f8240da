/*
 * Builds DMSDP device records for wearable devices and reports them. getInnerDevice maps a
 * DvLiteDevice to an InnerDMSDPDevice and uses containsFlag to turn bits of a four-byte ability
 * field into boolean properties. notifyDeviceFound stores the record in ProfileManager and sends a
 * discovery event. The single instance holds the discovering flag and the start time that the
 * listener uses for elapsed-time logs and error reports.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.phdkit.DvLiteDevice;

import java.util.Arrays;

/**
 * Hiwear Discover
 *
 */
public class HiwearDiscover implements DiscoverStateCallback {
    /**
     * Bits 12, 11 and 13 of the ability word, with values 4096, 2048 and 8192.
     */
    private static final int FITNESS_CAPACITY_FLAG = 1 << 12;
    private static final int GAME_CAPACITY_FLAG = 1 << 11;
    private static final int PICK_UP_CAPACITY_FLAG = 1 << 13;

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile HiwearDiscover instance = null;

    boolean discovering = false;
    long startTime = 0L;

    public static HiwearDiscover getInstance() {
        if (instance == null) {
            synchronized (HiwearDiscover.class) {
                if (instance == null) {
                    instance = new HiwearDiscover();
                }
            }
        }
        return instance;
    }

    /**
     * stop discover
     */
    @Override
    public void release() {
        this.discovering = false;
    }

    @Override
    public boolean isAvailable() {
        return this.discovering;
    }

    static InnerDMSDPDevice getInnerDevice(DvLiteDevice device) {
        // The constructor's second argument, businessId and the two properties set to 1 are the
        // same for every wearable; localIp is the soft AP address.
        InnerDMSDPDevice innerDevice = new InnerDMSDPDevice(device.deviceId, 9);
        innerDevice.businessId = 4;
        innerDevice.localIp = DmsdpUtils.getSoftApIpAddress();
        innerDevice.deviceName = device.deviceName;
        Integer integer = 1;
        innerDevice.putProperty(1011, integer);
        innerDevice.putProperty(1014, integer);
        // ability flags packed into four bytes
        byte[] abilityContents = null;
        if (device.data != null) {
            // The ability bytes are copied, so the record does not share the device's array.
            abilityContents = Arrays.copyOf(device.data, device.data.length);
        }
        if (abilityContents != null) {
            // Only exactly four bytes are decoded; any other length logs a warning and leaves out
            // all capability properties.
            if (abilityContents.length != 4) {
                DmsdpLog.logWarning("HiwearDiscover", "getInnerDevice error supports byte length.");
            } else {
                // Example: a word of 12288 (bits 12 and 13) sets 5021 and 5024 but not the game
                // pair 5022 and 5029.
                int supports = DmsdpUtils.bytesToInt(abilityContents);
                if (containsFlag(supports, FITNESS_CAPACITY_FLAG)) {
                    innerDevice.putProperty(5021, Boolean.TRUE);
                }
                if (containsFlag(supports, GAME_CAPACITY_FLAG)) {
                    innerDevice.putProperty(5022, Boolean.TRUE);
                    innerDevice.putProperty(5029, Boolean.TRUE);
                }
                if (containsFlag(supports, PICK_UP_CAPACITY_FLAG)) {
                    innerDevice.putProperty(5024, Boolean.TRUE);
                }
            }
        } else {
            DmsdpLog.logError("HiwearDiscover", "abilityContents null");
        }
        return innerDevice;
    }

    static void notifyDeviceFound(HiwearDiscover discover, InnerDMSDPDevice innerDevice,
            DiscoverProtocolFilter protocolFilter) {
        // protocolFilter must not be null, since its receiver gets the event. The device is put
        // into ProfileManager before the event goes out.
        long costTime = System.currentTimeMillis() - discover.startTime;
        DmsdpLog.logDebug("HiwearDiscover", "found device, cost time: " + costTime);
        ProfileManager.getInstance().putDevice(innerDevice);
        DiscoverEvent.send(innerDevice, 1, protocolFilter.receiver);
    }

    static boolean containsFlag(int values, int flag) {
        // True only when every bit of flag is set in values. For example, values 6144 with flag
        // 4096 gives 4096 == 4096, which is true.
        return (values & flag) == flag;
    }
}
