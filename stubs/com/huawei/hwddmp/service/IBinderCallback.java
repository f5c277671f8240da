// Stand-in for the soft bus SDK's com.huawei.hwddmp.service.IBinderCallback (result of binding a
// service on a peer device).
package com.huawei.hwddmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBinderCallback extends IInterface {
    void onServiceConnected(String peerId, String bindName, String bindToken) throws RemoteException;

    void onServiceDisconnected(String peerId, String bindName, String bindToken) throws RemoteException;

    void onConnectionFailed(String peerId, String bindName, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IBinderCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
