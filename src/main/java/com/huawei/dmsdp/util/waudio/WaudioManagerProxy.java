/*
 * A singleton that binds to an external waudio service and relays stereo commands and events
 * between it and a single Listener. connect binds and then blocks until onServiceConnected stores
 * the service reference. enableStereo, disableStereo and notifyEvent forward calls to that
 * reference, and StereoListener turns the service's callbacks into Listener calls tagged with the
 * current device id. The listener, the service reference and the device id each sit behind their
 * own lock, because connection and Binder callbacks can arrive on threads other than the caller's.
 * Losing the binding reports onStereoLost and resets all three, and binds, unbinds, stereo
 * requests and callbacks are reported through ServiceNotifier.
 */
package com.huawei.dmsdp.util.waudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.waudio.IStereoListener;
import com.huawei.waudio.IWaudioService;

import java.util.Locale;
import java.util.Map;

public final class WaudioManagerProxy {
    /**
     * Guards listener and is package-visible so the callbacks can hold it while calling the
     * listener. Because setListener takes the same lock, the listener cannot be cleared in the
     * middle of a call.
     */
    final Object listenerLock = new Object();
    Listener listener = null;

    private final Object serviceLock = new Object();
    /**
     * Null means not bound. isServiceBound tests only this field, so the field also serves as the
     * connection state.
     */
    private IWaudioService service = null;

    private final Object deviceIdLock = new Object();
    /**
     * Empty means no stereo session. The stop, pause, resume and result callbacks skip the
     * listener while this is empty.
     */
    private String deviceId = "";


    /**
     * Receives the bind outcome. The service reference becomes non-null only in
     * onServiceConnected, which is what waitForService polls for.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            setService(IWaudioService.Stub.asInterface(service));
            DmsdpLog.logInfo("WaudioManagerProxy", "waudio service connected");
            reportData("waudioServiceConnected", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            DmsdpLog.logInfo("WaudioManagerProxy", "waudio service disconnected");
            handleServiceLost("waudio service disconnected");
            reportData("waudioServiceDisconnected", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            DmsdpLog.logError("WaudioManagerProxy", "waudio service onBindingDied");
            handleServiceLost("waudio service died");
            reportData("waudioServiceBindingDied", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);
        }

        // Notifies the listener only when both a listener and a device id exist. It then clears
        // the listener, service and device id, so the next connect call binds again.
        private void handleServiceLost(final String reason) {
            if (hasListener() && hasDeviceId()) {

                synchronized (listenerLock) {
                    if (listener != null) {
                        listener.onStereoLost(getDeviceId(), reason);
                    }
                }
            }

            setListener(null);
            setService(null);
            setDeviceId("");
        }
    };

    private WaudioManagerProxy() { }

    /**
     * Synchronized on the instance, so connect, disconnect and the stereo calls run one at a time.
     * The polling in waitForService holds this monitor for up to about 10 seconds.
     */
    public final synchronized boolean connect(Listener listener) {
        DmsdpLog.logInfo("WaudioManagerProxy", "in connect");


        // When the service is already bound, the listener argument is ignored and the stored one
        // stays.
        if (!isServiceBound()) {
            long presetTime = System.currentTimeMillis();
            long startTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent("com.huawei.waudio.IWaudioService");
            intent.setClassName("com.huawei.waudio",
                    "com.huawei.waudio.WaudioService");
            boolean bindResult = CommonUtil.getContext().
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bindResult) {
                DmsdpLog.logError("WaudioManagerProxy", "bind waudio service failed");
            }
            // The listener is stored only when the bind request is accepted. On rejection,
            // waitForService still polls and returns false once its retries run out.
            if (bindResult) {
                setListener(listener);
            }
            reportData("bindWaudioService", presetTime, startTime, 0);
        }

