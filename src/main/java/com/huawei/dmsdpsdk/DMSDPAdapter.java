/*
 * Base app-side adapter that holds the IDMSDPAdapter binder proxy; subclasses such as
 * DMSDPAdapterInput call the service through mService. Data listener calls wrap the app's
 * DataListener in a DataListenerTransport stub so the service can call back across processes.
 * Every RemoteException becomes -1.
 */
package com.huawei.dmsdpsdk;

import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

/**
 * App-side adapter over a service's IDMSDPAdapter binder. App listeners are wrapped in binder
 * stubs that hand the callbacks on.
 */
public class DMSDPAdapter {
    private static final String TAG = "DMSDPAdapter";

    protected final IDMSDPAdapter mService;

    protected DMSDPAdapter(IDMSDPAdapter service) {
        mService = service;
    }

    public IInterface getDMSDPService() {
        return mService;
    }

    /**
     * @return the service's result, -2 without a listener, -1 when the service can't be reached
     */
    public int registerDataListener(int businessId, DMSDPDevice device, int dataType, DataListener listener) {
        if (listener == null) {
            return -2;
        }
        try {
            // Each call makes a new transport, so the same DataListener registered twice reaches
            // the service as two different binders.
            return mService.registerDataListener(businessId, device, dataType, new DataListenerTransport(listener));
        } catch (RemoteException e) {
            HwLog.e(TAG, "registerDataListener RemoteException");
            return -1;
        }
    }

    public int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        try {
            // The call carries only business id, device and data type, so every listener under
            // that key is dropped.
            return mService.unRegisterDataListener(businessId, device, dataType);
        } catch (RemoteException e) {
            HwLog.e(TAG, "unRegisterDataListener RemoteException");
            return -1;
        }
    }

    static final class DataListenerTransport extends IDataListener.Stub {
        private final DataListener listener;

        DataListenerTransport(DataListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
            // Runs on one of the app's binder threads, not its main thread.
            listener.onDataReceive(device, dataType, data);
        }
    }
}
