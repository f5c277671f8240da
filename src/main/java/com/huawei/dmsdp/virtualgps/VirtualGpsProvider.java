/*
 * Bridges GPS data between the first connected remote device and the local LBS service. When the
 * LbsServiceManager connection starts, lbsCallback registers a session data listener under key 2
 * that forwards UTF-8 strings from that device into the LBS service. It also registers
 * vehicleCallback with the service, and each of its messages sends a "$SYNC" request back to the
 * device. onStop undoes both registrations. waitForLbsConnection polls the lbsConnected flag, and
 * syncCallback, guarded by the provider's monitor, is notified once, with onSuccess on connect or
 * onError on timeout.
 */
package com.huawei.dmsdp.virtualgps;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.lbs.LbsCallback;
import com.huawei.lbs.LbsServiceManager;
import com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

final class VirtualGpsProvider
{
    private static final String TAG = "VirtualGpsProvider";

    /**
     * Every use checks for null first; while it is null, GPS writes are dropped and
     * vehicle-callback registration is skipped.
     */
    LbsServiceManager hwLbsManager = null;

    /**
     * Notified at most once and then cleared. Reads and writes happen under the provider's
     * monitor, so connect and timeout cannot both notify it.
     */
    GpsCallback syncCallback = null;

    /**
     * Returned when there is no connected-device map at all.
     */
    private static final String defaultDeviceId = null;

    /**
     * volatile so that waitForLbsConnection's polling loop sees the change made in onStart or
     * onStop on another thread.
     */
    private volatile boolean lbsConnected = false;

    private String packageName = null;

    Context context;

    private SessionManagerProxy sessionManager;

    private VirtualGpsProvider()
    {
        context = DmsdpUtils.getContext();
        sessionManager = SessionManagerProxy.getInstance();
        packageName = context.getPackageName();
    }

    /**
     * The JVM creates the instance the first time getInstance touches this holder, once and under
     * class-initialization locking, without explicit synchronization.
     */
    private static final class InstanceHolder
    {
        private static final VirtualGpsProvider instance =
                new VirtualGpsProvider();
    }

    public static VirtualGpsProvider getInstance()
    {
        return InstanceHolder.instance;
    }

    public final void unbindLbsService()
    {
        DmsdpLog.logDebug(TAG, "unBindLbsService start");
        if (hwLbsManager != null)
        {
            hwLbsManager.disconnectService();
        }
    }

