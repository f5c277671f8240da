/*
 * Exposes the input feature to bound clients as an IDMSDPAdapter binder. onCreate stores the
 * application context for SoftBusManagerInput and CommonUtil. onBind records the boot check,
 * fetches the DMSDPInputController singleton and returns a new stub. Every stub method calls
 * UtilAgent.checkCallerPermission. Listener registration, data sending, connect, disconnect, pause
 * and resume are passed on to the controller. The other operations log a warning and answer -7
 * (the string "-7" for getEngineCapability, nothing for reportData). onDestroy stops the
 * VirtualMouseKeyboardManager service when the system tears this service down.
 */
package com.huawei.feature.input;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserManager;

import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.input.SoftBusManagerInput;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPVirtualDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.ICameraDataCallback;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.notification.NotificationData;
import com.huawei.dmsdpsdk.sensor.ISensorDataListener;
import com.huawei.dmsdpsdk.sensor.VirtualSensor;
import com.huawei.dmsdpsdk.vibrate.VirtualVibrator;

import java.util.List;
import java.util.Map;

/**
 * DMSDPInputService service
 */
public class DMSDPInputService extends Service {
    private static final String TAG = "DMSDPInputService";
    /**
     * Cached result of the UserManager lookup; hasInit can only move it from false to true, never
     * back.
     */
    private boolean isBootCompleted = false;
    /**
     * Set in onBind, and the stub is only created there, so it is in place before any binder
     * method dereferences it.
     */
    private DMSDPInputController inputController;

    @Override
    public IBinder onBind(Intent intent) {
        HwLog.i(TAG, "DMSDPInputService onBind");
        // Taken at bind time; if the lookup fails now, hasInit retries it on each later call.
        isBootCompleted = isBootCompleted();
        inputController = DMSDPInputController.getInstance();
        // Each bind returns a fresh stub, but every stub reads this service's shared
        // inputController and isBootCompleted fields.
        return new DMSDPInputServiceImpl();
    }

    @Override
    public void onRebind(Intent intent) {
        HwLog.i(TAG, "DMSDPInputService onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        HwLog.i(TAG, "DMSDPInputService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        HwLog.i(TAG, "DMSDPInputService onCreate");
        // Android runs onCreate before onBind, so the application context is set before any code
        // that reads CommonUtil.getContext.
        super.onCreate();
        SoftBusManagerInput.setContext(getApplicationContext());
        CommonUtil.setContext(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        HwLog.i(TAG, "DMSDPInputService onDestroy");
        super.onDestroy();
        // Runs after the framework teardown, so the virtual mouse/keyboard side does not outlive
        // the service.
        VirtualMouseKeyboardManager.getInstance().stopService(1);
    }

    /**
     * Reports only whether the "user" system service resolves to a UserManager; null or any other
     * type gives false.
     */
    private boolean isBootCompleted() {
        UserManager userManager = null;
        Object tempObject = getSystemService("user");
        if (tempObject instanceof UserManager) {
            userManager = (UserManager) tempObject;
        }
        return userManager != null;
    }

    /**
     * Inner, non-static binder stub, so each call reaches the enclosing service's fields; the
     * private constructor still works from onBind because the outer class can reach its inner
     * class's members.
     */
    class DMSDPInputServiceImpl extends IDMSDPAdapter.Stub {
        private DMSDPInputServiceImpl() {
        }

        @Override
        public int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
            // The caller check runs before the controller is touched; the same order holds for
            // every delegating method below.
            UtilAgent.checkCallerPermission();
            // The controller's return code goes back to the remote caller unchanged; the other
            // delegating methods do the same.
            return inputController.registerDMSDPListener(businessId, listener);
        }

        @Override
        public int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return inputController.unRegisterDMSDPListener(businessId, listener);
        }

        @Override
        public int registerDataListener(int businessId, DMSDPDevice device, int appData, IDataListener listener)
                throws RemoteException {
            UtilAgent.checkCallerPermission();
            return inputController.registerDataListener(businessId, device, appData, listener);
        }

        @Override
        public int unRegisterDataListener(int businessId, DMSDPDevice device, int appData) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return inputController.unRegisterDataListener(businessId, device, appData);
        }

