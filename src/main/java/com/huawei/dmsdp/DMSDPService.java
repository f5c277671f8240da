/*
 * Runs the bound Android service that offers device virtualization calls to client apps over two
 * binder interfaces. The first is an authentication binder that registers the caller and returns
 * the main binder. The main binder checks permissions and forwards each call to the device
 * controller or to the camera, modem, sensor, vibrator, notification and channel managers. The
 * controller is set up once the user is unlocked, at bind time, at create time (also when the
 * device has no secure lock), from a boot-completed broadcast routed through ServiceHandler, or
 * lazily from hasInit. Many main-binder calls record their start time and report the outcome
 * together with the caller's registered info. Unbinding drops local app callbacks and stops the
 * service; destroying it tears down sessions, camera, audio and connected-device state and may end
 * the process.
 */
package com.huawei.dmsdp;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.WorkSource;

import com.huawei.android.content.ContextEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.exception.CommonRuntimeException;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.common.util.softbus.SoftBusManager;
import com.huawei.dmsdp.audio.VirtualAudioPolicyManager;
import com.huawei.dmsdp.camera.VirCameraManager;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdp.camera2.HwCameraAppManager;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.channel.HiwearChannel;
import com.huawei.dmsdp.channel.KeepAliveTask;
import com.huawei.dmsdp.controller.DmsdpDeviceController;
import com.huawei.dmsdp.events.ServiceRegistry;
import com.huawei.dmsdp.events.PowerKitManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.hiwear.VirtualSensorProxy;
import com.huawei.dmsdp.localapp.LocalAppManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.modem.VirtualModem;
import com.huawei.dmsdp.notification.NotificationManager2;
import com.huawei.dmsdp.screen.ScreenStatManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.AccountUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.EngineCapabilityModel;
import com.huawei.dmsdp.util.hilink.HiLinkProxyManager;
import com.huawei.dmsdp.util.security.PermissionManager;
import com.huawei.dmsdp.util.security.hms.AppIdUtil;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdp.util.security.hms.ServiceRegistration;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;
import com.huawei.dmsdp.vibrator.VirtualVibratorProxy;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPVirtualDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.IBinderAuthcation;
import com.huawei.dmsdpsdk.ICameraDataCallback;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.notification.NotificationData;
import com.huawei.dmsdpsdk.sensor.ISensorDataListener;
import com.huawei.dmsdpsdk.sensor.VirtualSensor;
import com.huawei.dmsdpsdk.vibrate.VirtualVibrator;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class DMSDPService extends Service {
    private static final Long TWO = 2L;

    /**
     * Built together with the service object and also handed to DmsdpUtils in onCreate; it keeps
     * only a weak reference back, so a pending message never keeps a destroyed service reachable.
     */
    private final ServiceHandler handler = new ServiceHandler(this);
    /**
     * Set only by initController; DMSDPBinder methods that delegate to it depend on one of the
     * init paths (onBind, onCreate, the boot broadcast or hasInit) having run first.
     */
    private DmsdpDeviceController deviceController;
    /**
     * True once the user is known to be unlocked; it gates controller setup and decides whether
     * StatusChangedReceiver still waits for boot completion or only watches for shutdown.
     */
    private boolean bootCompleted = false;
    private StatusChangedReceiver statusReceiver = null;
    /**
     * Set by onBind and cleared at the start of onDestroy; the process-kill branch at the end of
     * onDestroy runs only while it is false.
     */
    private boolean bound = false;
    /**
     * Handed to the camera app manager as its dismiss condition during onDestroy, where teardown
     * blocks on it for at most 500 ms.
     */
    private ConditionVariable resourceLock = new ConditionVariable();
    /**
     * Filled by reflection in onCreate with the WorkSource(int, String) constructor; stays null
     * when that constructor does not exist.
     */
    private Constructor workSourceConstructor;

    /**
     * Refreshes the unlock state on every bind and sets up the controller when the user is
     * unlocked, then picks the binder from the bindMode extra. The value "modeAuthcation" yields
     * an AuthcationBinder; any other value, or no extra, yields a DMSDPBinder. Reading extras can
     * throw BadParcelableException while they are unparcelled, and in that case the client gets a
     * null binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        bootCompleted = isUserUnlocked();
        DmsdpLog.logError("PROXY_DMSDPService", "MyService proxy onBind " + bootCompleted);
        if (bootCompleted) {
            initController();
        }
        try {
            String mode = intent.getStringExtra("bindMode");
            if (mode != null && mode.equals("modeAuthcation")) {
                DmsdpLog.logInfo("PROXY_DMSDPService", "return authcation binder");
                return new AuthcationBinder();
            } else {
                DmsdpLog.logInfo("PROXY_DMSDPService", "return DMSDP service binder");
                return new DMSDPBinder();
            }
        } catch (BadParcelableException ex) {
            DmsdpLog.logError("PROXY_DMSDPService", "DMSDPService bind error");
            return null;
        }
    }

    /**
     * Startup order: set flag 2, create the permission assistant, publish the application context
     * and handler to DmsdpUtils, start account sign-in in the background, register the status
     * receiver, and set up the controller when allowed. After that it fetches the WorkSource
     * constructor, starts the camera listener in the background and initialises the screen state
     * manager on this thread.
     */
    @Override
    public void onCreate() {
        // onDestroy clears this same flag again and kills the process only if no flag at all
        // remains after that.
        CommonUtil.addFlags(2);
        DmsdpLog.logDebug("PROXY_DMSDPService", "DMSDPService proxy onCreate");
        super.onCreate();
        PermissionManager.createDmsdpAssistant(getApplicationContext());
        DmsdpUtils.setContext(getApplicationContext());
        DmsdpUtils.setHandler(handler);
        DmsdpLog.logDebug("PROXY_DMSDPService", "DMSDPService account init.");
        // Runs off the main thread: it gives AccountUtil its own HandlerThread-backed message
        // handler, then starts a silent account sign-in whose success and failure go to
        // AccountUtil's listeners.
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                AccountUtil accountUtil = AccountUtil.getInstance();
                HwLog.i("AccountUtil", "init AccountUtil");
                HandlerThread thread =
                        new HandlerThread(AccountUtil.class.getSimpleName());
                thread.start();
                // The handler is installed before sign-in starts, so it is already in place by the
                // time either listener can be called.
                accountUtil.handler = accountUtil.new AccountUtilMsgHandler(thread.getLooper());
                HuaweiIdAuthParams huaweiIdAuthParams =
                        new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                                .createParams();
                Task<AuthHuaweiId> task = HuaweiIdAuthManager.getService(DmsdpUtils.getContext(),
                        huaweiIdAuthParams).silentSignIn();
                if (task instanceof Task) {
                    Task<AuthHuaweiId> authTask = task;
                    authTask.addOnSuccessListener(accountUtil.successListener).addOnFailureListener(accountUtil.failureListener);
                }
            }
        });

        DmsdpLog.logDebug("PROXY_DMSDPService", "registerReceiver");
        // The receiver listens for boot completion, shutdown and a profile data change action, but
        // StatusChangedReceiver acts only on the first two.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction("com.huawei.profile.service.withoutAccount.ProfileDataChange");

        statusReceiver = new StatusChangedReceiver();
        // Registered for all users rather than only the current one.
        ContextEx.registerReceiverAsUser(this, statusReceiver, UserHandleEx.ALL, intentFilter, null,
                null);

        // Re-read here because onCreate runs before onBind. The controller is set up when the user
        // is unlocked or when the device has no secure lock screen. In the second case
        // bootCompleted stays false, so the receiver still waits for boot completion.
        bootCompleted = isUserUnlocked();
        Object keyguardManager = getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager instanceof KeyguardManager) {
            KeyguardManager keyguard = (KeyguardManager) keyguardManager;
            if (bootCompleted || !keyguard.isDeviceSecure()) {
                DmsdpLog.logDebug("PROXY_DMSDPService", "created from userUnlocked  ");
                initController();
            }
        } else {
            DmsdpLog.logInfo("PROXY_DMSDPService", "ClassCastException");
        }

        try {
            workSourceConstructor = WorkSource.class.getConstructor(int.class, String.class);
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError("PROXY_DMSDPService", "WorkSourceController failed");
        }

        DmsdpLog.logDebug("PROXY_DMSDPService", "DMSDPService virtual camera listener init.");
        // Camera listener setup runs in the background, while the screen state manager below is
        // initialised synchronously on the calling thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                VirCameraStatListener.getInstance().init();
            }
        });

        DmsdpLog.logInfo("PROXY_DMSDPService", "VirScreenStatListener.getInstance().init()");
        ScreenStatManager.InstanceHolder.getInstance().init();
    }

    /**
     * Tears down camera listening, the HiLinkProxyManager, the permission assistant, audio policy,
     * soft-bus sessions, the camera app connection and every connected device, then ends the
     * process if nothing else still needs it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        bound = false;
        VirCameraStatListener.getInstance().destroy();
        // The proxy service manager is released only when a proxy exists, but the home id, attempt
        // count and initialized flag are reset in either case.
        HiLinkProxyManager hiLinkProxyManager = HiLinkProxyManager.getInstance(DmsdpUtils.getContext());
        DmsdpLog.logInfo("HiLinkProxyManager", "close hilink");
        if (hiLinkProxyManager.proxy != null) {
            AiLifeProxyServiceManager.getInstance().release();
        }
        hiLinkProxyManager.homeId = "";
        hiLinkProxyManager.refreshAttempts = 0;
        hiLinkProxyManager.initialized = false;
        PermissionManager.destroyDmsdpAssistant();
        VirtualAudioPolicyManager audioPolicyManager = VirtualAudioPolicyManager.SingletonHolder.getInstance();
        DmsdpLog.logInfo("VirtualAudioPolicyManager", "clear all virtual policy policy");
        // Releasing and nulling the mix together means a later pass sees null and does not release
        // it a second time.
        if (audioPolicyManager.audioPolicyMix != null) {
            audioPolicyManager.audioPolicyMix.release();
            audioPolicyManager.audioPolicyMix = null;
        }
        SoftBusManager softBusManager = SoftBusManagerProxy.getInstance(DmsdpUtils.getContext());
        DmsdpLog.logInfo("SoftBusManagerProxy", "clearSession");
        DmsdpLog.logInfo("softBusManager", "closeAllSession start");
        // Each non-null session is closed before the whole map is cleared, so null entries are
        // dropped without a close call.
        for (Map.Entry<String, Session> sessionEntry : softBusManager.sessions.entrySet()) {
            Session session = sessionEntry.getValue();
            if (!SoftBusManager.isSessionNull(session)) {
                DmsdpLog.logInfo("softBusManager", "closeSession: " + SessionService.closeSession(session));
            }
        }
        softBusManager.sessions.clear();
        DmsdpLog.logDebug("PROXY_DMSDPService", "start clean up resources when dmsdp service destroy");
        // close() resets the condition so that block() really waits. It is then shared with the
        // camera app manager and opened at once when that manager's connect status is -2.
        // Otherwise block returns when the condition is opened elsewhere or after 500 ms,
        // whichever comes first, so this step never stalls longer than that.
        resourceLock.close();
        HwCameraAppManager cameraAppManager = HwCameraAppManager.getInstance();
        cameraAppManager.mDismissCondition = resourceLock;
        int status = cameraAppManager.mConnectStatus;
        if (status == -2) {
            cameraAppManager.mDismissCondition.open();
        }
        resourceLock.block(500);
        DmsdpLog.logDebug("PROXY_DMSDPService",
                "force stop camera service end, because device id can not getted by watch");

        SessionManagerProxy sessionManagerProxy = SessionManagerProxy.getInstance();
        Map<String, InnerDMSDPDevice> connectedDevices = DeviceManager.getInstance().connectedDevices;
        // Null entries are only logged. For each real device the connect manager is notified, and
        // the device is handled as lost between a registerDevice(false) and a registerDevice(true)
        // call. Its session key for that business id is deleted last.
        for (Map.Entry<String, InnerDMSDPDevice> entry : connectedDevices.entrySet()) {
            InnerDMSDPDevice device = entry.getValue();
            if (device == null) {
                DmsdpLog.logDebug("PROXY_DMSDPService",
                        "clean up resources when dmsdp service destroy, device is null");
            } else {
                DeviceManager.getInstance().notifyConnectManager();
                DmsdpDeviceController.getInstance().registerDevice(device, false);
                sessionManagerProxy.handleLostDevice(device.deviceId);
                DmsdpDeviceController.getInstance().registerDevice(device, true);
                SessionKeyStore.getInstance().deleteSessionKey(device.deviceId, device.businessId);
            }
        }

        DmsdpLog.logDebug("PROXY_DMSDPService",
                "end clean up resources when dmsdp service destroy, isBind: " + bound);
        // The kill happens only when the service is not bound, the sensitive-resource switch is
        // not enabled and no other flag remains once flag 2 is cleared. PowerKitManager resources
        // are released first because the process ends at killProcess.
        if (!bound) {
            CommonUtil.clearFlags(2);
            if (CommonUtil.isEnabled()) {
                DmsdpLog.logDebug("PROXY_DMSDPService",
                        "cleanResource: DMSDPSensitiveResourceSwitch is alive");
            } else if (!CommonUtil.hasAnyFlag()) {
                PowerKitManager.getInstance().releaseResource();
                DmsdpLog.logDebug("PROXY_DMSDPService",
                        "clean up resources successfully when dmsdp service destroy, kill process");
                Process.killProcess(Process.myPid());
            }
        }
        DmsdpLog.logDebug("PROXY_DMSDPService", "DMSDPService proxy onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DmsdpLog.logInfo("PROXY_DMSDPService", "DMSDPService proxy onRebind");
    }

    /**
     * Notifies every registered local app callback of the unbind before clearing the callbacks and
     * data managers, then unregisters local app services from the permission manager, drops the
     * status receiver and stops the service. It returns super.onUnbind, which is false for the
     * base Service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        DmsdpLog.logInfo("PROXY_DMSDPService", "DMSDPService proxy onUnbind");

        LocalAppManager localAppManager = LocalAppManager.getInstance();
        HwLog.i("LocalAppManager", "removeAllDeviceCallback: ");
        LocalAppManager.notifyAllUnbindService(localAppManager.callbackMap);
        localAppManager.callbackMap.clear();
        localAppManager.dataManagers.clear();
        PermissionManager.unregisterLocalAppAllServices();

        unregisterStatusReceiver();
        stopSelf();

        return super.onUnbind(intent);
    }

    /**
     * Only stores the controller singleton in deviceController, so repeated calls from the several
     * init paths just store getInstance's result again.
     */
    private void initController() {
        DmsdpLog.logDebug("PROXY_DMSDPService", "init");
        deviceController = DmsdpDeviceController.getInstance();
    }

    /**
     * Returns false when the system service is missing or is not a UserManager, so an unknown
     * state counts as locked.
     */
    private boolean isUserUnlocked() {
        Object userManagerObject = getSystemService(Context.USER_SERVICE);
        UserManager userManager = null;
        if (userManagerObject instanceof UserManager) {
            userManager = (UserManager) userManagerObject;
        }
        return userManager != null && userManager.isUserUnlocked();
    }

    /**
     * Can run twice, from the shutdown broadcast and again from onUnbind. A second unregister
     * throws IllegalArgumentException, which is caught and logged along with
     * CommonRuntimeException.
     */
    private void unregisterStatusReceiver() {
        DmsdpLog.logDebug("PROXY_DMSDPService", "unregisterReceiver");
        try {
            unregisterReceiver(statusReceiver);
        } catch (CommonRuntimeException | IllegalArgumentException error) {
            DmsdpLog.logError("PROXY_DMSDPService", "unregisterReceiver error");
        }
    }

    /**
     * Before boot completion it reacts only to ACTION_BOOT_COMPLETED and silently ignores every
     * other action. Afterwards only ACTION_SHUTDOWN is handled, by unregistering this receiver,
     * and any other action, including the profile data change, is logged as unknown.
     */
    final class StatusChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                DmsdpLog.logError("PROXY_DMSDPService StatusChangedReceiver", "intent is null");
                return;
            }
            String action = intent.getAction();
            DmsdpLog.logDebug("PROXY_DMSDPService StatusChangedReceiver", "onReceive: " + action + " "
                    + bootCompleted);
            if (action == null) {
                DmsdpLog.logDebug("PROXY_DMSDPService StatusChangedReceiver", "action is null");
                return;
            }

            if (!bootCompleted) {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Setup goes through message 0 on the handler instead of calling
                    // initController here, and ServiceHandler sets bootCompleted only after the
                    // controller exists.
                    Message msg = handler.obtainMessage(0);
                    handler.sendMessage(msg);
                }
                return;
            }

            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                unregisterStatusReceiver();
                return;
            } else {
                DmsdpLog.logError("PROXY_DMSDPService StatusChangedReceiver", "unknown action");
            }
        }
    }

    /**
     * Main client interface. Most methods run a DmsdpUtils permission check before anything else
     * and then delegate to the device controller or a feature manager, returning its int result
     * unchanged. Some client ids are not forwarded, such as clientId in unRegisterDMSDPListener
     * and stopDiscover.
     */
    final class DMSDPBinder extends IDMSDPAdapter.Stub {
        @Override
        public final int registerDMSDPListener(int clientId, IDMSDPListener dmsdpListener)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.registerDMSDPListener(clientId, dmsdpListener);
        }

        @Override
        public final int unRegisterDMSDPListener(int clientId, IDMSDPListener dmsdpListener)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.unRegisterDMSDPListener(dmsdpListener);
        }

        @Override
        public final int startDiscover(int clientId, int discoverId, int chipType, int remoteDeviceType,
                IDiscoverListener discoverListener) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.startDiscovery(clientId, discoverId, chipType, remoteDeviceType,
                    discoverListener);
        }

        @Override
        public final int stopDiscover(int clientId, int discoverId, IDiscoverListener discoverListener)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.cancelDiscovery(discoverId, discoverListener);
        }

        /**
         * Performs no scan: the timeout is ignored and the controller's queryNotSupported result
         * is returned.
         */
        @Override
        public final int startScan(int clientId, int timeout) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.queryNotSupported();
        }

        /**
         * Nothing is stopped: the scan id is ignored and the controller's ignoreRequest result is
         * returned.
         */
        @Override
        public final int stopScan(int clientId, int scanId) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.ignoreRequest();
        }

        @Override
        public final int connectDevice(int clientId, int connectId, DMSDPDevice remoteDevice, Map extraDeviceInfo)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.connectDevice(clientId, connectId, remoteDevice, extraDeviceInfo);
        }

        @Override
        public final int disconnectDevice(int connectTriggerNo, int callerID, DMSDPDevice remoteDevice)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.disconnectDevice(connectTriggerNo, callerID, remoteDevice);
        }

        /**
         * Permission is checked for the requested service type instead of with the general check.
         */
        @Override
        public final int requestDeviceService(int clientId, DMSDPDevice remoteDevice, int serviceType)
                throws RemoteException {
            DmsdpUtils.checkPermissionByServiceType(serviceType);
            return deviceController.requestDeviceService(clientId, remoteDevice, serviceType);
        }

        @Override
        public final int requestDeviceServiceByType(int clientId, DMSDPDevice remoteDevice, int serviceType,
                Map extraServiceInfo) throws RemoteException {
            DmsdpUtils.checkPermissionByServiceType(serviceType);
            return deviceController.requestDeviceServiceWithMap(clientId, remoteDevice, serviceType, extraServiceInfo);
        }

        /**
         * Takes the caller UID and start times at entry so the report carries them. A null service
         * is reported and returns -2 before any permission check. The check uses the service
         * object's own type, not the serviceType argument, and the controller's result is both
         * reported under enableVirtualDevice and returned.
         */
        @Override
        public final int startDeviceService(int triggerNo, DMSDPDeviceService dmsdpDeviceService, int serviceType,
                Map extraServiceInfo) throws RemoteException {
            int callerUID = Binder.getCallingUid();
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(callerUID);
            if (dmsdpDeviceService == null) {
                DmsdpLog.logError("PROXY_DMSDPService", "startDeviceService, service is null");
                ServiceNotifier.getInstance().reportForData(callerInfo, "enableVirtualDevice",
                        callTime, callElapsedTime, -2);
                return -2;
            }
            DmsdpUtils.checkPermissionByServiceType(dmsdpDeviceService.getServiceType());
            int result = deviceController.startDeviceService(triggerNo, dmsdpDeviceService, serviceType,
                    extraServiceInfo);
            ServiceNotifier.getInstance().reportForData(callerInfo, "enableVirtualDevice",
                    callTime, callElapsedTime, result);
            return result;
        }

        /**
         * Same pattern as startDeviceService, reported under disableVirtualDevice; a null service
         * reports and returns -2.
         */
        @Override
        public final int stopDeviceService(int triggerNo, DMSDPDeviceService dmsdpDeviceService, int serviceType)
                throws RemoteException {
            int callerUID = Binder.getCallingUid();
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(callerUID);
            if (dmsdpDeviceService == null) {
                ServiceNotifier.getInstance().reportForData(callerInfo, "disableVirtualDevice",
                        callTime, callElapsedTime, -2);
                DmsdpLog.logError("PROXY_DMSDPService", "stopDeviceService, service is null");
                return -2;
            }
            DmsdpUtils.checkPermissionByServiceType(dmsdpDeviceService.getServiceType());
            int result = deviceController.stopDeviceService(triggerNo, dmsdpDeviceService, serviceType);
            ServiceNotifier.getInstance().reportForData(callerInfo, "disableVirtualDevice",
                    callTime, callElapsedTime, result);
            return result;
        }

        /**
         * A null service returns -2 without any report. Every other outcome, including the -11
         * reported just before a SecurityException, goes through reportData.
         */
        @Override
        public final int updateDeviceService(int triggerNo, DMSDPDeviceService dmsdpDeviceService,
                int updateServiceType, Map extraServiceInfo) throws RemoteException {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (dmsdpDeviceService == null) {
                DmsdpLog.logError("PROXY_DMSDPService", "updateDeviceService, service is null");
                return -2;
            }
            DmsdpUtils.checkPermissionByServiceType(dmsdpDeviceService.getServiceType());
            // The caller passes a service under its outer device id; getOuterService gives it back
            // under the matching inner id before it is handed on.
            DMSDPDeviceService service = DeviceIdConverter.InstanceHolder.getInstance()
                    .getOuterService(dmsdpDeviceService);
            // Type 207 needs the caller to hold CAMERA and goes to the virtual camera manager
            // together with triggerNo and the extra map. Every other type goes to the controller
            // with only the converted service and the type.
            if (updateServiceType == 207) {
                if (checkCallingPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    DmsdpLog.logError("PROXY_DMSDPService", "No permission to updateDeviceService");
                    reportData("updateDeviceService", callTime, callElapsedTime, -11);
                    throw new SecurityException("NO permission CAMERA");
                } else {
                    int result = VirCameraManager.getInstance().updateVirCamCfg(triggerNo, service,
                            updateServiceType, extraServiceInfo);
                    reportData("updateDeviceService", callTime, callElapsedTime, result);
                    return result;
                }
            } else {
                int result = deviceController.updateDeviceService(service, updateServiceType);
                reportData("updateDeviceService", callTime, callElapsedTime, result);
                return result;
            }
        }

        @Override
        public final int registerDataListener(int callerID, DMSDPDevice remoteDevice, int dataType,
                IDataListener dataListener) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.registerDataListener(callerID, remoteDevice, dataType, dataListener);
        }

        @Override
        public final int unRegisterDataListener(int callerID, DMSDPDevice remoteDevice, int dataType)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.unRegisterDataListener(callerID, remoteDevice, dataType);
        }

        @Override
        public final int sendData(int callerID, DMSDPDevice remoteDevice, int dataType, byte[] data)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.sendData(callerID, remoteDevice, dataType, data);
        }

        /**
         * The caller's deviceList is handed to the controller to fill, and clientId is not used.
         */
        @Override
        public final int queryAuthDevice(int clientId, List<DMSDPDevice> deviceList) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.getDeviceList(deviceList);
        }

        /**
         * Clears the controller's device cache; clientId is not used.
         */
        @Override
        public final int delAuthDevice(int clientId) throws RemoteException {
            DmsdpUtils.checkPermission();
            return deviceController.cleanDeviceCache();
        }

        /**
         * Lets a client poll for initialization. While not yet initialized it re-checks the unlock
         * state and sets up the controller once the user is unlocked. Each call reports a
         * DMSDP_INIT stage result to RadarUtils, success when initialized and failure otherwise,
         * then returns the flag.
         */
        @Override
        public final boolean hasInit() throws RemoteException {
            if (!bootCompleted) {
                bootCompleted = isUserUnlocked();
                if (bootCompleted) {
                    initController();
                }
            }
            RadarUtils.StageResult result = bootCompleted ? RadarUtils.StageResult.RES_SUCCESS
                    : RadarUtils.StageResult.RES_FAIL;
            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE,
                    RadarUtils.BizStage.DMSDP_INIT, RadarUtils.RadarStage.DMSDP_INIT, result, false);
            radarInfo.report(0);
            DmsdpLog.logDebug("PROXY_DMSDPService", "mIsBootCompleted = " + bootCompleted);
            return bootCompleted;
        }

        /**
         * Needs both the general check and the caller's CAMERA permission. A denial is reported as
         * -11 with the current times and then thrown as a SecurityException.
         */
        @Override
        public final int getVirtualCameraList(int callerId, List<String> result) {
            DmsdpUtils.checkPermission();
            if (checkCallingPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to getVirtualCameraList");
                reportData("getVirtualCameraList", System.currentTimeMillis(),
                        SystemClock.elapsedRealtime(), -11);
                throw new SecurityException("NO permission CAMERA");
            } else {
                return VirCameraManager.getInstance().getVirtualCameraList(callerId, result);
            }
        }

        /**
         * Here a failed special permission check returns -11 instead of throwing. Only policyType
         * 0 is handled, by setting the default modem policy, and any other type returns -2.
         */
        @Override
        public final int setVirtualDevicePolicy(int callerId, int policyType, int policy) {
            if (!DmsdpUtils.checkSpecialPermission()) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to operate virtual modem");
                return -11;
            }
            if (policyType == 0) {
                return VirtualModem.getInstance().setDefaultModemPolicy(callerId, policy);
            }
            return -2;
        }

        /**
         * reason and flags are not forwarded: only the device id and target modem reach
         * VirtualModem.
         */
        @Override
        public final int switchModem(String deviceId, int targetModem, String reason, int flags) {
            if (!DmsdpUtils.checkSpecialPermission()) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to operate virtual modem");
                return -11;
            }
            return VirtualModem.getInstance().switchModem(deviceId, targetModem);
        }

        @Override
        public final int getModemStatus(List<DMSDPVirtualDevice> modems) {
            if (!DmsdpUtils.checkSpecialPermission()) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to operate virtual modem");
                return -11;
            }
            return VirtualModem.getInstance().getModemStatus(modems);
        }

        /**
         * Also called by the methods above with their own start times. It repeats the general
         * permission check and looks up caller info from Binder.getCallingUid, which inside the
         * same incoming call is still the remote client's UID.
         */
        @Override
        public final void reportData(String trigger, long timeStamp, long elapsedTime, int result) {
            DmsdpLog.logDebug("PROXY_DMSDPService", "reportForData");
            DmsdpUtils.checkPermission();
            int callerUID = Binder.getCallingUid();
            CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(callerUID);
            ServiceNotifier.getInstance().reportForData(callerInfo, trigger, timeStamp, elapsedTime, result);
        }

        /**
         * All three sensor calls follow one pattern. checkCallingPermission tests the IPC caller
         * for BODY_SENSORS, and a denial is reported as -11 and thrown. Otherwise the virtual
         * sensor check runs before the proxy call, whose result is reported and returned.
         */
        @Override
        public final int getSensorList(String deviceId, int sensorType, List<VirtualSensor> result) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to getSensorList");
                reportData("getSensorList", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission BODY_SENSORS");
            } else {
                DmsdpUtils.checkVirtualSensorPermission();
                int ret = VirtualSensorProxy.getInstance().getSensorList(deviceId, sensorType, result);
                reportData("getSensorList", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        @Override
        public final int subscribeSensorDataListener(ISensorDataListener listener, VirtualSensor sensor,
                int updateRateMode) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to subscribeSensorDataListener");
                reportData("subscribeSensorDataListener", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission BODY_SENSORS");
            } else {
                DmsdpUtils.checkVirtualSensorPermission();
                int ret = VirtualSensorProxy.getInstance()
                        .subscribeSensorDataListener(listener, sensor, updateRateMode);
                reportData("subscribeSensorDataListener", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        @Override
        public final int unSubscribeSensorDataListener(ISensorDataListener listener) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to unSubscribeSensorDataListener");
                reportData("unSubscribeSensorDataListener", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission BODY_SENSORS");
            } else {
                DmsdpUtils.checkVirtualSensorPermission();
                int ret = VirtualSensorProxy.getInstance().unSubscribeSensorDataListener(listener);
                reportData("unSubscribeSensorDataListener", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        /**
         * All four vibrator calls follow the same pattern with VIBRATE and the virtual vibrator
         * check.
         */
        @Override
        public final int getVibrateList(String deviceId, List<VirtualVibrator> vibrateList) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to getVibrateList");
                reportData("getVibrateList", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission VIBRATE");
            } else {
                DmsdpUtils.checkVirtualVibratorPermission();
                int ret = VirtualVibratorProxy.getInstance().getVibrateList(deviceId, vibrateList);
                reportData("getVibrateList", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        /**
         * A single vibration becomes a one-entry timing array with repeat 1, so vibrate(id, 3,
         * 500) turns into vibrateRepeat(id, 3, {500}, 1).
         */
        @Override
        public final int vibrate(String deviceId, int vibrateId, long timeOut) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to vibrate");
                reportData("vibrate", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission VIBRATE");
            } else {
                DmsdpUtils.checkVirtualVibratorPermission();
                int ret = VirtualVibratorProxy.getInstance().vibrateRepeat(deviceId, vibrateId,
                        new long[]{timeOut}, 1);
                reportData("vibrate", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        @Override
        public final int vibrateRepeat(String deviceId, int vibrateId, long[] timings, int repeat) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to vibrateRepeat");
                reportData("vibrateRepeat", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission VIBRATE");
            } else {
                DmsdpUtils.checkVirtualVibratorPermission();
                int ret = VirtualVibratorProxy.getInstance().vibrateRepeat(deviceId, vibrateId, timings, repeat);
                reportData("vibrateRepeat", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        @Override
        public final int vibrateCancel(String deviceId, int vibrateId) {
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            if (checkCallingPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                DmsdpLog.logError("PROXY_DMSDPService", "No permission to vibrateCancel");
                reportData("vibrateCancel", callTime, callElapsedTime, -11);
                throw new SecurityException("NO permission VIBRATE");
            } else {
                DmsdpUtils.checkVirtualVibratorPermission();
                int ret = VirtualVibratorProxy.getInstance().vibrateCancel(deviceId, vibrateId);
                reportData("vibrateCancel", callTime, callElapsedTime, ret);
                return ret;
            }
        }

        /**
         * Times are taken after the general check, and the manager's result is reported under
         * sendNotification and returned.
         */
        @Override
        public final int sendNotification(String sessionKey, int notificationId, NotificationData payload, int flag) {
            DmsdpUtils.checkPermission();
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            int ret = NotificationManager2.getInstance().sendNotification(sessionKey, notificationId, payload, flag);
            reportData("sendNotification", callTime, callElapsedTime, ret);
            return ret;
        }

        /**
         * Opening and closing a stream use only the general permission check and are not reported.
         */
        @Override
        public final int openVirtualCameraStream(String sessionKey, String deviceId, String cameraId, Map params,
                ICameraDataCallback cameraDataCallback) throws RemoteException {
            DmsdpUtils.checkPermission();
            return VirCameraManager.getInstance().openVirtualCameraStream(sessionKey, deviceId, cameraId, params,
                    cameraDataCallback);
        }

        @Override
        public final int closeVirtualCameraStream(String sessionKey, String deviceId, String cameraId)
                throws RemoteException {
            DmsdpUtils.checkPermission();
            int ret = VirCameraManager.getInstance().closeVirtualCameraStream(sessionKey, deviceId, cameraId);
            return ret;
        }

        /**
         * Each optional capability is added only when it is present; with neither present the JSON
         * of an empty list, "[]", is returned. Each getter is called twice, once to test for
         * presence and once to read the value.
         */
        @Override
        public final String getEngineCapability() throws RemoteException {
            DmsdpLog.logDebug("PROXY_DMSDPService", "getEngineCapability, start ");
            DmsdpUtils.checkPermission();
            List<EngineCapabilityModel> capabilities = new ArrayList<>();
            if (VirCameraManager.getInstance().getEngineCapability().isPresent()) {
                capabilities.add(VirCameraManager.getInstance().getEngineCapability().get());
            }
            if (VirtualAudioPolicyManager.SingletonHolder.getInstance().getPolicyCapability().isPresent()) {
                capabilities.add(VirtualAudioPolicyManager.SingletonHolder.getInstance().getPolicyCapability().get());
            }
            return com.alibaba.fastjson.JSON.toJSONString(capabilities);
        }

        /**
         * result starts at -2 and stays there for a null device id, an id the converter cannot
         * map, or an inner id missing from ProfileManager's devices. The outer id is turned into
         * an inner device first, and the profile lookup uses that inner id. Every path reports the
         * final result.
         */
        @Override
        public final int keepChannelActive(final String deviceId, final int keepActiveSecond) throws RemoteException {
            DmsdpLog.logDebug("PROXY_DMSDPService", "keepChannelActive, duration: " + keepActiveSecond);
            int result = -2;
            DmsdpUtils.checkPermission();
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            ChannelManagerProxy channelManagerProxy = ChannelManagerProxy.getInstance();
            if (deviceId == null) {
                DmsdpLog.logError("ChannelManagerProxy", "keep channel active failed, no deviceId");
            } else {
                DMSDPDevice innerDevice = new DMSDPDevice(deviceId, 0);
                innerDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(innerDevice);
                if (innerDevice == null) {
                    DmsdpLog.logError("ChannelManagerProxy", "keep channel active failed, no such device");
                } else {
                    Map<String, InnerDMSDPDevice> profileDevices = ProfileManager.getInstance().devices;
                    InnerDMSDPDevice device = profileDevices.get(innerDevice.getDeviceId());
                    if (device == null) {
                        DmsdpLog.logError("ChannelManagerProxy", "keep channel active failed, cannot find device");
                    } else {
                        // Only channel type 11 supports keep-alive through HiwearChannel; any
                        // other type gives -17.
                        int channelType = channelManagerProxy.getChannelType(device);
                        if (channelType == 11) {
                            HiwearChannel instance = HiwearChannel.getInstance(channelManagerProxy);
                            String id = device.deviceId;
                            DmsdpLog.logDebug("HiwearChannel", "keep channel active, duration: " + keepActiveSecond);
                            // The stored duration only grows. With 30 already stored, a request of
                            // 10 keeps 30 and a request of 60 stores 60. With nothing stored the
                            // default 0 is compared, so a negative request stores 0.
                            int count = instance.keepAliveCounts.getOrDefault(id, 0);
                            instance.keepAliveCounts.put(id, Math.max(count, keepActiveSecond));
                            // Locking on the channel instance lets only one Timer be created; if
                            // one is already running, only the count above changes. A new timer
                            // runs KeepAliveTask at once and then every 1000 ms.
                            synchronized (instance) {
                                if (instance.keepAliveTimer != null) {
                                    DmsdpLog.logDebug("HiwearChannel", "keep channel active, timer task running");
                                } else {
                                    KeepAliveTask keepAliveTask = new KeepAliveTask(instance);
                                    instance.keepAliveTimer = new Timer();
                                    instance.keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 0, 1000);
                                }
                            }
                            result = 0;
                        } else {
                            DmsdpLog.logWarning("ChannelManagerProxy", "keep channel active failed, not supported channel: " + channelType);
                            result = -17;
                        }
                    }
                }
            }
            reportData("keepChannelActive", callTime, callElapsedTime, result);
            return result;
        }
    }

    /**
     * Entry point for the authentication bind mode: records who is calling, checks the distributed
     * permission, and hands out a fresh DMSDPBinder, or null when the check fails.
     */
    final class AuthcationBinder extends IBinderAuthcation.Stub {
        @Override
        public final IBinder getAuthcation(String appInfo) {
            int callerUID = Binder.getCallingUid();
            int appId = AppIdUtil.getAppIdByUid(callerUID);
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            // Callers with app id 0, or whose UID maps to no package name, are not registered,
            // although getCallerInfo is still asked for their UID below. putIfAbsent keeps the
            // first registration for each UID, so a later call with different appInfo does not
            // replace it.
            if (appId != 0) {
                Context context = DmsdpUtils.getContext();
                String packageName = context.getPackageManager().getNameForUid(callerUID);
                if (packageName != null) {
                    ServiceRegistry callerRegistry = ServiceRegistry.ServiceRegistryHolder.getInstance();
                    ServiceRegistration registration = new ServiceRegistration(packageName, String.valueOf(appId),
                            appInfo, "com.huawei.dmsdp.devicevirtualization");
                    callerRegistry.serviceRegistrations.putIfAbsent(callerUID, registration);
                }
            }
            CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(callerUID);
            // The connect attempt is reported as 0 on success and -11 when
            // checkDistributedPermission throws SecurityException; only that exception is caught.
            try {
                DmsdpUtils.checkDistributedPermission();
                ServiceNotifier.getInstance().reportForData(callerInfo, "connect",
                        callTime, callElapsedTime, 0);
                return new DMSDPBinder();
            } catch (SecurityException ex) {
                ServiceNotifier.getInstance().reportForData(callerInfo, "connect",
                        callTime, callElapsedTime, -11);
                return null;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the service
     * reachable, and messages are dropped once the service has been collected. Message 0, sent by
     * StatusChangedReceiver on boot completion, sets up the controller and only then sets
     * bootCompleted; other message codes do nothing.
     */
    static final class ServiceHandler extends Handler {
        private WeakReference<DMSDPService> serviceRef;

        public ServiceHandler(DMSDPService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            DMSDPService service = serviceRef.get();
            if (service == null) {
                return;
            }
            if (msg.what == 0) {
                service.initController();
                service.bootCompleted = true;
            }
        }
    }
}
