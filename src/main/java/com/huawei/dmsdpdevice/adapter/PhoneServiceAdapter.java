/*
 * Runs the phone-side service lifecycle. On create, it shuts down the soft-bus agent unless flag
 * bit 2 is set and a connected device uses channel type 16, 14 or 17. On init, it enables the
 * power guard, starts screen listening and subscribes to the camera and microphone privacy
 * switches; on destroy it undoes those steps, closes dialogs, drops connected devices with their
 * session keys and clears cached profiles. A receiver, registered through registerReceiverForDPMS
 * and unregistered on destroy, ends camera and microphone services on request. killProcess ends
 * the process at once or after a delay through a main-looper handler.
 */
package com.huawei.dmsdpdevice.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.common.cache.ProfileCache;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdpdevice.ResourceSwitchSubscriberService;
import com.huawei.dmsdpdevice.softbus.SoftBusManagerAgent;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.control.PowerKitManager;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.LockScreenNotification;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.screen.ScreenListener;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.view.DMSDPSensitiveResourceSwitch;
import com.huawei.hms.ui.SafeIntent;
import com.huawei.profile.a.b.b;
import com.huawei.profile.a.b.b$1;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneServiceAdapter implements ServiceAdapterInterface {
    private static final String TAG = "PhoneServiceAdapter";

    /**
     * Int extra that selects what the receiver stops: 1 camera, 2 microphone, 3 both; the default
     * 0 matches no case.
     */
    private static final String DMSDP_SERVICE_TYPE_KEY = "dmsdp_service_type_key";

    private static final int CAMERA_SERVICE_TYPE = 1;

    private static final int MIC_SERVICE_TYPE = 2;

    private static final int CAMERA_MIC_SERVICE_TYPE = 3;

    private static final int DEFAULT_SERVICE_TYPE = 0;

    /**
     * Message code and delay in milliseconds used for the deferred process kill.
     */
    private static final int KILL_PROCESS_MSG = 200;

    private static final int KILL_PROCESS_DELAY_TIME = 5000;

    private static final String RES_ALERT_CODE_FINISH = "res_alert_code_finish";

    private static final String VIEW_PACKAGE_NAME = "com.huawei.dmsdpdevice.view";

    /**
     * Only broadcasts with this action, sent by holders of DPMS_PERMISSION, reach
     * mReceiverForDPMS.
     */
    private static final String ACTION_STOP_USING_SENSITIVE_RESOURCES = "com.huawei.systemmanager.action.STOP_USING_SENSITIVE_RESOURCES";

    private static final String DPMS_PERMISSION = "com.huawei.dmsdpdevice.permission.SYSTEM_MANAGER_LOST_DEVICE_SERVICE";

    /**
     * Profile service id and the two switch keys passed into the subscription list built by
     * buildSubscribeInfo.
     */
    private static final String PROFILE_SERVICE_ID = "privacyControl";

    private static final String CAMERA_SWITCH = "cameraSwitch";

    private static final String MIC_SWITCH = "microphoneSwitch";

    private static final String MIN_SUPPORTED_CAMERA_VERSION = "11.1.0";

    /**
     * Bound to the main looper, so the deferred kill check runs on the main thread.
     */
    private KillProcessHandler killProcessHandler = new KillProcessHandler(Looper.getMainLooper());

    @Override
    public void onDMSDPServiceCreate() {
        DmsdpLog.logInfo(TAG, "onDMSDPServiceCreate");
        // Shutdown happens only when checkProxyConnectedDevice returns true.
        if (checkProxyConnectedDevice()) {
            SoftBusManagerAgent.getInstance(UtilAgent.getContext()).shutdown();
            DmsdpLog.logDebug(TAG, "UtilAgent.getContext()" + UtilAgent.getContext());
        }
    }

    @Override
    public void onDMSDPServiceInit() {
        DmsdpLog.logDebug(TAG, "onDMSDPServiceInit");
        PowerKitManager powerKitManager = PowerKitManager.PowerKitManagerHolder.getInstance();
        DmsdpLog.logInfo("AGENT_PowerKitManager", "startService");
        // The guard flag is turned on only when the power kit is supported; otherwise only an
        // error is logged.
        if (!PowerKitManager.isSupported()) {
            DmsdpLog.logError("AGENT_PowerKitManager", "is not need powerkit");
        } else {
            powerKitManager.guardEnabled.set(true);
        }
        ScreenListener.InstanceHolder.getInstance().startListening();
        subscribeSensitiveResourceSwitchToDP();
    }

    @Override
    public void onDMSDPServiceDestroy() {
        DmsdpLog.logInfo(TAG, "onDMSDPServiceDestroy");
        // Safe to call even if the receiver was never registered, since the unregister failure is
        // caught.
        unRegisterReceiverForDPMS();
        PowerKitManager powerKitManager = PowerKitManager.PowerKitManagerHolder.getInstance();
        DmsdpLog.logInfo("AGENT_PowerKitManager", "stopService");
        if (!PowerKitManager.isSupported()) {
            DmsdpLog.logError("AGENT_PowerKitManager", "is not need powerkit");
        } else {
            // The stop time is recorded before the guard flag is cleared.
            powerKitManager.lastUpdateTime = SystemClock.elapsedRealtime();
            powerKitManager.guardEnabled.set(false);
        }
        ScreenListener.InstanceHolder.getInstance().stopListening();
        destroyInvitationAlertDialog();
        destroyCameraPermissionDialog();
        // Release channels, sessions and keys of devices that are still connected
        DeviceManager2 deviceManager2 = DeviceManager2.getInstance();
        // Null entries are skipped. Only devices with a recorded connect type are removed and have
        // their session key deleted; channel type 16 is also disconnected first.
        for (Map.Entry<String, InnerDMSDPDevice> entry : deviceManager2.connectedDevices.entrySet()) {
            InnerDMSDPDevice device = entry.getValue();
            if (device == null) {
                DmsdpLog.logDebug("AGENT_DMSDPDeviceManager",
                    "clean up resources when dmsdp service destroy, device is null");
                continue;
            }
            String deviceId = device.deviceId;
            if (deviceManager2.connectTypes.containsKey(deviceId)) {
                int channelType = deviceManager2.connectTypes.get(deviceId).intValue();
                if (channelType == 16) {
                    deviceManager2.channelManager.disconnectDevice(channelType, device);
                }
                deviceManager2.connectedDevices.remove(device.deviceId);
                SessionKeyStore.getInstance().deleteSessionKey(device.deviceId, device.businessId);
            }
        }
        ProfileManager profileManager = ProfileManager.ProfileManagerHolder.getInstance();
        DmsdpLog.logDebug("ProfileManager", "clear ");
        // Each managed device's cached profile is removed before the maps are cleared, since
        // clearing first would leave nothing to look up.
        for (Map.Entry<String, InnerDMSDPDevice> entry : profileManager.devices.entrySet()) {
            ProfileCache.SingletonHolder.getInstance().cachedProfiles.remove(entry.getValue().deviceId);
        }
        profileManager.devices.clear();
        profileManager.deviceServices.clear();
        LockScreenNotification.getInstance().cancelNotification();
    }

    @Override
    public void registerReceiverForDPMS() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_USING_SENSITIVE_RESOURCES);
        // With a permission argument, Android delivers only broadcasts from senders holding it;
        // the null handler runs onReceive on the main thread.
        UtilAgent.getContext().registerReceiver(mReceiverForDPMS, filter, DPMS_PERMISSION, null);
    }

    @Override
    public void killProcess() {
        // An active resource switch keeps the process alive. A shown toast delays the kill by 5000
        // ms, rechecked in KillProcessHandler. Otherwise the process ends immediately.
        if (DMSDPSensitiveResourceSwitch.isActive()) {
            DmsdpLog.logError(TAG, "cleanResource: DMSDPSensitiveResourceSwitch is exist");
        } else if (CameraHandler.isShowToast()) {
            DmsdpLog.logDebug(TAG, "delay kill process");
            killProcessHandler.sendEmptyMessageDelayed(KILL_PROCESS_MSG, KILL_PROCESS_DELAY_TIME);
        } else {
            DmsdpLog.logDebug(TAG, "kill process");
            Process.killProcess(Process.myPid());
        }
    }

    private BroadcastReceiver mReceiverForDPMS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or empty action is logged and ignored.
            if ((intent == null) || (TextUtils.isEmpty(intent.getAction()))) {
                DmsdpLog.logError(TAG, "intent is null or intent.getAction() is empty! intent：" + " " + intent);
                return;
            }
            DmsdpLog.logDebug(TAG, "mReceiverForDPMS is onReceive start.");
            // Entry 1 gives the camera list and entry 2 the microphone list. A missing entry
            // becomes an empty list, so the matching case does nothing.
            HashMap<Integer, ArrayList<String>> businessMap = UtilAgent.getPackagesByBusinessId();
            ArrayList<String> cameraList = businessMap.getOrDefault(1, new ArrayList<>());
            ArrayList<String> micList = businessMap.getOrDefault(2, new ArrayList<>());
            String udid = RemoteDeviceUtil.getRemoteDeviceId();
            SafeIntent safeIntent = new SafeIntent(intent);
            // The default 0 falls through to the default case and only logs. Example: type 3 sends
            // both lists through lostDeviceAllService, so camera services skip the state reset
            // that type 1 does in procssCameraList.
            int serviceType = safeIntent.getIntExtra(DMSDP_SERVICE_TYPE_KEY, DEFAULT_SERVICE_TYPE);
            if ((intent.getAction() != null && intent.getAction().equals(ACTION_STOP_USING_SENSITIVE_RESOURCES))) {
                switch (serviceType) {
                    case CAMERA_SERVICE_TYPE:
                        procssCameraList(cameraList, udid, serviceType);
                        break;
                    case MIC_SERVICE_TYPE:
                        lostDeviceAllService(micList, udid);
                        break;
                    case CAMERA_MIC_SERVICE_TYPE:
                        lostDeviceAllService(cameraList, udid);
                        lostDeviceAllService(micList, udid);
                        break;
                    default:
                        DmsdpLog.logError(TAG, "no serviceType match");
                        break;
                }
            }
            DmsdpLog.logDebug(TAG, "mReceiverForDPMS is onReceive end");
        }
    };

    /**
     * For each camera service id, the method sets the camera manager to IDLE when one exists and
     * drops the session for udid. It then sends a service update carrying the local device id and
     * name plus serviceType, raises camera event 229, and moves the controller scene back to
     * OTHER_SCENE. An empty list does nothing.
     */
    private void procssCameraList(ArrayList<String> cameraList, 
        String udid, int serviceType) {
        for (String serviceId : cameraList) {
            // 实现关闭Camera逻辑
            AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            if (manager != null) {
                manager.setCurrentState(SinkCameraState.IDLE);
            }
            SessionManagerAgent.getInstance().handleLostService(udid, serviceId);
            ServiceInfo cameraInfo = new ServiceInfo(LocalInfoCollector.Holder.getInstance().localDevice.deviceId,
                LocalInfoCollector.Holder.getInstance().localDevice.deviceName,
                serviceId, serviceType);
            DeviceManager2.getInstance().sendUpdateServiceInfo(cameraInfo,
                208);
            CameraHandler.processCameraStateEvent(229);
            if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
            }
        }
    }

    /**
     * Only releases the session for each service id; camera state and scene are left untouched.
     */
    private void lostDeviceAllService(ArrayList<String> sourceList, 
        String udid) {
        sourceList.forEach(serviceId -> {
            SessionManagerAgent.getInstance().handleLostService(udid, serviceId);
        });
    }

    /**
     * Handles the deferred kill posted by killProcess.
     */
    class KillProcessHandler extends Handler {
        private static final String TAG = "PHONE_CameraMsgHandler";

        KillProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logDebug(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case KILL_PROCESS_MSG:
                    // The flags are checked when the message is delivered, not when it is posted,
                    // so a flag set during the 5000 ms delay keeps the process alive.
                    if (CommonUtil.hasAnyFlag()) {
                        return;
                    }
                    Process.killProcess(Process.myPid());
                    break;
                default:
                    DmsdpLog.logDebug(TAG, "unknown message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Wraps a callback that, once it receives the register object, passes it the two-entry
     * subscription list, a new ResourceSwitchSubscriberService and an empty Bundle of options.
     */
    private void subscribeSensitiveResourceSwitchToDP() {
        b instance = b.a(UtilAgent.getContext());
        com.huawei.profile.b.a_2<com.huawei.profile.a.b.a_2> subscribeCallback = mServiceRegister -> {
            List<SubscribeInfo> subscribeInfoList = buildSubscribeInfo();
            Bundle extOptions = new Bundle();
            mServiceRegister.a(subscribeInfoList,
                new ResourceSwitchSubscriberService(), extOptions);
        }; b.a(
            new b$1(instance, subscribeCallback));
    }

    /**
     * The chain passes PROFILE_SERVICE_ID with CAMERA_SWITCH, then PROFILE_SERVICE_ID with
     * MIC_SWITCH, and returns the resulting list.
     */
    private List<SubscribeInfo> buildSubscribeInfo() {
        List<SubscribeInfo> registerSubscribeInfo = SubscribeInfo.b()
            .a()
            .a(PROFILE_SERVICE_ID)
            .b(CAMERA_SWITCH)
            .a()
            .a(PROFILE_SERVICE_ID)
            .b(MIC_SWITCH)
            .b();
        return registerSubscribeInfo;
    }

    /**
     * Returns true when the bit with value 2 is clear. Example: flags 1 gives 1 & 2 = 0, so true;
     * flags 3 gives 2, so the connected devices decide.
     */
    private boolean checkProxyConnectedDevice() {
        if ((CommonUtil.getFlags() & 2) == 0) {
            return true;
        }
        return checkConnectedDeviceChannelType();
    }

    /**
     * This reads DeviceManager's connected devices, not DeviceManager2's. It returns false at the
     * first device with channel type 16, 14 or 17, and true for an empty map or when none match.
     */
    private boolean checkConnectedDeviceChannelType() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        for (Map.Entry<String, InnerDMSDPDevice> entry
            : deviceManager.connectedDevices.entrySet()) {
            InnerDMSDPDevice device = entry.getValue();
            DmsdpLog.logError(TAG, "Connected device:" + device.toString());
            int connectType = deviceManager.getChannelType(entry.getValue().deviceId);
            if (connectType == 16 || connectType == 14 || connectType == 17) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a local broadcast with the finish action, addressed by class name to the invitation
     * dialog; local broadcasts stay inside this process.
     */
    private void destroyInvitationAlertDialog() {
        DmsdpLog.logDebug(TAG, "destroyInvitationAlertDialog...");
        Intent intent = new Intent(RES_ALERT_CODE_FINISH);
        intent.setClassName(VIEW_PACKAGE_NAME, VIEW_PACKAGE_NAME + ".InvitationAlertDialog");
        LocalBroadcastManager.getInstance(UtilAgent.getContext()).sendBroadcast(intent);
    }

    /**
     * Same as destroyInvitationAlertDialog, but addressed to the camera permission dialog class.
     */
    private void destroyCameraPermissionDialog() {
        DmsdpLog.logDebug(TAG, "destroyCameraPermissionDialog...");
        Intent intent = new Intent(RES_ALERT_CODE_FINISH);
        intent.setClassName("com.huawei.dmsdpdevice.camera.libdmsdpcamera",
            "com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.CameraPermissionDialog");
        LocalBroadcastManager.getInstance(UtilAgent.getContext()).sendBroadcast(intent);
    }

    private void unRegisterReceiverForDPMS() {
        if (mReceiverForDPMS == null) {
            DmsdpLog.logError(TAG, "mReceiverForDPMS is null.");
            return;
        }
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, which
            // the catch absorbs.
            UtilAgent.getContext().unregisterReceiver(mReceiverForDPMS);
            DmsdpLog.logDebug(TAG, "unRegisterReceiverForDPMS invoke.");
        } catch (IllegalArgumentException parameter) {
            DmsdpLog.logDebug(TAG, "unRegisterReceiverForDPMS Invalid parameter.");
        }
    }
}
