/*
 * Wraps one app car audio listener binder together with its business id. It forwards the queries
 * for customized audio attributes and the car recording status across the binder and turns remote
 * failures into default answers. As a death recipient, it asks DMSDPController to drop the
 * registration when the listener's process dies. ReceiverManager keeps these receivers in
 * carAudioReceivers and finds them by binder identity.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;

import java.util.Map;

/**
 * Holds one registered car audio listener and asks it for the car's audio attributes and
 * recording status. A dead binder removes the registration.
 */
public class DMSDPCarAudioListenerReceiver implements IBinder.DeathRecipient {
    private static final String TAG = "DMSDPCarAudioListenerReceiver";

    public final int businessId;

    public final IDMSDPCarAudioListener listener;

    public DMSDPCarAudioListenerReceiver(int businessId, IDMSDPCarAudioListener listener) {
        this.businessId = businessId;
        this.listener = listener;
    }

    @Override
    public void binderDied() {
        // The binder's identity hash, in hex, tags this log line so it can be matched with the
        // value toString prints for the same listener.
        DmsdpLog.logError(TAG, "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        DMSDPController.getInstance().unregisterDmsdpCarAudioListener(listener);
    }

    public CustomizedAudioAttributes queryCustomizedAudioAttributes(int[] stream2Usage, int[] stream2ContentType,
        int customConfigVersion, Map<String, String> customSystemIds) {
        try {
            return listener.queryCustomizedAudioAttributes(stream2Usage, stream2ContentType, customConfigVersion,
                customSystemIds);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "queryCustomizedAudioAttributes remote exception");
            // A failed call yields null, so callers must read a null result as "no customized
            // attributes".
            return null;
        }
    }

    public int queryCarAudioRecordingStatus() {
        try {
            return listener.queryCarAudioRecordingStatus();
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "queryCarAudioRecordingStatus remote exception");
            // A remote failure is reported as 0, the same value a working listener may return.
            return 0;
        }
    }

    @Override
    public String toString() {
        return "DMSDPCarAudioListenerReceiver {businessId=" + businessId + ", listener="
            + Integer.toHexString(System.identityHashCode(listener.asBinder())) + '}';
    }
}
