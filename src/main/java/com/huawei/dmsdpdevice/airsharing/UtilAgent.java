package com.huawei.dmsdpdevice.airsharing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.PowerManager;
import android.os.Process;
import android.text.format.Formatter;
import android.util.AndroidRuntimeException;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.FrameCameraAbility;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.session.jni.JniTools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CommonUtil Agent
 */
public final class UtilAgent extends CommonUtil {
    /**
     * Only key presence is checked; the mapped value is never read. The double-brace initializer
     * makes an anonymous HashMap subclass.
     */
    private static final HashMap<String, Integer> PACKAGE_WHITELIST = new HashMap<String, Integer>() {
        {
            put("com.huawei.ohos.tvplayer", 0);
        }
    };

    /**
     * getPackagesByBusinessId returns this map itself, so callers see later additions and can
     * change the map.
     */
    private static final HashMap<Integer, ArrayList<String>> PACKAGES_BY_BUSINESS_ID = new HashMap<>();

    private static String dmsdpPackageName = "com.huawei.dmsdp";
    private static boolean featureEnabled = false;
    private static volatile boolean serviceBound = false;

    /**
     * filter Frame Resolutions
     *
     * @param ability ability
     */
    public static void filterFrameResolutions(List<CameraInfoItem> ability) {
        for (CameraInfoItem cameraItem : ability) {
            FrameCameraAbility frameCameraAbility = cameraItem.getFrameAbility();
            if (frameCameraAbility == null) {
                continue;
            }
            DmsdpLog.logInfo("UtilAgent", "filter frame resolution");
            // Sizes are collected first and removed after the loop, so the list being iterated is
            // not changed during iteration. A nonzero result from isSupportYUVResolutionCodec
            // means the size is unsupported.
            List<CameraAbility.Size> removeSizes = new ArrayList<>(0);
            try {
                for (CameraAbility.Size size : frameCameraAbility.getSupportSizes()) {
                    if (JniTools.isSupportYUVResolutionCodec(size.getWidth(), size.getHeight()) != 0) {
                        DmsdpLog.logInfo("UtilAgent", "frame size no support, remove it, width: " + size.getWidth()
                            + ", height: " + size.getHeight());
                        removeSizes.add(size);
                    }
                }
                frameCameraAbility.getSupportSizes().removeAll(removeSizes);
            } catch (ClassCastException e) {
                DmsdpLog.logError("UtilAgent", "filter Resolution failed for ClassCastException");
            }
        }
    }

    /**
     * get DeviceID
     *
     * @return UDID
     */
    public static String getDeviceId() {
        try {
            // Lookup order: UDID, then Harmony UDID, then a short SHA-256 of the serial, then 8
            // random alphanumeric characters. The last fallback can differ on each call.
            // Exceptions from the UDID lookups fall through to the serial step.
            String vendorDeviceId = DeviceFoldHelper.getUdid();
            if (vendorDeviceId != null) {
                DmsdpLog.logInfo("UtilAgent", "device is UDID!");
                return vendorDeviceId;
            }
            vendorDeviceId = DeviceFoldHelper.getHarmonyUdid();
            if (vendorDeviceId != null) {
                DmsdpLog.logInfo("UtilAgent", "device is HarmonyUDID!");
                return vendorDeviceId;
            }
        } catch (AndroidRuntimeException e) {
            DmsdpLog.logError("UtilAgent", "can't read UDID");
        } catch (SecurityException e) {
            DmsdpLog.logError("UtilAgent", "have no access to UDID");
        }
        String idStr = shortSha256(getSerialOrEmpty());
        if (!idStr.isEmpty()) {
            DmsdpLog.logInfo("UtilAgent", "device is getHashIdString!");
            return idStr;
        }
        return randomAlphanumeric(8); // 8:device id len
    }

    /**
     * check isScreenOn
     *
     * @param context context
     * @return isScreenOn
     */
    public static boolean isDeviceScreenOn(Context context) {
        // "power" is the PowerManager service name. A null or unexpected service object gives
        // false.
        Object powerService = context.getSystemService("power");
        if (powerService instanceof PowerManager) {
            return ((PowerManager)powerService).isScreenOn();
        }
        return false;
    }

