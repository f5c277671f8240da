package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.json.core.JsonUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Collector;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.SinkCameraEventListener;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera.NativeCameraCollector;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera.NativeCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera handler, unify native camera and android camera operations
 *
 */
public class CameraHandler {
    private static final String TAG = CameraHandler.class.getSimpleName();

    public static final int CAMERA_STREAM_TYPE = 7;

    public static final int CAMERA_PICTURE_TYPE = 8;

    public static final int CAMERA_STATE_METADATA = 5;

    public static final int CAMERA_TAKE_PICTURE = 9;

    private static Context mContext = null;

    /**
     * camera custom define
     */
    private static CameraCustomDefine mDefine = null;

    /**
     * Set by the first hasCamera call and cleared only by resetCameraChecked. Until then,
     * hasCamera returns the cached answer.
     */
    private static boolean hasCameraChecked = false;

    private static boolean hasCameraFlag = false;

    // if set the flag to true, android camera is ignored
    private static boolean isIgnoreAndroidCamera = false;

    private static boolean isInited = false;

    private static final Object CAMERA_LOCK = new Object();

    /**
     * Keyed by CAMERA_ANDROID and CAMERA_NATIVE, it holds ids without the "Camera_" prefix. It is
     * rebuilt under CAMERA_LOCK by queryCameraAbility.
     */
    private static Map<CameraType, List<String>> mCachedCameraIdList = new HashMap<>(30);

    private static String mRemoteDeviceName = "";

    private static String permissionRemoteDeviceId = "";

    private static boolean needCacheCamera = true;

    private static boolean isShowToast = false;

    private static boolean isCameraLenSwitchOK = false;

    private static boolean needCameraPrivacy = false;

    /**
     * Init camera device status manager and camera service
     *
     * @param context context
     */
    public static void init(Context context) {
        // getContext and getCameraCustomDefine both return null until this has run.
        isInited = true;
        mContext = context;

        // Touching CameraJniProvider here also loads its native library through that class's
        // static initializer.
        CameraJniProvider.registerAndroidCameraHandle(AndroidCamera2Handler.getInstance());
        CameraJniProvider.registerNativeCameraHandle(NativeCameraHandler.getInstance());
        HwLog.i(TAG, "register android camera and native camera jni handler");
    }

    /**
     * Init camera service custom define
     *
     * @param define custom define
     */
    public static void init(CameraCustomDefine define) {
        // Set setIgnoreAndroidCamera before this call, because hasCamera caches its answer on the
        // first call.
        mDefine = define;
        HwLog.i(TAG, "set camera custom define: " + (define == null ? "null" : define.toString()));

        // collect all camera information on this device
        HwLog.i(TAG, "Collect camera infos on this device");
        hasCamera();
        // Called here to fill the camera id cache; the returned list is not needed.
        queryCameraAbility();
    }

    /**
     * Check camera device if exist camera
     *
     * @return true if there are cameras exist
     */
    public static boolean hasCamera() {
        // Changes to isIgnoreAndroidCamera made after the first call take effect only after
        // resetCameraChecked.
        if (hasCameraChecked) {
            HwLog.i(TAG, "Return cached has camera flag: " + hasCameraFlag);
            return hasCameraFlag;
        }
        boolean hasAndroidCamera = false;
        boolean hasNativeCamera = false;
        if (isIgnoreAndroidCamera) {
            HwLog.i(TAG, "Ignore android camera for ignore.");
            hasAndroidCamera = false;
        } else {
            hasAndroidCamera = AndroidCamera2Collector.hasAndroidCamera();
        }
        // Native cameras are checked whether or not Android cameras are ignored.
        hasNativeCamera = NativeCameraCollector.hasNativeCamera();
        hasCameraFlag = hasAndroidCamera || hasNativeCamera;
        hasCameraChecked = true;
        HwLog.i(TAG, "This device has android camera: " + hasAndroidCamera + ", has native camera: " + hasNativeCamera);
        return hasCameraFlag;
    }

