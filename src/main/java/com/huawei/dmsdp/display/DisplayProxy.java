/*
 * Starts, stops and updates a display service for a connected peer, as a singleton capability
 * handler. start() takes one of two paths, chosen by isCoapDevice(). For business 4 on a non-CoAP
 * peer it polls the system display list until an external display appears. Otherwise it brings up
 * AirSharing, waits for the player client, and builds a ProjectionDevice from the peer's type on
 * the shared DisplayProxy2 singleton before connecting. stop() uses the same CoAP test, so a
 * service started on one path is torn down on the matching one, and update() only posts a message
 * to the DeviceManager handler.
 */
package com.huawei.dmsdp.display;

import android.hardware.display.DisplayManager;
import android.view.Display;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils.BizStage;
import com.huawei.common.util.radar.RadarUtils.RadarInfo;
import com.huawei.common.util.radar.RadarUtils.RadarStage;
import com.huawei.common.util.radar.RadarUtils.Scene;
import com.huawei.common.util.radar.RadarUtils.StageResult;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.AirSharingUtil;

import java.util.Map;

/**
 * Holds no per-instance state; the connection state it reads and writes lives in the DisplayProxy2
 * singleton.
 */
public final class DisplayProxy implements DeviceCapability {
    /**
     * Sleep in milliseconds between polls of the system display list.
     */
    private static final int BUFFER_TIME = 100;
    private static final String TAG = "DVDisplayProxy";
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static DisplayProxy instance = new DisplayProxy();
    private static final int MAX_RETRY_TIME = 10;

    public static DisplayProxy getInstance() {
        return instance;
    }

    /**
     * Returns 0 on success and on the display-wait path, and -1 for null arguments, a failed
     * player client init or a failed connection.
     */
    @Override
    public int start(ServiceInfo serviceInfo, int requestType, int businessId, Map params, CapabilityCallback capabilityCallback) {
        DmsdpLog.logInfo(TAG, "startDisplayService: start " + businessId + " display service");
        if (serviceInfo == null || capabilityCallback == null) {
            return -1;
        }
        boolean connected;
        ServiceController serviceController = ServiceController.InstanceHolder.getInstance();
        // Non-CoAP business 4 services wait for the system external display instead of AirSharing.
        // This blocks the calling thread for up to about 1.1 s and returns 0 even on timeout,
        // which is reported through 206 and 227 instead.
        if (businessId == 4 && !isCoapDevice(serviceInfo.deviceId)) {
            serviceController.removeStartingService(serviceInfo, 0);
            waitForExternalDisplay(serviceInfo);
            return 0;
        }
        // Every business except 1 initializes AirSharing before the player client wait.
        if (businessId != 1) {
            DmsdpLog.logDebug(TAG, "startDisplayService: start " + businessId);
            AirSharingUtil.getInstance().initAirSharing();
        }
        // If the player client never initializes, the starting service is removed and -1 returned
        // without sending 206 or 227, unlike a failed connect.
        if (AirSharingUtil.getInstance().waitForPlayerClientInit()) {
            connected = connectProjectionDevice();
            // The starting service is removed whether or not the connect succeeded, and before any
            // failure status goes out.
            serviceController.removeStartingService(serviceInfo, 0);
            if (!connected) {
                ServiceController.notifyServiceStatus(serviceInfo, 206);
                ServiceController.notifyServiceStatus(serviceInfo, 227);
            }
            if (!connected) {
                return -1;
            }
            return 0;
        } else {
            DmsdpLog.logError(TAG, "startDisplayService failed because of player client init failed");
            serviceController.removeStartingService(serviceInfo, 0);
            return -1;
        }
    }

