/*
 * Gathers Camera2 descriptions of the device's front and back cameras into a static cached list
 * that callers read through getAndroidCameraList. The first call fills the cache by looking up
 * each facing in the camera characteristics and building a frame ability plus a string map of
 * extended info for it. When AndroidCamera2Handler reports distributed camera support, the front
 * camera and then the back camera are also opened in a chain on a shared background HandlerThread
 * to read a vendor capture request key. Each device is closed before the chain moves on.
 * updateAndroidCameraCustomInfo later filters and annotates the cached items against a custom
 * definition.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.app.ActivityCompat;

import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.FrameCameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CameraCharacteristicsEx;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CaptureRequestEx;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.camera.CameraExtInfo;
import com.huawei.dmsdpsdk.camera.CameraExtInfoKey;
import com.huawei.dmsdpsdk.camera.CameraLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * AndroidCamera2Collector collects android camera info through the Android camera2 API.
 *
 * 采集系统相机信息
 */
public class AndroidCamera2Collector {
    private static final String TAG = AndroidCamera2Collector.class.getSimpleName();

    /**
     * Held around each clear of and add to the cached camera list.
     */
    private static final Object CAMERA_LOCK = new Object();
    private static final String NEED_INVERSE_3A = "0";
    /**
     * Both constants serve two purposes: as the LENS_FACING value to search for (Camera2 defines
     * front as 0 and back as 1) and as the list position read back by checkAndGetCameraItem.
     */
    private static final int FRONT_CAMERA_INDEX = 0;
    private static final int BACK_CAMERA_INDEX = 1;

    private static final String INCREMENTAL_VERSION = "ro.build.version.incremental";
    private static final String BOARD_PLATFORM = "ro.board.platform";
    private static final String PRODUCT_MODEL = "ro.product.model";
    private static final String HW_DC_CAMERA_PROPERTY_KEY = "hw_mc.camera.distributed_controller";
    private static final String PLATFORM_HISI = "hisi";
    private static final String PLATFORM_QCOM = "qcom";
    /**
     * Computed once at class load from the running SDK level, e.g. "29" on API 29, and reported
     * under CAMERA_ANDROID_SDK_VERSION.
     */
    private static String sAndroidSDKVersion = Integer.toString(Build.VERSION.SDK_INT);
    /**
     * Single permit, so device closes issued from different callbacks run one at a time; it is
     * acquired only in closeCamera.
     */
    private static Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * background handler thread for camera callbacks.
     */
    private static Handler mBackgroundHandler;
    /**
     * Created by startBackgroundThread and set back to null by stopBackgroundThread; all camera
     * open callbacks of the collection chain are posted to its looper through mBackgroundHandler.
     */
    private static HandlerThread mBackgroundThread;
    /**
     * Cache returned by reference from getAndroidCameraList. Items are appended front lookup
     * first, then back, so each position depends on which lookups succeeded.
     */
    private static List<CameraInfoItem> mAndroidCameraInfoList = new ArrayList<>(30);

