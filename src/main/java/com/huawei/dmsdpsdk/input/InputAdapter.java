/*
 * Keeps one process-wide InputAdapter around a DMSDPAdapterInput that arrives asynchronously, and
 * forwards input-service calls to it under a single static lock. createInstanceInput stores the
 * caller's callback. If an instance already exists, it hands that instance back at once; otherwise
 * it asks DMSDPAdapterInput for an adapter. The reply reaches onGetInputAdapter, which builds the
 * InputAdapter, and the constructor links a death recipient to the service binder. All state is
 * static and guarded by INPUT_LOCK, and releaseInstanceInput clears it whether called directly, on
 * binder death or when the delivered adapter is unusable. Each forwarding method returns -2 while
 * no input adapter is held, otherwise the result of the underlying call.
 */
package com.huawei.dmsdpsdk.input;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.DMSDPAdapterInput;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

public class InputAdapter {
    private static final String TAG = "InputAdapter";

    /**
     * Single monitor for all the static state below; every entry point and the death path
     * synchronize on it, so a release cannot interleave with a forwarded call.
     */
    private static final Object INPUT_LOCK = new Object();

    /**
     * Set only when the delivered adapter is a DMSDPAdapterInput; while null, every forwarding
     * method returns -2.
     */
    private static DMSDPAdapterInput mDMSDPAdapterInput;

    /**
     * Latest callback given to createInstanceInput; told of binder death, cleared on release.
     */
    private static InputAdapterCallback sInputAdapterCallback;

    /**
     * Non-null means a later createInstanceInput answers immediately without requesting a new
     * adapter.
     */
    private static InputAdapter sInputAdapter;

    // DMSDP service death listening
    private static IBinder.DeathRecipient deathRecipient;

    /**
     * Runs from onGetInputAdapter, which already holds INPUT_LOCK; Java monitors are reentrant, so
     * the nested synchronized does not block. If getDMSDPService returns null, no death recipient
     * is linked.
     */
    private InputAdapter(DMSDPAdapter dmsdpAdapter) {
        synchronized (INPUT_LOCK) {
            if (dmsdpAdapter instanceof DMSDPAdapterInput) {
                mDMSDPAdapterInput = (DMSDPAdapterInput) dmsdpAdapter;
            }

            IInterface iDMSDPServiceInterface = dmsdpAdapter.getDMSDPService();
            if (iDMSDPServiceInterface != null) {
                initInputAdapter(iDMSDPServiceInterface);
            }
        }
    }

    /**
     * linkToDeath is called with flags 0; a RemoteException is only logged, so in that case
     * service death never reaches deathInputAdapter.
     */
    private void initInputAdapter(IInterface iDMSDPServiceInterface) {
        deathRecipient = new IBinder.DeathRecipient() {

            @Override
            public void binderDied() {
                deathInputAdapter();
            }
        };

        // Used to listen to death notifications from the server
        try {
            iDMSDPServiceInterface.asBinder().linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            HwLog.e(TAG, "Call service linkToDeath RemoteException");
        }
    }

    /**
     * The callback is notified before releasing, because releaseInstanceInput sets
     * sInputAdapterCallback to null.
     */
    private void deathInputAdapter() {
        synchronized (INPUT_LOCK) {
            HwLog.i(TAG, "InputAdapter onBinderDied");
            if (sInputAdapterCallback != null) {
                sInputAdapterCallback.onBinderDied();
            }

            releaseInstanceInput();
        }
    }

    /**
     * Throws IllegalArgumentException on a null callback. The callback is replaced before the
     * existing-instance check, so the most recent caller is the one told of binder death. With no
     * instance, the result arrives later through onGetInputAdapter.
     */
    public static void createInstanceInput(Context context, final InputAdapterCallback callback) {
        synchronized (INPUT_LOCK) {
            HwLog.i(TAG, "InputAdapter createInstanceInput");
            if (callback == null) {
                HwLog.e(TAG, "createInstanceInput callback null");
                throw new IllegalArgumentException("createInstanceInput callback null");
            }

            sInputAdapterCallback = callback;
            if (sInputAdapter != null) {
                HwLog.i(TAG, "createInstanceInput callback has been existed");
                callback.onAdapterGet(sInputAdapter);
                return;
            }

            DMSDPAdapterInput.createInstanceInput(context, new DMSDPAdapterCallback() {
                @Override
                public void onAdapterGet(DMSDPAdapter adapter) {
                    onGetInputAdapter(adapter, callback);
                }

                @Override
                public void onBinderDied() {
                }
            });
        }
    }

