/*
 * Builds the camera data a remote virtual camera needs from two sources: a camera-info JSON stored
 * as property 2014 on a service in the ProfileManager service map, and the local device's camera
 * characteristics. getMetaBuffers returns the remote metadata buffers together with a local vendor
 * buffer that is collected lazily. checkAndMergeCamProp checks formats and sizes before getCamProp
 * fills a fixed 13-slot property array. updateAndGetLocalJpegParameters reads local JPEG limits
 * into static fields and packs them as JSON. Those static fields and the local buffer are shared
 * by all callers, and getMetadata runs every characteristic read under one class lock.
 */
package com.huawei.dmsdp.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

import com.json.core.JsonUtil;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdp.camera.util.CameraUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraStreamType;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.NearbyDeviceConverter;
import com.huawei.dmsdpsdk.util.camera.KeyGenerator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor prevents instances.
 */
public class VirtualCameraUtil {
    /**
     * success code
     */
    public static final int SUCCESS_CODE = 0;

    /**
     * default error code
     */
    public static final int ERROR_CODE = -1;

    /**
     * illegal argument error code
     */
    public static final int ILLEGAL_ARG_CODE = -2;

    /**
     * virtual camera is using
     */
    public static final int IN_USE_CODE = -3;

    /**
     * exceed the maximum allowed usage
     */
    public static final int MAX_IN_USE_CODE = -4;

    /**
     * indicating that the action is not supported
     */
    public static final int NOT_SUPPORT_CODE = -5;

    /**
     * success string
     */
    public static final String SUCCESSED = "success";

    /**
     * failed string
     */
    public static final String FAILED = "failed";

    /**
     * illegal argument string
     */
    public static final String ILLEGAL_ARG = "illegalArg";

    /**
     * virtual camera is using string
     */
    public static final String IN_USE = "inUse";

    /**
     * exceed the maximum allowed usage string
     */
    public static final String MAX_IN_USE = "maxInUse";

    /**
     * indicating that the action is not supported string
     */
    public static final String NOT_SUPPORT = "notSupport";

    private static final String TAG = "VirtualCameraUtil";

    /**
     * Read once at class load, so it always reports the local SDK level; getCamProp puts it in
     * slot 7, beside the remote's declared level.
     */
    private static String sAndroidSDKVersion = Integer.toString(Build.VERSION.SDK_INT);

    /**
     * Fallback JPEG buffer limit, replaced only when the local characteristics report
     * android.jpeg.maxSize.
     */
    private static int sJpegMaxSize = 18874368;

    /**
     * Never reassigned in this class, so every packed parameter set carries this same minimum.
     */
    private static int sJpegMinSize = 262152;

    /**
     * Fallback largest JPEG width and height; getMaxJpegResolution returns the same 7296x5472 when
     * no JPEG sizes are reported, so both paths agree.
     */
    private static int sJpegMaxWidth = 7296;

    private static int sJpegMaxHeight = 5472;

    private static final String CAMERA_TAG = "camera";

    /**
     * Camera id that initLocalVendorMetadata reads the local vendor buffer from.
     */
    private static final String CAMERA_ID_BACK = "0";

    // The local host meta info.
    private static volatile byte[] sLocalHuaweiMetaBuffer = new byte[0];

    private VirtualCameraUtil() {
    }

    /**
     * Characteristic keys built by name through KeyGenerator, so getMetadata can query keys that
     * have no public constant.
     */
    static class CameraCharacteristicsEx {
        /**
         * HUAWEI_CAMERA_TRANSFER_VENDOR
         */
        public static final CameraCharacteristics.Key<byte[]> HUAWEI_CAMERA_TRANSFER_VENDOR
                = KeyGenerator.generateCharacteristicsKey("com.huawei.capture.metadata.hwTransferVendorTag", byte[].class);

        /**
         * ANDROID_JPEG_MAX_SIZE
         */
        public static final CameraCharacteristics.Key<Integer> ANDROID_JPEG_MAX_SIZE
                = KeyGenerator.generateCharacteristicsKey("android.jpeg.maxSize", int.class);
    }

