/*
 * Binds the input service and exposes it as a singleton adapter for business 3.
 * createInstanceInput binds with BIND_AUTO_CREATE and hands the adapter to the callback once
 * connected. releaseInstanceInput unbinds and clears the statics, and both are guarded by LOCK.
 * Listener registration wraps each DMSDPListener in a binder stub kept in a map, so that
 * unregistering sends the same stub back. Connect, disconnect, pause, resume and data calls all go
 * to mService with BUSINESS_ID, and return -1 on RemoteException and -2 for a missing or unknown
 * argument.
 */
package com.huawei.dmsdpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter of the input service (com.huawei.feature.input.DMSDPInputService, business 3). Starting
 * and stopping the input service connects and disconnects the device; pausing and resuming update
 * the input service (16384) with events 202 and 203; input control goes out as data.
 */
public class DMSDPAdapterInput extends DMSDPAdapter {
    private static final String TAG = "DMSDPAdapterInput";

    private static final int BUSINESS_ID = 3;

    private static final int SERVICE_TYPE_INPUT = 16384;

    /**
     * Guards sContext, sConnection and sInstance, which both the ServiceConnection callbacks on
     * the main thread and app calls on other threads touch.
     */
    private static final Object LOCK = new Object();

    private static Context sContext;

    private static ServiceConnection sConnection;

    private static DMSDPAdapterInput sInstance;

    /**
     * Maps each app listener to the stub registered for it, by listener equality. Registering the
     * same listener twice keeps only the latest stub here.
     */
    private final Map<DMSDPListener, IDMSDPListener> listeners = new HashMap<>();

    private DMSDPAdapterInput(IDMSDPAdapter service) {
        super(service);
    }

