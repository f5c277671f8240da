// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbyDevice (a device found by the
// nearby service).
package com.huawei.nearbysdk;

public class NearbyDevice {
    private String summary;
    private String bluetoothMac;
    private String btName;
    private int businessId;
    private NearbyConfig.BusinessTypeEnum businessType;
    private int deviceType;
    private String bleMac;
    private String localIp;
    private String huaweiIdName;

    public String getSummary() {
        return summary;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getBleMac() {
        return bleMac;
    }

    public String getBtName() {
        return btName;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getBusinessId() {
        return businessId;
    }

    public String getHuaweiIdName() {
        return huaweiIdName;
    }

    public static class Builder {
        private final NearbyDevice device = new NearbyDevice();

        public Builder withSummary(String summary) {
            device.summary = summary;
            return this;
        }

        public Builder withBrMac(String mac) {
            device.bluetoothMac = mac;
            return this;
        }

        public Builder withBtName(String name) {
            device.btName = name;
            return this;
        }

        public Builder withBusinessId(int businessId) {
            device.businessId = businessId;
            return this;
        }

        public Builder withBusinessType(NearbyConfig.BusinessTypeEnum businessType) {
            device.businessType = businessType;
            return this;
        }

        public NearbyDevice build() {
            return device;
        }
    }
}