    /**
     * collection of device meta information
     * @param buildInfo build information
     * @return meta information
     */
    public static byte[][] getMetaBuffers(ServiceInfo buildInfo) {
        String strCameraInfoJson;
        ProfileManager profileManager = ProfileManager.getInstance();
        if (profileManager == null) {
            DmsdpLog.logError(TAG, "profile manager is null");
            return new byte[0][];
        }

        Map<String, ServiceInfo> dmsdpServices = profileManager.getServices();
        if (dmsdpServices == null) {
            DmsdpLog.logError(TAG, "service map is null, can not find inner service");
            return new byte[0][];
        }

        // The map key combines device id and service id, the same lookup checkAndMergeCamProp
        // uses.
        ServiceInfo serviceInfo = dmsdpServices.get(NearbyDeviceConverter.combineIdentity(buildInfo.deviceId, buildInfo.serviceId));
        if (serviceInfo == null) {
            DmsdpLog.logError(TAG, "Can not find inner service");
            return new byte[0][];
        }

        Object deviceStatusValue = serviceInfo.getProperty(2014);
        // A non-String property value becomes null before parsing, and only a null parse result is
        // rejected.
        strCameraInfoJson = deviceStatusValue instanceof String ? ((String) deviceStatusValue) : null;
        CameraInfoItem item = JsonUtil.fromJson(strCameraInfoJson, CameraInfoItem.class);
        if (item == null) {
            DmsdpLog.logError(TAG, "Can not analyze camera json info");
            return new byte[0][];
        }

        // Characteristic and vendor-transfer metadata are required, but an empty capture-request
        // buffer is only logged and is still returned in slot 1.
        byte baseMeta[] = item.getCharacteristicMeta();
        if (baseMeta.length == 0) {
            DmsdpLog.logError(TAG, "Invalid CharacteristicMeta, Ignore.");
            return new byte[0][];
        }

        byte createMeta[] = item.getCaptureRequestMeta();
        if (createMeta.length == 0) {
            DmsdpLog.logDebug(TAG, "CaptureRequestMeta is empty, Ignore.");
        }

        byte extendMeta[] = item.getVendorTransforMeta();
        if (extendMeta.length == 0) {
            DmsdpLog.logError(TAG, "Invalid vendorTransferMeta, Ignore.");
            return new byte[0][];
        }

        // Collection runs only while the shared buffer is empty, so a buffer read once is reused
        // by every later call.
        if (sLocalHuaweiMetaBuffer.length == 0) {
            DmsdpLog.logError(TAG, "localHuaweiMetaBuffer is empty, collect it.");
            // An absent vendor key leaves the buffer empty, and the next call retries collection.
            initLocalVendorMetadata();
        }

        // Fixed order: characteristic, capture-request, vendor-transfer, then local vendor
        // metadata; every earlier failure returns a zero-length outer array instead.
        return new byte[][]{baseMeta, createMeta, extendMeta, sLocalHuaweiMetaBuffer};
    }

    /**
     * verify and combine camera parameters
     * @param buildInfo build information
     * @return camera parameters
     */
    public static String[] checkAndMergeCamProp(ServiceInfo buildInfo) {
        String strCameraInfoJson;
        ProfileManager profileManager = ProfileManager.getInstance();
        if (profileManager == null) {
            DmsdpLog.logError(TAG, "profile manager is null");
            return new String[0];
        }

        Map<String, ServiceInfo> dmsdpServices = profileManager.getServices();
        if (dmsdpServices == null) {
            DmsdpLog.logError(TAG, "service map is null, can not find inner service");
            return new String[0];
        }

        ServiceInfo serviceInfo = dmsdpServices.get(NearbyDeviceConverter.combineIdentity(buildInfo.deviceId, buildInfo.serviceId));
        if (serviceInfo == null) {
            DmsdpLog.logError(TAG, "Can not find inner service");
            return new String[0];
        }

        Object deviceStatusValue = serviceInfo.getProperty(2014);
        // Unlike getMetaBuffers, a missing or non-String property maps to an empty string and is
        // rejected before any parse.
        strCameraInfoJson = deviceStatusValue instanceof String ? ((String) deviceStatusValue) : "";
        if (strCameraInfoJson == null || strCameraInfoJson.isEmpty()) {
            DmsdpLog.logError(TAG, "camera json info string is empty.");
            return new String[0];
        }

        CameraInfoItem item = JsonUtil.fromJson(strCameraInfoJson, CameraInfoItem.class);
        if (item == null) {
            DmsdpLog.logError(TAG, "Can not analyze camera json info");
            return new String[0];
        }
        // The list passes only if it holds at least one of NV21, RGB565, YUV420P or JPEG.
        List<CameraFrameType> formats = getSupportColorFormat(item);
        if (isInvalidColorFormat(formats)) {
            DmsdpLog.logError(TAG, "Invalid or not support the camera device formats: " + formats);
            return new String[0];
        }

        // Sizes from the frame ability and from every stream type merge into one set, so a size
        // listed by several sources counts once; at least one size is required.
        Set<CameraAbility.Size> size = new HashSet<>();
        if (item.getFrameAbility() != null) {
            size.addAll(item.getFrameAbility().getSupportSizes());
        }
        if (item.getStreamAbility() != null) {
            for (Map.Entry<CameraStreamType, CameraAbility> entry : item.getStreamAbility().getSupportStreamTypes().entrySet()) {
                size.addAll(entry.getValue().getSupportSizes());
            }
        }
        if (size.isEmpty()) {
            DmsdpLog.logError(TAG, "Invalid resolution: " + size);
            return new String[0];
        }

        return getCamProp(item, formats, size);
    }

