/*
 * Singleton that holds the camera callbacks of registered devices and drives the start and stop of
 * capture. addDeviceCallback asks a callback for its devices, maps each non-empty device id to it,
 * and announces each device as discovered. LocalAppController then installs one callback as
 * deviceCallback. startVideo validates the decode format and resolution reported by that callback
 * and reuses or creates a LocalAppDataManager per device. It then asks the callback to capture
 * into the reader's surface, retrying on failure. deviceStatus (2 started, 3 stopped) is shared by
 * start and stop to skip repeated calls, and fields are accessed without locks except in
 * getInstance.
 */
package com.huawei.dmsdp.localapp;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.discover.LocalAppDiscover;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.localapp.CameraParameters;
import com.huawei.dmsdpsdk.localapp.DeviceInfo;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalAppManager {
    private static final String LOCAL_APP_MANAGER = "LocalAppManager";

    private static LocalAppManager instance;

    /**
     * Set at the start of every startVideo call; LocalAppDataManager reads it to log the time
     * until the first frame.
     */
    long lastStartTime = 0;

    // 处理Camera在启动时的状态
    public int deviceStatus = 1;

    /**
     * This is the active callback, installed by LocalAppController.openCamera. startVideo and
     * stopVideo both return -1 while it is null.
     */
    IDeviceCallback deviceCallback;

    private CameraParameters cameraParameters;

    /**
     * Stays -1 until a numeric cur_decodeformat is parsed; only RGBA_8888 and YUV_420_888 pass
     * validation.
     */
    private int decodeFormat = -1;

    private String[] resolution;

    /**
     * Maps device id to the callback that reported it. One callback can appear under several ids,
     * and a later registration for the same id replaces the earlier one.
     */
    public Map<String, IDeviceCallback> callbackMap =
            new HashMap<>(1);

    /**
     * Holds one data manager per device id, replaced whenever the requested resolution changes.
     */
    public Map<String, LocalAppDataManager> dataManagers =
            new HashMap<>(1);
    private List<DeviceInfo> deviceInfoList =
            new ArrayList<>(1);

    private LocalAppManager() {
    }

    public static synchronized LocalAppManager getInstance() {
        if (instance == null) {
            instance = new LocalAppManager();
        }

        return instance;
    }

    /**
     * start Video
     *
     * @param deviceId  device id
     * @param serviceId service id
     * @return errno
     */
    public int startVideo(String deviceId, String serviceId) {
        // A 0 result is passed on to the retry helper, so an already-running capture reports 0.
        int errno = checkCameraParameters(serviceId);
        if (errno != 0) {
            return errno;
        }

        int width = 0;
        int height = 0;
        try {
            // checkCameraParameters has already ensured exactly two numeric entries. If parsing
            // still fails, width and height stay 0 and are used as they are.
            width = Integer.parseInt(resolution[resolution.length - 2]);
            height = Integer.parseInt(resolution[resolution.length - 1]);

            HwLog.i(LOCAL_APP_MANAGER, "startVideo resolution: " + width + " * " + height
                    + " decodeFormat: " + decodeFormat);
        } catch (NumberFormatException e) {
            HwLog.w(LOCAL_APP_MANAGER, "error parsing data.");
        }

        LocalAppDataManager dataManager;
        // For cur_resolution "1280,720", a stored manager is kept only if its width is 720 and its
        // height is 1280; otherwise a new one replaces it in the map.
        if (dataManagers.containsKey(deviceId)) {
            dataManager = dataManagers.get(deviceId);
            // the data manager is created with the resolution entries in reverse order
            if (dataManager.width != height || dataManager.height != width) {
                dataManager = new LocalAppDataManager(deviceId, serviceId, height, width, decodeFormat);
                dataManagers.put(deviceId, dataManager);
            }
        } else {
            dataManager = new LocalAppDataManager(deviceId, serviceId, height, width, decodeFormat);
            dataManagers.put(deviceId, dataManager);
        }
        return startCaptureWithRetry(deviceId, serviceId, errno, dataManager);
    }

    /**
     * Returns at once with the incoming errno (0) if capture is already running. Otherwise it
     * makes up to 3 attempts, 1 s apart, so about 3 s in the worst case. A RemoteException ends
     * the attempts and returns -1.
     */
    private int startCaptureWithRetry(String deviceId, String serviceId, int errno, LocalAppDataManager dataManager) {
        try {
            // 2 means a previous start succeeded and no successful stop has followed.
            if (deviceStatus == 2) {
                HwLog.i(LOCAL_APP_MANAGER, "already startCaptureVideo");
                return errno;
            }
            int retryTime = 0;
            while (retryTime < 3) {
                // Every attempt passes the same reader surface, so frames from a successful
                // attempt land in this data manager.
                errno = deviceCallback.startCaptureVideo(dataManager.imageReader.getSurface(), serviceId);
                HwLog.i(LOCAL_APP_MANAGER, "startCaptureVideo result: " + errno
                        + " deviceStatus :" + deviceStatus + " retryTimes: " + retryTime);
                if (errno == 0) {
                    deviceStatus = 2;
                    // Resetting to 1 makes the next first frame log its latency again; this is the
                    // manager that startVideo just stored for deviceId.
                    dataManagers.get(deviceId).receiveState = 1;
                    break;
                } else {
                    retryTime++;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        HwLog.e(LOCAL_APP_MANAGER, "waitForStartVideo exception"
                                + e.getLocalizedMessage());
                    }
                }
            }
        } catch (RemoteException e) {
            HwLog.e(LOCAL_APP_MANAGER, "startCaptureVideo failed");
            errno = -1;
        }
        return errno;
    }

    /**
     * Validates and caches the camera settings. It returns 0 on success, -1 without an active
     * callback, and -2 when parameters are missing, non-numeric or unsupported. lastStartTime is
     * recorded first, even when validation fails.
     */
    private int checkCameraParameters(String serviceId) {
        lastStartTime = SystemClock.uptimeMillis();
        HwLog.i(LOCAL_APP_MANAGER, "startVideo servcieId: " +
                DmsdpUtils.maskSensitive(serviceId) + " startVideoTime: " + lastStartTime);

        if (deviceCallback == null) {
            HwLog.e(LOCAL_APP_MANAGER, "startVideo: no registered device");
            return -1;
        }

        try {
            // 获取Camera参数信息
            cameraParameters = deviceCallback.getCameraParameters(serviceId);
        } catch (RemoteException e) {
            HwLog.e(LOCAL_APP_MANAGER, "getCameraParameters failed");
            cameraParameters = null;
        }
        if (cameraParameters == null) {
            HwLog.e(LOCAL_APP_MANAGER, "cameraParams is null ");
            return -2;
        }
        // 获取编码格式信息
        String type = cameraParameters.getProperties().get("cur_decodeformat");
        // A non-numeric or absent format rejects the start before any parsing.
        if (!DmsdpUtils.isNumeric(type)) {
            HwLog.e(LOCAL_APP_MANAGER, "Image format param error " + type);
            return -2;
        } else {
            try {
                decodeFormat = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                HwLog.w(LOCAL_APP_MANAGER, "error parsing data.");
            }
            // These are the only two formats LocalAppDataManager.onImageAvailable knows how to
            // pack.
            if (decodeFormat != PixelFormat.RGBA_8888 && decodeFormat != ImageFormat.YUV_420_888) {
                HwLog.e(LOCAL_APP_MANAGER, "Decode format not support " + type);
                return -2;
            }
        }

        // 获取分辨率信息
        String convertResolution = cameraParameters.getProperties().get("cur_resolution");
        // A missing value becomes an empty array so the length check rejects it. "1920,1080"
        // splits into two numeric parts and passes, while "1920x1080" gives one part and fails.
        resolution = convertResolution == null ? new String[0] : convertResolution.split(",");
        if (resolution.length != 2
                || !DmsdpUtils.isNumeric(resolution[resolution.length - 2])
                || !DmsdpUtils.isNumeric(resolution[resolution.length - 1])) {
            HwLog.e(LOCAL_APP_MANAGER, "Resolution param error " + convertResolution);
            return -2;
        }

        return 0;
    }

    /**
     * stop Video
     *
     * @param deviceId  device id
     * @param serviceId service id
     * @return errno
     */

    public int stopVideo(String deviceId, String serviceId) {
        HwLog.i(LOCAL_APP_MANAGER, "stopVideo serviceId: " + DmsdpUtils.maskSensitive(serviceId));

        // The stop goes to the active callback, not necessarily the one registered for deviceId.
        if (deviceCallback == null) {
            HwLog.e(LOCAL_APP_MANAGER, "stopVideo: no registered device");
            return -1;
        }

        // Stays -1 if the remote call throws.
        int errno = -1;

        try {
            // 3 means already stopped, so 0 is returned without another remote call.
            if (deviceStatus == 3) {
                HwLog.i(LOCAL_APP_MANAGER, "already stopCaptureVideo");
                return 0;
            } else {
                errno = deviceCallback.stopCaptureVideo(serviceId);
                if (errno == 0) {
                    // Marks capture stopped so a later startVideo will call startCaptureVideo
                    // again.
                    deviceStatus = 3;
                    LocalAppDataManager dataManager = dataManagers.get(deviceId);
                    if (dataManager != null) {
                        // Setting 3 means the next frame after a restart will not log latency
                        // until startCaptureWithRetry sets 1.
                        dataManagers.get(deviceId).receiveState = 3;
                    } else {
                        HwLog.d(LOCAL_APP_MANAGER, "stopVideo localAppDataManager is null");
                    }
                }
            }
        } catch (RemoteException e) {
            HwLog.e(LOCAL_APP_MANAGER, "stopCaptureVideo failed");
        }

        return errno;
    }

    /**
     * add callback function
     *
     * @param iDeviceCallback device callback
     * @return errno
     */
    public int addDeviceCallback(IDeviceCallback iDeviceCallback) {
        // Always returns 0. A RemoteException from getDeviceInfo is only logged, and devices
        // already processed stay registered.
        HwLog.i(LOCAL_APP_MANAGER, "addDeviceCallback: ");

        try {
            // 获取设备相关信息
            deviceInfoList = iDeviceCallback.getDeviceInfo();
            int size = deviceInfoList.size();
            for (int i = 0; i < size; i++) {
                DeviceInfo deviceInfo = deviceInfoList.get(i);
                final String deviceId = deviceInfo.getDeviceID();
                // Devices with an empty id are neither mapped nor announced.
                if (!deviceId.isEmpty()) {
                    callbackMap.put(deviceId, iDeviceCallback);

                    InnerDMSDPDevice gatherDevice = new InnerDMSDPDevice(deviceInfo.getDeviceID(), 5);

                    gatherDevice.deviceName = deviceInfo.getDeviceName();
                    gatherDevice.businessId = 4;

                    String isSupportCamera =
                            deviceInfo.getProperties().get(5001);
                    HwLog.d(LOCAL_APP_MANAGER, "isSupportCamera:" + isSupportCamera);
                    // The camera property is set only for the exact string "true"; any other value
                    // leaves it unset.
                    if ("true".equals(isSupportCamera)) {
                        gatherDevice.putProperty(5001, Boolean.TRUE);
                    }
                    DiscoverEvent.send(gatherDevice, 1,
                            LocalAppDiscover.getInstance().filter.receiver);
                    long currentTime = System.currentTimeMillis();
                    HwLog.d(LOCAL_APP_MANAGER, "startDiscover LocalAPP, "
                            + "endDiscoverTime: " + currentTime + ",costTime: "
                            + (currentTime - LocalAppDiscover.getInstance().startTime));
                }
            }
            // The list only serves this loop, so it is emptied once every device has been
            // announced.
            deviceInfoList.clear();
        } catch (RemoteException e) {
            HwLog.e(LOCAL_APP_MANAGER, "getDeviceInfo failed");
        }

        return 0;
    }

    /**
     * Tells each callback in the map to unbind. A RemoteException is logged and the loop moves on,
     * but a null callback ends the whole loop, so entries after it are not notified.
     */
    public static void notifyAllUnbindService(Map<String, IDeviceCallback> localAppDeviceCallbackMap) {
        // 通知解绑service
        for (Map.Entry<String, IDeviceCallback> entry : localAppDeviceCallbackMap.entrySet()) {
            IDeviceCallback callback = entry.getValue();
            if (callback == null) {
                HwLog.e(LOCAL_APP_MANAGER, "notifyAllUnbindService: devcieCallback is null");
                return;
            }
            try {
                callback.notifyUnbindMSDPService();
            } catch (RemoteException e) {
                HwLog.e(LOCAL_APP_MANAGER, "notifyUnbindMSDPService failed");
            }
        }
    }
}
