/*
 * Single shared camera capability that starts and stops remote camera services through
 * VirCameraManager. A normal start enables the virtual camera at once. A start with enable type 10
 * instead records a pending deviceId#serviceId entry and the caller's callback. The camera is then
 * enabled only when notifyReqOSDCapabilityResult receives the remote device's OSD capability JSON,
 * either from an outside caller or straight from a per-device cache. The pending list, the single
 * stored callback and the cache are shared by every call on the instance.
 */
package com.huawei.dmsdp.camera;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.osd.OsdParser;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DVCameraProxy implements DeviceCapability {
    private static final String TAG = "DVCameraProxy";

    /**
     * Prefix the serviceId must have for findServiceKey to match a pending entry.
     */
    private static final String CAMERA_SERVICE_ID = "Camera_";

    private static DVCameraProxy sInstance = new DVCameraProxy();

    // 启动成功后返回实际启动摄像头的结果
    private CapabilityCallback mStartResultCallback;

    /**
     * Pending deferred starts, stored as deviceId + "#" + serviceId. An entry is removed when a
     * capability result for its device is consumed.
     */
    private List<String> mStartingService = new Vector<>();

    /**
     * Last capability JSON seen for each deviceId. startCameraServiceForOSD replays it so that a
     * repeat start needs no new request.
     */
    private ConcurrentHashMap<String, String> mCachedOSDCapability = new ConcurrentHashMap<>(1);

    private DVCameraProxy() {
    }

    public static DVCameraProxy getInstance() {
        return sInstance;
    }

    @Override
    public int start(ServiceInfo serviceInfo, int appid, int enableType, Map params, CapabilityCallback callback) {
        if (serviceInfo == null || callback == null) {
            DmsdpLog.logDebug(TAG, "start param is null");
            return -1;
        }

        // Enable type 10 takes the deferred path. That path always returns 0, and the real outcome
        // reaches the caller through the callback later.
        if (enableType == 10) {
            return startCameraServiceForOSD(serviceInfo, appid, callback);
        } else {
            return startCameraService(serviceInfo, appid, enableType, callback);
        }
    }

    @Override
    public int stop(ServiceInfo serviceInfo, int appid, int enableType, CapabilityCallback callback) {
        DmsdpLog.logInfo(TAG, "stopDeviceServiceByType: stop camera service");
        if (serviceInfo == null || callback == null) {
            DmsdpLog.logDebug(TAG, "stop param is null");
            return -1;
        }

        // Only the virtual camera is disabled here; pending entries and the cached capability stay
        // as they are.
        if (VirCameraManager.getInstance().disableVirCamera(serviceInfo, appid, callback) == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int update(ServiceInfo serviceInfo, int appid, int enableType) {
        return 0;
    }

    public void notifyReqOSDCapabilityResult(int result, String deviceId, String serviceId, int enableType,
            String capabilityJson) {
        // A null JSON is dropped before anything else, so a matching start stays pending and its
        // callback is not called.
        if (capabilityJson == null) {
            return;
        }

        DmsdpLog.logDebug(TAG, "notifyRequestResult: result=" + result + " deviceId=" + DmsdpUtils.maskSensitive(deviceId)
                + " serviceId=" + DmsdpUtils.maskSensitive(serviceId) + " enableType=" + enableType
                + " capabilityJsonLength=" + capabilityJson.length());
        // Only pending keys of the form deviceId#Camera_... match. When none are pending, a
        // successful non-empty result only refreshes the cache.
        List<String> waitStartedServices = findServiceKey(deviceId);
        if (waitStartedServices.isEmpty()) {
            DmsdpLog.logError(TAG, "the request has been processed.");
            if (result >= 0 && !capabilityJson.isEmpty()) {
                // 本次请求仅更新osd数据
                DmsdpLog.logInfo(TAG, "set the first result data.");
                mCachedOSDCapability.put(deviceId, capabilityJson);
            }
            return;
        }

        // When several camera services of one device are pending, each result serves only the
        // first one added.
        String serviceKey = waitStartedServices.get(0);
        // The lookup uses the same deviceId#serviceId string that was stored as the pending key.
        ServiceInfo specificService = ProfileManager.getInstance().getServices().get(serviceKey);
        if (specificService == null) {
            DmsdpLog.logError(TAG, "can not find dmsdp device service.");
            mStartingService.remove(serviceKey);
            if (mStartResultCallback != null) {
                mStartResultCallback.onFailure();
            }
            return;
        }

        // 需要将已经处理完成的请求移除
        mStartingService.remove(serviceKey);
        if (result >= 0 && !capabilityJson.isEmpty()) {
            List<ServiceInfo> deviceServices = OsdParser.parseDevices(capabilityJson);
            for (ServiceInfo item : deviceServices) {
                // Only property 2014 is copied, and only from a parsed entry whose deviceId and
                // serviceId both match the pending service.
                if (item.deviceId.equals(specificService.deviceId) && item.serviceId.equals(specificService.serviceId)) {
                    DmsdpLog.logDebug(TAG, "update camera info.");
                    specificService.putProperty(2014, item
                            .getProperty(2014));
                }
            }
            // The value received as enableType goes into the appid slot, and 10 goes into the
            // enable-type slot. On the cached path, startCameraServiceForOSD passed its appid as
            // enableType, so the original appid arrives back here.
            startCameraService(specificService, enableType, 10, mStartResultCallback);
            // start后更新缓存
            mCachedOSDCapability.put(deviceId, capabilityJson);
        } else {
            if (mStartResultCallback != null) {
                mStartResultCallback.onFailure();
            }
        }
    }

    /**
     * startCameraService 启动远程设备摄像头服务
     * @param serviceInfo 设备服务
     * @param appid 应用id
     * @param enableType 启动类型
     * @param callback 回调
     * @return 0 成功，-1 失败
     */
    private int startCameraService(ServiceInfo serviceInfo, int appid, int enableType, CapabilityCallback callback) {
        DmsdpLog.logDebug(TAG, "startDeviceServiceByType: start camera service");
        int ret = VirCameraManager.getInstance().enableVirCamera(serviceInfo, appid, enableType, callback);
        // A VirCameraManager result of 0 or -3 both count as success; any other value becomes -1.
        return ret == 0 || ret == -3 ? 0 : -1;
    }

    /**
     * 启动摄像头前需要先获取远程设备osd能力，方便做能力适配启动
     * @param serviceInfo 设备服务
     * @param appid 应用id
     * @param callback start结果回调，不是获取osd能力的请求结果回调
     * @return 固定返回0
     */
    private int startCameraServiceForOSD(ServiceInfo serviceInfo, int appid, CapabilityCallback callback) {
        DmsdpLog.logDebug(TAG, "startDeviceServiceByType: start camera service after request meta data");
        // The callback field is shared, so a second deferred start made before the first result
        // arrives replaces the first caller's callback.
        mStartResultCallback = callback;
        mStartingService.add(serviceInfo.deviceId + "#" + serviceInfo.serviceId);

        String osdCapability = mCachedOSDCapability.get(serviceInfo.deviceId);
        if (osdCapability != null && !osdCapability.isEmpty()) {
            // 没有发起查询，之前查询过，就直接使用之前缓存数据
            DmsdpLog.logDebug(TAG, "use cached osd capability:" + osdCapability);
            // This passes appid in the enableType position, which notifyReqOSDCapabilityResult
            // forwards back as the appid. Without a cache entry nothing starts here, and the entry
            // waits for an outside result.
            notifyReqOSDCapabilityResult(0, serviceInfo.deviceId, serviceInfo.serviceId, appid, osdCapability);
        }
        return 0;
    }

    private List<String> findServiceKey(String deviceId) {
        // Matching is by prefix. For example, deviceId "d1" finds "d1#Camera_0" but not
        // "d1#Other".
        String target = deviceId + "#" + CAMERA_SERVICE_ID;
        List<String> matched = mStartingService.stream().filter(item -> item.startsWith(target))
                .collect(Collectors.toList());
        return matched;
    }
}
