/*
 * Keeps a single process-wide connection to the cast service, with all mutable state guarded by
 * one lock. init starts a HandlerThread, wraps the listener in an EventListenerAgent on that
 * thread's looper and binds. The connection callback stores the manager and registers the agent
 * each time the service connects. onServiceDisconnected drops only the manager and the cached
 * session, so the binding, the agent and the thread stay in place and a reconnect registers the
 * listener again. deInit unregisters, unbinds and clears every field, after which init can run
 * again.
 */
package com.huawei.android.airsharing.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.ICastEventListener;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Process-wide client of the cast service (IAidlHwPlayerManager in the cast app). init binds the
 * service and, once bound, registers the listener through an EventListenerAgent; getCastSession
 * hands out a new cast session on each call, and JSON input goes through one of them. Every call
 * logs and returns its failure value (false, -1 or null) while the service is not bound or when the
 * remote call throws.
 */
public final class PlayerClient {
    private static final String TAG = "HiSight-PlayerClient";
    /**
     * ACTION and PACKAGE make an explicit intent, so only the named package can answer the bind.
     */
    private static final String ACTION = "com.huawei.android.airsharing.client.IAidlHwPlayerManager";
    private static final String PACKAGE = "com.huawei.android.airsharing";
    /**
     * Listener type of the player events in registerListener/unregisterListener.
     */
    private static final int PLAYER_LISTENER_TYPE = 0;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final PlayerClient INSTANCE = new PlayerClient();

