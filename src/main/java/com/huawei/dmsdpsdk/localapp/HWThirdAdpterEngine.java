/*
 * Lazily created singleton that binds to a fixed DMSDP local-app service and registers the app's
 * device callback with it. init creates the instance once, and the constructor binds immediately.
 * On connection, the package name and an app id from manifest meta-data are read, then
 * addDeviceCallback is called. The ThirdInterface from getInterface forwards device status and
 * parameter changes to the service, dropping them while no service is held. release, or a service
 * disconnect, unbinds and clears the instance, after which getInterface returns empty until init
 * runs again.
 */
package com.huawei.dmsdpsdk.localapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Optional;

public class HWThirdAdpterEngine {
    /**
     * Manifest meta-data key for the app id; if the key or the meta-data is absent, the app id
     * sent to the service stays null.
     */
    public static final String PARAM_APPID = "com.huawei.hms.client.appid";

    private static final String TAG = "HWThirdAdpterEngine";

    /**
     * volatile so the unlocked first checks in init, release and getInterface see a fully
     * constructed instance.
     */
    private static volatile HWThirdAdpterEngine sInstance = null;

    private Context mContext;

    /**
     * Null until onServiceConnected; each ThirdInterface method checks it before calling.
     */
    private IDMSDPLocalAdapter mMyService;

    private IDeviceCallbackImpl mDeviceCallbackImpl;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            mMyService = IDMSDPLocalAdapter.Stub.asInterface(binder);
            try {
                // Returns null only when mContext is null, in which case no callback is
                // registered.
                PackageInfoEntry info = getPackageInfoEntry(mContext);
                if (info != null) {
                    // The version argument is a fixed literal, not read from the package.
                    mMyService.addDeviceCallback(info.getPackageName(), info.getAppId(), "1.0.0", mDeviceCallbackImpl);
                    Log.i(TAG, "onServiceConnected addSurfaceCallback:" + sInstance);
                } else {
                    Log.i(TAG, "onServiceConnected context is null, addSurfaceCallback:" + sInstance);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: " + e.getCause());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected called");
            try {
                // Release runs even if removeDeviceCallback throws.
                mMyService.removeDeviceCallback();
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceDisconnected: " + e.getCause());
            } finally {
                // release calls clear, which unbinds this connection and drops the context.
                HWThirdAdpterEngine.release();
            }
        }
    };

    /**
     * Overwritten on each getPackageInfoEntry call.
     */
    private String mPackageNameString = "";

    /**
     * Assigned only when meta-data exists, so a later lookup without meta-data keeps the earlier
     * value.
     */
    private String mAppid = null;

    private ThirdInterface mThirdInterfaceImpl = new ThirdInterface() {

        @Override
        public void onDeviceStatusChange(String deviceID, int devStatus) {
            // Events that arrive before the service connects are dropped silently rather than
            // queued.
            if (mMyService != null) {
                try {
                    mMyService.onDeviceStatusChange(deviceID, devStatus);
                } catch (RemoteException e) {
                    Log.e(TAG, "onDeviceStatusChange: " + e.getCause());
                }
            }
        }

        @Override
        public void onDevicesParamChange(String deviceID, String keys, int value) {
            if (mMyService != null) {
                try {
                    mMyService.onDevicesParamChange(deviceID, keys, value);
                } catch (RemoteException e) {
                    Log.e(TAG, "onDevicesParamChange: " + e.getCause());
                }
            }
        }
    };

    /**
     * Binding starts here, so context must be non-null; bindService dereferences it.
     */
    private HWThirdAdpterEngine(Context context, CaptureListener captureListener) {
        this.mContext = context;
        this.mDeviceCallbackImpl = new IDeviceCallbackImpl(captureListener);
        bindService();
    }

    /**
     * Example: meta-data present but lacking PARAM_APPID makes getString return null, giving an
     * entry with the package name and a null app id. A NameNotFoundException is logged, and an
     * entry is still returned.
     */
    protected PackageInfoEntry getPackageInfoEntry(Context context) {
        if (context == null) {
            return null;
        }

        mPackageNameString = context.getPackageName();
        try {
            if (context.getPackageManager() != null) {
                ApplicationInfo ai =
                        context.getPackageManager().getApplicationInfo(mPackageNameString, PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    mAppid = ai.metaData.getString(PARAM_APPID);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfoEntry: NameNotFoundException");
        }

        return new PackageInfoEntry(mPackageNameString, mAppid);
    }

    /**
     * Double-checked locking on the class; while an instance exists, later calls are ignored,
     * including their listener.
     */
    public static void init(Context context, CaptureListener captureListener) {
        if (sInstance == null) {
            synchronized (HWThirdAdpterEngine.class) {
                if (sInstance == null) {
                    sInstance = new HWThirdAdpterEngine(context, captureListener);
                }
            }
        }
    }

    /**
     * A second call finds sInstance null and does nothing.
     */
    public static void release() {
        if (sInstance != null) {
            synchronized (HWThirdAdpterEngine.class) {
                if (sInstance != null) {
                    sInstance.clear();
                    sInstance = null;
                }
            }
        }
    }

    /**
     * Empty before init or after release; otherwise it wraps the instance's forwarding
     * implementation.
     */
    public static Optional<ThirdInterface> getInterface() {
        if (sInstance == null) {
            return Optional.empty();
        }

        return Optional.of(sInstance.mThirdInterfaceImpl);
    }

    /**
     * Unbinding comes first because unBindService uses mContext, which is nulled next.
     */
    protected void clear() {
        unBindService();
        this.mContext = null;
        this.mDeviceCallbackImpl.clear();
    }

    private void bindService() {
        Log.i(TAG, "bindService");
        Intent startIntent = new Intent();
        // Explicit component, so the bind targets exactly one service class in one package.
        startIntent.setComponent(new ComponentName("com.huawei.dmsdp", "com.huawei.dmsdp.DMSDPLocalAppService"));
        // BIND_AUTO_CREATE starts the service if needed; the boolean result of bindService is not
        // checked.
        mContext.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        Log.i(TAG, "unBindService");
        mContext.unbindService(mServiceConnection);
    }
}