    /**
     * A null or non-input adapter is reported as onBinderDied and followed by a full release,
     * including DMSDPAdapterInput.releaseInstanceInput.
     */
    private static void onGetInputAdapter(DMSDPAdapter dmsdpAdapter, final InputAdapterCallback callback) {
        synchronized (INPUT_LOCK) {
            HwLog.i(TAG, "InputAdapter onAdapterGet " + dmsdpAdapter);
            if (dmsdpAdapter == null || !(dmsdpAdapter instanceof DMSDPAdapterInput)) {
                callback.onBinderDied();
                releaseInstanceInput();
                return;
            }

            sInputAdapter = new InputAdapter(dmsdpAdapter);
            callback.onAdapterGet(sInputAdapter);
        }
    }

    /**
     * Fields are cleared first. The death recipient is unlinked only if an input adapter was held,
     * and DMSDPAdapterInput.releaseInstanceInput runs every time. References callers still keep to
     * the old InputAdapter then get -2 from every forwarding method, since the adapter field is
     * static.
     */
    public static void releaseInstanceInput() {
        synchronized (INPUT_LOCK) {
            HwLog.i(TAG, "InputAdapter releaseInstanceInput");
            sInputAdapter = null;
            sInputAdapterCallback = null;

            if (mDMSDPAdapterInput != null) {
                mDMSDPAdapterInput.unlinkDeathReciptent(deathRecipient);
                mDMSDPAdapterInput = null;
            }

            DMSDPAdapterInput.releaseInstanceInput();
        }
    }

    public int registerDMSDPListener(DMSDPListener listener) {
        HwLog.i(TAG, "registerDMSDPListener begin");
        // -2 is the result whenever no input adapter is held; the same pattern repeats in each
        // forwarding method below.
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.registerDMSDPListener(listener);
        }
        return ret;
    }

    public int unRegisterDMSDPListener(DMSDPListener listener) {
        HwLog.i(TAG, "unRegisterDMSDPListener begin");
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.unRegisterDMSDPListener(listener);
        }
        return ret;
    }

    public int registerDataListener(DMSDPDevice device, int command, DataListener dataListener) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.registerDataListener(device, command, dataListener);
        }
        return ret;
    }

    public int unRegisterDataListener(DMSDPDevice device, int command) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.unRegisterDataListener(device, command);
        }
        return ret;
    }

    public int startInputService(DMSDPDevice device) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.startInputService(device);
        }
        return ret;
    }

    public int stopInputService(DMSDPDevice device) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.stopInputService(device);
        }
        return ret;
    }

    public int pauseInputService(DMSDPDevice device) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.pauseInputService(device);
        }
        return ret;
    }

    public int resumeInputService(DMSDPDevice device) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.resumeInputService(device);
        }
        return ret;
    }

    /**
     * The command and byte array are passed through unchanged; their meaning is set by the
     * underlying adapter.
     */
    public int sendInputControl(DMSDPDevice device, int command, byte[] data) {
        int ret = -2;
        synchronized (INPUT_LOCK) {
            if (mDMSDPAdapterInput == null) {
                HwLog.e(TAG, "mDMSDPAdapterInput is null");
                return ret;
            }

            ret = mDMSDPAdapterInput.sendInputControl(device, command, data);
        }
        return ret;
    }

    /**
     * onAdapterGet receives the shared instance; onBinderDied fires on service death or when the
     * delivered adapter is null or not an input adapter.
     */
    public interface InputAdapterCallback {
        void onAdapterGet(InputAdapter adapter);

        void onBinderDied();
    }
}