    /**
     * Builds the projection device for the connected peer's type and connects to it,
     * either through the main virtual display or directly through AirSharing.
     */
    private static boolean connectProjectionDevice() {
        // Reads and writes fields of the DisplayProxy2 singleton, so connectingDevice has to be
        // set before start runs or this returns false at once.
        DisplayProxy2 manager = DisplayProxy2.getInstance();
        DmsdpLog.logDebug("PROXY_DisplayManager", "connect projection device.");
        if (manager.connectingDevice == null) {
            DmsdpLog.logError("PROXY_DisplayManager", "there is no device connected");
            return false;
        }
        // The start time is stamped before the type switch, so it is set even when a later step
        // fails.
        manager.connectStartTime = System.currentTimeMillis();
        // Type 2 builds a PC device, 3 a Pad device with h set to 51, 4 a TV named after the peer,
        // 7 a TV with a fixed name, and any other value a HiCar device.
        int deviceType = manager.connectingDevice.deviceType;
        if (deviceType == 2) {
            manager.projectionDevice = new ProjectionDevice("PCDevices", "PCDevices", 2, 32, 5);
            // Only types 2 and 3 call initProjectionDevice and stop early on its failure; the
            // other types go straight to configureSoftBus.
            if (!manager.initProjectionDevice(manager.projectionDevice)) {
                return false;
            }
        } else if (deviceType == 3) {
            manager.projectionDevice = new ProjectionDevice("PadDevices", "PadDevices", 2, 32, 5);
            manager.projectionDevice.h = 51;
            if (!manager.initProjectionDevice(manager.projectionDevice)) {
                return false;
            }
        } else if (deviceType == 4) {
            String deviceName = manager.connectingDevice.deviceName;
            // A null or empty peer name falls back to "TVDevices", so the type 4 device always
            // gets a non-empty name.
            if (deviceName == null || "".equals(deviceName)) {
                DmsdpLog.logError("PROXY_DisplayManager", "device name set default name");
                deviceName = "TVDevices";
            }
            manager.projectionDevice = new ProjectionDevice(deviceName, "TVDevices", 2, 32, 8);
            int castType = DisplayProxy2.getCastType(manager.connectingDevice);
            // Only a nonzero cast type changes the device, setting its field l to 64.
            if (castType != 0) {
                DmsdpLog.logInfo("PROXY_DisplayManager", "casttype is " + castType);
                manager.projectionDevice.l = 64;
            }
        } else if (deviceType == 7) {
            manager.projectionDevice = new ProjectionDevice("TVDevices", "TVDevices", 2, 32, 5);
        } else {
            manager.projectionDevice = new ProjectionDevice("HiCarDevices", "HiCarDevices", 2, 32, 4);
        }
        // Runs for every type after the type-specific setup and is the last check before
        // connecting.
        if (!manager.configureSoftBus(manager.projectionDevice)) {
            DmsdpLog.logError("PROXY_DisplayManager", "set projection device info error.");
            return false;
        }
        RadarInfo radarInfo = new RadarInfo(Scene.SCENCE_SOURCE, BizStage.DMSDP_AIRSHARING,
                RadarStage.DMSDP_AIRSHARING_CONNECT_START, StageResult.RES_IDLE, true);
        radarInfo.setPeerDeviceId(manager.connectingDevice.deviceId);
        radarInfo.setDeviceModel(manager.connectingDevice.deviceName);
        radarInfo.setProjectionDeviceName(manager.projectionDevice.d);
        radarInfo.setDeviceType(manager.connectingDevice.deviceType);
        // When a cast is already connected, the main virtual display is created and registered
        // with AirSharing only once. Later calls just swap in the new projection device and
        // restart playback.
        if (manager.isCastConnected()) {
            if (manager.mainVirtualDisplay == null) {
                manager.mainVirtualDisplay = new VirtualDisplay();
                AirSharingUtil.getInstance().addSession(manager.mainVirtualDisplay, null);
                DmsdpLog.logInfo("PROXY_DisplayManager", "create main virtual display successful.");
            }
            manager.mainVirtualDisplay.projectionDevice = manager.projectionDevice;
            return manager.mainVirtualDisplay.startPlay();
        }
        // With no cast connected, the projection device is connected through AirSharing directly.
        return AirSharingUtil.getInstance().connectDevice(manager.projectionDevice);
    }

