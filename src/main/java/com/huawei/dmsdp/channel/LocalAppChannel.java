/*
 * Channel type 8 for an app on the phone itself, reached through the IDeviceCallback that
 * LocalAppManager keeps per device id. connect fetches the app's camera list, registers the
 * channel, sends the third-party opened and ready events, and reports each camera as a ServiceInfo
 * built from its current format, resolution and frame rate. disconnect sends the closed and
 * session events, unregisters, tells the app to unbind and removes the device's entries from
 * LocalAppManager.
 */
package com.huawei.dmsdp.channel;

import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.FrameCameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdp.localapp.LocalAppManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.PermissionManager;
import com.huawei.dmsdpsdk.localapp.CameraInfo;
import com.huawei.dmsdpsdk.localapp.CameraParameters;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机端APK通道，通道类型为8。
 *
 */
public class LocalAppChannel implements Channel {
    private static final String TAG = "LocalAppChannel";
    private static LocalAppChannel instance = null;

    private ChannelManagerProxy manager;
    /**
     * Holds the camera map from the latest connect; connect replaces it and clears it after a
     * successful report.
     */
    private Map cameraInfoMap;

    /**
     * @param manager ChannelManagerProxy.
     */
    private LocalAppChannel(ChannelManagerProxy manager) {
        this.manager = manager;
        cameraInfoMap = new HashMap(0);
    }

    /**
     * 获取单例对象。
     *
     * @param manager 通道管理
     * @return LocalAppChannel 实例
     */
    public static LocalAppChannel getInstance(ChannelManagerProxy manager) {
        // The class lock is taken on every call; the first caller's manager is kept and later
        // arguments are ignored.
        synchronized (LocalAppChannel.class) {
            if (instance == null) {
                instance = new LocalAppChannel(manager);
            }
        }
        return instance;
    }

    @Override
    public int write(InnerDMSDPDevice device, int moduleType, byte[] buf) {
        return 0;
    }

    @Override
    public int connect(InnerDMSDPDevice dev) {
        DmsdpLog.logDebug(TAG, "connectDevice");
        // Each failure returns -1 before anything is registered: null device, no callback map, no
        // callback for this deviceId, a RemoteException or null from getCameraInfo, or an empty
        // camera map.
        if (dev == null) {
            DmsdpLog.logError(TAG, "connectDevice innerDmsdpDevice is null");
            return -1;
        }
        Map<String, IDeviceCallback> deviceCallbackMap = LocalAppManager.getInstance().callbackMap;
        if (deviceCallbackMap == null) {
            DmsdpLog.logError(TAG, "connectDevice deviceCallbackMap is null");
            return -1;
        }
        IDeviceCallback deviceCallback = deviceCallbackMap.get(dev.deviceId);
        if (deviceCallback == null) {
            DmsdpLog.logError(TAG, "connectDevice deviceCallback is null");
            return -1;
        }
        try {
            cameraInfoMap = deviceCallback.getCameraInfo(dev.deviceId);
            if (cameraInfoMap == null) {
                DmsdpLog.logError(TAG, "connectDevice mCameraInfoMap is null");
                return -1;
            }
        } catch (RemoteException exception) {
            DmsdpLog.logError(TAG, "getCameraInfo error");
            return -1;
        }
        if (cameraInfoMap.isEmpty()) {
            DmsdpLog.logError(TAG, "mCameraInfoMap isEmpty: " + cameraInfoMap.isEmpty());
            return -1;
        }
        // Registration and both events precede reporting, so the channel is registered and 0 is
        // returned even when no camera passes reporting.
        manager.registerChannel(dev, this);
        ChannelManagerProxy.sendThirdPartyChannelOpenedEvent(dev, 8);
        ChannelManagerProxy.sendChannelReadyEvent(dev, 8);
        // 将连接的cameraInfo作为ServiceInfo上报
        reportCameras(cameraInfoMap, dev, deviceCallback);
        // Clearing leaves the field empty until the next connect replaces it.
        cameraInfoMap.clear();
        return 0;
    }