    /**
     * Fills slots 0 to 2 with HAL strings for formats, sizes and fps, and slot 7 with the local
     * SDK level. The remaining slots come from the item's extend infos, each with a fixed
     * fallback.
     */
    private static String[] getCamProp(CameraInfoItem item, List<CameraFrameType> formats, Set<CameraAbility.Size> sizes) {
        // Frame rates are merged from the frame ability and every stream type, in the same way
        // checkAndMergeCamProp merges sizes.
        Set<CameraAbility.FpsRange> fps = new HashSet<>();
        if (item.getFrameAbility() != null) {
            fps.addAll(item.getFrameAbility().getSupportFpsRange());
        }
        if (item.getStreamAbility() != null) {
            for (Map.Entry<CameraStreamType, CameraAbility> entry : item.getStreamAbility().getSupportStreamTypes().entrySet()) {
                fps.addAll(entry.getValue().getSupportFpsRange());
            }
        }
        // An empty fps set is only logged here; the method fails only if the fps string built from
        // it is empty.
        if (fps.isEmpty()) {
            DmsdpLog.logInfo(TAG, "Fps is empty, use default value.");
        }

        String halFormat = CameraUtils.getHALFormats(formats);
        String halSizes = CameraUtils.getHALResolutions(sizes);
        String halFps = CameraUtils.getHALFps(fps);
        if (CameraUtils.isAnyStringEmpty(halFormat, halSizes, halFps)) {
            DmsdpLog.logError(TAG, "The camera info is invalid, color format, resolution and fps must be config");
            return new String[0];
        }

        // Each slot has a fixed index, so inserting or reordering an entry shifts every later
        // index.
        String[] camProps = new String[13];
        camProps[0] = halFormat;
        camProps[1] = halSizes;
        camProps[2] = halFps;
        camProps[3] = getExtendItem(item, "CAMERA_LOCATION", "");
        camProps[4] = getExtendItem(item, "CAMERA_VERSION", "11.0.0");
        camProps[5] = getExtendItem(item, "CAMERA_CAPABILITY", "1");
        // Slot 6 holds the remote's declared SDK level, falling back to "29", while slot 7 holds
        // the local level.
        camProps[6] = getExtendItem(item, "CAMERA_ANDROID_SDK_VERSION", "29");
        camProps[7] = sAndroidSDKVersion;
        camProps[8] = getExtendItem(item, "CAMERA_DEVICE_PLATFORM", "hisi");
        camProps[9] = getExtendItem(item, "CAMERA_NEED_INVERSE_3A_REGION", "0");
        camProps[10] = getExtendItem(item, "CAMERA_BOARD_PLATFORM", "");
        camProps[11] = getExtendItem(item, "CAMERA_PRODUCT_MODEL", "");
        camProps[12] = getExtendItem(item, "CAMERA_INCREMENTAL_VERSION", "");

        return camProps;
    }

    /**
     * get specific camera extra info from json
     *
     * @param cam          camera info
     * @param infoItem     info item
     * @param defaultValue default value
     * @return the item value, or the default value if it is empty
     */
    public static String getExtendItem(CameraInfoItem cam, String infoItem, String defaultValue) {
        // The value replaces the default only when it is non-empty; for example, an absent or
        // empty CAMERA_CAPABILITY yields "1", while "2" yields "2".
        String itemInfo = cam.getExtendInfos().get(infoItem);
        if (CameraUtils.isEmptyString(itemInfo)) {
            DmsdpLog.logInfo(TAG, infoItem + " is empty, ignoring.");
        } else {
            defaultValue = itemInfo;
        }
        return defaultValue;
    }

