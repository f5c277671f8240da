package com.huawei.dmsdp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.AndroidRuntimeException;

import com.huawei.android.net.wifi.WifiManagerCommonEx;
import com.huawei.android.os.BuildEx;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.security.PermissionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Util class for DMSDP instance data.
 * 
 */
public final class DmsdpUtils extends CommonUtil {
	protected static final String TAG = "UtilProxy";
	/**
	 * Caches the first probe result, including false, for the life of the process.
	 */
	private static volatile Boolean dataBusAvailable = null;
	private static String dmsdpPackageName = "com.huawei.dmsdp";
	private static String deviceId = null;
	private static final Pattern digitsPattern = Pattern.compile("[0-9]*");
	private static Handler handler;

	/**
	 * Checks whether any of the first three strings is null or empty.
	 *
	 * @param vars String
	 * @return boolean
	 */
	public static boolean anyEmpty(String... vars) {
		// Callers must pass at least three strings; entries past index 2 are ignored.
		for (int i = 0; i < 3; i++) {
			String each = vars[i];
			if (each == null || each.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given camera id is a number of at least 1000.
	 * 
	 * @param interfaceName
	 *            String
	 * @return boolean
	 */

	public static boolean getNetworkInterfaceByName(String interfaceName) {
		int id = -1;
		try {
			// Non-numeric or int-overflowing input returns false; "999" gives false and "1000"
			// gives true.
			id = Integer.parseInt(interfaceName);
		} catch (NumberFormatException ne) {
			DmsdpLog.logError(TAG, "Camera id not valid, id: " + interfaceName);
			return false;
		}
		return id >= 1000;
	}

	/**
	 * Check string is numeric or not.
	 *
	 * @param str String
	 * @return Boolean
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		// Only ASCII digits match, so "-1" and "1.5" are false; the empty string is rejected above
		// because the pattern would accept it.
		return digitsPattern.matcher(str).matches();
	}

	/**
	 * Get DMSDP package name, if error, return default package name.
	 *
	 * @return DMSDP package string
	 */
	public static synchronized final String getDmsdpPackageName() {
		Context appContext = getContext();
		if (appContext == null) {
			return dmsdpPackageName;
		}
		try {
			PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			dmsdpPackageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			DmsdpLog.logError(TAG, "Get Dmsdp package info failed");
		}
		return dmsdpPackageName;
	}

	/**
	 * Setter for Handler.
	 * 
	 * @param setHandler
	 *            Handler
	 */
	public static void setHandler(Handler setHandler) {
		handler = setHandler;
	}

	/**
	 * Getter for Handler.
	 * 
	 * @return Handler
	 */
	public static Handler getHandler() {
		return handler;
	}

	/**
	 * Function for check Normal Permission.
	 *
	 * @return boolean
	 */

	public static boolean checkNormalPermission() {
		// Returns the binder caller's uid only inside a binder call; otherwise it is this
		// process's own uid.
		int callingUid = Binder.getCallingUid();
		// getAppContext must be non-null here; this method does not check it.
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			// A caller whose uid has no name is refused with false here, whereas the check methods
			// below throw SecurityException.
			return false;
		}
		DmsdpLog.logDebug(TAG, "check Normal Permission " + appName);
		return PermissionManager.isTrustedApp(appName);
	}

	/**
	 * Function for check Special Permission.
	 *
	 * @return boolean
	 */
	public static boolean checkSpecialPermission() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			return false;
		}
		DmsdpLog.logDebug(TAG, "check Normal Permission " + appName);
		return PermissionManager.isTrustedCaller(appName);
	}

