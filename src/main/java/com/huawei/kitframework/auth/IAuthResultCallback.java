/*
 * Binder interface that delivers an AuthStatus back to the requester in one one-way call;
 * IAuthService.authenticate receives it as its callback argument. The Proxy marshals the status
 * behind an int presence marker, and the Stub reverses that before calling the subclass's
 * onComplete. asInterface picks the local object in-process and a Proxy across processes.
 */
package com.huawei.kitframework.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthResultCallback extends IInterface {
  void onComplete(AuthStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IAuthResultCallback {
    private static final String DESCRIPTOR = "com.huawei.kitframework.auth.IAuthResultCallback";
    static final int TRANSACTION_onComplete = (FIRST_CALL_TRANSACTION + 0);

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IAuthResultCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && (iin instanceof IAuthResultCallback)) {
        return (IAuthResultCallback) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      // The Stub is itself the binder that gets handed to the service.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onComplete: {
          data.enforceInterface(DESCRIPTOR);
          AuthStatus status;
          // A 0 marker means the sender passed null, so onComplete can receive null and must
          // handle it.
          if (0 != data.readInt()) {
            status = AuthStatus.CREATOR.createFromParcel(data);
          } else {
            status = null;
          }
          this.onComplete(status);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    static final class Proxy implements IAuthResultCallback {
      private IBinder remote;

      Proxy(IBinder remoteObj) {
        remote = remoteObj;
      }

      @Override
      public final IBinder asBinder() {
        return remote;
      }

      @Override
      public final void onComplete(AuthStatus kitAuthResult) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The 1/0 marker lets null cross the binder, since writeToParcel alone has no way to
          // encode it.
          if (kitAuthResult != null) {
            data.writeInt(1);
            kitAuthResult.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // FLAG_ONEWAY with a null reply: the sender neither waits nor sees exceptions thrown by
          // onComplete.
          remote.transact(TRANSACTION_onComplete, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}