    /**
     * verify the deviceId and serviceId
     *
     * @param deviceId device id
     * @param serviceId service id
     * @return false if any String exceeds max len or is empty, else true
     */
    public static boolean validDeviceServiceId(String deviceId, String serviceId) {
        if (CameraUtils.isAnyStringEmpty(deviceId, serviceId)) {
            DmsdpLog.logInfo(TAG, "The deviceId or the serviceId is null");
            return false;
        }

        // Bounds are inclusive: a 128-character device id passes and 129 fails; the service id
        // allows up to 64.
        final int deviceIdMaxBound = 128;
        final int serviceIdMaxBound = 64;
        if (deviceId.length() > deviceIdMaxBound || serviceId.length() > serviceIdMaxBound) {
            DmsdpLog.logInfo(TAG, "The deviceId or the serviceId length extends the max range");
            return false;
        }

        return true;
    }

    /**
     * Invalid when null, empty, or holding none of the four recognised formats; for example, a
     * list containing only JPEG is valid.
     */
    private static boolean isInvalidColorFormat(List<CameraFrameType> format) {
        return format == null ||
                format.isEmpty() ||
                (!format.contains(CameraFrameType.NV21) && !format.contains(CameraFrameType.RGB565)
                        && !format.contains(CameraFrameType.YUV420P) && !format.contains(CameraFrameType.JPEG));
    }

    /**
     * A frame ability with formats takes priority: its list is used as is and then adjusted by the
     * CAMERA_COLOR_FORMAT extend item. Otherwise a stream ability alone yields only NV21, and with
     * neither ability the result is null.
     */
    public static List<CameraFrameType> getSupportColorFormat(CameraInfoItem camInfo) {
        List<CameraFrameType> support = null;
        if (camInfo.getFrameAbility() != null && !camInfo.getFrameAbility().getSupportFormats().isEmpty()) {
            support = camInfo.getFrameAbility().getSupportFormats();
            String setFormatInfo = getExtendItem(camInfo, "CAMERA_COLOR_FORMAT", "");
            // JPEG and YUV420P are added only when a color format item is configured; with no
            // item, the frame ability list is returned unchanged.
            if (!setFormatInfo.isEmpty()) {
                // "!NV21" in the configured color format excludes NV21
                if (setFormatInfo.contains("!NV21")) {
                    support.remove(CameraFrameType.NV21);
                }
                // JPEG is added whenever the frame ability lists any JPEG size, whatever the
                // configured string says.
                if (!camInfo.getFrameAbility().getSupportJpegSizes().isEmpty()) {
                    support.add(CameraFrameType.JPEG);
                }
                // YUV420P is added when YUV420 sizes exist or the configured string names it; for
                // example, "!NV21,YUV420P" removes NV21 and adds YUV420P.
                if (!camInfo.getFrameAbility().getSupportYUV420Sizes().isEmpty() || setFormatInfo.contains("YUV420P")) {
                    support.add(CameraFrameType.YUV420P);
                }
            }
        } else if (camInfo.getStreamAbility() != null) {
            support = new ArrayList<>();
            support.add(CameraFrameType.NV21);
        }
        return support;
    }

    /**
     * collect the local jpeg limits and pack them with the current jpeg size
     *
     * @param cameraId    camera id
     * @param jpegMaxWidth  current jpeg width
     * @param jpegMaxHeight current jpeg height
     * @return parameters byte array
     */
    public static byte[] updateAndGetLocalJpegParameters(String cameraId, int jpegMaxWidth, int jpegMaxHeight) {
        DmsdpLog.logDebug(TAG, "updateAndGetLocalJpegParameters");
        // The camera system service is looked up by name; a null or non-CameraManager result gives
        // an empty array.
        Object service = DmsdpUtils.getContext().getSystemService(CAMERA_TAG);
        if (service == null) {
            DmsdpLog.logError(TAG, "get camera service failed.");
            return new byte[0];
        }

        if (service instanceof CameraManager) {
            CameraManager cameraManager = (CameraManager) service;
            CameraCharacteristics cameraCharacteristics = null;
            try {
                // A CameraAccessException only logs and leaves the characteristics null, which
                // leads to the empty-array branch below.
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            } catch (CameraAccessException e) {
                DmsdpLog.logError(TAG, "get camera characteristics failed.");
            }

            if (cameraCharacteristics != null) {
                StreamConfigurationMap configurationMap = getMetadata(
                        cameraCharacteristics,
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The largest-area JPEG output size becomes the shared maximum width and height,
                // overwriting the defaults for later calls as well.
                Size[] jpegSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                Size jpegResolution = getMaxJpegResolution(jpegSizes);
                sJpegMaxWidth = jpegResolution.getWidth();
                sJpegMaxHeight = jpegResolution.getHeight();
                // The buffer limit is replaced only when the key reads non-null, so a failed read
                // keeps the previous value.
                Integer jpegMaxSize = getMetadata(cameraCharacteristics, CameraCharacteristicsEx.ANDROID_JPEG_MAX_SIZE);
                if (jpegMaxSize != null) {
                    sJpegMaxSize = jpegMaxSize;
                }
                DmsdpLog.logInfo(TAG, "jpegMaxResolution: (" + sJpegMaxWidth + "," + sJpegMaxHeight + ")" +
                        ", maxJpexBufferSize: " + sJpegMaxSize);
                // All values are stored as strings. For example, a 1920x1080 request on a camera
                // whose largest JPEG is 4000x3000 gives jpeg_cur_width "1920" and jpeg_max_width
                // "4000".
                JSONObject cameraParametersJson = new JSONObject();
                try {
                    cameraParametersJson.put("jpeg_cur_width", String.valueOf(jpegMaxWidth));
                    cameraParametersJson.put("jpeg_cur_height", String.valueOf(jpegMaxHeight));
                    cameraParametersJson.put("jpeg_max_width", String.valueOf(sJpegMaxWidth));
                    cameraParametersJson.put("jpeg_max_height", String.valueOf(sJpegMaxHeight));
                    cameraParametersJson.put("jpeg_max_size", String.valueOf(sJpegMaxSize));
                    cameraParametersJson.put("jpeg_min_size", String.valueOf(sJpegMinSize));
                    // Returns the JSON text encoded as UTF-8 bytes.
                    return cameraParametersJson.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, "pack camera parameter json failed. ex: " + e.getLocalizedMessage());
                    return new byte[0];
                }
            } else {
                DmsdpLog.logError(TAG, "character is null.");
                return new byte[0];
            }
        } else {
            DmsdpLog.logError(TAG, "ClassCastException");
            return new byte[0];
        }
    }

