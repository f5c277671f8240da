package com.huawei.hisightsdk;

/**
* remote ctrl event processor interface.
*
*/
public interface IRemoteCtrlEventProcessor extends android.os.IInterface
{
    /** default implementation for IRemoteCtrlEventProcessor */
    public static class Default implements IRemoteCtrlEventProcessor
    {
        /**
        * dispatch event.
        * @param deviceId the device id which send the event.
        * @param eventType the input event type.
        * @param eventData the input event data.
        */
        @Override public final int dispatchEvent(int deviceId, int eventType, byte[] eventData) throws android.os.RemoteException
        {
            return 0;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /** local-side IPC implementation stub class */
    abstract class Stub extends android.os.Binder implements IRemoteCtrlEventProcessor
    {
        /**
         * Binder interface token; both sides must use the same string, or enforceInterface rejects
         * the call.
         */
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.IRemoteCtrlEventProcessor";

        /** construct stub */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * cast a binder to IRemoteCtrlEventProcessor, creating a proxy if needed.
         * @param obj the binder object.
         * @return The proxy for communicate.
         */
        static public IRemoteCtrlEventProcessor asInterface(android.os.IBinder obj)
        {
            // A null binder gives a null interface rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so it is returned directly and
            // calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteCtrlEventProcessor))) {
                return ((IRemoteCtrlEventProcessor)iin);
            }
            return new RemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Only user transaction codes (1 to 0xffffff) carry an interface token; system codes
            // such as INTERFACE_TRANSACTION arrive without one and must not be checked.
            if ((code > 0) && (code <= 0xffffff)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_dispatchEvent:
                    // Reads must follow RemoteProxy's write order exactly: deviceId, eventType,
                    // then the byte array, which may come back null.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    final int _result = this.dispatchEvent(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The transaction code is shared by Stub and RemoteProxy; changing it on one side only
         * breaks every call.
         */
        static final int TRANSACTION_dispatchEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * remote proxy with Stub.
         */
        static final class RemoteProxy implements IRemoteCtrlEventProcessor
        {
            private android.os.IBinder remote;
            RemoteProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final android.os.IBinder asBinder()
            {
                return remote;
            }

            /**
             * dispatch event.
             * @param deviceId the device id which send the event.
             * @param eventType the input event type.
             * @param eventData the input event data.
             */
            @Override
            public final int dispatchEvent(int deviceId, int eventType, byte[] eventData) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    // The token and the argument order must match what Stub.onTransact reads.
                    _data.writeInterfaceToken(IRemoteCtrlEventProcessor.Stub.DESCRIPTOR);
                    _data.writeInt(deviceId);
                    _data.writeInt(eventType);
                    _data.writeByteArray(eventData);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(IRemoteCtrlEventProcessor.Stub.TRANSACTION_dispatchEvent, _data, _reply, 0);
                    // Rethrows an exception raised on the remote side before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every path, including when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * dispatch event.
     * @param deviceId the device id which send the event.
     * @param eventType the input event type.
     * @param eventData the input event data.
     */

    public int dispatchEvent(int deviceId, int eventType, byte[] eventData) throws android.os.RemoteException;
}