        @Override
        public int sendData(int businessId, DMSDPDevice device, int appData, byte[] data) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return inputController.sendData(businessId, device, appData, data);
        }

        @Override
        public int startDeviceService(int businessId, DMSDPDeviceService service, int serviceType, Map extraServiceInfo)
                throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            // -7 is this service's answer for operations it does not implement, paired with a
            // warning log; the same code comes back from each unsupported method below.
            return -7;
        }

        @Override
        public int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int stopDeviceService(int businessId, DMSDPDeviceService service, int serviceType) throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int updateDeviceService(int businessId, DMSDPDeviceService service, int eventId, Map extraServiceInfo)
                throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.i(TAG, "updateDeviceService, service: " + service);
            // 202 pauses, 203 resumes the input service
            if (eventId == 202) {
                // The service argument must be non-null for events 202 and 203 because its device
                // id is read; any other eventId returns -2 without touching it.
                return inputController.pauseInputService(service.getDeviceId(), businessId);
            } else if (eventId == 203) {
                return inputController.resumeInputService(service.getDeviceId(), businessId);
            } else {
                HwLog.e(TAG, "updateDeviceService, unsupported action: " + eventId);
                return -2;
            }
        }

        @Override
        public int openVirtualCameraStream(String sessionKey, String deviceId, String cameraId, Map params, ICameraDataCallback callback) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int closeVirtualCameraStream(String sessionKey, String deviceId, String cameraId) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public boolean hasInit() throws RemoteException {
            UtilAgent.checkCallerPermission();
            // Only retried while still false, so a successful lookup is kept for all later calls,
            // including calls on other stubs.
            if (!isBootCompleted) {
                isBootCompleted = isBootCompleted();
            }
            HwLog.d(TAG, "isBootCompleted = " + isBootCompleted);
            return isBootCompleted;
        }

        @Override
        public int connectDevice(int businessId, int businessType, DMSDPDevice authenticatedDevice, Map localDeviceInfo)
                throws RemoteException {
            HwLog.i(TAG, "connectDevice, device: " + authenticatedDevice);
            UtilAgent.checkCallerPermission();
            // Both the business type and the local device info map are passed through as given;
            // this service checks neither of them.
            return inputController.connectDevice(businessId, businessType, authenticatedDevice, localDeviceInfo);
        }

        @Override
        public int disconnectDevice(int businessId, int businessType, DMSDPDevice disConnectDevice)
                throws RemoteException {
            HwLog.i(TAG, "disconnectDevice, device: " + disConnectDevice);
            UtilAgent.checkCallerPermission();
            // Forwards to the controller's disConnectDevice with the same business id and type
            // used to connect.
            return inputController.disConnectDevice(businessId, businessType, disConnectDevice);
        }

        @Override
        public int getVirtualCameraList(int businessId, List<String> cameraIdList) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int queryAuthDevice(int businessId, List<DMSDPDevice> deviceList) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int delAuthDevice(int businessId) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int setVirtualDevicePolicy(int businessId, int policyType, int policy) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int switchModem(String deviceId, int targetModem, String reason, int flags) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int getModemStatus(List<DMSDPVirtualDevice> modems) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public void reportData(String trigger, long timeStamp, long elapsedTime, int result) {
            UtilAgent.checkCallerPermission();
            // A void method, so the unsupported case is only logged, with no code returned.
            HwLog.w(TAG, "input service not use.");
        }

        @Override
        public int getSensorList(String deviceId, int sensorType, List<VirtualSensor> sensorList) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int subscribeSensorDataListener(
                ISensorDataListener listener,
                VirtualSensor sensor,
                int updateRateMode) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int unSubscribeSensorDataListener(ISensorDataListener listener) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int getVibrateList(String deviceId, List<VirtualVibrator> vibrateList) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int vibrate(String deviceId, int vibrateId, long timeOut) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int vibrateRepeat(String deviceId, int vibrateId, long[] timings, int repeat) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int vibrateCancel(String deviceId, int vibrateId) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int sendNotification(String deviceId, int notificationId, NotificationData notification,
                                    int flag) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int keepChannelActive(String deviceId, int keepActiveSecond) {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int startDiscover(int businessId, int discoverId, int chipType, int remoteDeviceType, IDiscoverListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }

        @Override
        public int stopDiscover(int businessId, int discoverId, IDiscoverListener listener) throws RemoteException {
            HwLog.w(TAG, "input service not use.");
            UtilAgent.checkCallerPermission();
            return -7;
        }

        @Override
        public int startScan(int businessId, int timeout) throws RemoteException {
            HwLog.w(TAG, "input service not use.");
            UtilAgent.checkCallerPermission();
            return -7;
        }

        @Override
        public int stopScan(int businessId, int scanId) throws RemoteException {
            HwLog.w(TAG, "input service not use.");
            UtilAgent.checkCallerPermission();
            return -7;
        }

        @Override
        public String getEngineCapability() throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            // Mirrors the -7 code as a string because this interface method returns String.
            return "-7";
        }

        @Override
        public int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceType, Map extraServiceInfo) throws RemoteException {
            UtilAgent.checkCallerPermission();
            HwLog.w(TAG, "input service not use.");
            return -7;
        }
    }
}