    /**
     * Reads the back camera ("0"). Any failure, including an absent key, leaves the buffer
     * untouched.
     */
    private static void initLocalVendorMetadata() {
        Object service = DmsdpUtils.getContext().getSystemService(CAMERA_TAG);
        if (service == null) {
            DmsdpLog.logError(TAG, "get camera service failed.");
            return;
        }

        if (service instanceof CameraManager) {
            CameraManager cameraManager = (CameraManager) service;
            CameraCharacteristics cameraCharacteristics = null;
            try {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(CAMERA_ID_BACK);
            } catch (CameraAccessException e) {
                DmsdpLog.logError(TAG, "get camera characteristics failed.");
            }
            if (cameraCharacteristics != null) {
                // The vendor key is read through getMetadata, so an unsupported key gives null
                // rather than an exception.
                byte[] vendorBuffer = getMetadata(cameraCharacteristics,
                        CameraCharacteristicsEx.HUAWEI_CAMERA_TRANSFER_VENDOR);
                // Only a non-null read replaces the volatile reference, so later getMetaBuffers
                // calls see the new array.
                if (vendorBuffer != null) {
                    sLocalHuaweiMetaBuffer = vendorBuffer;
                }
            }
        } else {
            DmsdpLog.logError(TAG, "ClassCastException");
        }
    }

    /**
     * Null characteristics, or a key rejected with IllegalArgumentException, both give null, so
     * callers only test for null. Because the method is static synchronized, every characteristic
     * read here shares the class lock.
     */
    private static synchronized <T> T getMetadata(CameraCharacteristics characteristics,
                                                  CameraCharacteristics.Key<T> key) {
        T tValue = null;
        if (characteristics != null) {
            try {
                tValue = characteristics.get(key);
            } catch (IllegalArgumentException e) {
                DmsdpLog.logError(TAG, "not find tag from camera characteristics for key : " + key + ", return null");
            }
        }
        return tValue;
    }

    /**
     * Sorts the caller's array in place by area, largest first, and returns the first entry. For
     * example, [1920x1080, 4000x3000, 3264x2448] gives 4000x3000 (12,000,000 pixels); equal areas
     * keep their input order.
     */
    private static Size getMaxJpegResolution(Size[] sizes) {
        if (sizes.length == 0) {
            DmsdpLog.logError(TAG, "supported jpeg resolution list is empty.");
            // An empty list falls back to 7296x5472, matching the field defaults.
            return new Size(7296, 5472);
        }

        Arrays.sort(sizes, (s1, s2) -> {
            if (s1.getWidth() * s1.getHeight() < s2.getWidth() * s2.getHeight()) {
                return 1;
            } else if (s1.getWidth() * s1.getHeight() > s2.getWidth() * s2.getHeight()) {
                return -1;
            } else {
                return 0;
            }
        });
        return sizes[0];
    }
}
