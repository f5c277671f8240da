// Stand-in for the soft bus SDK's com.huawei.hwddmp.deviceinfo.VerifyCallback (binder callback of
// device verification).
package com.huawei.hwddmp.deviceinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface VerifyCallback extends IInterface {
    void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

    void onDeviceVerifyFail(String errStr) throws RemoteException;

    abstract class Stub extends Binder implements VerifyCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
