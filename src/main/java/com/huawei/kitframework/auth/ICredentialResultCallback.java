/*
 * Binder interface for returning a CredentialInfo, in one one-way call, to a callback registered
 * through IAuthService.registerCredentialCallback. The Proxy writes the interface token, an int
 * presence marker and the parcel fields. The Stub's onTransact checks the token, rebuilds the
 * object or null from the marker, and calls the subclass's onCredentialResult. asInterface returns
 * the local implementation in-process, so no parcel is built there.
 */
package com.huawei.kitframework.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICredentialResultCallback extends IInterface {
  void onCredentialResult(CredentialInfo info) throws RemoteException;

  abstract class Stub extends Binder implements ICredentialResultCallback {
    public Stub() {
      attachInterface(this, "com.huawei.kitframework.auth.ICredentialResultCallback");
    }

    public static ICredentialResultCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface finds a match only when the binder lives in this process.
      android.os.IInterface iin = obj.queryLocalInterface("com.huawei.kitframework.auth.ICredentialResultCallback");
      if ((iin != null) && (iin instanceof ICredentialResultCallback)) {
        return (ICredentialResultCallback)iin;
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.huawei.kitframework.auth.ICredentialResultCallback");
          return true;
        }
        case TRANSACTION_onCredentialResult: {
          data.enforceInterface("com.huawei.kitframework.auth.ICredentialResultCallback");
          CredentialInfo _arg0;
          // Zero means the sender passed null; otherwise CredentialInfo reads errCode then
          // credential from the remaining data.
          if (0 != data.readInt()) {
            _arg0 = CredentialInfo.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.onCredentialResult(_arg0);
          // No reply is written, since the Proxy sends this one-way with no reply parcel.
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    static final class Proxy implements ICredentialResultCallback {
      private IBinder remote;

      Proxy(IBinder remoteObj) {
        remote = remoteObj;
      }

      @Override
      public final IBinder asBinder() {
        return remote;
      }

      @Override
      public final void onCredentialResult(CredentialInfo info) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.ICredentialResultCallback");
          if (info != null) {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Returns as soon as the data is handed off; exceptions in the receiver are not reported
          // back.
          remote.transact(TRANSACTION_onCredentialResult, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }

    static final int TRANSACTION_onCredentialResult = (FIRST_CALL_TRANSACTION + 0);
  }
}
