/*
 * Ties one data listener to a business ID, a remote device and a data type, and acts as its binder
 * death recipient. Incoming data and the listener's death both go to abstract handlers, and each
 * handler gets the stored listener, so a subclass supplies the real behavior.
 */
package com.huawei.common.controller;

import android.os.IBinder;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpsdk.IDataListener;

/**
 * DataListener
 *
 */

public abstract class DataListenerReceiver implements IBinder.DeathRecipient {
    private static final String TAG = "DataListenerReceiver";

    private final int mBusinessId;

    private final InnerDMSDPDevice mRemoteDevice;

    private final int mDataType;

    private final IDataListener mListener;

    public DataListenerReceiver(int businessId, InnerDMSDPDevice device, int dataType, IDataListener listener) {
        mBusinessId = businessId;
        mRemoteDevice = device;
        mDataType = dataType;
        mListener = listener;
    }

    /**
     * Passes all four stored values, so the subclass can find and drop the matching registration
     * without keeping any other state.
     */
    @Override
    public void binderDied() {
        handleDataListenerBinderDied(mBusinessId, mDataType, mRemoteDevice, mListener);
    }

    public abstract void handleDataListenerBinderDied(int businessId, int dataType, InnerDMSDPDevice remoteDevice,
        IDataListener listener);

    public int getBusinessId() {
        return mBusinessId;
    }

    public InnerDMSDPDevice getRemoteDevice() {
        return mRemoteDevice;
    }

    public int getDataType() {
        return mDataType;
    }

    public IDataListener getListener() {
        return mListener;
    }

    /**
     * The remote device and data type come from the caller, not from the stored fields, so they
     * may differ from what was registered.
     */
    public void onDataReceive(InnerDMSDPDevice remoteDevice, int dataType, byte[] data) {
        handleDataListenerDataReceive(remoteDevice, dataType, data, mListener);
    }

    public abstract void handleDataListenerDataReceive(InnerDMSDPDevice remoteDevice, int dataType, byte[] data,
        IDataListener listener);

    /**
     * Shows the listener as the hex identity hash of its binder rather than calling the listener's
     * own toString.
     */
    @Override
    public String toString() {
        return "DataListenerReceiver {mBusinessId=" + mBusinessId
            + " mDataType=" + mDataType
            + " mRemoteDevice=" + ((mRemoteDevice == null) ? "null" : mRemoteDevice.toString())
            + " mListener="
            + ((mListener != null) ? Integer.toHexString(System.identityHashCode(mListener.asBinder())) : "null") +
            '}';
    }
}