    LbsCallback lbsCallback = new LbsCallback()
    {
        @Override
        public final void onStart()
        {
            DmsdpLog.logDebug(TAG, "connect HwLBS Service success");
            // The flag is set before notifying syncCallback, so code reacting to onSuccess already
            // sees the connection.
            lbsConnected = true;
            synchronized (VirtualGpsProvider.this)
            {
                if (syncCallback != null)
                {
                    syncCallback.onSuccess();
                    syncCallback = null;
                }
            }

            // 连接成功
            DmsdpLog.logDebug(TAG, "register time sync listener");
            // The listener is registered on every connect and removed on stop, so GPS strings are
            // forwarded only while the LBS service is connected.
            sessionManager.registerDeviceDataListener(2,
                    new IntDeviceDataListener()
                    {
                        @Override
                        public void onDataReceived(String deviceId,
                                                   int eventId, byte[] data)
                        {
                            DmsdpLog.logDebug(TAG, "time sync type : "
                                    + eventId);
                            try
                            {
                                if (TextUtils.isEmpty(deviceId))
                                {
                                    DmsdpLog.logError(TAG,
                                            "time sync deviceId is wrong");
                                    return;
                                }

                                String remoteDeviceId = getRemoteDeviceId();
                                if (TextUtils.isEmpty(remoteDeviceId))
                                {
                                    DmsdpLog.logError(TAG,
                                            "time sync remote deviceId is wrong");
                                    return;
                                }

                                // Only data from the first connected device with eventId 1 is
                                // forwarded; anything else is ignored without logging.
                                if (remoteDeviceId.equals(deviceId)
                                        && eventId == 1)
                                {
                                    // UTF-8 is always supported by the platform, so the catch
                                    // below is not expected to run.
                                    String gpsData = new String(data, "UTF-8");
                                    if (TextUtils.isEmpty(gpsData))
                                    {
                                        DmsdpLog.logError(TAG,
                                                "time sync str is empty");
                                        return;
                                    }

                                    writeGpsData(gpsData);
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                DmsdpLog.logError(TAG,
                                        "time sync str don't support encoding charset");
                            }
                        }
                    });

            // The data listener above stays registered even when the manager is null at this
            // point.
            if (hwLbsManager == null)
            {
                DmsdpLog.logError(TAG,
                        "time sync register lbs callback, mHwLbsManager is null");
                return;
            }
            try
            {
                // The vehicle callback is registered only if the service binder is already
                // available.
                if (hwLbsManager.service != null)
                {
                    Log.d("HwIPLManager",
                            "registerHwSdkToServiceVehicleCallback hwVehicleCallback = "
                                    + vehicleCallback);
                    hwLbsManager.service.registerHwSdkToServiceVehicleCallback(
                            vehicleCallback, packageName);
                    Log.d("HwIPLManager",
                            "registerHwSdkToServiceVehicleCallback successful");
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public final void onStop()
        {
            // 连接断开
            DmsdpLog.logDebug(TAG, "disconnect HwLBS Service");
            // Clearing the flag first makes writeGpsData drop data from here on.
            lbsConnected = false;

            DmsdpLog.logDebug(TAG, "unregister time sync listener");
            sessionManager
                    .unregisterDeviceDataListener(2);

            // The data listener is already unregistered before this null check returns.
            if (hwLbsManager == null)
            {
                DmsdpLog.logError(TAG,
                        "time sync unRegister lbs callback, mHwLbsManager is null");
                return;
            }
            if (hwLbsManager.service != null)
            {
                try
                {
                    hwLbsManager.service.unregisterHwSdkToServiceVehicleCallback(
                            vehicleCallback, packageName);
                    Log.d("HwIPLManager",
                            "unregisterHwSdkToServiceVehicleCallback successful");
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Data is dropped with an error log unless the service is connected and the manager is set.
     * The write result is only logged.
     */
    public final void writeGpsData(String data)
    {
        if (!lbsConnected)
        {
            DmsdpLog.logError(TAG,
                    "writeRemoteGpsData isHwLbsServiceConnected is false");
            return;
        }

        if (hwLbsManager == null)
        {
            DmsdpLog.logError(TAG, "writeRemoteGpsData mHwLbsManager is null");
            return;
        }
        boolean isWriteSuc = hwLbsManager.writeRemoteGpsData(data);
        DmsdpLog.logDebug(TAG, "writeRemoteGpsData write nmea isWriteSuc: "
                + isWriteSuc);
    }

    /**
     * Polls every 100 ms for about 3 s: waitTime is incremented before each sleep, and the loop
     * breaks after the 30th. An interrupt is logged and polling continues. On timeout syncCallback
     * gets onError once, and the return value is the flag as it stands at exit.
     */
    final boolean waitForLbsConnection()
    {
        int waitTime = 0;
        while (!lbsConnected)
        {
            waitTime++;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                DmsdpLog.logError(TAG,
                        "waitForConnectHwLbsService thread interrupt: " + e);
            }
            if (waitTime < 30)
            {
                continue;
            }
            DmsdpLog.logError(TAG, "waitForConnectHwLbsService timeout");
            synchronized (this)
            {
                if (syncCallback != null)
                {
                    syncCallback.onError();
                    syncCallback = null;
                }
            }
            break;
        }
        return lbsConnected;
    }

    /**
     * The incoming message content is ignored; each message sends the fixed "$SYNC" bytes with
     * event id 1 under key 2 to the first connected device.
     */
    private IHwSdkToServiceVehicleCallback vehicleCallback = new IHwSdkToServiceVehicleCallback.Stub()
    {
        @Override
        public final void onMessage(String message) throws RemoteException
        {
            DmsdpLog.logDebug(TAG, "send time sync request");
            try
            {
                String remoteDeviceId = getRemoteDeviceId();
                if (TextUtils.isEmpty(remoteDeviceId))
                {
                    DmsdpLog.logError(TAG,
                            "send time sync request remoteDeviceId is null");
                    return;
                }

                byte[] data = "$SYNC".getBytes("UTF-8");

                sessionManager.sendDeviceData(2, remoteDeviceId,
                        1, data);
            }
            catch (UnsupportedEncodingException e)
            {
                DmsdpLog.logError(TAG, "send time sync request error");
            }
        }
    };

    /**
     * Returns the first key of DeviceManager's connectedDevices in the map's iteration order. It
     * is null when the map is null or empty, or when that key is not a String.
     */
    static String getRemoteDeviceId()
    {
        Map<?, ?> connectedDeviceList =
                DeviceManager.getInstance().connectedDevices;

        if (connectedDeviceList == null)
        {
            DmsdpLog.logError(TAG,
                    "getRemoteDeviceId connectedDeviceList is null");
            return defaultDeviceId;
        }

        // only the first connected device is used
        Iterator<?> deviceIdIterator =
                connectedDeviceList.keySet().iterator();
        String remoteDeviceId = null;
        if (deviceIdIterator.hasNext())
        {
            Object deviceId = deviceIdIterator.next();
            if (deviceId instanceof String)
            {
                remoteDeviceId = (String) deviceId;
            }
        }
        return remoteDeviceId;
    }
}
