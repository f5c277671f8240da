/*
 * Runs as an Android service that hands bound clients an AdapterAgent binder, whose methods check
 * the caller's permission and then forward discovery, connection, device-service and data calls to
 * DMSDPController and DeviceOperator, some of them wrapped in ApiTracer. Camera support is brought
 * up lazily by initCamera, only once the user is unlocked, from onCreate, onBind or the binder's
 * hasInit, and that same step assigns the controller most binder calls go through. Incoming device
 * data registered under id 6 is routed to CameraHandler, while CameraStatusCallback pushes camera
 * status and capabilities back into LocalInfoCollector. onStartCommand schedules a self-stop
 * through ServiceHandler, and onDestroy tears down keys, channels and camera state, and on some
 * devices also drops connected sessions and may kill the process.
 */
package com.huawei.dmsdpdevice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserManager;
import android.os.WorkSource;
import android.text.TextUtils;
import android.view.Surface;

import com.json.core.JsonUtil;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.role.DeviceRole;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventWrapper;
import com.huawei.common.util.radar.RadarUtils.BizStage;
import com.huawei.common.util.radar.RadarUtils.RadarInfo;
import com.huawei.common.util.radar.RadarUtils.RadarStage;
import com.huawei.common.util.radar.RadarUtils.StageResult;
import com.huawei.common.util.radar.RadarUtils.Scene;
import com.huawei.dmsdpdevice.adapter.ServiceAdapterInterface;
import com.huawei.dmsdpdevice.adapter.factory.ServiceAdapterFactory;
import com.huawei.dmsdpdevice.camera.CameraStateManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.controller.DMSDPController;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.devicedb.DeviceOperator;
import com.huawei.dmsdpdevice.session.ApiCallRecord;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.tracing.ApiTracer;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDMSDPAdapterAgent;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.ISecureFileListener;
import com.huawei.feature.input.VirtualMouseKeyboardManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DMSDPService extends Service {
    private static final String TAG = "AGENT_Service";
    /**
     * Assigned only inside initCamera and null until then, so the binder methods that call through
     * it depend on initCamera having run first.
     */
    private DMSDPController controller;
    /**
     * Whether the user was unlocked at the last check; re-read by onBind, onCreate and hasInit,
     * and set to true directly by ServiceHandler message 0.
     */
    private boolean bootCompleted = false;
    /**
     * Makes initCamera do its setup once until onDestroy clears it; volatile so a write from a
     * binder thread in hasInit is seen by the main thread and the reverse.
     */
    private volatile boolean cameraInitialized = false;
    /**
     * Built during field initialisation, so it uses the looper of the thread that constructs the
     * service, and it holds the service only through a weak reference.
     */
    private final ServiceHandler handler = new ServiceHandler(this);
    private final ServiceAdapterInterface serviceAdapter = ServiceAdapterFactory.getServiceAdapter();
    private Constructor workSourceConstructor;
    /**
     * Registered under id 6 in onCreate and unregistered with the same id in onDestroy.
     */
    private final IntDeviceDataListener dataListener = new IntDeviceDataListener() {
        @Override
        public final void onDataReceived(String deviceId, int broadcastId, byte[] data) {
            // An empty or null device id, and a null or empty payload, are logged and dropped
            // before any dispatch.
            if (TextUtils.isEmpty(deviceId)) {
                DmsdpLog.logError(TAG, "onDataReceived deviceId is null");
            } else if (data == null || data.length == 0) {
                DmsdpLog.logError(TAG, "onDataReceived data is null");
            } else {
                DmsdpLog.logDebug(TAG, "onDataReceived, type = " + broadcastId + ", data length = " + data.length);
                // Type 5 passes the raw bytes to the camera as metadata, type 9 decodes them as
                // UTF-8 and hands the resulting string to the camera's take-picture call, and any
                // other type is only logged.
                if (broadcastId == 5) {
                    CameraHandler.updateCameraRawMetadata(data);
                } else if (broadcastId == 9) {
                    CameraHandler.takeCameraPicture(CommonUtil.bytesToUtf8String(data));
                } else {
                    DmsdpLog.logDebug(TAG, "unknown data type");
                }
            }
        }
    };

    /**
     * Returns a fresh AdapterAgent for each bind. The unlock state is re-read because the service
     * may have been created while the user was still locked; flag 1 and the bound marker are set
     * before camera setup.
     */
    public IBinder onBind(Intent intent) {
        this.bootCompleted = isUserUnlocked();
        DmsdpLog.logError(TAG, "MyService onBind " + this.bootCompleted);
        CommonUtil.addFlags(1);
        UtilAgent.setServiceBound(true);
        if (this.bootCompleted) {
            initCamera();
        }
        // Caching is turned off and distributed camera support turned on only when neither legacy
        // nor privacy mode is on and the intent's packageName extra equals that one package name;
        // a bind without a packageName extra leaves both settings as they were.
        if (!UtilAgent.isLegacyModeEnabled() && !UtilAgent.isPrivacyModeEnabled() && intent.hasExtra("packageName") && "ohos.distributedhardware".equals(intent.getStringExtra("packageName"))) {
            DmsdpLog.logInfo(TAG, "no need to cache camera");
            CameraHandler.setNeedCacheCamera(false);
            CameraHandler.setSupportDistributeCamera(true);
        }
        return new AdapterAgent();
    }

    /**
     * Restores the same process flag and bound marker that onUnbind cleared, without re-running
     * camera setup.
     */
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DmsdpLog.logInfo(TAG, "DMSDPService agent onRebind");
        CommonUtil.addFlags(1);
        UtilAgent.setServiceBound(true);
    }

    public boolean onUnbind(Intent intent) {
        DmsdpLog.logInfo(TAG, "DMSDPService onUnbind");
        // Mirrors the check in onBind for the same caller but only re-enables caching; the
        // distributed camera setting stays as onBind left it.
        if (!UtilAgent.isLegacyModeEnabled() && !UtilAgent.isPrivacyModeEnabled() && intent.hasExtra("packageName") && "ohos.distributedhardware".equals(intent.getStringExtra("packageName"))) {
            DmsdpLog.logInfo(TAG, "cancel no need to cache camera");
            CameraHandler.setNeedCacheCamera(true);
        }
        // The bound marker is cleared on every unbind, whichever client it is.
        UtilAgent.setServiceBound(false);
        return super.onUnbind(intent);
    }

    /**
     * Each start posts message 1, which calls stopSelf: at once if the running check reports true,
     * otherwise after 10000 ms, i.e. 10 seconds. Under the Android Service contract stopSelf does
     * not end a service that still has bound clients.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        DmsdpLog.logInfo(TAG, "DMSDPService onStartCommand");
        Message msg = this.handler.obtainMessage(1);
        if (UtilAgent.isServiceRunning()) {
            DmsdpLog.logInfo(TAG, "onStartCommand sevice is already running,stop self");
            this.handler.sendMessage(msg);
        } else {
            this.handler.sendMessageDelayed(msg, 10000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * UtilAgent's context must be set before the adapter create hook and initCamera, because
     * initCamera reads UtilAgent.getContext().
     */
    public void onCreate() {
        CommonUtil.addFlags(1);
        DmsdpLog.logInfo(TAG, "DMSDPService agent onCreate");
        super.onCreate();
        UtilAgent.setContext(getApplicationContext());
        DmsdpLog.logDebug(TAG, "getApplicationContext()" + getApplicationContext());
        this.serviceAdapter.onDMSDPServiceCreate();
        DmsdpLog.logDebug(TAG, "registerReceiver");
        SessionManagerAgent.getInstance().registerDeviceDataListener(6, this.dataListener);
        // If the user is still locked, camera setup waits for onBind or hasInit.
        this.bootCompleted = isUserUnlocked();
        if (this.bootCompleted) {
            DmsdpLog.logDebug(TAG, "created from userUnlocked ");
            initCamera();
        }
        try {
            // If the WorkSource(int, String) constructor is missing, this is only logged and the
            // field stays null.
            this.workSourceConstructor = WorkSource.class.getConstructor(new Class[]{Integer.TYPE, String.class});
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError(TAG, "WorkSourceController failed");
        }
        HieventWrapper.onCreate(UtilAgent.getContext());
        // The policy receiver is registered only when camera sharing is allowed or low-power mode
        // is on.
        if (UtilAgent.isCameraSharingAllowed() || UtilAgent.isLowPowerEnabled()) {
            this.serviceAdapter.registerReceiverForDPMS();
        }
    }

    /**
     * Every teardown clears session keys, stops camera state, re-collects local device info and
     * removes all channels. The extra session cleanup further down depends on memory size and
     * modes.
     */
    public void onDestroy() {
        super.onDestroy();
        this.serviceAdapter.onDMSDPServiceDestroy();
        SessionKeyStore.getInstance().clearSessionKeys();
        CameraStateManager.getInstance().stop();
        DmsdpLog.logDebug(TAG, "start clean up resources when dmsdp service destroy");
        LocalInfoCollector localInfoCollector = LocalInfoCollector.Holder.getInstance();
        DmsdpLog.logDebug("LocalInfoCollector", "reset localDeviceInfo");
        localInfoCollector.collectDeviceInfo();
        ChannelManagerAgent.getInstance().removeAllChannels();
        // Connected devices are dropped only when the device is low on memory, HDR is enabled, or
        // privacy mode is on; a 6 GB device with HDR on and privacy off still takes the cleanup
        // branch.
        if (!isLowMemoryDevice() && !UtilAgent.isHdrEnabled() && !UtilAgent.isPrivacyModeEnabled()) {
            DmsdpLog.logDebug(TAG, "not Low Memory, not clean resource");
        } else {
            SessionManagerAgent sessionManagerAgent = SessionManagerAgent.getInstance();
            Map<String, InnerDMSDPDevice> deviceMap = DeviceManager2.getInstance().connectedDevices;
            // Each non-null connected device is passed to handleLostDevice and has the session key
            // for its device id and business id deleted; null map values are logged and skipped.
            for (Map.Entry<String, InnerDMSDPDevice> connectedDevices : deviceMap.entrySet()) {
                InnerDMSDPDevice device = connectedDevices.getValue();
                if (device == null) {
                    DmsdpLog.logDebug(TAG, "clean up resources when dmsdp service destroy, device is null");
                } else {
                    sessionManagerAgent.handleLostDevice(device.deviceId);
                    SessionKeyStore.getInstance().deleteSessionKey(device.deviceId, device.businessId);
                }
            }
            // Flag 1 is the one set in onCreate, onBind and onRebind; clearing it first means
            // hasAnyFlag below sees only flags held by others.
            CommonUtil.clearFlags(1);
            DmsdpLog.logDebug(TAG, "clean up resources successfully when dmsdp service destroy");
            // The process is kept when the device is not low on memory and low-power mode is on;
            // otherwise it is killed only if no flag remains. For example, a 3 GB device clears
            // flag 1 and, with no other flag set, kills the process.
            if (!isLowMemoryDevice() && UtilAgent.isLowPowerEnabled()) {
                DmsdpLog.logDebug(TAG, "not Low Memory, not clean resource");
            } else if (!CommonUtil.hasAnyFlag()) {
                // no other component still holds the process
                this.serviceAdapter.killProcess();
            }
        }
        VirtualMouseKeyboardManager.getInstance().stopService(0);
        HieventWrapper.onDestroy();
        UtilAgent.setServiceBound(false);
        DmsdpLog.logDebug(TAG, "unregisterReceiver");
        SessionManagerAgent.getInstance().unregisterDeviceDataListener(6);
        DmsdpLog.logDebug(TAG, "DMSDPService agent onDestroy");
        // Cleared so that a later initCamera call repeats the camera setup.
        this.cameraInitialized = false;
    }

    /**
     * Returns true when total RAM is at most 4294967296 bytes (4 GiB): a device reporting exactly
     * that much counts as low memory, while one with 6 GB returns false. If no ActivityManager is
     * available it returns false, so onDestroy then treats the device as not low on memory.
     */
    private boolean isLowMemoryDevice() {
        Object activityService = getSystemService("activity");
        ActivityManager activityManager = null;
        if (activityService instanceof ActivityManager) {
            activityManager = (ActivityManager) activityService;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (activityManager == null) {
            DmsdpLog.logError(TAG, "activityManager is null");
            return false;
        }
        activityManager.getMemoryInfo(info);

        // devices with more than 4 GB of memory are not treated as low memory
        if (info.totalMem > 4294967296L) {
            DmsdpLog.logDebug(TAG, "total memory is bigger than 4G");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Initialises CameraHandler with the shared context, registers CameraStatusCallback for status
     * and info updates, and applies the privacy, ignore-Android-camera and conflict-handling
     * options from UtilAgent. It then takes the controller singleton and notifies the adapter. The
     * flag is set last, so if an earlier step throws it stays false and the next call starts over.
     */
    private void initCamera() {
        if (!this.cameraInitialized) {
            DmsdpLog.logDebug(TAG, "init");
            CameraHandler.init(UtilAgent.getContext());
            CameraHandler.registerCameraStatusHandler(new CameraStatusCallback());
            CameraHandler.setNeedCameraPrivacy(UtilAgent.isCameraSharingAllowed());
            if (UtilAgent.isLegacyModeEnabled() || UtilAgent.isPrivacyModeEnabled()) {
                CameraHandler.setIgnoreAndroidCamera(true);
            }
            if (UtilAgent.isHdrEnabled()) {
                CameraHandler.setNeedAppHandleConflict(true);
            }
            this.controller = DMSDPController.getInstance();
            this.serviceAdapter.onDMSDPServiceInit();
            this.cameraInitialized = true;
        }
    }

    /**
     * Returns false both when the user service is unavailable and when the user is still locked.
     */
    private boolean isUserUnlocked() {
        Object userManager = getSystemService("user");
        return userManager instanceof UserManager && ((UserManager) userManager).isUserUnlocked();
    }

    /**
     * Binder returned by onBind. Every method except hasInit calls checkCallerPermission before
     * forwarding; reportData logs before that check. Traced calls take an operation id from
     * HieventWrapper and pass it to both ApiTracer.beginApi and endApi, so the result code is
     * recorded against the traced name.
     */
    final class AdapterAgent extends IDMSDPAdapterAgent.Stub {
        public final int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPController.registerDMSDPListener(businessId, listener);
        }

        /**
         * Only the listener is passed on; businessId is not used here.
         */
        public final int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPController.unRegisterDMSDPListener(listener);
        }

        public final int startDiscover(int businessId, int type, int discoverMode, int deviceScreenOff, IDiscoverListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.startDiscover(businessId, type, discoverMode, deviceScreenOff, listener);
        }

        public final int stopDiscover(int businessId, int type, IDiscoverListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.stopDiscover(type, listener);
        }

        /**
         * Traced under the name "startAdv"; the controller's code is recorded and then returned
         * unchanged.
         */
        public final int startScan(int businessId, int type) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "startAdv");
            int retVal = DMSDPService.this.controller.startScan(businessId, type);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        /**
         * DeviceOperator fills the caller's deviceList, and its status code is the return value.
         */
        public final int getTrustDeviceList(int businessId, List<DMSDPDevice> deviceList) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "getTrustDeviceList");
            int retVal = DeviceOperator.getInstance().getTrustDeviceList(deviceList);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        public final int deleteTrustDevice(int businessId, String deviceId) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "deleteTrustDevice");
            int retVal = DeviceOperator.getInstance().deleteTrustDevice(deviceId);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        /**
         * Traced under the name "stopAdv", paired with startScan.
         */
        public final int stopScan(int businessId, int type) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "stopAdv");
            int retVal = DMSDPService.this.controller.stopScan(businessId, type);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        public final int connectDevice(int businessId, int type, DMSDPDevice device, Map extraParams) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.connectDevice(businessId, type, device, extraParams);
        }

        public final int disconnectDevice(int businessId, int reason, DMSDPDevice device) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "disconnectDevice");
            int retVal = DMSDPService.this.controller.disconnectDevice(businessId, reason, device);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        public final int requestDeviceService(int businessId, DMSDPDevice device, int serviceId) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.requestDeviceService(businessId, device, serviceId);
        }

        public final int startDeviceService(int businessId, DMSDPDeviceService service, int type, Map extraParams) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPController.startDeviceService();
        }

        public final int stopDeviceService(int businessId, DMSDPDeviceService service, int reason) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPController.stopDeviceService();
        }

        public final int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceId, Map service) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return 0;
        }

        public final int updateDeviceService(int businessId, DMSDPDeviceService preferService, int preferAction, Map extraParams) throws RemoteException {
            UtilAgent.checkCallerPermission();
            int operateId = HieventWrapper.getId();
            // preferAction 204 is traced as startProjection and any other value as stopProjection;
            // the controller receives only the service and action, not businessId or extraParams.
            if (preferAction == 204) {
                ApiTracer.beginApi(businessId, operateId, "startProjection");
            } else {
                ApiTracer.beginApi(businessId, operateId, "stopProjection");
            }
            int retVal = DMSDPController.updateDeviceService(preferService, preferAction);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        public final int registerDataListener(int businessId, DMSDPDevice device, int type, IDataListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.registerDataListener(businessId, device, type, listener);
        }

        public final int unRegisterDataListener(int businessId, DMSDPDevice device, int listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.unRegisterDataListener(businessId, device, listener);
        }

        public final int sendData(int businessId, DMSDPDevice remoteDevice, int identifier, byte[] data) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.sendData(businessId, remoteDevice, identifier, data);
        }

        /**
         * Wraps the map in an ApiCallRecord and sends it to whichever device
         * getFirstConnectedDevice returns; with no connected device it only logs.
         */
        public final void reportData(Map apiCallRecordInfo) {
            DmsdpLog.logInfo(TAG, "reportData start");
            UtilAgent.checkCallerPermission();
            InnerDMSDPDevice remoteConnectedDevice = DMSDPService.getFirstConnectedDevice();
            if (remoteConnectedDevice == null) {
                DmsdpLog.logInfo(TAG, "reportRecord remoteConnectedDevice is null");
            } else {
                DMSDPController.sendReportData(new ApiCallRecord(apiCallRecordInfo), remoteConnectedDevice.deviceId);
            }
        }

        public final int setDeviceInfo(int businessId, DeviceInfo info) throws RemoteException {
            UtilAgent.checkCallerPermission();
            // info is dereferenced for the log, so it must be non-null; the call is traced as
            // "updateDeviceName".
            DmsdpLog.logDebug(TAG, "collectDeviceInfo device:" + info.toString());
            int operateId = HieventWrapper.getId();
            ApiTracer.beginApi(businessId, operateId, "updateDeviceName");
            int retVal = DMSDPService.this.controller.collectDeviceInfo(businessId, info);
            ApiTracer.endApi(businessId, operateId, retVal);
            return retVal;
        }

        /**
         * Callers can poll this: while the user is locked it re-checks on each call and starts the
         * camera as soon as the user is unlocked. Every call reports the DMSDP_INIT radar stage as
         * success or failure, then returns the flag. It does no permission check.
         */
        public final boolean hasInit() throws RemoteException {
            if (!DMSDPService.this.bootCompleted) {
                DMSDPService.this.bootCompleted = DMSDPService.this.isUserUnlocked();
                if (DMSDPService.this.bootCompleted) {
                    DMSDPService.this.initCamera();
                }
            }
            StageResult result = DMSDPService.this.bootCompleted ? StageResult.RES_SUCCESS : StageResult.RES_FAIL;
            new RadarInfo(Scene.SCENCE_SINK, BizStage.DMSDP_INIT, RadarStage.DMSDP_INIT, result, false).report(0);
            DmsdpLog.logDebug(TAG, "mIsBootCompleted = " + DMSDPService.this.bootCompleted);
            return DMSDPService.this.bootCompleted;
        }

        public final void setSecureFileListener(int businessId, ISecureFileListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            DmsdpLog.logDebug(TAG, "setSecureFileListener");
            DMSDPController.setSecureFileListener(businessId, listener);
        }

        public final int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            DmsdpLog.logDebug(TAG, "registerDmsdpCarAudioListener");
            return DMSDPService.this.controller.registerDmsdpCarAudioListener(businessId, listener);
        }

        public final int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            DmsdpLog.logDebug(TAG, "unRegisterDmsdpCarAudioListener");
            return DMSDPService.this.controller.unregisterDmsdpCarAudioListener(listener);
        }

        public final int setVideoSurface(int type, Surface surface) throws RemoteException {
            UtilAgent.checkCallerPermission();
            DmsdpLog.logDebug(TAG, "setVideoSurface");
            return DMSDPController.setVideoSurface(surface);
        }

        public final int takeoverDmsdpPinShow(IDMSDPListener listener) throws RemoteException {
            UtilAgent.checkCallerPermission();
            return DMSDPService.this.controller.takeoverDmsdpPinShow(listener);
        }

        private AdapterAgent() {
        }
    }

    /**
     * Returns the first value the connected-device map's iterator yields, or null when none is
     * connected; with several devices, which one is chosen depends on that map's iteration order.
     */
    private static InnerDMSDPDevice getFirstConnectedDevice() {
        Collection<InnerDMSDPDevice> connectedDevice = DeviceManager2.getInstance().connectedDevices.values();
        InnerDMSDPDevice remoteConnectedDevice;
        if (connectedDevice.isEmpty()) {
            remoteConnectedDevice = null;
        } else {
            Iterator<InnerDMSDPDevice> it = connectedDevice.iterator();
            remoteConnectedDevice = it.hasNext() ? it.next() : null;
        }
        return remoteConnectedDevice;
    }

    /**
     * Message 0 runs initCamera and marks boot complete; message 1 stops the service; other codes
     * are ignored.
     */
    static final class ServiceHandler extends Handler {
        private WeakReference<DMSDPService> serviceRef;

        ServiceHandler(DMSDPService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        public final void handleMessage(Message message) {
            // If the service has already been collected, the message is dropped.
            DMSDPService serviceSreference = serviceRef.get();
            if (serviceSreference != null) {
                switch (message.what) {
                    case 0:
                        serviceSreference.initCamera();
                        // Unlike onBind, onCreate and hasInit, this path sets the flag without
                        // checking the unlock state.
                        serviceSreference.bootCompleted = true;
                        break;
                    case 1:
                        DmsdpLog.logDebug(TAG, "stop dmsdp self");
                        serviceSreference.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives camera updates from CameraHandler and republishes them through LocalInfoCollector
     * as service info for the local device.
     */
    static final class CameraStatusCallback implements IUpdateCameraHandler {
        public final int updateCameraStatus(String cameraId, DMSDPServiceStatus cameraStatus, CameraType localCamera) {
            // cameraStatus must be non-null because its name() is logged; the camera id is masked
            // before logging.
            DmsdpLog.logInfo(TAG, "update camera status, id: " + UtilAgent.maskSensitive(cameraId) + ", status: " + cameraStatus.name());
            // A native camera opening sets the facing to FRONT before sendCameraFacing runs.
            if (cameraStatus == DMSDPServiceStatus.NATIVE_CAMERA_OPEN) {
                CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
            }
            CameraStateManager.getInstance().sendCameraFacing(cameraId, cameraStatus, localCamera);
            // The service name is "Camera_" plus the id, so id "0" gives "Camera_0" and a null id
            // gives "Camera_null"; both update methods build it this way with type 1.
            ServiceInfo serviceInfo = new ServiceInfo(
                LocalInfoCollector.Holder.getInstance().localDevice.deviceId,
                LocalInfoCollector.Holder.getInstance().localDevice.deviceName,
                "Camera_" + String.valueOf(cameraId), 1);
            // The reported camera status is passed through as the service status.
            LocalInfoCollector.Holder.getInstance().updateServiceInfo(serviceInfo, cameraStatus);
            return 0;
        }

        public final int updateCameraInfo(String cameraId, CameraInfoItem cameraInfo, CameraType localCamera) {
            DmsdpLog.logInfo(TAG, "update camera info, id: " + UtilAgent.maskSensitive(cameraId) + ", info: " + JsonUtil.toJson(cameraInfo));
            ServiceInfo serviceInfo = new ServiceInfo(
                LocalInfoCollector.Holder.getInstance().localDevice.deviceId,
                LocalInfoCollector.Holder.getInstance().localDevice.deviceName,
                "Camera_" + String.valueOf(cameraId), 1);
            // The camera info is published as JSON under property key 2014, and the service is marked
            // AVAILABLE.
            serviceInfo.putProperty(2014, JsonUtil.toJson(cameraInfo));
            LocalInfoCollector.Holder.getInstance().updateServiceInfo(serviceInfo, DMSDPServiceStatus.AVAILABLE);
            return 0;
        }

        public final int updateCameraFeature(int dataType, byte[] data) {
            return 0;
        }

        private CameraStatusCallback() {
        }
    }
}
