// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.DeviceInfo (a found device).
package com.huawei.hwddmp.discover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfo implements Cloneable {
    private final String devIdHash;

    private final String publishName;

    private final DeviceType deviceType;

    private List<ConnectAddr> connectAddrs = new ArrayList<>();

    private Map<Object, Object> custDataMap = new HashMap<>();

    public DeviceInfo(String devIdHash, String publishName, DeviceType deviceType) {
        this.devIdHash = devIdHash;
        this.publishName = publishName;
        this.deviceType = deviceType;
    }

    public String getDevIdHash() {
        return devIdHash;
    }

    public String getPublishName() {
        return publishName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public List<ConnectAddr> getConnectAddrs() {
        return connectAddrs;
    }

    public void addConnectAddr(ConnectAddr addr) {
        connectAddrs.add(addr);
    }

    public Map<Object, Object> getCustDataMap() {
        return custDataMap;
    }

    @Override
    public DeviceInfo clone() {
        DeviceInfo copy;
        try {
            copy = (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.connectAddrs = new ArrayList<>(connectAddrs);
        copy.custDataMap = new HashMap<>(custDataMap);
        return copy;
    }
}
