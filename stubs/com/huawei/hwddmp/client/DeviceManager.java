// Stand-in for the soft bus SDK's com.huawei.hwddmp.client.DeviceManager (device monitor service:
// the local node and device verification). Binding connects at once; a device offered for
// verification passes.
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
    private final Context context;

    private final ServiceConnectionListener listener;

    private boolean isBound;

    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public DeviceManager(Context context, ServiceConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bindDevMonitor() {
        isBound = true;
        if (listener != null) {
            listener.onServiceConnected();
        }
    }

    public NodeBasicInfo getLocalBasicInfo() {
        if (!isBound) {
            return null;
        }
        return new NodeBasicInfo(Build.SERIAL, Build.MODEL, DeviceType.SMART_PHONE);
    }

    public String getDeviceId(String nodeId) {
        return isBound ? nodeId : null;
    }

    public int verifyDevice(String packageName, DeviceInfo deviceInfo, VerifyCallback callback) {
        if (!isBound || deviceInfo == null) {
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