    /**
     * Guards every field below; the connection callbacks and the public methods can run on
     * different threads.
     */
    private final Object lock = new Object();
    private Context context;
    private HandlerThread handlerThread;
    private EventListenerAgent agent;
    private IAidlHwPlayerManager manager;
    /**
     * Cached session used only by inputJsonDataForCast; getCastSession itself never stores into
     * it.
     */
    private CastSession castSession;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "service connected");
            synchronized (lock) {
                // The manager is stored even when no agent exists, but registration happens only
                // while one does.
                manager = IAidlHwPlayerManager.Stub.asInterface(service);
                if (agent == null) {
                    return;
                }
                try {
                    // This runs on every connect, so a restarted service gets the same agent
                    // again.
                    manager.registerListener(PLAYER_LISTENER_TYPE, agent);
                } catch (RemoteException e) {
                    Log.e(TAG, "registerListener RemoteException " + e.toString());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "service disconnected");
            synchronized (lock) {
                manager = null;
                // The cached session belonged to the lost service, so the next JSON input creates
                // a fresh one.
                castSession = null;
            }
        }
    };

    private PlayerClient() {
    }

    public static PlayerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the cast service; the listener is registered once it is bound. Returns false when the
     * bind is refused, and true without binding again while a listener is in place.
     */
    public boolean init(Context context, ICastEventListener listener) {
        Log.i(TAG, "init");
        synchronized (lock) {
            // A repeated init returns true and ignores the new context and listener; the first
            // listener stays registered.
            if (agent != null) {
                return true;
            }
            if (context == null || listener == null) {
                Log.e(TAG, "init failed, context or listener is null");
                return false;
            }
            this.context = context;
            // The thread is started before getLooper is called, so the agent always has a running
            // looper.
            handlerThread = new HandlerThread("PlayerClient");
            handlerThread.start();
            agent = new EventListenerAgent(listener, handlerThread.getLooper());
            Intent intent = new Intent(ACTION);
            intent.setPackage(PACKAGE);
            boolean bound = false;
            try {
                // bindService returns false when nothing matches the intent, and can throw
                // SecurityException, which is treated the same way.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.e(TAG, "bind cast service error " + e);
            }
            if (!bound) {
                // clear stops the thread and nulls the agent, so a later init retries from
                // scratch.
                clear();
            }
            // true only means the bind was requested; manager stays null until onServiceConnected,
            // so calls made straight after init return their failure values.
            return bound;
        }
    }

    /**
     * Unregisters the listener and unbinds; a later init starts afresh.
     */
    public void deInit() {
        Log.i(TAG, "deInit");
        synchronized (lock) {
            // Without a prior successful init there is nothing to undo.
            if (agent == null) {
                return;
            }
            if (manager != null) {
                try {
                    manager.unregisterListener(PLAYER_LISTENER_TYPE, agent);
                } catch (RemoteException e) {
                    Log.e(TAG, "unregisterListener RemoteException " + e.toString());
                }
            }
            // Unregistering comes first because it needs the bound binder; the unbind happens even
            // if unregistering threw.
            context.unbindService(connection);
            clear();
        }
    }

    /**
     * Callers hold the lock and call this only while an agent exists, so handlerThread is
     * non-null; quitSafely lets callbacks already queued run before the looper stops.
     */
    private void clear() {
        handlerThread.quitSafely();
        handlerThread = null;
        agent = null;
        manager = null;
        castSession = null;
    }

    /**
     * A new cast session from the service on each call: each virtual display (window) takes its
     * own.
     */
    public CastSession getCastSession() {
        // The remote call is made while holding the lock, so connect, disconnect and other session
        // requests wait for it.
        synchronized (lock) {
            if (manager != null) {
                try {
                    // A null session from the service is turned into a null return, like an
                    // unbound service.
                    ICastSession session = manager.createCastSession(null);
                    if (session != null) {
                        return new CoordinationSession(session);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "getCastSession RemoteException " + e.toString());
                }
            }
            return null;
        }
    }

    /**
     * Reads a snapshot under the lock; callers then make the remote call outside it, and a service
     * that dies meanwhile surfaces as a RemoteException in their catch.
     */
    private IAidlHwPlayerManager manager() {
        synchronized (lock) {
            if (manager == null) {
                Log.e(TAG, "cast service is not bound");
            }
            return manager;
        }
    }

    /** Starts the scan for projection devices. */
    public boolean startScan() {
        IAidlHwPlayerManager service = manager();
        try {
            // With no service the && short-circuits to false without a remote call.
            return service != null && service.setEnabled(true);
        } catch (RemoteException e) {
            Log.e(TAG, "startScan RemoteException " + e.toString());
            return false;
        }
    }

    /** Stops the scan for projection devices. */
    public boolean stopScan() {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null && service.setEnabled(false);
        } catch (RemoteException e) {
            Log.e(TAG, "stopScan RemoteException " + e.toString());
            return false;
        }
    }

    public boolean connectDevice(ProjectionDevice device) {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null && service.startProjection(device);
        } catch (RemoteException e) {
            Log.e(TAG, "connectDevice RemoteException " + e.toString());
            return false;
        }
    }

    public boolean disconnectDevice() {
        IAidlHwPlayerManager service = manager();
        if (service == null) {
            return false;
        }
        try {
            // release returns nothing, so success here means only that no exception was thrown.
            service.release();
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "disconnectDevice RemoteException " + e.toString());
            return false;
        }
    }

    /** Whether a projection (mirror cast or DLNA) is connected. */
    public boolean isConnected() {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null && service.isSessionActive();
        } catch (RemoteException e) {
            Log.e(TAG, "isConnected RemoteException " + e.toString());
            return false;
        }
    }

    /** Whether a projection connect is in progress. */
    public boolean isDisplayConnecting() {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null && service.isBusy();
        } catch (RemoteException e) {
            Log.e(TAG, "isDisplayConnecting RemoteException " + e.toString());
            return false;
        }
    }

    public int getMsdpServerPort() {
        IAidlHwPlayerManager service = manager();
        try {
            // The port is the value of getStatus on the service; -1 stands for unbound or failed.
            return service != null ? service.getStatus() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "getMsdpServerPort RemoteException " + e.toString());
            return -1;
        }
    }

    public int getHiSightServerPort() {
        IAidlHwPlayerManager service = manager();
        try {
            // As above, but the port comes from getState.
            return service != null ? service.getState() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "getHiSightServerPort RemoteException " + e.toString());
            return -1;
        }
    }

    public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
        IAidlHwPlayerManager service = manager();
        try {
            if (service != null) {
                // When unbound the processor is not registered, and only manager() logs it.
                service.registerRemoteProcessor(processor);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setRemoteCtrlEventProcessor RemoteException " + e.toString());
        }
    }

    public CapabilityResponse queryCapability(ERequestedCapability capability) {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null ? service.queryCapability(capability) : null;
        } catch (RemoteException e) {
            Log.e(TAG, "queryCapability RemoteException " + e.toString());
            return null;
        }
    }

    public int sendRemoteCtrlData(int eventType, int len, byte[] data) {
        IAidlHwPlayerManager service = manager();
        try {
            return service != null ? service.sendBytes(eventType, len, data) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "sendRemoteCtrlData RemoteException " + e.toString());
            return -1;
        }
    }

    public boolean inputJsonDataForCast(String jsonData) {
        CastSession session;
        synchronized (lock) {
            // The first call creates the session and later calls reuse it; getCastSession takes
            // the same lock again, which Java monitors allow.
            if (castSession == null) {
                castSession = getCastSession();
            }
            session = castSession;
        }
        // The session call is made outside the lock so a slow remote call does not block other
        // callers; a null session gives false.
        return session != null && session.inputJsonDataForCast(jsonData);
    }

    public boolean appendHiSightExInfo(byte[] data, int size, long pts) {
        IAidlHwPlayerManager service = manager();
        try {
            // As on the cast session, the first argument is fixed at 1 for this call.
            return service != null && service.sendPacket(1, data, size, pts);
        } catch (RemoteException e) {
            Log.e(TAG, "appendHiSightExInfo RemoteException " + e.toString());
            return false;
        }
    }
}