    /**
     * Query camera ability / information
     *
     * @return information of all camera on this device
     */
    public static List<CameraInfoItem> queryCameraAbility() {
        // Returns Android cameras first, then native ones, with ids prefixed by "Camera_", for
        // example "0" becomes "Camera_0".
        List<CameraInfoItem> androidCameraList;
        if (isIgnoreAndroidCamera) {
            HwLog.i(TAG, "No need collect android camera info");
            androidCameraList = Collections.emptyList();
        } else {
            androidCameraList = AndroidCamera2Collector.getAndroidCameraList();
        }
        List<CameraInfoItem> nativeCameraList = NativeCameraCollector.getNativeCameraList();
        if (androidCameraList.isEmpty() && nativeCameraList.isEmpty()) {
            HwLog.e(TAG, "Android camera and native camera are empty");
            // When both lists are empty, the previous id cache is left as it was.
            return Collections.emptyList();
        }

        synchronized (CAMERA_LOCK) {
            // update caches of the camera id list
            mCachedCameraIdList.clear();
            // The lists are re-created on every call, so a camera that has disappeared drops out
            // of the cache.
            mCachedCameraIdList.put(CameraType.CAMERA_ANDROID, new ArrayList<>(30));
            mCachedCameraIdList.put(CameraType.CAMERA_NATIVE, new ArrayList<>(30));
            for (CameraInfoItem infoItem : androidCameraList) {
                mCachedCameraIdList.get(CameraType.CAMERA_ANDROID).add(infoItem.getId());
            }
            for (CameraInfoItem infoItem : nativeCameraList) {
                mCachedCameraIdList.get(CameraType.CAMERA_NATIVE).add(infoItem.getId());
            }
        }

        // add android camera and native camera items
        List<CameraInfoItem> copyList = new ArrayList<>(60);
        copyList.addAll(androidCameraList);
        copyList.addAll(nativeCameraList);

        // deep copy the camera list
        List<CameraInfoItem> allCameraList = CameraBaseUtil.depthCloneCameraInfo(copyList);

        // add camera prefix to all camera IDs
        for (CameraInfoItem item : allCameraList) {
            // The prefix goes only on the returned items. The cache already holds the bare id
            // strings, so it stays unprefixed.
            item.setId("Camera_" + item.getId());
        }
        HwLog.d(TAG, "Android camera num: " + androidCameraList.size() + ", native camera num: "
            + nativeCameraList.size() + ", all camera info: " + JsonUtil.toJson(allCameraList));
        return allCameraList;
    }

    /**
     * Update camera custom info
     *
     * @param define custom define
     */
    public static void updateCameraCustomInfo(CameraCustomDefine define) {
        // Only the collectors get the define here, and mDefine is set by init(CameraCustomDefine)
        // alone.
        if (define == null) {
            HwLog.w(TAG, "The camera custom define is null, no need update");
            return;
        }

        if (isIgnoreAndroidCamera) {
            HwLog.i(TAG, "Ignore android camera for ignore.");
        } else {
            AndroidCamera2Collector.updateAndroidCameraCustomInfo(define);
        }

        NativeCameraCollector.updateNativeCameraCustomInfo(define);
    }

    /**
     * Update camera share state metadata
     *
     * @param byteString metadata after reformat, include all metadata share states
     */
    public static void updateCameraRawMetadata(byte[] byteString) {
        // Null or empty metadata is dropped before it reaches the preview session.
        if (byteString == null || byteString.length == 0) {
            HwLog.w(TAG, "The camera raw metadata is null, no need update");
            return;
        }
        AndroidCamera2Handler.getInstance().updatePreviewSession(12, byteString);
    }

    /**
     * Take a picture notify
     *
     * @param packageName client package name
     */
    public static void takeCameraPicture(String packageName) {
        AndroidCamera2Handler.getInstance().takeCameraPicture(packageName);
    }

