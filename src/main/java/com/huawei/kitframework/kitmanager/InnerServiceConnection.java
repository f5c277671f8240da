/*
 * Binder callback interface that reports a connect or a disconnect for a kit, identified by a kit
 * id string. Proxy sends each call as a one-way transaction with no reply parcel, so the sender
 * does not wait for the receiver. Stub reads the ComponentName, the binder and the id in the same
 * order Proxy writes them. asInterface picks the local object in the same process and a Proxy
 * otherwise.
 */
package com.huawei.kitframework.kitmanager;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InnerServiceConnection extends android.os.IInterface {
	void onServiceConnected(ComponentName name, IBinder service, String kitId) throws RemoteException;

	void onServiceDisconnected(ComponentName name, String kitId) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements com.huawei.kitframework.kitmanager.InnerServiceConnection {
		private static final java.lang.String DESCRIPTOR = "com.huawei.kitframework.kitmanager.InnerServiceConnection";
		/**
		 * Both sides derive the codes from these constants, starting at FIRST_CALL_TRANSACTION, so
		 * their order defines the wire protocol.
		 */
		static final int TRANSACTION_onServiceConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onServiceDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.huawei.kitframework.kitmanager.InnerServiceConnection
		 * interface, generating a proxy if needed.
		 */
		public static InnerServiceConnection asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object of this type is returned directly, so calls in the same process skip
			// parcelling.
			if (((iin != null) && (iin instanceof InnerServiceConnection))) {
				return ((InnerServiceConnection) iin);
			}
			return new InnerServiceConnection.Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			java.lang.String descriptor = DESCRIPTOR;
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_onServiceConnected: {
					data.enforceInterface(descriptor);
					android.content.ComponentName _arg0;
					// A leading int of 0 means a null ComponentName; any other value means a
					// parcelled ComponentName follows.
					if ((0 != data.readInt())) {
						_arg0 = android.content.ComponentName.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					android.os.IBinder _arg1;
					_arg1 = data.readStrongBinder();
					java.lang.String _arg2;
					_arg2 = data.readString();
					// No reply is written, which matches the one-way calls that Proxy makes.
					this.onServiceConnected(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_onServiceDisconnected: {
					data.enforceInterface(descriptor);
					android.content.ComponentName _arg0;
					if ((0 != data.readInt())) {
						_arg0 = android.content.ComponentName.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					java.lang.String _arg1;
					_arg1 = data.readString();
					this.onServiceDisconnected(_arg0, _arg1);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sending side for a binder in another process; each method packs its arguments and fires
		 * one transaction.
		 */
		static final class Proxy implements com.huawei.kitframework.kitmanager.InnerServiceConnection {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			// IBinder
			@Override
			public IBinder asBinder() {
				return remote;
			}

			// InnerServiceConnection interface
			@Override
			public void onServiceConnected(ComponentName name, IBinder service, String kitId)
				throws RemoteException {
				// The parcel comes from the pool and is recycled in finally even if transact
				// throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the ComponentName, or only 0 for null, matching the Stub's
					// read.
					if ((name != null)) {
						data.writeInt(1);
						name.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeStrongBinder(service);
					data.writeString(kitId);
					// Flag 1 is IBinder.FLAG_ONEWAY: transact returns without waiting, and no
					// reply parcel is passed.
					this.remote.transact(Stub.TRANSACTION_onServiceConnected, data, (Parcel) null, 1);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name, String kitId) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ((name != null)) {
						data.writeInt(1);
						name.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeString(kitId);
					// Same one-way send as onServiceConnected but without the binder, so the Stub
					// reads only the name and the kit id.
					this.remote.transact(Stub.TRANSACTION_onServiceDisconnected, data, (Parcel) null, 1);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
