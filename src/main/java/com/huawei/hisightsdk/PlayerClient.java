/*
 * Keeps one process-wide connection to a remote player sink service and forwards playback, input,
 * surface, capability and A/V sync commands to it over binder. init(Context) must run first: it
 * stores the context and starts binding. Until onServiceConnected stores playerSink, each command
 * returns false, null or a fallback response. status, playerSink, eventListener and
 * callbackPending are changed under lock by app calls and by the connection and death callbacks,
 * while command methods read playerSink without the lock. A listener registered before the
 * connection exists is registered remotely once the service connects.
 */
package com.huawei.hisightsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public final class PlayerClient {
    private static final String TAG = "PlayerClient";
    /**
     * Set by registerCallback; receives this class's own status codes through handleEvent and is
     * passed to the remote sink's registerEventListener.
     */
    IEventListener eventListener;
    final Object lock = new Object();
    /**
     * Remote proxy, non-null from onServiceConnected until a disconnect or unbind clears it;
     * command methods copy it to a local before use.
     */
    public IPlayerSink playerSink;
    private IAvSyncCallback avSyncCallback;
    /**
     * Set by init and used for both bindService and unbindService; while it is null, binding fails
     * and unbinding only logs.
     */
    Context context;
    // 0: not bound, 1: binding in progress, 2: connected
    int status = 0;
    // set when the listener has to be registered with the service once it connects
    boolean callbackPending = false;
    /**
     * Limits onBindingDied to one rebind per binding attempt; init, deinit and a successful
     * connection reset it to 0.
     */
    int rebindCount = 0;

    /**
     * Linked to the service binder in onServiceConnected and run on a binder thread if the service
     * process dies. It returns status to 0 so the next init binds again. When a listener exists,
     * it sets callbackPending so the next onServiceConnected registers that listener again, then
     * reports code 3200 to it.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.i(TAG, "binder died");
            synchronized (lock) {
                status = 0;
                if (eventListener != null) {
                    callbackPending = true;
                    try {
                        eventListener.handleEvent(3200, "binder died");
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException : " + e.toString());
                    }
                }
            }
        }
    };

    /**
     * Holder idiom: the JVM creates instance once, when SingletonHolder is first initialized, and
     * class-initialization locking keeps concurrent first calls from creating two.
     */
    public static final class SingletonHolder {
        private static final PlayerClient instance = new PlayerClient();

        public static PlayerClient getInstance() {
            return instance;
        }
    }
    private PlayerClient() {

    }

    /**
     * Returns true when binding is already in progress or connected, otherwise the bindService
     * result; true does not mean connected, which is signalled later by onServiceConnected.
     * rebindCount is cleared first so onBindingDied may retry once for this attempt.
     */
    public boolean init(Context context) {
        Log.i(TAG, "init.");
        rebindCount = 0;
        synchronized (lock) {
            this.context = context;
            return bindPlayerSink();
        }
    }

    /**
     * Unbinds and resets status but keeps eventListener, which the next onServiceConnected
     * notifies again.
     */
    public void deinit() {
        Log.i(TAG, "deinit.");
        rebindCount = 0;
        unbindPlayerSink();
    }

    /**
     * Moves status from 0 to 1 before calling bindService, so a repeated call sees binding in
     * progress and returns true instead of binding twice. If bindService fails, status drops back
     * to 0 so init can retry. Example: calling init twice leaves one binding; the second call logs
     * status 1 and returns true.
     */
    private boolean bindPlayerSink() {
        boolean result = false;
        synchronized (lock) {
            if (status != 0) {
                Log.i(TAG, "player sink service status is " + status);
                return true;
            }
            status = 1;
            result = bindPlayerService(context);
            if (!result) {
                status = 0;
            }
        }
        Log.i(TAG, "bind player sink service " + result);
        return result;
    }
    /**
     * The same object goes to bindService and unbindService, and Android matches the two calls by
     * this instance, so it must not be replaced between them.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "service connected " + rebindCount);
            synchronized (lock) {
                rebindCount = 0;
                status = 2;
                playerSink = IPlayerSink.Stub.asInterface(service);
                try {
                    // Throws if the binder is already dead; the failure is only logged and status
                    // stays 2.
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e(TAG, "linkToDeath register error.");
                }
                if (eventListener != null) {
                    // A listener stored while disconnected, or flagged by binderDied, reaches the
                    // remote sink only here. A false result or remote error is only logged, and
                    // event 4001 below is sent either way.
                    if (callbackPending) {
                        try {
                            boolean result = playerSink.registerEventListener(eventListener);
                            if (!result) {
                                Log.e(TAG, "register callback failed.");
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote Exception " + e.toString());
                        }
                    }
                    try {
                        eventListener.handleEvent(4001, "bounded");
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException " + e.toString());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "service disconnected.");
            synchronized (lock) {
                playerSink = null;
                status = 0;
                if (eventListener != null) {
                    try {
                        eventListener.handleEvent(4002, "bound");
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException " + e.toString());
                    }
                }
            }
        }
        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(TAG, "service onBindingDied, status: " + status + ", rebind: " + rebindCount);
            synchronized (lock) {
                // retry the binding once while it is still in progress
                if (status == 1 && rebindCount == 0) {
                    // Example: the first onBindingDied while binding (status 1, count 0) rebinds
                    // and sets count to 1. A second one does nothing, leaving status at 1, so init
                    // keeps returning true until deinit or a connection changes the state.
                    rebindCount++;
                    Log.i(TAG, "service onBindingDied rebind " + bindPlayerService(context));
                }
            }
        }
        @Override
        public void onNullBinding(ComponentName name) {
            Log.i(TAG, "service onNullBinding.");
        }
    };

    /**
     * Builds an explicit intent from the fixed action and package. BIND_AUTO_CREATE starts the
     * service if it is not running, and BIND_IMPORTANT raises its priority. A null context or
     * SecurityException yields false, as does bindService when the system cannot find the service.
     */
    boolean bindPlayerService(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.huawei.hisight.service_sink");
            intent.setPackage("com.huawei.hisight");
            try {
                return context.bindService(intent, serviceConnection,
                        Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.e(TAG, "bind player service error." + e);
            }
        } else {
            Log.e(TAG, "bind player service error, context is null");
        }
        return false;
    }

    public int getStatus() {
        Log.d(TAG, "service status : " + status);
        return status;
    }

    /**
     * Unbinds only when status is non-zero, because unbindService throws IllegalArgumentException
     * for a connection that is not bound. playerSink is cleared here because Android does not call
     * onServiceDisconnected for an unbind the client requested.
     */
    private void unbindPlayerSink() {
        synchronized (lock) {
            Log.i(TAG, "unbind player sink service ." + status);
            if (context != null) {
                if (status != 0) {
                    context.unbindService(serviceConnection);
                    playerSink = null;
                    status = 0;
                }
            } else {
                Log.e(TAG, "unbind player service error, context is null");
            }
        }
    }

    public boolean setCapability(HiSightCapability cap) {
        // The field is copied once so the null check and the call use the same reference while a
        // connection callback may clear playerSink on another thread. The command methods below
        // do the same.
        IPlayerSink sink = playerSink;
        // Returns false when not connected, when cap is null or when the remote call throws;
        // otherwise the service's answer.
        if (sink != null && cap != null) {
            try {
                return sink.applyCapability(cap);
            } catch (RemoteException e) {
                Log.e(TAG, "set capability remote exception");
            }
        }
        return false;
    }

    /**
     * Sends the whole device object, while play, pause and stop send only its deviceAddress.
     */
    public boolean connectDevice(ProjectionDevice device) {
        IPlayerSink sink = playerSink;
        if (sink != null && device != null) {
            try {
                return sink.connectDevice(device);
            } catch (RemoteException e) {
                Log.e(TAG, "connect device remote exception.");
            }
        }
        return false;
    }

    /**
     * Each local failure (no connection, null request or RemoteException) yields a new
     * CapabilityResponse(100) instead of null; the remote reply is returned as received.
     */
    public CapabilityResponse requestCapability(RequestedCapability reqestedCapability) {
        IPlayerSink sink = playerSink;
        if (sink != null && reqestedCapability != null) {
            Log.i(TAG, "requestCapability in");
            try {
                CapabilityResponse capabilityResponse = sink.requestCapability(reqestedCapability);
                return capabilityResponse;
            } catch (RemoteException e) {
                Log.e(TAG, "requestCapability catch RemoteException");
                return new CapabilityResponse(100);
            }
        } else {
            Log.w(TAG, "requestCapability  is null or without service init");
        }
        return new CapabilityResponse(100);
    }

    /**
     * Starts the session keyed by device.deviceAddress; pause and stop below follow the same
     * pattern with pauseSession and stopSession.
     */
    public boolean play(ProjectionDevice device) {
        IPlayerSink sink = playerSink;
        if (sink != null && device != null) {
            try {
                return sink.startSession(device.deviceAddress);
            } catch (RemoteException e) {
                Log.e(TAG, "play remote exception.");
            }
        }
        Log.e(TAG, "play error");
        return false;
    }

    public boolean pause(ProjectionDevice device) {
        IPlayerSink sink = playerSink;
        if (sink != null && device != null) {
            try {
                return sink.pauseSession(device.deviceAddress);
            } catch (RemoteException e) {
                Log.e(TAG, "pause remote exception.");
            }
        }
        Log.e(TAG, "pause error.");
        return false;
    }

    public boolean stop(ProjectionDevice device) {
        IPlayerSink sink = playerSink;
        if (sink != null && device != null) {
            try {
                return sink.stopSession(device.deviceAddress);
            } catch (RemoteException e) {
                Log.e(TAG, "stop remote exception.");
            }
        }
        Log.e(TAG, "disconnect error.");
        return false;
    }

    public boolean sendKeyEvent(KeyEvent event) {
        IPlayerSink sink = playerSink;
        if (sink != null && event != null) {
            try {
                return sink.dispatchKeyEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send key event remote exception.");
            }
        }
        Log.e(TAG, "send key event error.");
        return false;
    }

    public boolean sendMotionEvent(MotionEvent event) {
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                return sink.dispatchMotionEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send motion event remote exception.");
            }
        }
        Log.e(TAG, "send motion event error.");
        return false;
    }

    /**
     * The rectangle is checked before the connection: width and height must be positive and the
     * offsets non-negative. Example: (1920, 1080, 0, 0) goes to setRect, while (1920, 0, 0, 0) or
     * (1920, 1080, -1, 0) returns false without contacting the service.
     */
    public boolean setSinkPlayerParameters(
            int winWidth, int winHeight, int winX, int winY) {
        if (winWidth <= 0 || winHeight <= 0 || winX < 0 || winY < 0) {
            Log.e(TAG, "setSinkPlayerParameters error, winWidth "
                    + winWidth + ", winHeight " + winHeight
                    + ", winX " + winX + ", winY " + winY);
            return false;
        }
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                return  sink.setRect(winWidth, winHeight, winX, winY);
            } catch (RemoteException e) {
                Log.e(TAG, "send motion event remote exception.");
            }
        }
        return false;
    }

    public boolean setSurface(Surface surface) {
        IPlayerSink sink = playerSink;
        if (sink != null && surface != null) {
            try {
                return sink.setSurface(surface);
            } catch (RemoteException e) {
                Log.e(TAG, "setHiSightSurface remote exception.");
            }
        }
        Log.e(TAG, "set surface error.");
        return  false;
    }

    /**
     * Stores the callback under lock in every case, replacing any earlier one. When connected, it
     * registers remotely now; only if the service accepts does it send 4001 to the callback and
     * return true, and a refused callback stays stored locally. When not connected, it sets
     * callbackPending and returns true, leaving the remote registration to onServiceConnected.
     */
    public boolean registerCallback(IEventListener callback) {
        boolean result = false;
        Log.e(TAG, "registerCallback " + callback);
        synchronized (lock) {
            eventListener = callback;
            if (playerSink != null) {
                try {
                    if (playerSink.registerEventListener(callback)) {
                        eventListener.handleEvent(4001, "bound");
                        result = true;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "registerCallback remote exception.");
                }
            } else {
                callbackPending = true;
                result = true;
            }
        }
        Log.i(TAG, "registerCallback " + result);
        return result;
    }

    /**
     * Registers with the service only if connected at call time; returns false when not connected
     * or on a remote error.
     */
    public boolean addAvSyncCallback(IAvSyncCallback callback) {
        boolean result = false;
        avSyncCallback = callback;
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                result = sink.registerAvSyncCallback(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "addAvSyncCallback remote exception.");
            }
        }
        Log.i(TAG, "addAvSyncCallback " + result);
        return result;
    }

    /**
     * Passes the array to setTimestamps with a fixed first argument of 0; false when not connected
     * or on a remote error.
     */
    public boolean writeAvSyncData(long[] timeData) {
        boolean result = false;
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                result = sink.setTimestamps(0, timeData);
            } catch (RemoteException e) {
                Log.e(TAG, "writeAvSyncData remote exception.");
            }
        }
        return result;
    }

    /**
     * Returns the array from getStatistics(1), or null when not connected or when the call throws,
     * so callers must check for null.
     */
    public long[] readAvSyncData() {
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                return sink.getStatistics(1);
            } catch (RemoteException e) {
                Log.e(TAG, "readAvSyncData remote exception.");
            }
        }
        return null;
    }

    public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) {
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                Log.d(TAG, "sendRemoteCtrlEvent");
                return sink.sendRemoteCtrlEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send remote ctrl event remote exception.");
            }
        }
        Log.e(TAG, "send remote ctrl event error");
        return false;
    }

    /**
     * eventId and the JSON string go to setParameter unparsed; false when not connected or on a
     * remote error.
     */
    public boolean inputJsonDataForCast(int eventId, String jsonStr) {
        boolean result = false;
        Log.i(TAG, "inputJsonDataForCast in");
        IPlayerSink sink = playerSink;
        if (sink != null) {
            try {
                result = sink.setParameter(eventId, jsonStr);
            } catch (RemoteException e) {
                Log.e(TAG, "inputJsonDataForCast error.");
            }
        }
        return result;
    }
}