    /**
     * get Current DmsdpPackageName
     *
     * @return mDmsdpPackageName
     */
    public static synchronized String getDmsdpPackageName() {
        Context context = CommonUtil.getContext();
        // Without a context, or when the lookup fails, the last stored name is returned. Initially
        // that is the default set above.
        if (context == null) {
            return dmsdpPackageName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String appName = context.getPackageName();
            dmsdpPackageName = packageManager.getPackageInfo(appName, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            DmsdpLog.logError("UtilAgent", "Get Dmsdp package info failed");
        }
        return dmsdpPackageName;
    }

    /**
     * check Permission of the calling application
     */
    public static void checkCallerPermission() {
        int uId = Binder.getCallingUid();
        // System or privileged uids pass without any package lookup.
        if (uId == Process.SYSTEM_UID || isPrivilegedUid(uId)) {
            return; // root/system uId is allowed
        }
        PackageManager packageManger = getContext().getPackageManager();
        String name = packageManger.getNameForUid(Binder.getCallingUid());
        // A uid with no name is rejected with SecurityException rather than allowed.
        if (name == null) {
            DmsdpLog.logError("UtilAgent", "Fail to get app name");
            throw new SecurityException("NO appName ACCESS DMSDP");
        }
        DmsdpLog.logDebug("UtilAgent", "checkPermission " + name);
        // Whitelisted packages are accepted before the fixed list below. Names containing ":" are
        // shared-uid names as returned by getNameForUid.
        if (PACKAGE_WHITELIST.get(name) != null) {
            return; // whitelisted package
        }
        boolean result = false;
        if ("android.uid.dmsdpdevice:5512".equals(name) || "com.huawei.dmsdp".equals(name)
            || "android.uid.dsoftbus:5525".equals(name) || "com.huawei.hicardevice".equals(name)
            || "android.uid.system:1000".equals(name) || "com.huawei.hicar".equals(name)
            || "android.com.hwmsdpdevicetest".equals(name) || "com.hisilicon.miracast".equals(name)
            || "com.huawei.associateassistant".equals(name) || "com.huawei.watch.camera".equals(name)
            || "com.huawei.homevision.deviceinteract".equals(name) || "com.huawei.ohos.cardsde".equals(name)) {
            result = true;
        }
        // Any name that is not matched ends in SecurityException; this method never returns a
        // failure value.
        if (!result) {
            DmsdpLog.logError("UtilAgent", "checkPermission, unknown application");
            throw new SecurityException("NO PERMISSION ACCESS DMSDP");
        }
    }

    /**
     * check Permission of the peer
     *
     * @param pId pId
     * @return <code>true</code>  pId is supported to use Dmsdp api.
     * <code>false</code>  pId is not supported to use Dmsdp api.
     */
    public static boolean checkPeerPermission(int pId) {
        DmsdpLog.logDebug("UtilAgent", "checkPeerPermission " + pId);
        // Uses the same uid rule as checkCallerPermission, with no package lookup.
        if (pId == Process.SYSTEM_UID || isPrivilegedUid(pId)) {
            return true; // root/system uId is allowed
        }
        return false;
    }

    /**
     * Sends the given string as device data to the remote device.
     *
     * @param getNetworkKey data to send
     */
    public static void getNetworkInterfaceByName(String getNetworkKey) {
        // Null or empty input is logged and ignored. The string is sent as UTF-8 bytes to the
        // current remote device, and the result is only logged.
        if (getNetworkKey == null || getNetworkKey.isEmpty()) {
            DmsdpLog.logError("UtilAgent", "sendDeviceData error, deviceData can not be null");
            return;
        }
        try {
            byte[] deviceData = getNetworkKey.getBytes("UTF-8");
            if (deviceData.length == 0) {
                DmsdpLog.logError("UtilAgent", "the data length is 0");
                return;
            }
            SessionManagerAgent getInstance = SessionManagerAgent.getInstance();
            DmsdpLog.logInfo("UtilAgent", "sendDeviceData finished , result = "
                + getInstance.sendDeviceData(1, RemoteDeviceUtil.getRemoteDeviceId(), 16, deviceData));
        } catch (UnsupportedEncodingException exception) {
            DmsdpLog.logError("UtilAgent", "UnsupportedEncodingException UTF-8");
        }
    }

    /**
     * get if the feature flag is enabled
     *
     * @return featureEnabled
     */
    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public static void setFeatureEnabled(boolean isEnabled) {
        featureEnabled = isEnabled;
    }

    /**
     * add Packages For Business
     *
     * @param businessId  businessId
     * @param packageName packageName
     */
    public static void addPackageForBusiness(int businessId, String packageName) {
        ArrayList<String> _packages = PACKAGES_BY_BUSINESS_ID.get(businessId);
        // The list is created on first use for a business id. Duplicate package names are appended
        // again, not merged.
        if (_packages == null) {
            _packages = new ArrayList<>();
        }
        _packages.add(packageName);
        PACKAGES_BY_BUSINESS_ID.put(businessId, _packages);
    }

    /**
     * get Packages ByBusinessId
     *
     * @return PACKAGES_BY_BUSINESS_ID
     */
    public static HashMap<Integer, ArrayList<String>> getPackagesByBusinessId() {
        return PACKAGES_BY_BUSINESS_ID;
    }

    /**
     * check if tv player is support
     *
     * @return always false
     */
    public static boolean isTvPlayerSupported() {
        // the local device is read but its value is not used
        int capability = LocalInfoCollector.Holder.getInstance().localDevice.capability;
        return false;
    }

    /**
     * check isCameraSharingAllowed
     *
     * @return true
     */
    public static boolean isCameraSharingAllowed() {
        return true;
    }

    /**
     * check isLegacyModeEnabled
     *
     * @return false
     */
    public static boolean isLegacyModeEnabled() {
        return false;
    }

    /**
     * check isPrivacyModeEnabled
     *
     * @return false
     */
    public static boolean isPrivacyModeEnabled() {
        return false;
    }

    /**
     * check isMultiScreenEnabled
     *
     * @return false
     */
    public static boolean isMultiScreenEnabled() {
        return false;
    }
    /**
     * check isHdrEnabled
     *
     * @return false
     */
    public static boolean isHdrEnabled() {
        return false;
    }

    /**
     * check isLowPowerEnabled
     *
     * @return false
     */
    public static boolean isLowPowerEnabled() {
        return false;
    }

    /**
     * check whether a uid is root
     *
     * @param uid uid
     * @return true for the root uid
     */
    public static boolean isPrivilegedUid(int uid) {
        return uid == 0;
    }

    /**
     * Formats an IPv4 address held in an int, lowest byte first, as dotted text.
     *
     * @param ip address
     * @return dotted address
     */
    public static String intToIp(int ip) {
        return Formatter.formatIpAddress(ip);
    }

    /**
     * record whether a client is bound to the sink service
     *
     * @param isBound bound state
     */
    public static void setServiceBound(boolean isBound) {
        serviceBound = isBound;
    }

    /**
     * check whether the sink service is bound and running
     *
     * @return serviceBound
     */
    public static boolean isServiceRunning() {
        return serviceBound;
    }

    /**
     * make sure the local device info is collected
     */
    public static void prepareLocalDevice() {
        LocalInfoCollector.Holder.getInstance();
    }

    /**
     * check isLowLatencyDevice
     *
     * @return false
     */
    public static boolean isLowLatencyDevice() {
        return false;
    }

    /**
     * check isMicConfirmRequired
     *
     * @return false
     */
    public static boolean isMicConfirmRequired() {
        return false;
    }

    /**
     * check isDefaultRecordDisabled
     *
     * @return false
     */
    public static boolean isDefaultRecordDisabled() {
        return false;
    }

    /**
     * check isFocusCheckEnabled
     *
     * @return false
     */
    public static boolean isFocusCheckEnabled() {
        return false;
    }

    /**
     * check isSoundEffectDevice
     *
     * @return false
     */
    public static boolean isSoundEffectDevice() {
        return false;
    }

}
