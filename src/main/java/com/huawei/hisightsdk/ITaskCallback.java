/*
 * Binder interface for task callbacks whose single transaction, onReceiveMsg, is answered by the
 * Stub itself: it checks the interface token, reads an int and a string, and replies with no
 * exception and the value 0. Default gives a no-op instance whose asBinder returns null.
 */
package com.huawei.hisightsdk;

/**
* Task callback interface.
*
*/
public interface ITaskCallback extends android.os.IInterface
{

    /** default implementation for ITaskCallback. */
    public static class Default implements ITaskCallback
    {
        @Override
        public android.os.IBinder asBinder()
        {
            return null;
        }
    }

    /** local-side IPC implementation stub class */
    abstract class Stub extends android.os.Binder implements ITaskCallback
    {
        /**
         * Written by callers as the interface token and returned for INTERFACE_TRANSACTION; a
         * caller that sends a different token is rejected by enforceInterface.
         */
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.ITaskCallback";

        /** construct stub */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Codes 1 to 0xffffff are user transactions and carry the token, while system codes
            // above that range, such as INTERFACE_TRANSACTION, skip the check.
            if ((code > 0) && (code <= 0xffffff)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveMsg:
                    // arguments are consumed and always answered with 0
                    data.readInt();
                    data.readString();
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final int TRANSACTION_onReceiveMsg = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