	/**
	 * Function for check check virtual sensor Permission.
	 *
	 */
	public static void checkVirtualSensorPermission() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		DmsdpLog.logDebug(TAG, "check virtual sensor permission " + appName);
		PermissionManager.checkVirtualSensorPermission(appName);
	}

	/**
	 * Function for check virtual vibrator Permission.
	 */
	public static void checkVirtualVibratorPermission() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		DmsdpLog.logDebug(TAG, "check virtual vibrator permission " + appName);
		PermissionManager.checkVirtualVibratorPermission(appName);
	}

	/**
	 * Function for check Security Permission.
	 *
	 */
	public static void checkPermission() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		DmsdpLog.logDebug(TAG, "checkPermission " + appName);
		PermissionManager.checkBasePermission(appName);
	}

	/**
	 * Function for check Security Permission by serviceType.
	 *
	 */
	public static void checkPermissionByServiceType(int serviceType) {
		DmsdpLog.logDebug(TAG, "in checkPermission by serviceType");
		int callingUid = Binder.getCallingUid();
		DmsdpLog.logInfo(TAG, "checkPermission uid：" + callingUid);
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get appName");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		DmsdpLog.logDebug(TAG, "checkPermission by serviceType " + appName);
		PermissionManager.checkPermission(appName, serviceType);
	}

	/**
	 * Function for check Distributed Permission.
	 *
	 */
	public static void checkDistributedPermission() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		DmsdpLog.logDebug(TAG, "checkPermission " + appName);
		PermissionManager.checkAccessPermission(appName);
	}

	/**
	 * Function for get calling app name.
	 *
	 * @return string
	 */
	public static String getCallingAppName() {
		int callingUid = Binder.getCallingUid();
		String appName = getContext().getPackageManager().getNameForUid(callingUid);
		if (appName == null) {
			DmsdpLog.logError(TAG, "Fail to get app name");
			throw new SecurityException("NO appName ACCESS DMSDP");
		}
		return appName;
	}

	/**
	 * Function for get device UDID.
	 * 
	 * @return returnUDID String
	 */
	public static String getDeviceUdid() {
		// Lookup order: UDID, then Harmony UDID, then hashed serial, then an eight-character
		// random string.
		String returnUDID = BuildEx.getUDID();
		if (returnUDID != null) {
			DmsdpLog.logInfo(TAG, "device is UDID!");
			return returnUDID;
		}
		try {
			returnUDID = BuildEx.getHarmonyUDID();
			if (returnUDID != null) {
				DmsdpLog.logInfo(TAG, "device is HarmonyUDID!");
				return returnUDID;
			}
		} catch (AndroidRuntimeException e) {
			DmsdpLog.logError(TAG, "can't read UDID");
		} catch (SecurityException e) {
			DmsdpLog.logError(TAG, "have no access to UDID");
		}
		returnUDID = shortSha256(getSerialOrEmpty());
		if (!returnUDID.isEmpty()) {
			DmsdpLog.logInfo(TAG, "device is getHashIdString!");
			return returnUDID;
		}
		// The random fallback differs on every call, so a caller needing a stable id must keep the
		// value.
		returnUDID = randomAlphanumeric(8);
		return returnUDID;
	}

	/**
	 * Function for get car device UDID.
	 *
	 * @return returnUDID String
	 */
	public static String getCarDeviceUdid() {
		// Unlike getDeviceUdid, there is no Harmony UDID step.
		String returnUDID = BuildEx.getUDID();

		if (returnUDID != null) {
			DmsdpLog.logInfo(TAG, "car device is UDID!");
			return returnUDID;
		}
		returnUDID = shortSha256(getSerialOrEmpty());
		if (!returnUDID.isEmpty()) {
			DmsdpLog.logInfo(TAG, "car device is getHashIdString!");
			return returnUDID;
		}
		returnUDID = randomAlphanumeric(8);
		return returnUDID;
	}

	/**
	 * Function for get local device Id.
	 * 
	 * @return String
	 */
	public static String getDeviceId() {
		return deviceId;
	}

	/**
	 * Function for set local device Id.
	 * 
	 * @param deviceId local device id, ignored if null
	 */
	public static void setDeviceId(String deviceId) {
		// Null is ignored, so a previously set id is kept.
		if (deviceId == null) {
			DmsdpLog.logError(TAG, "input deviceId is null.");
			return;
		}
		DmsdpUtils.deviceId = deviceId;
	}

	/**
	 * Check whether RSDB is supported.
	 *
	 * @return true if support rsdb, false otherwise
	 */
	public static boolean isRsdbSupported() {
		return WifiManagerCommonEx.isRSDBSupported();
	}

	/**
	 * Builds a JSON string from device attributes.
	 *
	 * @param deviceModel Device model name.
	 * @param deviceId    Device ID.
	 * @return JSON string
	 */
	public static String buildDeviceInfoJson(String deviceModel, String deviceId) {
		com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
		jsonObject.putIfAbsent("displayName", deviceModel);
		jsonObject.putIfAbsent("deviceID", deviceId);
		// appUid is fixed at 10000 whatever the arguments.
		jsonObject.putIfAbsent("appUid", 10000);
		return jsonObject.toJSONString();
	}

	/**
	 * Check whether the DataBus service is available.
	 *
	 * @return true if DataBus service is running, false otherwise
	 */
	public static boolean isDataBusServiceAvailable() {
		if (dataBusAvailable != null) {
			return dataBusAvailable;
		}
		Object binder = null;
		try {
			// ServiceManager is reached by reflection; checkService returns null immediately when
			// the service is not registered.
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method method = serviceManager.getDeclaredMethod("checkService", String.class);
			binder = method.invoke(null, "DdmpDataBusService");
		} catch (IllegalArgumentException e) {
			DmsdpLog.logError(TAG, "IllegalArgumentException");
		} catch (NoSuchMethodException e) {
			DmsdpLog.logError(TAG, "NoSuchMethodException");
		} catch (IllegalAccessException e) {
			DmsdpLog.logError(TAG, "IllegalAccessException");
		} catch (InvocationTargetException e) {
			DmsdpLog.logError(TAG, "InvocationTargetException");
		} catch (SecurityException e) {
			DmsdpLog.logError(TAG, "SecurityException");
		} catch (ClassNotFoundException e) {
			DmsdpLog.logError(TAG, "ClassNotFoundException");
		}
		// Any failure above leaves binder null, which is cached as unavailable. Concurrent first
		// calls may each probe and write the result.
		if (binder == null || !(binder instanceof IBinder)) {
			dataBusAvailable = Boolean.FALSE;
		} else {
			dataBusAvailable = Boolean.TRUE;
		}
		return dataBusAvailable;
	}

	/**
	 * Get DMSDP support protocol version.
	 *
	 * @return Supported protocol version number.
	 */
	public static int getProtocolVersion() {
		// A constant; it does not depend on the device or peer.
		return 3;
	}

	/**
	 * Get service index.
	 *
	 * @param serviceType service type
	 * @return service index
	 */
	public static int toServiceIndex(int serviceType) {
		// Single-bit types map to indices: 1<<0 to 1<<9 give 1 to 10, 1<<17 gives 12, 1<<18 gives
		// 13, 1<<19 gives 20, 1<<20 gives 21.
		switch (serviceType) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 4:
			return 3;
		case 8:
			return 4;
		case 16:
			return 5;
		case 32:
			return 6;
		case 64:
			return 7;
		case 128:
			return 8;
		case 256:
			return 9;
		case 512:
			return 10;
		case 131072:
			return 12;
		case 262144:
			return 13;
		case 524288:
			return 20;
		case 1048576:
			return 21;
		// Unlisted values, including combined bits such as 3, give 0.
		default:
			return 0;
		}
	}
}
