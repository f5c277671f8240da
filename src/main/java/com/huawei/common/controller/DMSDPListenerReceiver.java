package com.huawei.common.controller;

import android.os.IBinder;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpsdk.IDMSDPListener;

import java.util.Map;

/**
 * DMSDP listener receiver
 *
 */

public abstract class DMSDPListenerReceiver implements IBinder.DeathRecipient {
    private static final String TAG = "DMSDPListenerReceiver";

    private final IDMSDPListener mListener;
    private final int mBusinessId;
    /**
     * Holds Integer.MAX_VALUE until settakeoverEvent is called. No other line in this class
     * changes it.
     */
    private int mtakeoverEvent = Integer.MAX_VALUE;

    public DMSDPListenerReceiver(int businessId, IDMSDPListener listener) {
        mBusinessId = businessId;
        mListener = listener;
    }

    /**
     * Runs when the listener's remote process dies, on a binder thread. It hands the subclass the
     * business id and listener captured at construction.
     */
    @Override
    public void binderDied() {
        handleDmsdpListenerBinderdied(mBusinessId, mListener);
    }

    public abstract void handleDmsdpListenerBinderdied(int businessId, IDMSDPListener listener);

    public int getBusinessId() {
        return mBusinessId;
    }

    public IDMSDPListener getListener() {
        return mListener;
    }

    public void settakeoverEvent(int event) {
        mtakeoverEvent = event;
    }

    public int gettakeoverEvent() {
        return mtakeoverEvent;
    }

    /**
     * The subclass always receives the listener stored here, not one supplied by the caller.
     */
    public void onDeviceChange(InnerDMSDPDevice device, int eventCode, Map<String, Object> extras) {
        handleDmsdpListenerDeviceChange(device, eventCode, extras, mListener);
    }

    /**
     * Handles a device change for the given listener
     *
     * @param device a InnerDMSDPDevice
     * @param eventCode event code
     * @param extras extra values
     * @param listener IDMSDPListener
     */
    public abstract void handleDmsdpListenerDeviceChange(InnerDMSDPDevice device, int eventCode,
                                                         Map<String, Object> extras, IDMSDPListener listener);

    public void onDeviceServiceChange(ServiceInfo service, int eventCode, Map<String, Object> extras) {
        handleDmsdpListenerServiceChange(service, eventCode, extras, mListener);
    }

    /**
     * Handles a service change for the given listener
     *
     * @param service the changed service
     * @param eventCode event code
     * @param extras extra values
     * @param listener IDMSDPListener
     */
    public abstract void handleDmsdpListenerServiceChange(ServiceInfo service, int eventCode,
                                                          Map<String, Object> extras, IDMSDPListener listener);

    @Override
    public String toString() {
        // Prints the identity hash of the listener's binder instead of the listener itself.
        // asBinder is called only when the listener is non-null; a null listener prints "null".
        return "DMSDPListenerReceiver {mBusinessId=" + mBusinessId + ", mListener="
                + ((mListener == null) ? "null" : Integer.toHexString(System.identityHashCode(mListener.asBinder())))
                + '}';
    }
}