    /**
     * Binds the input service; the callback gets the adapter once it is connected, and
     * onBinderDied when the service can't be bound or disconnects.
     */
    public static void createInstanceInput(Context context, final DMSDPAdapterCallback callback) {
        synchronized (LOCK) {
            // An existing adapter is handed over at once, with no binding; this callback runs
            // while LOCK is held.
            if (sInstance != null) {
                callback.onAdapterGet(sInstance);
                return;
            }
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    DMSDPAdapterInput adapter;
                    synchronized (LOCK) {
                        // Each connection, including a reconnect after onServiceDisconnected,
                        // builds a fresh adapter over the new binder with an empty listener map.
                        sInstance = new DMSDPAdapterInput(IDMSDPAdapter.Stub.asInterface(binder));
                        adapter = sInstance;
                        // A later call replaced this binding: it answers its caller, then is
                        // released.
                        if (sConnection != this) {
                            context.unbindService(this);
                        }
                    }
                    // Called after leaving LOCK. The adapter was captured inside it, so a
                    // concurrent release cannot make this pass null.
                    callback.onAdapterGet(adapter);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (LOCK) {
                        // Clears only the instance; the binding stays in sConnection, so Android
                        // may reconnect and deliver a new adapter through onServiceConnected.
                        sInstance = null;
                    }
                    callback.onBinderDied();
                }
            };
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.dmsdp", "com.huawei.feature.input.DMSDPInputService"));
            // On a failed bind the caller hears onBinderDied at once and no static is set, so a
            // later call tries binding again.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                HwLog.e(TAG, "bind input service failed");
                context.unbindService(connection);
                callback.onBinderDied();
                return;
            }
            // Set only after a successful bind. A second call made before the first connection
            // arrives replaces these values, which is the case the check in onServiceConnected
            // handles.
            sContext = context;
            sConnection = connection;
        }
    }

    public static void releaseInstanceInput() {
        synchronized (LOCK) {
            // With nothing bound this only clears the statics, so repeated calls just leave them
            // null and the next createInstanceInput binds again.
            if (sContext != null && sConnection != null) {
                sContext.unbindService(sConnection);
            }
            sContext = null;
            sConnection = null;
            sInstance = null;
        }
    }

    /**
     * Removes a recipient the caller linked on mService's binder; null is ignored.
     */
    public void unlinkDeathReciptent(IBinder.DeathRecipient recipient) {
        if (recipient != null) {
            mService.asBinder().unlinkToDeath(recipient, 0);
        }
    }

    public int registerDMSDPListener(DMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        IDMSDPListener transport = new DMSDPListenerTransport(listener);
        try {
            // The stub is stored once the service answers, whatever ret is, so
            // unRegisterDMSDPListener can still send it back.
            int ret = mService.registerDMSDPListener(BUSINESS_ID, transport);
            synchronized (listeners) {
                listeners.put(listener, transport);
            }
            return ret;
        } catch (RemoteException e) {
            HwLog.e(TAG, "registerDMSDPListener RemoteException");
            return -1;
        }
    }

    public int unRegisterDMSDPListener(DMSDPListener listener) {
        IDMSDPListener transport;
        synchronized (listeners) {
            // Removed before the remote call, so a failed unregister still forgets the listener
            // locally. An unknown listener gives -2 without contacting the service.
            transport = listeners.remove(listener);
        }
        if (transport == null) {
            return -2;
        }
        try {
            return mService.unRegisterDMSDPListener(BUSINESS_ID, transport);
        } catch (RemoteException e) {
            HwLog.e(TAG, "unRegisterDMSDPListener RemoteException");
            return -1;
        }
    }

    public int registerDataListener(DMSDPDevice device, int command, DataListener listener) {
        // The command becomes the data type of the registration under business 3.
        return registerDataListener(BUSINESS_ID, device, command, listener);
    }

    public int unRegisterDataListener(DMSDPDevice device, int command) {
        return unRegisterDataListener(BUSINESS_ID, device, command);
    }

    public int startInputService(DMSDPDevice device) {
        try {
            // Connecting the input service type with an empty parameter map is what starts input
            // for the device.
            return mService.connectDevice(BUSINESS_ID, SERVICE_TYPE_INPUT, device, new HashMap<>());
        } catch (RemoteException e) {
            HwLog.e(TAG, "startInputService RemoteException");
            return -1;
        }
    }

    public int stopInputService(DMSDPDevice device) {
        try {
            return mService.disconnectDevice(BUSINESS_ID, SERVICE_TYPE_INPUT, device);
        } catch (RemoteException e) {
            HwLog.e(TAG, "stopInputService RemoteException");
            return -1;
        }
    }

    public int pauseInputService(DMSDPDevice device) {
        // 202 pauses and 203 resumes; both go through updateInputService.
        return updateInputService(device, 202);
    }

    public int resumeInputService(DMSDPDevice device) {
        return updateInputService(device, 203);
    }

    private int updateInputService(DMSDPDevice device, int action) {
        if (device == null) {
            return -2;
        }
        // The service object is rebuilt from the device id and name rather than looked up, with
        // the type number as text ("16384") for its id.
        DMSDPDeviceService service = new DMSDPDeviceService(device.getDeviceId(), device.getDeviceName(),
                String.valueOf(SERVICE_TYPE_INPUT), SERVICE_TYPE_INPUT);
        try {
            return mService.updateDeviceService(BUSINESS_ID, service, action, new HashMap<>());
        } catch (RemoteException e) {
            HwLog.e(TAG, "updateInputService RemoteException");
            return -1;
        }
    }

    public int sendInputControl(DMSDPDevice device, int command, byte[] data) {
        try {
            // Input control is sent as plain data, with the command as its data type, the same
            // kind of value registerDataListener takes.
            return mService.sendData(BUSINESS_ID, device, command, data);
        } catch (RemoteException e) {
            HwLog.e(TAG, "sendInputControl RemoteException");
            return -1;
        }
    }

    static final class DMSDPListenerTransport extends IDMSDPListener.Stub {
        private final DMSDPListener listener;

        DMSDPListenerTransport(DMSDPListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            // Callbacks arrive on a binder thread and are passed on unchanged.
            listener.onDeviceChange(device, state, info);
        }

        @Override
        public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            listener.onDeviceServiceChange(service, state, info);
        }
    }
}
