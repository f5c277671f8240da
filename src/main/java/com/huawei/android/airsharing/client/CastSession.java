/*
 * Wraps a remote ICastSession so callers can start and stop projection to devices and send
 * commands, turning each RemoteException into a log entry and a false result. Events run through
 * the private eventListener: registerListener stores the caller's listener under lock and hands
 * the session an EventListenerAgent built on this session's HandlerThread looper, and
 * eventListener relays each callback to the stored listener while holding the same lock. The
 * constructor starts that thread, registerListener reads its looper, and unregisterListener clears
 * the listener, stops projection and quits the thread.
 */
package com.huawei.android.airsharing.client;

import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.airsharing.api.CastEventListener;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

public class CastSession {
    /**
     * Guards listener. The setters and every relaying callback hold it, so a callback already
     * running delays a swap until it returns, and no callback that starts after unregisterListener
     * clears the field reaches the old listener.
     */
    final Object lock = new Object();
    /**
     * The caller's listener, or null when none is registered or after unregisterListener; events
     * that arrive while it is null are dropped.
     */
    CastEventListener listener = null;
    /**
     * Fixed adapter that the remote session calls through an EventListenerAgent; it checks each
     * event and relays it to whichever listener is current at that moment.
     */
    private final CastEventListener eventListener = new CastEventListener() {

        @Override // com.huawei.android.airsharing.api.CastEventListener
        public final boolean onEvent(int eventId, String type) {
            Log.i("HiSight-CastSession", "onEvent, eventId: " + eventId + " with type: " + type);
            synchronized (CastSession.this.lock) {
                // Ids of zero or below are rejected, as is a missing listener; false tells the
                // session the event was not consumed, otherwise the listener's own return value is
                // passed back.
                if (CastSession.this.listener == null || eventId <= 0) {
                    Log.w("HiSight-CastSession", "onEvent failed because invalid event id or without listener init");
                    return false;
                }
                return CastSession.this.listener.onEvent(eventId, type);
            }
        }

        @Override // com.huawei.android.airsharing.api.CastEventListener
        public final void onEventHandle(Event event) {
            // A null event is dropped before the lock is taken, so the listener never sees a null
            // here, unlike onProjectionDeviceUpdate, which forwards a null device as it is.
            if (event == null) {
                Log.w("HiSight-CastSession", "onEventHandle failed because event is null!");
                return;
            }
            Log.i("HiSight-CastSession", "onEventHandle, eventId: " + event.getEventId());
            synchronized (CastSession.this.lock) {
                if (CastSession.this.listener != null) {
                    CastSession.this.listener.onEventHandle(event);
                }
            }
        }

        @Override // com.huawei.android.airsharing.api.CastEventListener
        public final void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
            Log.i("HiSight-CastSession", "onProjectionDeviceUpdate, eventId: " + eventId);
            synchronized (CastSession.this.lock) {
                if (CastSession.this.listener != null) {
                    CastSession.this.listener.onProjectionDeviceUpdate(eventId, device);
                }
            }
        }
    };
    protected final ICastSession session;
    private final HandlerThread handlerThread;
    /**
     * The -1 initializer is always overwritten before the constructor returns, because a failing
     * getStatus throws out of the constructor; the value is used only in log lines and the thread
     * name.
     */
    protected int sessionIndex = -1;

    /**
     * Throws RemoteException when getStatus fails, and in that case no thread is started.
     */
    CastSession(ICastSession session) throws RemoteException {
        Log.i("HiSight-CastSession", "CastSession in");
        this.session = session;
        // Fetch the index first so the handler thread is named after it
        this.sessionIndex = session.getStatus();
        this.handlerThread = new HandlerThread("CastSession_" + this.sessionIndex);
        this.handlerThread.start();
        Log.i("HiSight-CastSession", "CastSession out, mSessionIndex " + this.sessionIndex);
    }

    public final void registerListener(CastEventListener listener) {
        Log.i("HiSight-CastSession", "registerListener in, mSessionIndex " + this.sessionIndex + ", listener is " + listener);
        // The listener is stored before the remote registration, so events the session sends right
        // after setHwListener already find it set.
        synchronized (this.lock) {
            this.listener = listener;
            Log.i("HiSight-CastSession", "registerListener listener: " + this.listener);
        }
        try {
            // Each call registers a new agent on the handler thread's looper; a RemoteException
            // here leaves the listener field set even though the session received no agent.
            this.session.setHwListener(new EventListenerAgent(this.eventListener, this.handlerThread.getLooper()));
        } catch (RemoteException e) {
            Log.e("HiSight-CastSession", "ERROR: registerListener RemoteException " + e.toString());
        }
        Log.i("HiSight-CastSession", "registerListener out, mSessionIndex " + this.sessionIndex);
    }

    public final void unregisterListener() {
        Log.i("HiSight-CastSession", "unRegisterListener in, mSessionIndex " + this.sessionIndex);
        // Cleared first, so any event the session still sends while stopping projection is dropped
        // instead of reaching the old listener.
        synchronized (this.lock) {
            this.listener = null;
        }
        try {
            this.session.stopProjection();
        } catch (RemoteException e) {
            Log.e("HiSight-CastSession", "ERROR: unRegisterListener RemoteException " + e.toString());
        }
        // quitSafely lets messages already due run, then ends the thread; its boolean result is
        // only logged.
        Log.i("HiSight-CastSession", "unRegisterListener out, mSessionIndex " + this.sessionIndex + ", thread quit " + this.handlerThread.quitSafely());
    }

    public final boolean addDevice(ProjectionDevice projectionDevice, EProjectionMode eProjectionMode) {
        Log.i("HiSight-CastSession", "addDevice in, mSessionIndex " + this.sessionIndex + ", ProjectionDevice is " + projectionDevice + ", EProjectionMode is " + eProjectionMode);
        boolean isSucc = false;
        try {
            // false comes back both when the session refuses and when the call throws, so callers
            // cannot tell the two apart.
            isSucc = this.session.startProjection(projectionDevice, eProjectionMode);
        } catch (RemoteException e) {
            Log.e("HiSight-CastSession", "ERROR: addDevice RemoteException " + e.toString());
        }
        Log.i("HiSight-CastSession", "addDevice out, mSessionIndex " + this.sessionIndex + ", isSucc is " + isSucc);
        return isSucc;
    }

    public final boolean removeDevice(ProjectionDevice projectionDevice) {
        Log.i("HiSight-CastSession", "removeDevice in, mSessionIndex " + this.sessionIndex + ", device is " + projectionDevice);
        boolean isSucc = false;
        try {
            isSucc = this.session.disconnectDevice(projectionDevice);
        } catch (RemoteException e) {
            Log.e("HiSight-CastSession", "ERROR: removeDevice RemoteException " + e.toString());
        }
        Log.i("HiSight-CastSession", "removeDevice out, mSessionIndex " + this.sessionIndex + ", isSucc is " + isSucc);
        return isSucc;
    }

    public final boolean inputJsonDataForCast(String data) {
        Log.i("HiSight-CastSession", "inputJsonDataForCast in, mSessionIndex " + this.sessionIndex);
        boolean isSucc = false;
        try {
            // The data string is passed through unchanged; no JSON check is done here.
            isSucc = this.session.sendCommand(data);
        } catch (RemoteException e) {
            Log.e("HiSight-CastSession", "ERROR: inputJsonDataForCast RemoteException " + e.toString());
        }
        Log.i("HiSight-CastSession", "inputJsonDataForCast out, mSessionIndex " + this.sessionIndex + ", isSucc is " + isSucc);
        return isSucc;
    }
}
