// Stand-in for the soft bus SDK's com.huawei.hwddmp.client.DeviceManager (the soft bus device
// monitor). The bus holds the local node (this device's model, a phone, node id "local") and the
// devices that the host's part puts on the network (DiscoverManager.setOnNetwork), each known by
// its network id; binding connects at once.
package com.huawei.hwddmp.client;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.huawei.hwddmp.deviceinfo.BasicInfo;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.deviceinfo.VerifyCallback;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;

public class DeviceManager {
    private final ServiceConnectionListener listener;

    private final NodeBasicInfo localInfo = new NodeBasicInfo(Build.MODEL, DeviceType.SMART_PHONE, "local");

    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public DeviceManager(Context context, ServiceConnectionListener listener) {
        this.listener = listener;
    }

    public void bindDevMonitor() {
        listener.onServiceConnected();
    }

    public int setDnPolicy(int policy, long durationMs) {
        return 0;
    }

    public NodeBasicInfo getLocalBasicInfo() {
        return localInfo;
    }

    public String getDeviceId(String deviceName) {
        return localInfo.getDeviceName().equals(deviceName) ? localInfo.getNodeId() : "";
    }

    public String getUdidByNodeId(String nodeId) {
        return localInfo.getNodeId().equals(nodeId) ? localInfo.getNodeId() : DiscoverManager.udidOf(nodeId);
    }

    public int verifyDevice(String packageName, DeviceInfo deviceInfo, VerifyCallback callback) {
        if (deviceInfo == null) {
            return -1;
        }
        try {
            callback.onDeviceVerifyPass(new BasicInfo(deviceInfo.getDevIdHash()));
        } catch (RemoteException e) {
            return -1;
        }
        return 0;
    }
}