        return waitForService();
    }

    public final synchronized void disconnect() {
        DmsdpLog.logInfo("WaudioManagerProxy", "in disconnect");

        // unbindService does not trigger onServiceDisconnected, so the listener and service are
        // cleared here. The device id is left as it was.
        if (isServiceBound()) {

            long presetTime = System.currentTimeMillis();
            long startTime = SystemClock.elapsedRealtime();
            CommonUtil.getContext().unbindService(serviceConnection);
            reportData("unbindWaudioService", presetTime, startTime, 0);
            setListener(null);
            setService(null);
        }
    }

    /**
     * Returns false when not bound or when a RemoteException occurs; otherwise it returns the
     * service's sendEvent result, with null as the third argument.
     */
    public final synchronized boolean notifyEvent(final String payload, final String connectionType, final Bundle params) {
        DmsdpLog.logInfo("WaudioManagerProxy", "notifyEvent");
        if (!isServiceBound()) {
            DmsdpLog.logError("WaudioManagerProxy", "notifyEvent:waudio service is not connected");
            return false;
        }

        try {
            // The null check is repeated under serviceLock because a connection callback can clear
            // the service between isServiceBound and this call.
            synchronized (serviceLock) {
                return service != null && service.sendEvent(payload, connectionType, null, params);
            }
        } catch (RemoteException e) {
            DmsdpLog.logError("WaudioManagerProxy", "notifyEvent.RemoteException occured: "
                    + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Both stereoMode and jsonData must be present in profile. If either is missing, the method
     * returns false without calling the service or reporting. The reported code is 0 on success
     * and -1 on failure.
     */
    public final synchronized boolean enableStereo(final String deviceId, final Map<String, String> profile) {
        DmsdpLog.logInfo("WaudioManagerProxy", "in enable stereo");
        if (!isServiceBound()) {
            DmsdpLog.logError("WaudioManagerProxy", "enableStereo:waudio service is not connected");
            return false;
        }

        String stereoMode = profile.get("stereoMode");
        if (stereoMode == null) {
            DmsdpLog.logError("WaudioManagerProxy", "enable stereo.profile params error");
            return false;
        }

        String jsonData = profile.get("jsonData");
        if (jsonData == null) {
            DmsdpLog.logError("WaudioManagerProxy", "enable stereo.profile jsonData is null");
            return false;
        }

        long presetTime = System.currentTimeMillis();
        long startTime = SystemClock.elapsedRealtime();
        boolean enableResult = startStereo(deviceId, stereoMode, jsonData);
        reportData("enableStereo", presetTime, startTime, enableResult ? 0 : -1);
        return enableResult;
    }

    private boolean startStereo(final String deviceId, final String stereoMode, final String jsonData) {
        boolean ret = false;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("stereoMode", stereoMode);
            bundle.putString("jsonData", jsonData);
            // Set before the remote call so that callbacks arriving while startStereo runs already
            // see the device id. It is cleared again if the service call does not succeed.
            setDeviceId(deviceId);

            synchronized (serviceLock) {
                // A new StereoListener is passed with every start, and each one delivers to the
                // same shared listener field.
                ret = service != null && service.startStereo(deviceId, bundle, new StereoListener());
            }
            if (!ret) {
                setDeviceId("");
                DmsdpLog.logError("WaudioManagerProxy", "enable stereo failed");
            }
        } catch (RemoteException e) {
            DmsdpLog.logError("WaudioManagerProxy", "enable stereo.RemoteException occured: "
                    + e.getLocalizedMessage());
            setDeviceId("");
        }
        return ret;
    }

    public final synchronized boolean disableStereo() {
        DmsdpLog.logInfo("WaudioManagerProxy", "in disable stereo");

        // Returns true without calling the service when it is not bound.
        if (!isServiceBound()) {
            DmsdpLog.logError("WaudioManagerProxy", "disableStereo:waudio service is not connected");
            return true;
        }
        long presetTime = System.currentTimeMillis();
        long startTime = SystemClock.elapsedRealtime();
        boolean disableResult = stopStereo();
        reportData("diableStereo", presetTime, startTime, disableResult ? 0 : -1);
        return disableResult;
    }

    /**
     * Success depends only on isRunning() returning true, in which case the device id is cleared
     * so later device-checked callbacks are dropped. A false result or a RemoteException leaves
     * the device id set.
     */
    private boolean stopStereo() {
        boolean ret = false;
        try {
            synchronized (serviceLock) {
                ret = service != null && service.isRunning();
            }
            if (!ret) {
                DmsdpLog.logError("WaudioManagerProxy", "disable stereo failed");
            } else {
                setDeviceId("");
            }
        } catch (RemoteException e) {
            DmsdpLog.logError("WaudioManagerProxy", "disable stereo.RemoteException occured: "
                    + e.getLocalizedMessage());
        }
        return ret;
    }

    // Polls up to 200 times, 50 ms apart, until the service connection is established.
    private boolean waitForService() {
        boolean isVailed = false;

        // 200 tries with 50 ms sleeps gives a wait of roughly 10 seconds before giving up.
        int retries = 200;
        while (!isVailed && retries > 0) {
            try {
                if (isServiceBound()) {
                    isVailed = true;
                    // Because isVailed is now true, continue re-tests the loop condition and ends
                    // the loop.
                    continue;
                }
                Thread.sleep(50);
                retries--;
            } catch (InterruptedException e) {
                DmsdpLog.logError("WaudioManagerProxy", "checkServiceState InterruptedException:"
                        + e.getLocalizedMessage());
            }
        }

        DmsdpLog.logDebug("WaudioManagerProxy", "check waudio service vailed is " + isVailed);
        return isVailed;
    }

    /**
     * Public calls pass the wall-clock and elapsed times taken when they began. Callbacks pass the
     * current time for both, so only apiName and errorCode tell those reports apart.
     */
    static void reportData(final String apiName, final long presetTime, final long startTime, final int errorCode) {
        DmsdpLog.logDebug("WaudioManagerProxy",
                String.format(Locale.ENGLISH, "reportData,name=%s,callTime=%d,startTime=%d,result=%d",
                        apiName, presetTime, startTime, errorCode));
        CallerInfo callerInfo = new CallerInfo(null, null);
        ServiceNotifier.getInstance().reportForData(callerInfo, apiName, presetTime, startTime, errorCode);
    }

    final boolean hasListener() {
        synchronized (listenerLock) {
            return (listener != null);
        }
    }

    final void setListener(Listener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    private boolean isServiceBound() {
        synchronized (serviceLock) {
            return (service != null);
        }
    }

    final void setService(IWaudioService service) {
        synchronized (serviceLock) {
            this.service = service;
        }
    }

    /**
     * Both null and empty count as having no device id.
     */
    final boolean hasDeviceId() {
        synchronized (deviceIdLock) {
            return (deviceId != null && !deviceId.isEmpty());
        }
    }

    final void setDeviceId(final String deviceId) {
        synchronized (deviceIdLock) {
            this.deviceId = deviceId;
        }
    }

    final String getDeviceId() {
        synchronized (deviceIdLock) {
            return deviceId;
        }
    }

    /**
     * Maps service callbacks onto Listener methods: onStateChanged to onNetworkingStart, onStart
     * to onNetworkingClose, onStop to onStereoAvailable, onPause to onStereoLost, onResume to
     * onStereoTimeout, and onResult to onRemoteControl. Each checks hasListener first and checks
     * listener again under listenerLock, because it can be cleared between the two checks.
     */
    final class StereoListener extends IStereoListener.Stub {
        @Override
        public final void onStateChanged(boolean isSuccess, String extra) {
            DmsdpLog.logInfo("WaudioManagerProxy", "onNetworkingStart");
            reportData("onNetworkingStart", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onNetworkingStart,waudio manager listener is null");
                return;
            }

            synchronized (listenerLock) {
                if (listener != null) {
                    listener.onNetworkingStart(getDeviceId(), isSuccess, extra);
                }
            }
        }

        @Override
        public final void onStart(String extra) {
            DmsdpLog.logInfo("WaudioManagerProxy", "onNetworkingClose");
            reportData("onNetworkingClose", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onNetworkingClose,waudio manager listener is null");
                return;
            }

            synchronized (listenerLock) {
                if (listener != null) {
                    listener.onNetworkingClose(getDeviceId(), extra);
                }
            }
        }

        @Override
        public final void onStop(String extra) {
            DmsdpLog.logInfo("WaudioManagerProxy", "on stereo available");
            reportData("onStereoAvailable", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoAvailabl,waudio manager listener is null");

                return;
            }
            if (!hasDeviceId()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoAvailabl,current device id is empty");
                return;
            }

            synchronized (listenerLock) {
                if (listener != null) {
                    listener.onStereoAvailable(getDeviceId(), extra);
                }
            }
        }

        @Override
        public final void onPause(String extra) {
            DmsdpLog.logInfo("WaudioManagerProxy", "on stereo lost");
            reportData("onStereoLost", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoLost,waudio manager listener is null");
                return;
            }
            if (!hasDeviceId()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoLost,current device id is empty");
                return;
            }
            synchronized (listenerLock) {
                if (listener != null) {
                    listener.onStereoLost(getDeviceId(), extra);
                }
            }
            // Clearing after notifying ends the session, so later stop, pause, resume or result
            // callbacks are ignored until a startStereo call succeeds.
            setDeviceId("");
        }

        @Override
        public final void onResume(String extra) {
            DmsdpLog.logInfo("WaudioManagerProxy", "on stereo timeout");
            reportData("onStereoTimeout", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoTimeout,waudio manager listener is null");
                return;
            }

            if (!hasDeviceId()) {
                DmsdpLog.logError("WaudioManagerProxy", "onStereoTimeout,current device id is empty");
                return;
            }
            synchronized (listenerLock) {
                if (listener != null) {
                    listener.onStereoTimeout(getDeviceId(), extra);
                }
            }
            // The same session reset as in onPause applies after a timeout.
            setDeviceId("");
        }

        @Override
        public final void onResult(int code, String json) {
            DmsdpLog.logInfo("WaudioManagerProxy", "onRemoteControl, code:" + code + ",param:" + json);
            reportData("onRemoteControl", System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0);

            if (!hasListener()) {
                DmsdpLog.logError("WaudioManagerProxy", "onRemoteControl,waudio manager listener is null");
                return;
            }
            if (!hasDeviceId()) {
                DmsdpLog.logError("WaudioManagerProxy", "onRemoteControl,current device id is empty");
                return;
            }
            synchronized (listenerLock) {
                if (listener != null) {
                    // The device id must be set, but it is not passed on; only code and json reach
                    // the listener.
                    listener.onRemoteControl(code, json);
                }
            }
        }
    }

    public interface Listener {
        void onStereoAvailable(String deviceId, String extra);
        void onStereoLost(String deviceId, String extra);
        void onStereoTimeout(String deviceId, String extra);
        void onNetworkingStart(String deviceId, boolean isSuccess, String extra);
        void onNetworkingClose(String deviceId, String extra);
        void onRemoteControl(int code, String json);
    }

    /**
     * Holds the single instance, which is created when this holder class is first used. The
     * private constructor leaves getInstance as the only way to get a WaudioManagerProxy.
     */
    public static final class InstanceHolder {
        private static final WaudioManagerProxy instance = new WaudioManagerProxy();

        public static WaudioManagerProxy getInstance() {
            return instance;
        }
    }
}
