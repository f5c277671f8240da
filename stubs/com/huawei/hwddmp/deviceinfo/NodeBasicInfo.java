// Stand-in for the soft bus SDK's com.huawei.hwddmp.deviceinfo.NodeBasicInfo (the local node).
package com.huawei.hwddmp.deviceinfo;

import com.huawei.hwddmp.discover.DeviceType;

public class NodeBasicInfo {
    private final String nodeId;

    private final String deviceName;

    private final DeviceType deviceType;

    public NodeBasicInfo(String nodeId, String deviceName, DeviceType deviceType) {
        this.nodeId = nodeId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