    /**
     * Register camera status handler
     *
     * @param updateCameraHandler client
     */
    public static void registerCameraStatusHandler(IUpdateCameraHandler updateCameraHandler) {
        HwLog.i(TAG, "register camera status handler");
        // Handlers are kept in the proxy and de-duplicated by their toString value. Setting the
        // same proxy on both camera handlers again on a repeat call changes nothing.
        if (updateCameraHandler == null) {
            HwLog.e(TAG, "the camera handler is null");
            return;
        }
        // Store the handler in the proxy
        UpdateCameraHandlerProxy.getInstance().addUpdateCameraHandler(updateCameraHandler);

        // android camera and native camera report status through the proxy
        AndroidCamera2Handler.getInstance().setCameraHandler(UpdateCameraHandlerProxy.getInstance());
        NativeCameraHandler.getInstance().setCameraHandler(UpdateCameraHandlerProxy.getInstance());
    }

    /**
     * Update open camera confirm flag from DMSDP framework
     *
     * @param mServiceId camera service id from DMSDP sdk
     * @param isOpen     users' confirm result
     */

    public static void confirmOpenCamera(String mServiceId, boolean isOpen) {
        // A null id is ignored without logging.
        if (mServiceId == null) {
            return;
        }
        // CAMERA_STREAM_TYPE (7) is the length of the "Camera_" prefix here, so "Camera_0" gives
        // "0". Ids shorter than 7 are rejected, and an id of exactly 7 characters gives an empty
        // camera id.
        if (CAMERA_STREAM_TYPE > mServiceId.length()) {
            HwLog.e(TAG, "confirmOpenCamera failed, service length error.");
            return;
        }
        // strip the "Camera_" prefix from the service id
        String cameraId = mServiceId.substring(CAMERA_STREAM_TYPE);
        AndroidCamera2Handler.getInstance().confirmCamera(cameraId, isOpen);
    }

    /**
     * Check if this service id exist in the camera id list in both android and native camera
     *
     * @param type     Camera Type
     * @param cameraID camera id to search
     * @return true if camera id can be found
     */
    public static boolean isCachedCameraId(CameraType type, String cameraID) {
        // if do not need cache camera id, it will always return true
        if (!isNeedCacheCamera()) {
            // With caching off, every id counts as known, even when no camera was ever queried.
            return true;
        }
        // The cache is empty until queryCameraAbility has found at least one camera. In that case
        // every id is unknown.
        synchronized (CAMERA_LOCK) {
            if (mCachedCameraIdList.isEmpty()) {
                return false;
            }
            // cameraID must be the bare id, without "Camera_", because that is how the cache stores
            // it.
            if (type == CameraType.CAMERA_ANDROID) {
                return mCachedCameraIdList.get(CameraType.CAMERA_ANDROID) != null
                    && mCachedCameraIdList.get(CameraType.CAMERA_ANDROID).contains(cameraID);
            } else if (type == CameraType.CAMERA_NATIVE) {
                return mCachedCameraIdList.get(CameraType.CAMERA_NATIVE) != null
                    && mCachedCameraIdList.get(CameraType.CAMERA_NATIVE).contains(cameraID);
            }
        }
        // Any other camera type is never treated as cached.
        return false;
    }

    /**
     * Get the context information
     *
     * @return context object
     */
    public static Context getContext() {
        // Null before init(Context), even if mContext was somehow set.
        if (isInited) {
            if (mContext != null) {
                return mContext;
            }
        }
        return null;
    }

    /**
     * Get the custom define information
     *
     * @return camera custom define object
     */
    public static CameraCustomDefine getCameraCustomDefine() {
        // Needs both init calls: a define passed to init(CameraCustomDefine) stays hidden until
        // init(Context) has run.
        if (isInited) {
            if (mDefine != null) {
                return mDefine;
            }
        }
        return null;
    }

    /**
     * set whether need App handle conflict
     *
     * @param needHandleConflict flag
     */
    public static void setNeedAppHandleConflict(boolean needHandleConflict) {
        AndroidCamera2Handler.setNeedAppHandleConflict(needHandleConflict);
    }

    /**
     * set ignore android camera to distribute
     *
     * @param ignoreAndroidCamera flag
     */
    public static void setIgnoreAndroidCamera(boolean ignoreAndroidCamera) {
        CameraHandler.isIgnoreAndroidCamera = ignoreAndroidCamera;
    }

