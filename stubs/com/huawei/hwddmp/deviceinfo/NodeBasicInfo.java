// Stand-in for the soft bus SDK's com.huawei.hwddmp.deviceinfo.NodeBasicInfo (name, type and
// node id of a soft bus node).
package com.huawei.hwddmp.deviceinfo;

import com.huawei.hwddmp.discover.DeviceType;

public class NodeBasicInfo {
    private final String deviceName;

    private final DeviceType deviceType;

    private final String nodeId;

    public NodeBasicInfo(String deviceName, DeviceType deviceType, String nodeId) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.nodeId = nodeId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getNodeId() {
        return nodeId;
    }
}