    /**
     * Builds one ServiceInfo of kind 1 per camera with a non-empty id and sends it as a
     * third-party service update. A null parameter set, a non-numeric image format, or a
     * resolution or frame rate the helpers reject ends reporting for all remaining cameras, while
     * a RemoteException or NumberFormatException only skips the current camera.
     */
    private static void reportCameras(Map<String, CameraInfo> cameraInfoMap,
                                      InnerDMSDPDevice device,
                                      IDeviceCallback deviceCallback) {
        if (cameraInfoMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, CameraInfo> cameraEntry : cameraInfoMap.entrySet()) {
            CameraInfo info = cameraEntry.getValue();
            if (info.getCameraId().isEmpty()) {
                continue;
            } else {
                DmsdpLog.logInfo(TAG, "Camera: " + DmsdpUtils.maskSensitive(info.getCameraId()));
                ServiceInfo serviceInfo = new ServiceInfo(device.deviceId, device.deviceName, info.getCameraId(), 1);
                try {
                    CameraParameters params = deviceCallback.getCameraParameters(info.getCameraId());
                    if (params == null) {
                        DmsdpLog.logError(TAG, "Camera not connect");
                        return;
                    }
                    // The single current image format is converted through
                    // CameraFrameType.valueFrom and becomes the only supported format.
                    String imageFormat = params.getProperties().get("cur_imageformat");
                    if (!DmsdpUtils.isNumeric(imageFormat)) {
                        DmsdpLog.logError(TAG, "Image format param error " + imageFormat);
                        return;
                    }
                    CameraInfoItem cameraInfoItem = new CameraInfoItem();
                    cameraInfoItem.setId(info.getCameraId());
                    FrameCameraAbility ability = new FrameCameraAbility();
                    List<CameraFrameType> supportFormats = new ArrayList<>(0);
                    // If parseInt rejects the string, the NumberFormatException catch skips this
                    // camera.
                    supportFormats.add(CameraFrameType.valueFrom(Integer.parseInt(imageFormat)));
                    ability.setSupportFormats(supportFormats);
                    // Resolution is checked before frame rate.
                    if (!applyResolution(params, ability)) {
                        return;
                    }
                    if (!applyFrameRate(params, ability)) {
                        return;
                    }
                    cameraInfoItem.setFrameAbility(ability);
                    // 2014 holds JSON.toJSONString(cameraInfoItem); 2015 tags the service as coming from
                    // LocalApp.
                    serviceInfo.putProperty(2014, JSON.toJSONString(cameraInfoItem));
                    serviceInfo.putProperty(2015, "LocalApp");
                    ChannelManagerProxy.sendThirdPartyServiceUpdateEvent(device, serviceInfo);
                } catch (RemoteException exception) {
                    DmsdpLog.logError(TAG, "getCameraParameters error");
                    continue;
                } catch (NumberFormatException exception) {
                    DmsdpLog.logError(TAG, "Number format error");
                    continue;
                }
            }
        }
    }

