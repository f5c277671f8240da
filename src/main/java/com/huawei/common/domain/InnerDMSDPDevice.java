/*
 * Describes a discovered device with identity, name, address and channel fields, plus an
 * integer-keyed property map filled through a validity check. Equality and hashing use deviceId
 * only, and toString masks identifying values before printing them.
 */
package com.huawei.common.domain;

import com.huawei.common.util.CommonUtil;
import com.huawei.nearbysdk.NearbyDevice;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device info
 *
 */

public final class InnerDMSDPDevice implements Serializable {
    public int businessId;
    public String deviceId;
    public int deviceType;
    public String deviceName = "";
    public String bluetoothMac = "";
    public String extraName = "";

    // Bluetooth device name
    public String btName = "";
    public String localIp = "";
    public String remoteIp = "";
    public int channelType;
    public int priority = -1;
    public DeviceExtra deviceExtra;
    public NearbyDevice nearbyDevice;
    public boolean softBusEnabled;
    public int capability;
    /**
     * Concurrent map; putProperty and putProperties add entries only after CommonUtil.isValidParam
     * accepts them.
     */
    public Map<Integer, Object> properties = new ConcurrentHashMap<>(1);

    /**
     * The other string fields start empty rather than null, and priority starts at -1.
     */
    public InnerDMSDPDevice(String deviceId, int deviceType) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    /**
     * get property
     *
     */
    public final Object getProperty(int key) {
        return properties.get(key);
    }

    /**
     * put properties, false if any of them is rejected
     *
     */
    public final boolean putProperties(Map<Integer, Object> extras) {
        // Keeps going after a rejected entry, so valid entries are still stored and the result is
        // false if at least one failed. An empty map returns true, and a null map throws
        // NullPointerException.
        boolean isSucess = true;
        for (Map.Entry<Integer, Object> entry : extras.entrySet()) {
            if (!putProperty(entry.getKey(), entry.getValue())) {
                isSucess = false;
            }
        }
        return isSucess;
    }

    /**
     * put property if it is valid
     *
     */
    public final boolean putProperty(int key, Object value) {
        boolean isSucess = false;
        // A rejected pair leaves any earlier value for that key unchanged.
        if (CommonUtil.isValidParam(key, value)) {
            properties.put(key, value);
            isSucess = true;
        }
        return isSucess;
    }

    /**
     * is softBus
     *
     */
    public final boolean isSoftBus() {
        // Calling equals on the constant means a missing key, or a value of another type, yields
        // false instead of throwing.
        return Integer.valueOf(1000).equals(getProperty(1060));
    }

    /**
     * is LAN
     *
     */
    public final boolean isLanDevice() {
        return Integer.valueOf(2000).equals(getProperty(1070));
    }

    /**
     * is paired
     *
     */
    public final boolean isPaired() {
        // Only Boolean TRUE counts, so a missing entry reads as not paired.
        return Boolean.TRUE.equals(getProperty(5050));
    }


    /**
     * remove properties
     *
     */
    public final void removeProperty(int key) {
        properties.remove(key);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("InnerDMSDPDevice{");
        sb.append("mDeviceId='").append(CommonUtil.maskSensitive(deviceId)).append('\'');
        sb.append(", mDeviceType=").append(deviceType);
        sb.append(", mDeviceName='").append(CommonUtil.maskSensitive(deviceName)).append('\'');
        sb.append(", mBluetoothMac='").append(CommonUtil.maskSensitive(bluetoothMac)).append('\'');
        sb.append(", mBtName='").append(CommonUtil.maskSensitive(btName)).append('\'');
        sb.append(", mLocalIp='").append(CommonUtil.maskSensitive(this.localIp)).append('\'');
        sb.append(", mRemoteIp='").append(CommonUtil.maskSensitive(this.remoteIp)).append('\'');
        sb.append(", mBusinessId=").append(businessId).append('\'');
        sb.append(", mChannelType=").append(channelType);
        sb.append(", isSoftBusMode=").append(isSoftBus());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        // Two devices with null IDs are equal, a null ID never equals a non-null one, and no other
        // field is compared. Do not change deviceId while the device is held in a hash set or used
        // as a map key.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InnerDMSDPDevice)) {
            return false;
        }
        InnerDMSDPDevice device = (InnerDMSDPDevice) obj;
        if (this.deviceId != null) {
            return this.deviceId.equals(device.deviceId);
        } else if (device.deviceId == null) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Matches equals: a null ID hashes to 0, and any other ID uses the ID's own hash.
        int hashCode = 0;
        if (this.deviceId == null) {
            return hashCode;
        } else {
            return this.deviceId.hashCode();
        }
    }
}