    /**
     * set whether support distribute camera
     *
     * @param support flag
     */
    public static void setSupportDistributeCamera(boolean support) {
        AndroidCamera2Handler.setSupportDistributeCamera(support);
    }

    /**
     * Set sink app using scene
     *
     * @param sinkUsingScene using scene
     */
    public static void setSinkUsingScene(SinkUsingScene sinkUsingScene) {
        AndroidCamera2Handler.setSinkUsingScene(sinkUsingScene);
    }

    /**
     * Get sink using scene
     *
     * @return using scene
     */
    public static SinkUsingScene getSinkUsingScene() {
        return AndroidCamera2Handler.getSinkUsingScene();
    }

    /**
     * Set sink app android version
     *
     * @param appVersion android version of sink app
     */
    public static void setSinkAndroidCameraVersion(String appVersion) {
        AndroidCamera2Handler.setSinkAndroidCameraVersion(appVersion);
    }

    /**
     * to reset the hasCameraChecked flag
     */
    public static void resetCameraChecked() {
        // The next hasCamera call queries the collectors again and caches the new result.
        hasCameraChecked = false;
    }

    /**
     * Update remote device name
     *
     * @param deviceName remote device name
     */
    public static void setRemoteDeviceName(String deviceName) {
        CameraHandler.mRemoteDeviceName = deviceName;
    }

    /**
     * Set remote device ID for permission query
     *
     * @param deviceID remote device ID
     */
    public static void setPermissionRemoteDeviceId(String deviceID) {
        permissionRemoteDeviceId = deviceID;
    }

    /**
     * Get remote device ID for permission query
     *
     * @return deviceID
     */
    public static String getPermissionRemoteDeviceId() {
        return permissionRemoteDeviceId;
    }

    /**
     * Get remote device name
     *
     * @return device name
     */
    public static String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    /**
     * Set whether need cache camera
     *
     * @param isNeedCache true:need cache false:needn't cache
     */
    public static void setNeedCacheCamera(boolean isNeedCache) {
        needCacheCamera = isNeedCache;
    }

    /**
     * Whether need cache camera
     *
     * @return true:need cache false:needn't cache
     */
    public static boolean isNeedCacheCamera() {
        return needCacheCamera;
    }

    /**
     * set whether camera privacy is needed
     *
     * @param isNeedCameraPrivacy flag
     */
    public static void setNeedCameraPrivacy(boolean isNeedCameraPrivacy) {
        needCameraPrivacy = isNeedCameraPrivacy;
    }

    /**
     * get needCameraPrivacy or not
     *
     * @return true if camera privacy is needed
     */
    public static boolean isNeedCameraPrivacy() {
        return needCameraPrivacy;
    }

    /**
     * Register sink camera event listener
     *
     * @param listener sink camera event listener
     */
    public static void registerCameraEventListener(SinkCameraEventListener listener) {
        AndroidCamera2Handler.getInstance().registerCameraEventListener(listener);
    }

    /**
     * Notify camera error
     *
     * @param errorCode error code
     */
    public static void processCameraStateEvent(int errorCode) {
        AndroidCamera2Handler.getInstance().processCameraStateEvent(errorCode);
        // refresh the stored name of the remote device if it is still in the permission records
        if (errorCode == 134 || errorCode == 141) {
            if (CameraPermissionDAO.getInstance(getContext())
                .queryDeviceInfoByByDeviceId(getPermissionRemoteDeviceId()).getDeviceId() != null) {
                CameraPermissionDAO.getInstance(getContext())
                    .updatePermissionDeviceName(getRemoteDeviceName(), getPermissionRemoteDeviceId());
            }
        }
    }

    /**
     * Notify camera close type
     *
     * @param closeType close type of the camera
     */
    public static void notifyCameraCloseType(int closeType) {
        AndroidCamera2Handler.getInstance().notifyCameraCloseType(closeType);
    }

    /**
     * is need show toast to tell user
     *
     * @return true: need show toast false: needn't show toast
     */
    public static boolean isShowToast() {
        return isShowToast;
    }

