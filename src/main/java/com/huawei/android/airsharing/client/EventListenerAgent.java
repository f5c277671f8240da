package com.huawei.android.airsharing.client;

import android.os.Handler;
import android.os.Looper;

import com.huawei.android.airsharing.api.CastEventListener;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ICastEventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Binder handed to the cast service. Each callback is posted to the given looper and delivered
 * there to the listener, so the service's binder thread never runs listener code. Mirror and
 * display updates reach only an ICastEventListener.
 */
final class EventListenerAgent extends IAidlHwListener.Stub {
    private final CastEventListener listener;
    private final Handler handler;

    EventListenerAgent(CastEventListener listener, Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper);
    }

    /**
     * Returns whether the event was queued for the listener.
     */
    @Override
    public boolean onEvent(int eventId, String type) {
        return handler.post(() -> listener.onEvent(eventId, type));
    }

    @Override
    public void onEventHandle(Event event) {
        handler.post(() -> listener.onEventHandle(event));
    }

    @Override
    public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
        handler.post(() -> listener.onProjectionDeviceUpdate(eventId, device));
    }

    @Override
    public void onMirrorUpdate(int eventId, String projectionDeviceId, String windowName, int status,
            boolean extendDisplayUsed) {
        if (listener instanceof ICastEventListener) {
            handler.post(() -> ((ICastEventListener) listener).onMirrorUpdate(eventId, projectionDeviceId,
                    windowName, status, extendDisplayUsed));
        }
    }

    @Override
    public void onDisplayUpdate(int eventId, String projectionDeviceId, String windowName, int status) {
        if (listener instanceof ICastEventListener) {
            handler.post(() -> ((ICastEventListener) listener).onDisplayUpdate(eventId, projectionDeviceId,
                    windowName, status));
        }
    }
}
