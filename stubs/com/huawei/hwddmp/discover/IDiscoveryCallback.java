// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.IDiscoveryCallback (binder callback
// of a discovery: found devices and the start result).
package com.huawei.hwddmp.discover;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDiscoveryCallback extends IInterface {
    void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException;

    void onDiscoverySuccess(int subscribeId) throws RemoteException;

    void onDiscoverFailed(int subscribeId, String reason) throws RemoteException;

    abstract class Stub extends Binder implements IDiscoveryCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