    /**
     * set whether need show toast
     *
     * @param isShow need show toast
     */
    public static void setShowToast(boolean isShow) {
        isShowToast = isShow;
    }

    /**
     * Check whether the camera is opened
     *
     * @return using status
     */
    public static boolean isCameraOpened() {
        return AndroidCamera2Handler.getInstance().isCameraOpened();
    }

    /**
     * Notify that the sink session is closed
     */
    public static void onSinkSessionClosed() {
        AndroidCamera2Handler.getInstance().onSinkSessionClosed();
    }

    /**
     * send capsule broadcast
     *
     * @param type   type
     * @param isShow show
     * @param enable enable
     */
    public static void sendCapsuleBroadcast(int type, boolean isShow, boolean enable) {
        AndroidCamera2Handler.getInstance().sendCapsuleBroadcast(type, isShow, enable);
    }

    /**
     * show toast
     */
    public static void showToast() {
        AndroidCamera2Handler.getInstance().showToast();
    }

    /**
     * Check if capsule is shown
     *
     * @return show status
     */
    public static boolean isCapsuleShow() {
        return AndroidCamera2Handler.getInstance().isCapsuleShow();
    }

    /**
     * camera switch opened
     */
    public static boolean getCameraSwitchOpened() {
        // Passes the current permission device id and device name, so set both first.
        return AndroidCamera2Handler.getInstance().getCameraSwitchOpened(permissionRemoteDeviceId, mRemoteDeviceName);
    }

    /**
     * clean sink ui
     *
     * @param byEvent is terminated by event
     */
    public static void cleanSinkUI(boolean byEvent) {
        AndroidCamera2Handler.getInstance().cleanSinkUI(byEvent);
    }

    /**
     * To check if activity is alive
     *
     * @return boolean is alive
     */
    public static boolean isActivityAlive() {
        return AndroidCamera2Handler.getInstance().isActivityAlive();
    }

    /**
     * To check if service is alive
     *
     * @return boolean is alive
     */
    public static boolean isServiceAlive() {
        return AndroidCamera2Handler.getInstance().isServiceAlive();
    }

    /**
     * start activity
     *
     * @param context context
     * @param intent  intent
     */
    public static void startActivity(Context context, Intent intent) {
        AndroidCamera2Handler.getInstance().startActivity(context, intent);
    }

    /**
     * finish activity
     *
     * @param activity activity instance
     */
    public static void finishActivity(Activity activity) {
        AndroidCamera2Handler.getInstance().finishActivity(activity);
    }

    /**
     * start service
     *
     * @param context context
     * @param intent  intent
     */
    public static void startService(Context context, Intent intent) {
        AndroidCamera2Handler.getInstance().startService(context, intent);
    }

    /**
     * stop service
     *
     * @param context context
     */
    public static void stopService(Context context) {
        AndroidCamera2Handler.getInstance().stopService(context);
    }

    /**
     * screen off
     */
    public static void handleScreenOffMsg() {
        AndroidCamera2Handler.getInstance().handleScreenOffMsg();
    }

    /**
     * screen on
     */
    public static void handleScreenOnMsg() {
        AndroidCamera2Handler.getInstance().handleScreenOnMsg();
    }

    /**
     * setCameraLenSwitch ok
     */
    public static synchronized void setCameraLenSwitch(boolean value) {
        // Both accessors are static synchronized and share the CameraHandler.class monitor. A
        // value written by one thread is therefore seen by the next reader.
        HwLog.d(TAG, "setCameraLenSwitch " + value);
        isCameraLenSwitchOK = value;
    }

    /**
     * cameraLenSwitch ok synchronized
     */
    public static synchronized boolean isCameraLenSwitch() {
        return isCameraLenSwitchOK;
    }

    /**
     * Distribute the camera feature to the registered handlers
     *
     * @param featureType Distribute feature type
     * @param featureData detail feature data
     */
    public static void updateCameraFeature(int featureType, byte[] featureData) {
        // Returns nothing, so the summed handler result from the proxy is dropped.
        UpdateCameraHandlerProxy.getInstance().updateCameraFeature(featureType, featureData);
    }
}