    /**
     * A second call while the thread exists returns early, so the front and back opens share one
     * looper; synchronized on the class together with stopBackgroundThread.
     */
    private static synchronized void startBackgroundThread() {
        if (mBackgroundThread != null) {
            return;
        }
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Called at the ends of the open chain, such as permission denial, an open failure, a missing
     * back item and the back device's onClosed.
     */
    private static synchronized void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets queued messages run before the looper ends. On the background thread
        // itself the fields are cleared without joining. Otherwise they are cleared only after
        // join returns, so an interrupted join leaves them set.
        mBackgroundThread.quitSafely();
        if (Thread.currentThread() == mBackgroundThread) {
            mBackgroundThread = null;
            mBackgroundHandler = null;
            return;
        }
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            HwLog.e(TAG, "stopBackgroundThread failed for InterruptedException");
        }
    }

    /**
     * 判断摄像头硬件设备是否存在，外部调用
     *
     * @return true or false
     */
    public static boolean hasAndroidCamera() {
        // Only checks that the camera service lists at least one id; nothing is opened, and a
        // CameraAccessException yields false.
        try {
            if (CameraHandler.getContext() == null) {
                HwLog.e(TAG, "Camera handler has not init or context or open camera parameter is null");
                return false;
            }
            CameraManager cameraManager = (CameraManager) CameraHandler.getContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            String[] camIdLists = cameraManager.getCameraIdList();
            if (camIdLists.length > 0) {
                HwLog.i(TAG, "This device have " + camIdLists.length + " android cameras.");
                return true;
            }
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "Access android camera exception: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * 获取相机列表， 外部调用
     *
     * @return list of CameraInfoItem
     */
    public static List<CameraInfoItem> getAndroidCameraList() {
        // Collection runs only while the cache is empty, so later calls return the same list
        // without querying the service; if both lookups found nothing, the next call tries again.
        if (mAndroidCameraInfoList.isEmpty()) {
            if (CameraHandler.getContext() == null) {
                HwLog.e(TAG, "Camera handler has not init or context is null");
                return Collections.emptyList();
            }
            synchronized (CAMERA_LOCK) {
                mAndroidCameraInfoList.clear();
            }

            // In distributed mode the static pass still runs first, then the cameras are opened
            // asynchronously, so the list returned below may not yet carry capture request
            // metadata.
            if (AndroidCamera2Handler.isSupportDistributeCamera()) {
                collectAndroidCameraAllInfo();
            } else {
                collectAndroidCameraStaticInfo();
            }
        }
        return mAndroidCameraInfoList;
    }

    /**
     * 关闭相机
     *
     * @param device camera device
     */
    private static void closeCamera(CameraDevice device) {
        HwLog.i(TAG, "closeCamera");
        try {
            // Blocks until no other close is in progress; if interrupted it returns without
            // closing the device.
            mCameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            HwLog.e(TAG, "Interrupted while trying to lock camera closing.");
            return;
        }
        try {
            if (device != null) {
                device.close();
            }
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Looks up the front camera, then the back, adding an item for each one found, and returns the
     * manager so collectAndroidCameraAllInfo can reuse it for openCamera, or null when there is no
     * context or service.
     */
    private static CameraManager collectAndroidCameraStaticInfo() {
        if (CameraHandler.getContext() == null) {
            HwLog.e(TAG, "camera handler context is null.");
            return null;
        }
        // Android Camera2 APIs to collect android camera info.
        CameraManager cameraManager = (CameraManager) CameraHandler.getContext().
                getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            HwLog.e(TAG, "camera manager is null.");
            return null;
        }
        getAndAddCameraItem(cameraManager, FRONT_CAMERA_INDEX);
        getAndAddCameraItem(cameraManager, BACK_CAMERA_INDEX);
        HwLog.i(TAG, "collect android camera static info success");
        return cameraManager;
    }

    private static void collectAndroidCameraAllInfo() {
        CameraManager cameraManager = collectAndroidCameraStaticInfo();
        if (cameraManager == null) {
            HwLog.e(TAG, "camera manager is null, return.");
            return;
        }
        // An empty list means neither lookup found a camera, or a CameraAccessException cleared
        // it, so there is nothing to open.
        if (mAndroidCameraInfoList.isEmpty()) {
            HwLog.e(TAG, "android camera static info list is empty, return.");
            return;
        }
        try {
            // Position 0 holds whichever item was added first; it is the front camera whenever the
            // front-facing lookup succeeded.
            CameraInfoItem frontCamera = checkAndGetCameraItem(FRONT_CAMERA_INDEX);
            if (frontCamera == null) {
                return;
            }
            final CameraInfoItem frontCameraInfo = frontCamera;
            // The thread must exist before openCamera so that mBackgroundHandler is non-null and
            // both cameras' callbacks run on this looper.
            startBackgroundThread();
            // Without CAMERA permission nothing is opened and the thread just started is stopped
            // again.
            if (ActivityCompat.checkSelfPermission(CameraHandler.getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                stopBackgroundThread();
                return;
            }
            // Cameras are opened one at a time in a chain. The back camera is opened only from
            // this callback, after buildRequestMetadataInfo has closed the front device. It is
            // also opened on error or disconnect, so a front failure still lets the back camera be
            // collected.
            cameraManager.openCamera(frontCamera.getId(), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    HwLog.d(TAG, "camera onOpened when collect front camera info");
                    buildRequestMetadataInfo(frontCameraInfo, camera);
                    CameraInfoItem backCameraItem = checkAndGetCameraItem(BACK_CAMERA_INDEX);
                    if (backCameraItem == null) {
                        // With no second cached item nothing else will be opened, so the thread is
                        // stopped here.
                        stopBackgroundThread();
                        return;
                    }
                    buildBackCameraRequestMetadata(cameraManager, backCameraItem);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Handled as an error: the device is closed and the back camera comes next.
                    onError(camera, 0);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    HwLog.d(TAG, "camera onError when collect camera info");
                    closeCamera(camera);
                    CameraInfoItem backCameraItem = checkAndGetCameraItem(BACK_CAMERA_INDEX);
                    if (backCameraItem == null) {
                        stopBackgroundThread();
                        return;
                    }
                    buildBackCameraRequestMetadata(cameraManager, backCameraItem);
                }
            }, mBackgroundHandler);
            // Logged as soon as openCamera returns; the metadata itself arrives later in the
            // callbacks.
            HwLog.i(TAG, "collect android camera request metadata info success");
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "collect android camera request metadata info failed "
                    + "occurs exception, ignore: " + e.getLocalizedMessage());
            stopBackgroundThread();
        }
    }


    /**
     * A CameraAccessException in one lookup empties the whole list, including an item added by an
     * earlier lookup, so a failure on the back lookup also drops the front item.
     */
    private static void getAndAddCameraItem(CameraManager cameraManager, Integer lensFacing) {
        try {
            buildCameraItemByFacingLen(cameraManager, lensFacing);
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "collect android camera static info failed occurs exception: " + e.getLocalizedMessage());
            synchronized (CAMERA_LOCK) {
                mAndroidCameraInfoList.clear();
            }
        }
    }

    /**
     * Adds nothing when no camera has the requested facing. Example: when isQcomPlatform is false,
     * with ids 0 and 1 where 0 is front-facing and reports physical ids, a front lookup takes 0 in
     * the first pass; if 0 reported no physical ids, the second pass still takes the first
     * front-facing id.
     */
    private static void buildCameraItemByFacingLen(CameraManager cameraManager, Integer lensFacing)
            throws CameraAccessException {
        String id = "";
        CameraCharacteristics characteristics = null;
        String[] cameraIds = cameraManager.getCameraIdList();

        // hisi find logical
        if (!CameraBaseUtil.isQcomPlatform()) {
            for (String camId : cameraIds) {
                CameraCharacteristics cameraChar = cameraManager.getCameraCharacteristics(camId);
                Integer mLensFacing = CameraBaseUtil.get(cameraChar, CameraCharacteristics.LENS_FACING);
                Set<String> ids = null;
                // getPhysicalCameraIds exists only from API 28, so below that ids stays null and
                // the first pass never matches.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    ids = cameraChar.getPhysicalCameraIds();
                }
                if (mLensFacing != null && mLensFacing.equals(lensFacing) && ids != null && !ids.isEmpty()) {
                    id = camId;
                    characteristics = cameraChar;
                    break;
                }
            }
        }

        // find the camera by lensFacing
        if (id.isEmpty() || characteristics == null) {
            for (String camId : cameraIds) {
                CameraCharacteristics cameraChar = cameraManager.getCameraCharacteristics(camId);
                Integer mLensFacing = CameraBaseUtil.get(cameraChar, CameraCharacteristics.LENS_FACING);
                if (mLensFacing != null && mLensFacing.equals(lensFacing)) {
                    id = camId;
                    characteristics = cameraChar;
                    break;
                }
            }
        }
        // if id is empty, mean not find android camera.
        if (id.isEmpty() || characteristics == null) {
            HwLog.e(TAG, "This device not contains android camera for lens facing: " + lensFacing);
            return;
        }
        // The item is added even when buildSingleCameraStaticInfo returns early, in which case it
        // carries its id but no frame ability or extended info.
        CameraInfoItem item = new CameraInfoItem();
        item.setId(id);
        buildSingleCameraStaticInfo(item, characteristics);
        synchronized (CAMERA_LOCK) {
            mAndroidCameraInfoList.add(item);
        }
    }

    /**
     * Returns the list entry at the position, or null when the list is too short or the entry has
     * no id. Example: with one cached item, index 1 gives size 1 < 2, so null.
     */
    private static CameraInfoItem checkAndGetCameraItem(int index) {
        if (mAndroidCameraInfoList.size() < index + 1) {
            return null;
        }

        CameraInfoItem item = mAndroidCameraInfoList.get(index);
        if (item == null || item.getId().isEmpty()) {
            HwLog.e(TAG, "android camera static info list is invalid, return.");
            return null;
        }
        return item;
    }

    /**
     * Opens the back camera with its own callback on the same background handler; onOpened reads
     * metadata and closes the device, and that close reaches onClosed, which ends the thread.
     */
    private static void buildBackCameraRequestMetadata(CameraManager cameraManager, CameraInfoItem cameraItem) {
        if (cameraItem == null || cameraItem.getId().isEmpty()) {
            HwLog.e(TAG, "CameraInfoItem is null or camera id is empty, return.");
            return;
        }
        final CameraInfoItem backCameraInfo = cameraItem;

        try {
            if (ActivityCompat.checkSelfPermission(CameraHandler.getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                stopBackgroundThread();
                return;
            }
            cameraManager.openCamera(cameraItem.getId(), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    HwLog.d(TAG, "camera onOpened when collect back camera info");
                    buildRequestMetadataInfo(backCameraInfo, camera);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The disconnected device is closed, and its onClosed then stops the thread.
                    closeCamera(camera);
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    // The background thread is stopped here when the back camera device closes.
                    // Closing the front camera leaves it running for the back camera's open.
                    stopBackgroundThread();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    HwLog.d(TAG, "camera onError when collect back camera info");
                    closeCamera(camera);
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "collect android back camera request metadata info failed "
                    + "occurs exception, ignore: " + e.getLocalizedMessage());
            stopBackgroundThread();
        }
    }

    /**
     * Fills a FrameCameraAbility from the stream configuration map and AE fps ranges, and attaches
     * it with the extended info only when PRIVATE sizes and fps ranges both exist; otherwise info
     * is left untouched.
     */
    private static void buildSingleCameraStaticInfo(CameraInfoItem info, CameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics == null) {
            HwLog.e(TAG, "Camera characteristics is null, return.");
            return;
        }
        FrameCameraAbility staticMeta = new FrameCameraAbility();
        Map<String, String> extendInfo = new HashMap<>();

        // Also writes the color format string into extendInfo, which reaches info only if the
        // later checks pass.
        List<CameraFrameType> formats = getSupportColorFormats(cameraCharacteristics, extendInfo);
        staticMeta.setSupportFormats(formats);

        List<CameraAbility.Size> sizes = getSupportSizesByFormat(cameraCharacteristics, ImageFormat.PRIVATE);
        // if privateSize is null, we think android camera is invalid.
        if (sizes.isEmpty()) {
            return;
        }
        staticMeta.setSupportSizes(sizes);

        // JPEG and YUV_420_888 sizes are optional; when there are none, their setters are skipped.
        sizes = getSupportSizesByFormat(cameraCharacteristics, ImageFormat.JPEG);
        if (!sizes.isEmpty()) {
            staticMeta.setSupportJpegSizes(sizes);
        }

        sizes = getSupportSizesByFormat(cameraCharacteristics, ImageFormat.YUV_420_888);
        if (!sizes.isEmpty()) {
            staticMeta.setSupportYUV420Sizes(sizes);
        }

        List<CameraAbility.FpsRange> fpsRanges = getSupportFpsRanges(cameraCharacteristics);
        if (fpsRanges.isEmpty()) {
            return;
        }
        staticMeta.setSupportFpsRange(fpsRanges);

        info.setFrameAbility(staticMeta);
        setExtendInfo(extendInfo, cameraCharacteristics);
        info.setExtendInfos(extendInfo);
        // Vendor keys from CameraCharacteristicsEx are read through CameraBaseUtil.get and passed
        // on as returned.
        info.setCharacteristicMeta(CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristicsEx.
                HUAWEI_CAMERA_RAW_METADATA));
        info.setVendorTransforMeta(CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristicsEx.
                HUAWEI_CAMERA_TRANSFER_VENDOR));
    }

    private static void setExtendInfo(Map<String, String> extendInfo, CameraCharacteristics cameraCharacteristics) {
        Integer lensFacing = CameraBaseUtil.get(cameraCharacteristics, CameraCharacteristics.LENS_FACING);
        // Only front and back facing get a location; any other facing value, or null, leaves the
        // location key out.
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            extendInfo.put(CameraExtInfoKey.CAMERA_LOCATION.getKey(), CameraLocation.FRONT.getLocation());
        } else if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            extendInfo.put(CameraExtInfoKey.CAMERA_LOCATION.getKey(), CameraLocation.BACK.getLocation());
        } else {
            HwLog.e(TAG, "InValid lens Facing.");
        }
        extendInfo.put(CameraExtInfoKey.CAMERA_ANDROID_SDK_VERSION.getKey(), sAndroidSDKVersion);
        boolean isQcomPlatform = CameraBaseUtil.isQcomPlatform();
        extendInfo.put(CameraExtInfoKey.CAMERA_DEVICE_PLATFORM.getKey(),
                isQcomPlatform ? PLATFORM_QCOM : PLATFORM_HISI);
        extendInfo.put(CameraExtInfoKey.CAMERA_NEED_INVERSE_3A_REGION.getKey(), NEED_INVERSE_3A);
        extendInfo.put(CameraExtInfoKey.CAMERA_BOARD_PLATFORM.getKey(),
                CameraBaseUtil.getSystemProperties(BOARD_PLATFORM));
        extendInfo.put(CameraExtInfoKey.CAMERA_PRODUCT_MODEL.getKey(),
                CameraBaseUtil.getSystemProperties(PRODUCT_MODEL));
        extendInfo.put(CameraExtInfoKey.CAMERA_INCREMENTAL_VERSION.getKey(),
                CameraBaseUtil.getSystemProperties(INCREMENTAL_VERSION));

        String version = AndroidCamera2Handler.getCameraVersion();
        // The version key is omitted when getCameraVersion returns an empty string.
        if (!version.isEmpty()) {
            extendInfo.put(CameraExtInfoKey.CAMERA_VERSION.getKey(), version);
        }

        // 0x01, 0x02 and 0x04 OR to 7, so the stored value is always the string "7".
        int capability = 0x01 | 0x02 | 0x04;
        String camCapability = Integer.toString(capability);
        extendInfo.put(CameraExtInfoKey.CAMERA_CAPABILITY.getKey(), camCapability);

        String distributed = CameraBaseUtil.getSystemProperties(HW_DC_CAMERA_PROPERTY_KEY);
        extendInfo.put(CameraExtInfoKey.CAMERA_DISTRIBUTED_CONTROLLER.getKey(),
                distributed.equals("") ? "false" : distributed);

        // Both fold entries are DeviceFoldHelper booleans rendered as "true" or "false".
        extendInfo.put(CameraExtInfoKey.CAMERA_OUTSIDE_FOLDABLE.getKey(),
                Boolean.toString(DeviceFoldHelper.isFoldDisplayEnabled()));
        extendInfo.put(CameraExtInfoKey.CAMERA_OUTSIDE_FOLDABLE_EXPAND.getKey(),
                Boolean.toString(DeviceFoldHelper.isFolded()));
        if (isSupportH265Encoder()) {
            HwLog.i(TAG, "Device support H265 Encoder.");
            // The key is the plain string "H265" and exists only when an hevc encoder is found;
            // there is no "false" entry.
            extendInfo.put("H265", "true");
        }
    }

    /**
     * The device is closed in finally on every path, including a null cameraInfo or an exception,
     * so each camera the chain opened is released before the next open or before onClosed stops
     * the thread.
     */
    private static void buildRequestMetadataInfo(CameraInfoItem cameraInfo, CameraDevice cameraDevice) {
        try {
            if (cameraInfo != null) {
                // Only the preview template request is built, to read the vendor key; no session
                // is created and nothing is captured.
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                cameraInfo.setCaptureRequestMeta(builder.get(CaptureRequestEx.HUAWEI_CAMERA_RAW_METADATA));
            }
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "buildRequestMetadataInfo failed for CameraAccessException");
        } catch (IllegalArgumentException exception) {
            HwLog.e(TAG, "IllegalArgumentException: this android camera not support get hw_camera_raw_metadata");
        } finally {
            closeCamera(cameraDevice);
        }
    }

    /**
     * Builds a fresh map holding at most the custom location and a non-empty description and
     * passes it to setExtendInfos; cameraId is the integer form of the item id.
     */
    private static void collectInfoFromAndroidCustom(CameraInfoItem cameraInfo, int cameraId) {
        if (CameraHandler.getCameraCustomDefine() == null) {
            HwLog.w(TAG, "The Camera Custom Define not set");
            return;
        }

        // getAndroidCamInfos is keyed by integer id, so cameraId is boxed for the lookup.
        CameraExtInfo custom = CameraHandler.getCameraCustomDefine().getAndroidCamInfos().get(cameraId);
        if (custom == null) {
            HwLog.w(TAG, "Can not find custom define for android camera cameraId: " + cameraId);
            return;
        }
        Map<String, String> extendInfos = new HashMap<>(30);
        if (custom.getLocation() != null) {
            extendInfos.put(CameraExtInfoKey.CAMERA_LOCATION.getKey(), custom.getLocation().getLocation());
        }

        if (custom.getDesc() != null && !custom.getDesc().isEmpty()) {
            extendInfos.put(CameraExtInfoKey.CAMERA_DESC.getKey(), custom.getDesc());
        }
        cameraInfo.setExtendInfos(extendInfos);
    }

    /**
     * 从自定义接口更新信息
     *
     * @param cameraCustomDefine java custom ability info
     */
    public static void updateAndroidCameraCustomInfo(CameraCustomDefine cameraCustomDefine) {
        // Each cached id is parsed as an integer for matching, e.g. "1" becomes 1; ids that do not
        // parse are logged and kept. cameraCustomDefine must be non-null, since its map is read
        // before any check.
        List<CameraInfoItem> removeList = new ArrayList<>();
        // A null or empty custom map leaves the cache unchanged rather than removing every camera.
        if (cameraCustomDefine.getAndroidCamInfos() == null || cameraCustomDefine.getAndroidCamInfos().isEmpty()) {
            HwLog.e(TAG, "androidCamInfos is empty ");
            return;
        }
        // Works only on cameras already cached, so it has an effect only after
        // getAndroidCameraList has filled the list.
        for (CameraInfoItem item : mAndroidCameraInfoList) {
            int iid;
            try {
                iid = Integer.valueOf(item.getId());
            } catch (NumberFormatException e) {
                HwLog.e(TAG, "camera id invalid, id: " + item.getId());
                continue;
            }
            if (!cameraCustomDefine.getAndroidCamInfos().containsKey(iid)) {
                HwLog.i(TAG, "android camera not in custom define, remove it, id: " + iid);
                // Removal waits for removeAll after the loop, because removing from the list
                // inside this for-each would throw ConcurrentModificationException.
                removeList.add(item);
                continue;
            }
            HwLog.i(TAG, "update android custom info for id: " + iid);
            collectInfoFromAndroidCustom(item, iid);
        }
        mAndroidCameraInfoList.removeAll(removeList);
    }

    /**
     * Returns frame types for the formats CameraFrameType knows, plus NV21 for PRIVATE, and
     * records YUV and JPEG support as text in extendMap instead.
     */
    private static List<CameraFrameType> getSupportColorFormats(CameraCharacteristics mCharacteristics,
                                                                Map<String, String> extendMap) {
        StreamConfigurationMap map = CameraBaseUtil.get(mCharacteristics,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            HwLog.e(TAG, "camera stream configuration map is null, return.");
            return Collections.emptyList();
        }
        List<CameraFrameType> colorFormat = new ArrayList<>(30);
        int[] formats = map.getOutputFormats();
        StringBuilder formatsList = new StringBuilder();
        for (int format : formats) {
            // A format that CameraFrameType contains is handled here and never reaches the
            // PRIVATE, YUV or JPEG branches below.
            if (CameraFrameType.contains(format)) {
                CameraFrameType cFormat = CameraFrameType.valueFrom(format);
                if (cFormat != null) {
                    colorFormat.add(cFormat);
                }
            } else if (format == ImageFormat.PRIVATE) {
                colorFormat.add(CameraFrameType.NV21);
            } else if (format == ImageFormat.YUV_420_888) {
                formatsList.append("YUV420P");
            } else if (format == ImageFormat.JPEG) {
                formatsList.append("JPEG");
            } else {
                HwLog.d(TAG, "Not support camera format: " + format);
            }
        }

        if (CameraBaseUtil.isQcomPlatform()) {
            formatsList.append("!NV21");
        }

        // The key is written even when nothing was appended, leaving an empty string.
        extendMap.put(CameraExtInfoKey.CAMERA_COLOR_FORMAT.getKey(), formatsList.toString());

        // An empty result does not stop buildSingleCameraStaticInfo, which checks only sizes and
        // fps ranges.
        if (colorFormat.isEmpty()) {
            HwLog.i(TAG, "Camera supported formats is null.");
            return Collections.emptyList();
        }
        return colorFormat;
    }

    /**
     * add camera support sizes by format.
     *
     * @param cameraCharacteristics camera characteristics
     * @param format                format enum
     * @return support sizes by format
     */
    public static List<CameraAbility.Size> getSupportSizesByFormat(CameraCharacteristics cameraCharacteristics,
                                                                   int format) {
        // Returns an empty list when there is no configuration map or the format has no output
        // sizes; callers treat an empty result as the format being unsupported.
        StreamConfigurationMap map = CameraBaseUtil.get(cameraCharacteristics,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            HwLog.e(TAG, "camera stream configuration map is null, return.");
            return Collections.emptyList();
        }
        List<CameraAbility.Size> sizes = new ArrayList<>(30);
        android.util.Size[] outputSizes = map.getOutputSizes(format);
        if (outputSizes != null && outputSizes.length > 0) {
            for (android.util.Size size : outputSizes) {
                sizes.add(new CameraAbility.Size(size.getWidth(), size.getHeight()));
            }
        }
        return sizes;
    }

    /**
     * add camera support fps rangers.
     *
     * @param cameraCharacteristics camera characteristics
     * @return support fps rangers
     */
    private static List<CameraAbility.FpsRange> getSupportFpsRanges(CameraCharacteristics cameraCharacteristics) {
        android.util.Range<Integer>[] fpsRanges = CameraBaseUtil.get(cameraCharacteristics,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Null or empty ranges return an empty list, which makes buildSingleCameraStaticInfo skip
        // the whole frame ability.
        if (fpsRanges == null || fpsRanges.length == 0) {
            HwLog.e(TAG, "camera support fps rangers is null or empty, return.");
            return Collections.emptyList();
        }
        List<CameraAbility.FpsRange> ranges = new ArrayList<>(30);
        // fps bounds are scaled by 1000.
        for (android.util.Range<Integer> fpsRange : fpsRanges) {
            // Example: a Camera2 range [15, 30] becomes an FpsRange from 15000 to 30000.
            ranges.add(new CameraAbility.FpsRange(fpsRange.getLower() * 1000, fpsRange.getUpper() * 1000));
        }
        return ranges;
    }

    /* Whether running in current device supporting H265 encoder or not. */
    private static boolean isSupportH265Encoder() {
        // Scans the platform codec list in order and returns true on the first encoder whose name
        // contains "hevc"; the match is on the codec name, not its supported types.
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; ++i) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            String types = mediaCodecInfo.getName();
            if (mediaCodecInfo.isEncoder() && types.contains("hevc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * get android product model, it means device name.
     *
     * @return the device product model for android camera
     */
    public static String getProductModel() {
        // Reads the same system property that setExtendInfo reports under CAMERA_PRODUCT_MODEL.
        return CameraBaseUtil.getSystemProperties(PRODUCT_MODEL);
    }
}