    /**
     * Returns 0 for any non-null arguments and -1 only when serviceInfo or the callback is null.
     */
    @Override
    public int stop(ServiceInfo serviceInfo, int requestType, int businessId, CapabilityCallback capabilityCallback) {
        DmsdpLog.logInfo(TAG, "stopDeviceServiceByType: stop display service");
        if (serviceInfo == null || capabilityCallback == null) {
            return -1;
        }
        ServiceController serviceController = ServiceController.InstanceHolder.getInstance();
        // Non-CoAP business 4 removes the changing service with the caller's requestType; the other
        // path always passes 0.
        if (businessId == 4 && !isCoapDevice(serviceInfo.deviceId)) {
            serviceController.removeChangingService(serviceInfo, requestType);
            ServiceController.notifyServiceStatus(serviceInfo, 205);
            return 0;
        }
        // 235 is sent before the disconnect, and the changing service is removed only after it.
        ServiceController.notifyServiceStatus(serviceInfo, 235);
        DisplayProxy2.getInstance().disconnect();
        serviceController.removeChangingService(serviceInfo, 0);
        return 0;
    }

    /**
     * Always returns 0; a null serviceInfo is only logged and no message is posted.
     */
    @Override
    public int update(ServiceInfo serviceInfo, int requestType, int serviceType) {
        DmsdpLog.logDebug(TAG, "updateDeviceServiceByType: update display service");
        DeviceManager instance = DeviceManager.getInstance();
        if (serviceInfo == null) {
            DmsdpLog.logError("DMSDP_DM", "sendUpdateServiceInfo service is null");
        } else {
            // Message 4 carries serviceType as arg1 and the service as obj.
            instance.msgHandler.sendMessage(instance.msgHandler.obtainMessage(4, serviceType, -1, serviceInfo));
        }
        return 0;
    }

    /**
     * An id missing from connectedDevices counts as non-CoAP, so start and stop take the business
     * 4 display path for it. Property 1013 must be an Integer equal to 64, 512 or 0 to count as
     * CoAP; a missing or non-Integer value gives false.
     */
    private static boolean isCoapDevice(String deviceId) {
        Integer protocol = null;
        InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(deviceId);
        if (device == null) {
            return false;
        }
        Object property = device.getProperty(1013);
        if (property instanceof Integer) {
            DmsdpLog.logDebug(TAG, "isCoapDevice protocolObject is Integer");
            protocol = (Integer) property;
        }
        if (protocol != null && (protocol.intValue() == 64 || protocol.intValue() == 512 || protocol.intValue() == 0)) {
            DmsdpLog.logDebug(TAG, "isCoapDevice protocol is CoAP");
            return true;
        }
        return false;
    }

    /**
     * Returns null when the DisplayManager service is unavailable, which the wait loop treats like
     * a single display and keeps polling.
     */
    private static Display[] getDisplays() {
        DisplayManager systemService = CommonUtil.getContext().getSystemService(DisplayManager.class);
        return systemService != null ? systemService.getDisplays() : null;
    }

    // Polls until more than one display exists, giving up after MAX_RETRY_TIME retries.
    private static void waitForExternalDisplay(ServiceInfo serviceInfo) {
        Display[] displays = getDisplays();
        int retries = 0;
        while (displays == null || displays.length <= 1) {
            // The count is tested before it is raised, so with MAX_RETRY_TIME 10 the loop sleeps 11
            // times (retries 0 to 10) before giving up, about 1100 ms in all.
            if (retries > MAX_RETRY_TIME) {
                DmsdpLog.logError(TAG, "wait timeout, retry num over max num: 10");
                ServiceController.notifyServiceStatus(serviceInfo, 206);
                ServiceController.notifyServiceStatus(serviceInfo, 227);
                return;
            }
            // An interrupt is logged and polling continues, so it does not end the wait early; the
            // thread's interrupt status is left cleared by the caught exception.
            try {
                Thread.sleep(BUFFER_TIME);
            } catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "InterruptedException: " + e.getLocalizedMessage());
            }
            displays = getDisplays();
            retries++;
        }
        // 204 is sent as soon as a second display shows up, with no sleep at all if one is already
        // there on the first check.
        ServiceController.notifyServiceStatus(serviceInfo, 204);
    }
}
