/*
 * Binder interface to the auth service with six synchronous calls. They start an auth request with
 * a result callback, query status directly, read the service version, and register a credential
 * callback and expiry callbacks. Each Proxy method writes the interface token and arguments in a
 * fixed order, transacts with a reply parcel and blocks, then calls readException before reading
 * any result. The Stub's onTransact reads in that same order, calls the implementation, and writes
 * writeNoException followed by the result. The two sides agree only through argument position and
 * the TRANSACTION_ codes at the bottom of Stub.
 */
package com.huawei.kitframework.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAuthService extends IInterface {
  /**
   * The two strings travel by position: the Proxy writes a kit identifier then a package name, and
   * the Stub passes them on as tag then token.
   */
  void authenticate(String tag, String token, IAuthResultCallback callback) throws RemoteException;

  /**
   * Yields null when the implementation returns null; a marker int in the reply carries that.
   */
  AuthStatus checkAuthStatus(String tag, String token) throws RemoteException;

  String getServiceVersion() throws RemoteException;

  void registerCredentialCallback(ICredentialResultCallback callback) throws RemoteException;

  /**
   * The int is sent exactly as written. The Proxy calls it expireTime and the interface calls it
   * callbackId; nothing in these classes interprets it.
   */
  boolean registerExpiryCallback(String tag, IAuthExpiryCallback callback, int callbackId)
      throws RemoteException;

  boolean unregisterExpiryCallback(String tag, IAuthExpiryCallback callback, int callbackId)
      throws RemoteException;

  abstract class Stub extends Binder implements IAuthService {
    public Stub() {
      attachInterface(this, "com.huawei.kitframework.auth.IAuthService");
    }

    public static IAuthService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A same-process binder returns the implementation itself, so calls run directly without
      // parcels or transactions.
      android.os.IInterface iin = obj.queryLocalInterface("com.huawei.kitframework.auth.IAuthService");
      if ((iin != null) && (iin instanceof IAuthService)) {
        return (IAuthService)iin;
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.huawei.kitframework.auth.IAuthService");
          return true;
        }
        case TRANSACTION_authenticate: {
          // Each case first checks the interface token the Proxy wrote, throwing SecurityException
          // on a mismatch.
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // A null binder yields a null callback, so the implementation must accept null.
          IAuthResultCallback _arg2 = IAuthResultCallback.Stub.asInterface(data.readStrongBinder());
          this.authenticate(_arg0, _arg1, _arg2);
          // Written even for void calls, because the Proxy calls readException on every reply
          // before reading anything else.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_checkAuthStatus: {
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          AuthStatus _result = this.checkAuthStatus(_arg0, _arg1);
          reply.writeNoException();
          // Writes marker 1 then the status, or 0 for null, matching what the Proxy reads.
          if (_result != null) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE marks this as a return value; AuthStatus.writeToParcel
            // ignores its flags.
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getServiceVersion: {
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          String _result = this.getServiceVersion();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_registerCredentialCallback: {
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          ICredentialResultCallback cb = ICredentialResultCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCredentialCallback(cb);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerExpiryCallback: {
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          String _arg0 = data.readString();
          IAuthExpiryCallback cb = IAuthExpiryCallback.Stub.asInterface(data.readStrongBinder());
          int _arg2 = data.readInt();
          boolean _result = this.registerExpiryCallback(_arg0, cb, _arg2);
          reply.writeNoException();
          // Booleans cross as 1 or 0; the Proxy treats any nonzero int as true.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_unregisterExpiryCallback: {
          data.enforceInterface("com.huawei.kitframework.auth.IAuthService");
          String _arg0 = data.readString();
          IAuthExpiryCallback cb = IAuthExpiryCallback.Stub.asInterface(data.readStrongBinder());
          int _arg2 = data.readInt();
          boolean _result = this.unregisterExpiryCallback(_arg0, cb, _arg2);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    static final class Proxy implements IAuthService {
      private IBinder remote;

      Proxy(IBinder remoteObj) {
        this.remote = remoteObj;
      }

      @Override
      public final IBinder asBinder() {
        return this.remote;
      }

      @Override
      public final void authenticate(
            String kitIdentifier, String pkgName, IAuthResultCallback callback)
          throws RemoteException {
        // Parcels come from a pool, and the finally block recycles both even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          data.writeString(kitIdentifier);
          data.writeString(pkgName);
          // Only the callback's binder crosses; a null callback is sent as a null binder and
          // arrives as null.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flag 0 makes this a blocking call that waits for the Stub to write the reply.
          remote.transact(TRANSACTION_authenticate, data, reply, 0);
          // Rethrows an exception that the Stub side recorded in the reply instead of returning
          // normally.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final AuthStatus checkAuthStatus(String pkgName, String kitIdentifier)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          // Writes the package name first here, unlike authenticate, which writes the kit
          // identifier first; the Stub takes each first string as tag.
          data.writeString(pkgName);
          data.writeString(kitIdentifier);
          remote.transact(TRANSACTION_checkAuthStatus, data, reply, 0);
          reply.readException();
          AuthStatus _result;
          // Reads the presence marker written by the Stub; 0 yields null.
          if (0 != reply.readInt()) {
            _result = AuthStatus.CREATOR.createFromParcel(reply);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final String getServiceVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          remote.transact(TRANSACTION_getServiceVersion, data, reply, 0);
          reply.readException();
          // May be null if the implementation returned null, since writeString accepts null.
          String _result = reply.readString();
          return _result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void registerCredentialCallback(ICredentialResultCallback callback)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          remote.transact(TRANSACTION_registerCredentialCallback, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean registerExpiryCallback(
          String pkgName, IAuthExpiryCallback callback, int expireTime)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          data.writeString(pkgName);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Written after the binder to match the Stub's read order: string, binder, int.
          data.writeInt(expireTime);
          remote.transact(TRANSACTION_registerExpiryCallback, data, reply, 0);
          reply.readException();
          // Any nonzero int counts as success; the Stub writes 1 or 0.
          boolean _result = reply.readInt() != 0;
          return _result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean unregisterExpiryCallback(
          String pkgName, IAuthExpiryCallback callback, int expireTime)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.huawei.kitframework.auth.IAuthService");
          data.writeString(pkgName);
          // Sends the same fields in the same order as registerExpiryCallback, so only the
          // transaction code tells the two apart.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          data.writeInt(expireTime);
          remote.transact(TRANSACTION_unregisterExpiryCallback, data, reply, 0);
          reply.readException();
          boolean _result = reply.readInt() != 0;
          return _result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Codes are assigned by position from FIRST_CALL_TRANSACTION. Both sides of a connection must
     * agree on them, so reordering breaks calls to existing peers.
     */
    static final int TRANSACTION_authenticate = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_checkAuthStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getServiceVersion = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_registerCredentialCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_registerExpiryCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_unregisterExpiryCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
  }
}