    /**
     * Expects cur_framerates as exactly two comma-separated numbers, min then max: "15,30" gives
     * one FpsRange(15, 30); a missing value, another count such as "30" or "30," (split drops the
     * trailing empty part), or a part failing the numeric check or parseInt returns false and
     * leaves the ability unchanged.
     */
    private static boolean applyFrameRate(CameraParameters params, FrameCameraAbility ability) {
        String fpsRanges = params.getProperties().get("cur_framerates");
        if (fpsRanges == null) {
            DmsdpLog.logError(TAG, "Frame rate param is null");
            return false;
        }
        String[] fpsArray = fpsRanges.split(",");
        if (fpsArray.length != 2) {
            DmsdpLog.logError(TAG, "fpsArray param error " + fpsArray.length);
            return false;
        }
        // With the length fixed at 2, index length - 2 is the first part and length - 1 the
        // second.
        if (!DmsdpUtils.isNumeric(fpsArray[fpsArray.length - 2])
                || !DmsdpUtils.isNumeric(fpsArray[fpsArray.length - 1])) {
            DmsdpLog.logError(TAG, "Frame rate param error " + fpsRanges);
            return false;
        }
        try {
            List<CameraAbility.FpsRange> supportFpsRanges = new ArrayList<>(0);
            int minFps = Integer.parseInt(fpsArray[fpsArray.length - 2]);
            int maxFps = Integer.parseInt(fpsArray[fpsArray.length - 1]);
            CameraAbility.FpsRange fpsRange = new CameraAbility.FpsRange(minFps, maxFps);
            supportFpsRanges.add(fpsRange);
            ability.setSupportFpsRange(supportFpsRanges);
        } catch (NumberFormatException exception) {
            DmsdpLog.logError(TAG, "number formate exception");
            return false;
        }
        return true;
    }

    /**
     * Same rules for cur_resolution as width then height: "1920,1080" sets one supported
     * Size(1920, 1080); anything else returns false without touching the ability.
     */
    private static boolean applyResolution(CameraParameters params, FrameCameraAbility ability) {
        String resolutions = params.getProperties().get("cur_resolution");
        if (resolutions == null) {
            DmsdpLog.logError(TAG, "Resolution param is null");
            return false;
        }
        String[] resArray = resolutions.split(",");
        if (resArray.length != 2) {
            DmsdpLog.logError(TAG, "resArray param error " + resArray.length);
            return false;
        }
        if (!DmsdpUtils.isNumeric(resArray[resArray.length - 2])
                || !DmsdpUtils.isNumeric(resArray[resArray.length - 1])) {
            DmsdpLog.logError(TAG, "Resolution param error " + resolutions);
            return false;
        }
        try {
            int width = Integer.parseInt(resArray[resArray.length - 2]);
            int height = Integer.parseInt(resArray[resArray.length - 1]);
            CameraAbility.Size supportSize = new CameraAbility.Size(width, height);
            List<CameraAbility.Size> supportSizes = new ArrayList<>(0);
            supportSizes.add(supportSize);
            ability.setSupportSizes(supportSizes);
        } catch (NumberFormatException exception) {
            DmsdpLog.logError(TAG, "number formate exception");
            return false;
        }
        return true;
    }

    /**
     * A null device returns -1; otherwise 0 is returned whether or not the device was connected,
     * and a failed unbind notice is only logged.
     */
    @Override
    public int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "disconnectDevice");
        if (device == null) {
            DmsdpLog.logError(TAG, "disconnectDevice innerDmsdpDevice is null");
            return -1;
        }

        // Closed event and session event 103 use channel type 8 directly.
        ChannelManagerProxy.sendChannelClosedEvent(device, 8, 2);
        SessionEvent.send(103, device.deviceId, device.deviceId, 8, 2);

        manager.unregisterChannel(device, instance);

        // 接口通知APP
        String deviceId = device.deviceId;
        IDeviceCallback deviceCallback = LocalAppManager.getInstance().callbackMap.get(deviceId);
        if (deviceCallback != null) {
            try {
                DmsdpLog.logDebug(TAG, "notifyUnbindMSDPService");
                deviceCallback.notifyUnbindMSDPService();
            } catch (RemoteException exception) {
                DmsdpLog.logError(TAG, "notifyUnbindMSDPService failed");
            }
        }
        // 清空本地分类后的manager
        LocalAppManager.getInstance().callbackMap.remove(deviceId);
        LocalAppManager.getInstance().dataManagers.remove(deviceId);
        // Runs on every disconnect of a non-null device, whatever other devices remain.
        PermissionManager.unregisterLocalAppService();
        return 0;
    }

    @Override
    public int updateParams(InnerDMSDPDevice dev, Map map) {
        return -7;
    }

    @Override
    public String getHostIp() {
        return null;
    }

    @Override
    public int getType() {
        return 8;
    }
}
