/*
 * Keeps a process-wide cache of native camera descriptions. The cache is filled from the JSON
 * string the JNI provider returns, then edited by add, delete and custom-definition updates. Every
 * mutation and id lookup runs under one static lock, and a lookup returns the first item whose id
 * matches. getNativeCameraList starts a fresh collection when the cache is empty and returns the
 * cached list itself. updateNativeCameraCustomInfo removes cameras missing from the given
 * definition and overwrites the extend infos of the cameras that remain.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera;

import com.json.core.JsonUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraJniProvider;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.camera.CameraExtInfo;
import com.huawei.dmsdpsdk.camera.CameraExtInfoKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native相机信息收集类
 *
 */
public class NativeCameraCollector {
    private static final String TAG = NativeCameraCollector.class.getSimpleName();

    /**
     * Lock held by collect, add, delete, custom update and lookup while they use the shared list.
     */
    private static final Object CAMERA_LOCK = new Object();

    /**
     * Shared cache of native cameras; it starts with room for 30 entries and grows as needed.
     */
    private static List<CameraInfoItem> mNativeCameraList = new ArrayList<>(30);

    /**
     * 收集native相机信息
     */
    public static void collectNativeCamera() {
        // The cache is cleared before the query, so a failed query, which the provider reports
        // with the literal string ERROR, leaves it empty rather than stale.
        synchronized (CAMERA_LOCK) {
            mNativeCameraList.clear();
        }
        String jsonCameraInfo = queryNativeCameraInfo();
        if ("ERROR".equals(jsonCameraInfo)) {
            HwLog.e(TAG, "query native camera failed, info string is ERROR");
            return;
        }
        // Parsing runs outside the lock; only the merge into the shared list holds it.
        List<CameraInfoItem> collectList = JsonUtil.listFromJson(jsonCameraInfo, CameraInfoItem.class);
        synchronized (CAMERA_LOCK) {
            for (CameraInfoItem collectItem : collectList) {
                // Ids that are already cached are skipped, so if the JSON lists one id twice, only
                // its first entry is kept.
                if (findCameraInfoItem(collectItem.getId()) == null) {
                    mNativeCameraList.add(collectItem);
                }
            }
        }
        HwLog.d(TAG, "collect native camera success");
    }

    // Callers hold CAMERA_LOCK.
    private static CameraInfoItem findCameraInfoItem(String cameraId) {
        // Linear scan; returns null when no cached item has the id.
        for (CameraInfoItem item : mNativeCameraList) {
            if (item.getId().equals(cameraId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 本地是否有Native相机
     */
    public static boolean hasNativeCamera() {
        // Asks the JNI provider directly instead of checking the cache, so it does not depend on a
        // prior collection.
        return CameraJniProvider.getInstance().hasNativeCamera();
    }

    /**
     * 获取native camera信息
     */
    private static String queryNativeCameraInfo() {
        return CameraJniProvider.getInstance().queryNativeCameraInfos();
    }

    /**
     * 获取native Camera列表
     */
    public static List<CameraInfoItem> getNativeCameraList() {
        // An empty cache triggers collectNativeCamera, which can leave it empty again if the query
        // fails. The caller receives the shared list, so later edits by the other methods show
        // through it.
        if (mNativeCameraList.isEmpty()) {
            collectNativeCamera();
        }
        return mNativeCameraList;
    }

    /**
     * 更新自定义文件，对添加的native相机信息自定义项进行更新
     *
     * @param definition 自定义项
     */
    public static void updateNativeCameraCustomInfo(CameraCustomDefine definition) {
        List<CameraInfoItem> deletePlaceList = new ArrayList<>();
        // A null or empty native map leaves the cache untouched instead of dropping every camera.
        if (definition.getNativeCamInfos() == null || definition.getNativeCamInfos().isEmpty()) {
            return;
        }
        synchronized (CAMERA_LOCK) {
            for (CameraInfoItem item : mNativeCameraList) {
                // Items to drop are gathered here and removed after the loop, because removing
                // inside the for-each would break the iteration.
                if (!definition.getNativeCamInfos().containsKey(item.getId())) {
                    HwLog.i(TAG, "native camera not in custom define, remove it, id: " + item.getId());
                    deletePlaceList.add(item);
                    continue;
                }
                HwLog.i(TAG, "update native custom info for id: " + item.getId());
                // Extend infos are read from the definition stored in CameraHandler; the argument
                // only decides which ids stay.
                collectInfoFromNativeCustom(item, item.getId());
            }
            mNativeCameraList.removeAll(deletePlaceList);
        }
    }

    /**
     * 从自定义文件中更新native相机自定义信息
     */
    private static void collectInfoFromNativeCustom(CameraInfoItem item, String cameraId) {
        // With no stored definition, or no entry for this id, the item keeps its current extend
        // infos.
        if (CameraHandler.getCameraCustomDefine() == null) {
            HwLog.d(TAG, "The Camera Custom Define not set");
            return;
        }
        CameraExtInfo cameraExtInfo = CameraHandler.getCameraCustomDefine().getNativeCamInfos().get(cameraId);
        if (cameraExtInfo == null) {
            HwLog.d(TAG, "Can not find custom define for native camera cameraId: " + cameraId);
            return;
        }
        // The new map replaces the item's previous extend infos and holds only location and
        // description.
        Map<String, String> extInfoMap = new HashMap<>(30);
        extInfoMap.put(CameraExtInfoKey.CAMERA_LOCATION.getKey(), cameraExtInfo.getLocation().getLocation());
        extInfoMap.put(CameraExtInfoKey.CAMERA_DESC.getKey(), cameraExtInfo.getDesc());
        item.setExtendInfos(extInfoMap);
    }

    /**
     * 获取native相机信息
     * @param cameraId 相机id
     */
    public static CameraInfoItem getNativeCameraInfoItem(String cameraId) {
        CameraInfoItem cameraInfoItem;
        synchronized (CAMERA_LOCK) {
            // Only the lookup holds the lock; the result, which is null for an unknown id, is
            // logged outside it.
            cameraInfoItem = findCameraInfoItem(cameraId);
        }
        HwLog.d(TAG, "get native camera info, cameraId: " + cameraId
            + ", info: " + JsonUtil.toJson(cameraInfoItem));
        return cameraInfoItem;
    }

    /**
     * 添加native camera相机信息到list
     *
     * @param cameraId 相机id
     * @param cameraInfo 相机信息
     */
    public static void addNativeCameraInfo(String cameraId, CameraInfoItem cameraInfo) {
        synchronized (CAMERA_LOCK) {
            for (CameraInfoItem item : mNativeCameraList) {
                // Any cached entry with the same id is removed and the new one appended, so a
                // replaced camera moves to the end of the list.
                if (item.getId().equals(cameraId)) {
                    mNativeCameraList.remove(item);
                    // Breaking right after remove keeps the for-each from advancing over a
                    // modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }
            mNativeCameraList.add(cameraInfo);
        }
    }

    /**
     * 从list中删除相机信息
     *
     * @param cameraId 相机id
     */
    public static void deleteNativeCameraInfo(String cameraId) {
        synchronized (CAMERA_LOCK) {
            for (CameraInfoItem item : mNativeCameraList) {
                if (item.getId().equals(cameraId)) {
                    // Removes only the first match; an unknown id changes nothing.
                    mNativeCameraList.remove(item);
                    break;
                }
            }
        }
    }
}
