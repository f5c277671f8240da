// Stand-in for the projection sink app's player (the IPlayerSink binder behind the action
// com.huawei.hisight.service_sink): it keeps the connected devices and the state of each session
// (by device address), the surface, window rect, capability, listeners, processors and the A/V
// sync timestamps written per type, and reads back what was written. Its event listeners hear,
// from the app's main thread, a projection connect (4003), start playing (4008) and end (4004,
// with the end's error code 0 when it was stopped).
package com.huawei.hisight;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.android.airsharing.client.ICastSession;
import com.huawei.hisightsdk.CapabilityResponse;
import com.huawei.hisightsdk.HiSightCapability;
import com.huawei.hisightsdk.IAvSyncCallback;
import com.huawei.hisightsdk.IDisplayInfoChangeProcessor;
import com.huawei.hisightsdk.IEventListener;
import com.huawei.hisightsdk.IPlayerSink;
import com.huawei.hisightsdk.IRemoteCtrlEventProcessor;
import com.huawei.hisightsdk.ProjectionDevice;
import com.huawei.hisightsdk.RemoteCtrlEvent;
import com.huawei.hisightsdk.RequestedCapability;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each call's arguments in public fields so they can be read back. Key, motion and
 * remote-control events share one list, and parameters are kept by key. Timestamps are cloned on
 * write and returned as stored, or null for a type never written. Event listeners run on the main
 * thread after the call has returned, and a listener that throws RemoteException is dropped.
 * startSession sets PLAYING for any address, new or known, and raises 4008 each time. pause and
 * stop need an existing session, and stop raises 4004 only on a change into STOPPED.
 * requestCapability gives 1 only for the capabilities passed to the constructor.
 */
public class PlayerSinkHost extends IPlayerSink.Stub {
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int STOPPED = 3;

    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    public final List<ProjectionDevice> devices = new CopyOnWriteArrayList<>();
    public final List<Object> inputEvents = new CopyOnWriteArrayList<>();
    public final List<IEventListener> eventListeners = new CopyOnWriteArrayList<>();
    public final List<IAvSyncCallback> avSyncCallbacks = new CopyOnWriteArrayList<>();
    public final Map<Integer, String> parameters = new ConcurrentHashMap<>();
    public volatile HiSightCapability capability;
    public volatile Surface surface;
    public volatile int[] rect;
    public volatile IRemoteCtrlEventProcessor remoteCtrlEventProcessor;
    public volatile IDisplayInfoChangeProcessor displayInfoChangeProcessor;
    private final Map<Integer, long[]> timestamps = new ConcurrentHashMap<>();
    private final Set<RequestedCapability> supported;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PlayerSinkHost(Set<RequestedCapability> supported) {
        this.supported = supported;
    }

    @Override
    public boolean applyCapability(HiSightCapability capability) {
        this.capability = capability;
        return capability != null;
    }

    @Override
    public boolean connectDevice(ProjectionDevice device) {
        if (device == null) {
            return false;
        }
        devices.add(device);
        raise(4003, "EVENT_ID_PROJECTION_CONNECTED");
        return true;
    }

    private void raise(int event, String info) {
        main.post(() -> {
            for (IEventListener listener : eventListeners) {
                try {
                    listener.handleEvent(event, info);
                } catch (RemoteException e) {
                    eventListeners.remove(listener);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event != null && inputEvents.add(event);
    }

    @Override
    public boolean dispatchMotionEvent(MotionEvent event) {
        return event != null && inputEvents.add(event);
    }

    @Override
    public ICastSession getCastSession() {
        // The sink side hands out no cast session.
        return null;
    }

    @Override
    public long[] getStatistics(int type) {
        return timestamps.get(type);
    }

    @Override
    public boolean setTimestamps(int type, long[] stamps) {
        if (stamps == null) {
            return false;
        }
        timestamps.put(type, stamps.clone());
        return true;
    }

    private boolean setState(String address, int state, boolean needsSession) {
        if (address == null || (needsSession && !sessions.containsKey(address))) {
            return false;
        }
        sessions.put(address, state);
        return true;
    }

    @Override
    public boolean startSession(String address) {
        if (!setState(address, PLAYING, false)) {
            return false;
        }
        raise(4008, "EVENT_ID_PROJECTION_PLAYING");
        return true;
    }

    @Override
    public boolean pauseSession(String address) {
        return setState(address, PAUSED, true);
    }

    @Override
    public boolean stopSession(String address) {
        Integer before = address == null ? null : sessions.get(address);
        if (!setState(address, STOPPED, true)) {
            return false;
        }
        if (!Integer.valueOf(STOPPED).equals(before)) {
            raise(4004, "{\"ERROR_CODE_EX\":0}");
        }
        return true;
    }

    @Override
    public boolean registerAvSyncCallback(IAvSyncCallback callback) {
        return callback != null && avSyncCallbacks.add(callback);
    }

    @Override
    public boolean unregisterAvSyncCallback(IAvSyncCallback callback) {
        return avSyncCallbacks.remove(callback);
    }

    @Override
    public boolean registerEventListener(IEventListener listener) {
        return listener != null && eventListeners.add(listener);
    }

    @Override
    public boolean unregisterEventListener(IEventListener listener) {
        return eventListeners.remove(listener);
    }

    @Override
    public CapabilityResponse requestCapability(RequestedCapability capability) {
        return new CapabilityResponse(supported.contains(capability) ? 1 : 0);
    }

    @Override
    public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) {
        return event != null && inputEvents.add(event);
    }

    @Override
    public boolean setParameter(int key, String value) {
        if (value == null) {
            return false;
        }
        parameters.put(key, value);
        return true;
    }

    @Override
    public boolean setRect(int left, int top, int right, int bottom) {
        rect = new int[] {left, top, right, bottom};
        return true;
    }

    @Override
    public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
        remoteCtrlEventProcessor = processor;
    }

    @Override
    public boolean setSurface(Surface surface) {
        this.surface = surface;
        return surface != null;
    }

    @Override
    public void setDisplayInfoChangeProcessor(IDisplayInfoChangeProcessor processor) {
        displayInfoChangeProcessor = processor;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }
}
