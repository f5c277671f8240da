/*
 * Binder interface for a single one-way expiry notification with no arguments. A caller in another
 * process holds a Proxy, whose onExpired sends only the interface token. The receiving Stub checks
 * that token in onTransact and calls the subclass's onExpired. asInterface returns the local
 * object when the binder lives in the same process and a Proxy otherwise, so in-process calls skip
 * marshalling.
 */
package com.huawei.kitframework.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthExpiryCallback extends IInterface {
  void onExpired() throws RemoteException;

  abstract class Stub extends Binder implements IAuthExpiryCallback {
    public Stub() {
      attachInterface(this, "com.huawei.kitframework.auth.IAuthExpiryCallback");
    }

    public static IAuthExpiryCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface("com.huawei.kitframework.auth.IAuthExpiryCallback");
      if ((iin != null) && (iin instanceof IAuthExpiryCallback)) {
        return (IAuthExpiryCallback) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.huawei.kitframework.auth.IAuthExpiryCallback");
          return true;
        }
        case TRANSACTION_onExpired: {
          // Rejects a parcel whose interface token does not match the descriptor by throwing
          // SecurityException.
          data.enforceInterface("com.huawei.kitframework.auth.IAuthExpiryCallback");
          this.onExpired();
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    static final class Proxy implements IAuthExpiryCallback {
      private IBinder remote;

      Proxy(IBinder remoteObj) {
        remote = remoteObj;
      }

      @Override
      public final IBinder asBinder() {
        return remote;
      }

      @Override
      public final void onExpired() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthExpiryCallback");
          // One-way: no reply parcel is passed, so the call returns without waiting for the
          // receiver and cannot report its exceptions.
          remote.transact(TRANSACTION_onExpired, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }

    static final int TRANSACTION_onExpired = (FIRST_CALL_TRANSACTION + 0);
  }
}
