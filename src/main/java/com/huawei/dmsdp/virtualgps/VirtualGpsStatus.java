/*
 * Tracks whether the virtual GPS data session is open by listening for session events. The private
 * constructor registers the instance with DmsdpUtils.getSharedInstance(), and the Guava @Subscribe
 * annotation marks onSessionEvent as its handler. Only role-2 events whose device and service ids
 * match those of VirtualGpsManager's holder instance are handled. Event 8 marks the session open
 * and calls openListener.onSuccess, event 7 calls openListener.onFailure without changing status,
 * and event 9 marks it closed and calls closeListener.onSuccess.
 */
package com.huawei.dmsdp.virtualgps;

import android.text.TextUtils;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

public final class VirtualGpsStatus {
    private static final String TAG = "VirtualGpsStatus";

    /**
     * Either listener may be null; the event is then only logged and the status still updated.
     */
    GpsSessionListener openListener;

    GpsSessionListener closeListener;

    enum SessionStatus {
        CLOSE_STATUS(0),
        OPEN_STATUS(1);
        private int code = 0;

        SessionStatus(int code) {
            this.code = code;
        }
    }

    /**
     * Starts closed and changes only on events 8 and 9.
     */
    SessionStatus status = SessionStatus.CLOSE_STATUS;

    private VirtualGpsStatus() {
        DmsdpUtils.getSharedInstance().register(this);
    }

    /**
     * The instance, and so its bus registration, is created the first time this holder is
     * accessed; events posted earlier are not seen.
     */
    static final class InstanceHolder {
        static final VirtualGpsStatus instance = new VirtualGpsStatus();
    }

    @Subscribe
    public final void onSessionEvent(SessionEvent event) {
        if (event == null) {
            DmsdpLog.logError(TAG, "onSessionEvent event is null");
            return;
        }

        // Events with any other role are ignored silently.
        switch (event.role) {
            case 2:
                String deviceId = event.deviceId;
                String serviceId = event.serviceId;
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(serviceId)) {
                    DmsdpLog.logError(TAG, "onSessionEvent deviceId or serviceId is empty");
                    return;
                }
                boolean isValid = true;
                // The device id is checked first; a service-id mismatch is reported only when the
                // device id matches.
                if (!deviceId.equals(VirtualGpsManager.VirtualGpsHolder.instance.deviceId)) {
                    DmsdpLog.logError(TAG, "isVirtualGpsId deviceId is invalid");
                    isValid = false;
                } else if (!serviceId.equals(VirtualGpsManager.VirtualGpsHolder.instance.serviceId)) {
                    DmsdpLog.logError(TAG, "isVirtualGpsId serviceId is invalid");
                    isValid = false;
                }

                if (!isValid) {
                    DmsdpLog.logError(TAG, "onSessionEvent eventId is not Gps");
                    return;
                }
                int eventId = event.event;
                // Ids other than 7, 8 and 9 are logged as invalid and leave the status unchanged.
                switch (eventId) {
                    case 7:
                        DmsdpLog.logError(TAG, "openDataSession error: " + (openListener != null));
                        if (openListener != null) {
                            openListener.onFailure();
                        }
                        break;
                    case 8:
                        DmsdpLog.logInfo(TAG, "openDataSession success: " + (openListener != null));
                        status = SessionStatus.OPEN_STATUS;
                        if (openListener != null) {
                            openListener.onSuccess();
                        }
                        break;
                    case 9:
                        DmsdpLog.logInfo(TAG, "closeDataSession: " + (closeListener != null));
                        status = SessionStatus.CLOSE_STATUS;
                        if (closeListener != null) {
                            closeListener.onSuccess();
                        }
                        break;
                    default:
                        DmsdpLog.logError(TAG, "onSessionEvent invalid eventId: " + eventId);
                        break;
                }
                break;
            default:
                break;
        }
    }
}
