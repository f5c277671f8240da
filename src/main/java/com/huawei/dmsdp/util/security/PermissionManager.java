/*
 * Decides whether the app behind the current binder call may use this service, either as a whole
 * or for the features requested in a bit mask, and refuses by throwing SecurityException or
 * returning false. A caller can qualify through three kinds of grant, tried in order:
 * LocalPermission.checkPermission, a signature check that accepts only a fixed set of package
 * names whose certificate SHA-256 matches a pinned value and which belong to the calling uid, and
 * per-permission grants held by the HmsPermissionBase assistant, which also require a platform
 * permission on the named package. The rate-limited entry points ask CallRateLimiter whether the
 * uid is locked before checking and report refusals afterwards, so repeated refusals lock the
 * caller out for a while. The two assistants are static state installed and released by the
 * synchronized create and destroy methods; the unsynchronized checks read a field once into a
 * local so a concurrent destroy cannot null it between the test and the use.
 */
package com.huawei.dmsdp.util.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.hms.HmsPermissionBase;
import com.huawei.dmsdp.util.security.hms.LocalAppRegistry;
import com.huawei.dmsdp.util.security.hms.ResultListener;
import com.huawei.dmsdp.util.security.hms.ServiceRegistration;
import com.huawei.dmsdp.util.permission.LocalPermission;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PermissionManager
 */
public final class PermissionManager {
    /**
     * Upper-case digits, so sha256Hex output compares equal to the upper-case pinned fingerprints
     * below; lower-case output would never match them.
     */
    private static final char[] HEX_DIGITS =
            {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };

    /**
     * Source of the per-permission grants used by checkDmsdpHmsPermission; null before
     * createDmsdpAssistant and after destroyDmsdpAssistant, and while null those checks return
     * false.
     */
    private static HmsPermissionBase dmsdpAssistant;

    /**
     * localAppHwKitAssistant
     */
    private static LocalAppRegistry localAppAssistant;

    /**
     * createDmsdpAssistant
     *
     * @param context context
     */
    public static synchronized void createDmsdpAssistant(Context context) {
        // A call replaces the field outright; release of a previous assistant happens only in
        // destroyDmsdpAssistant.
        DmsdpLog.logDebug("PermissionManager", "createDmsdpHwKitAssistant");
        dmsdpAssistant = new HmsPermissionBase();
        dmsdpAssistant.init(context, "com.huawei.dmsdpsdk", "com.huawei.dv.permission",
                "com.huawei.dv.permission.BASE");
    }

    /**
     * destroyDmsdpAssistant
     */
    public static synchronized void destroyDmsdpAssistant() {
        // Synchronized with the create method so releasing and nulling cannot interleave with a
        // new assistant being installed; a second call finds null and only logs.
        if (dmsdpAssistant != null) {
            DmsdpLog.logDebug("PermissionManager", "destoryDmsdpHwKitAssistant");
            dmsdpAssistant.release();
            dmsdpAssistant = null;
        } else {
            DmsdpLog.logDebug("PermissionManager", "destoryDmsdpHwKitAssistant null");
        }
    }

    /**
     * createLocalAppAssistant
     *
     * @param context context
     */
    public static synchronized void createLocalAppAssistant(Context context) {
        DmsdpLog.logDebug("PermissionManager", "createLocalAppHwKitAssistant");
        localAppAssistant = new LocalAppRegistry();
        localAppAssistant.init(context, "com.huawei.dmsdp.localapp", "com.huawei.dv.permission",
                "com.huawei.dv.permission.DEVICE_VIA_APP_ACCESS");
    }

    /**
     * destroyLocalAppAssistant
     */
    public static synchronized void destroyLocalAppAssistant() {
        if (localAppAssistant != null) {
            DmsdpLog.logDebug("PermissionManager", "destoryLocalAppHwKitAssistant");
            localAppAssistant.release();
            localAppAssistant = null;
        } else {
            DmsdpLog.logDebug("PermissionManager", "destoryLocalAppHwKitAssistant null");
        }
    }

    /**
     * registerLocalAppService
     *
     * @param packageName    packageName
     * @param localPrintName localPrintName
     * @param className      className
     * @param callback       callback
     * @param listener       listener
     */
    public static void registerLocalAppService(String packageName, String localPrintName, String className,
                                               IDeviceCallback callback, ResultListener listener) {
        // The local copy matters because this method is not synchronized: a concurrent
        // destroyLocalAppAssistant could otherwise null the field between the check and register.
        LocalAppRegistry assistant = localAppAssistant;
        if (assistant == null || localPrintName == null) {
            DmsdpLog.logDebug("PermissionManager", "registerLocalAppService is null");
            return;
        }
        try {
            DmsdpLog.logDebug("PermissionManager", "registerLocalAppService:" + localPrintName);
            // localPrintName is split on '=': "name=alias" registers under the alias, anything
            // without '=' under the whole string. E.g. "cam=Front" gives "Front", "cam" gives
            // "cam", "a=b=c" gives "b", and "a=" gives "a" because split drops trailing empty
            // parts.
            String[] nameParts = localPrintName.split("=");
            String serviceName = nameParts[0];
            String serviceAlias = serviceName;
            if (nameParts.length > 1) {
                serviceAlias = nameParts[1];
            }
            ServiceRegistration assistantService = new ServiceRegistration(
                    packageName, serviceAlias, className, "com.huawei.dmsdp.localapp");

            // A RemoteException is only logged; the method returns normally either way and reports
            // nothing to its caller.
            assistant.register(assistantService, callback, listener);
        } catch (RemoteException e) {
            DmsdpLog.logDebug("PermissionManager", "registerLocalAppService, RemoteException");
        }
    }

    /**
     * unRegisterLocalAppService
     */
    public static void unregisterLocalAppService() {
        LocalAppRegistry assistant = localAppAssistant;
        if (assistant == null) {
            DmsdpLog.logDebug("PermissionManager", "unRegisterLocalAppService is null");
            return;
        }
        try {
            DmsdpLog.logDebug("PermissionManager", "unRegisterLocalAppService");
            // Same pattern as registration: the field is read once and a remote failure is only
            // logged.
            assistant.unregister();
        } catch (RemoteException e) {
            DmsdpLog.logError("PermissionManager", "unRegisterLocalAppService, RemoteException");
        }
    }

    /**
     * unRegisterLocalAppAllService
     */
    public static void unregisterLocalAppAllServices() {
        LocalAppRegistry assistant = localAppAssistant;
        if (assistant == null) {
            DmsdpLog.logDebug("PermissionManager", "unRegisterLocalAppAllService is null");
            return;
        }
        try {
            DmsdpLog.logDebug("PermissionManager", "unRegisterLocalAppAllService");
            assistant.unregisterAll();
        } catch (RemoteException e) {
            DmsdpLog.logDebug("PermissionManager", "unRegisterLocalAppAllService, RemoteException");
        }
    }

    /**
     * handlePermission HMS
     *
     * @param appName appName
     * @param permStr permStr
     * @return boolean
     */
    private static boolean checkDmsdpHmsPermission(String appName, String permStr) {
        // Two gates must both pass, and they test different things: the platform permission is
        // checked on the package named by appName, while permStr is checked against the real
        // calling uid in the assistant.
        DmsdpLog.logDebug("PermissionManager", "checkDmsdpInterfaceHMSPermission in");
        int result = DmsdpUtils.getContext().getPackageManager().checkPermission(
                "com.huawei.permission.DISTRIBUTED_VIRTUALDEVICE", appName);
        if (result != PackageManager.PERMISSION_GRANTED) {
            DmsdpLog.logError(
                    "PermissionManager", "ACCESS_DISTRIBUTED_ABILITY_GROUP PERMISSION DENIED");
            return false;
        }
        boolean hasPermission = false;
        int callerUid = Binder.getCallingUid();
        HmsPermissionBase assistant = dmsdpAssistant;
        if (assistant != null) {
            // With no assistant installed hasPermission stays false, so every check through this
            // method returns false.
            hasPermission = assistant.hasPermission(callerUid, permStr);
        }
        if (hasPermission) {
            DmsdpLog.logDebug("PermissionManager", "checkDmsdpInterfaceHMSPermission OK" + appName);
            return true;
        } else {
            DmsdpLog.logError(
                    "PermissionManager", "checkDmsdpInterfaceHMSPermission, unknown application " + appName);
            return false;
        }
    }

    /**
     * checkLocalAppPermission
     */
    public static void checkLocalAppPermission() {
        // Throws instead of returning; a missing assistant counts as no permission, and this check
        // does not consult CallRateLimiter.
        int callerUid = Binder.getCallingUid();
        LocalAppRegistry assistant = localAppAssistant;
        if (assistant != null && assistant.hasPermission(callerUid,
                "com.huawei.dv.permission.DEVICE_VIA_APP_ACCESS")) {
            return;
        }
        DmsdpLog.logError(
                "PermissionManager", "checkLocalAppPermission, unknown application " + callerUid);
        throw new SecurityException("NO PERMISSION ACCESS DMSDP LOCALAPP");
    }

    /**
     * isTrustedApp
     *
     * @param packageName packageName
     * @return boolean
     */
    public static boolean isTrustedApp(String packageName) {
        // A null name returns before the limiter is consulted, so it neither pays the lock delay
        // nor counts as a refusal.
        if (packageName == null) {
            DmsdpLog.logError("PermissionManager", "Fail to get app name");
            return false;
        }
        if (CallRateLimiter.getInstance().isCallerLocked()) {
            return false;
        }
        // The grants short-circuit: the signature hashing and assistant lookups run only when the
        // earlier grants fail.
        boolean isTrusted = LocalPermission.checkPermission(packageName)
                || isSignedTrustedApp(packageName)
                || checkDmsdpHmsPermission(packageName, "com.huawei.dv.permission.VIRTUALCAMERA");

        // Reported as error = !isTrusted, so a refused app moves one step toward the three-refusal
        // lock and a trusted one clears its record.
        CallRateLimiter.getInstance().recordCallResult(!isTrusted);
        return isTrusted;
    }

    /**
     * isTrustedCaller
     *
     * @param packageName packageName
     * @return boolean
     */
    public static boolean isTrustedCaller(String packageName) {
        if (packageName == null) {
            DmsdpLog.logError("PermissionManager", "Fail to get app name");
            return false;
        }
        // Unlike isTrustedApp there is no rate limiting and no assistant lookup: it accepts what
        // LocalPermission.checkSystemApp accepts for the argument -1, or a signed package of the
        // calling uid.
        if (LocalPermission.checkSystemApp(-1) || isSignedTrustedApp(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * checkVirtualSensorPermission
     *
     * @param packageName packageName
     */
    public static void checkVirtualSensorPermission(String packageName) {
        // No rate limiting and no signature path here: either LocalPermission grants the package
        // or the assistant grants the sensor permission; there is no null check on packageName in
        // this method.
        if (!LocalPermission.checkPermission(packageName)
                && !checkDmsdpHmsPermission(packageName, "com.huawei.dv.permission.VIRTUALSENSOR")) {
            throw new SecurityException("NO permission access virtual sensor");
        }
    }

    /**
     * checkVirtualVibratorPermission
     *
     * @param packageName packageName
     */
    public static void checkVirtualVibratorPermission(String packageName) {
        // Same two-way test as checkVirtualSensorPermission, with the vibrator permission.
        if (!LocalPermission.checkPermission(packageName)
                && !checkDmsdpHmsPermission(packageName, "com.huawei.dv.permission.VIRTUALVIBRATOR")) {
            throw new SecurityException("NO permission access virtual vibrator");
        }
    }

    /**
     * checkBasePermission
     *
     * @param appName appName
     */
    public static void checkBasePermission(String appName) {
        // Order matters: a null name is refused before the limiter so it is not counted, and a
        // locked uid is refused before any lookup, paying only the limiter's delay.
        if (appName == null) {
            DmsdpLog.logError("PermissionManager", "Fail to get app name");
            throw new SecurityException("NO appName ACCESS DMSDP");
        }
        if (CallRateLimiter.getInstance().isCallerLocked()) {
            throw new SecurityException("PERMISSION IS LOCKED");
        }
        // Any one of the three grants admits the caller; only when all fail is a refusal recorded
        // before throwing.
        if (!LocalPermission.checkPermission(appName) && !isSignedTrustedApp(appName)
                && !checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.BASE")) {
            CallRateLimiter.getInstance().recordCallResult(true);
            throw new SecurityException("NO PERMISSION ACCESS DMSDP");
        }
        CallRateLimiter.getInstance().recordCallResult(false);
    }

    /**
     * checkPermission
     *
     * @param appName    appName
     * @param serviceReq serviceReq
     */
    public static void checkPermission(String appName, int serviceReq) {
        DmsdpLog.logDebug("PermissionManager", "in checkPermission");
        if (appName == null) {
            DmsdpLog.logError("PermissionManager", "Fail to get appName");
            throw new SecurityException("NO appName ACCESS DMSDP");
        }
        if (CallRateLimiter.getInstance().isCallerLocked()) {
            throw new SecurityException(appName + " is locked");
        }
        // Local or signed callers skip every per-feature check, whatever bits serviceReq carries.
        if (LocalPermission.checkPermission(appName) || isSignedTrustedApp(appName)) {
            DmsdpLog.logDebug("PermissionManager", "ACCESS DMSDP PERMISSION");
            CallRateLimiter.getInstance().recordCallResult(false);
            return;
        }
        DmsdpLog.logDebug("PermissionManager", "in checkNativePermission");
        // serviceReq is a bit mask and each set feature bit needs its platform permission on the
        // named package; e.g. 0x03 needs both camera and audio recording, and 0x10 needs both fine
        // and coarse location. A missing platform permission throws without reporting to
        // CallRateLimiter.
        checkNatPermByServiceType(serviceReq, 0x01, "android.permission.CAMERA", appName);
        checkNatPermByServiceType(serviceReq, 0x02, "android.permission.RECORD_AUDIO", appName);
        checkNatPermByServiceType(serviceReq, 0x800, "android.permission.BODY_SENSORS", appName);
        checkNatPermByServiceType(serviceReq, 0x1000, "android.permission.VIBRATE", appName);
        checkNatPermByServiceType(serviceReq, 0x10, "android.permission.ACCESS_FINE_LOCATION", appName);
        checkNatPermByServiceType(serviceReq, 0x10, "android.permission.ACCESS_COARSE_LOCATION", appName);

        // The base permission is required for every request that gets this far, including
        // serviceReq 0.
        boolean hasPermission = checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.BASE");

        if (!hasPermission) {
            CallRateLimiter.getInstance().recordCallResult(true);
            DmsdpLog.logError("PermissionManager", "NO PERMISSION:com.huawei.dv.permission.BASE");
            throw new SecurityException("NO PERMISSION:com.huawei.dv.permission.BASE");
        }
        DmsdpLog.logDebug("PermissionManager", "in checkServicePermission");
        // Each set bit then needs its assistant permission; e.g. 0x801 needs the camera and sensor
        // permissions here after the camera and body-sensor checks above. Bits 0x04, 0x08 and
        // 0x2000 have no platform check above and are tested only here, and the first missing
        // permission records a refusal and throws.
        checkHmsPermByServiceType(serviceReq, 0x01, "com.huawei.dv.permission.VIRTUALCAMERA", appName);
        checkHmsPermByServiceType(serviceReq, 0x02, "com.huawei.dv.permission.VIRTUALMIC", appName);
        checkHmsPermByServiceType(serviceReq, 0x04, "com.huawei.dv.permission.VIRTUALSPEAKER", appName);
        checkHmsPermByServiceType(serviceReq, 0x08, "com.huawei.dv.permission.VIRTUALDISPLAY", appName);
        checkHmsPermByServiceType(serviceReq, 0x800, "com.huawei.dv.permission.VIRTUALSENSOR", appName);
        checkHmsPermByServiceType(serviceReq, 0x1000, "com.huawei.dv.permission.VIRTUALVIBRATOR", appName);
        checkHmsPermByServiceType(serviceReq, 0x2000, "com.huawei.dv.permission.NOTIFICATION", appName);
    }

    /**
     * (serviceReq & serviceType) == serviceType is true only when every bit of serviceType is set;
     * with the single-bit types passed in, that means the feature was requested. A refusal here is
     * reported to CallRateLimiter before throwing.
     */
    private static void checkHmsPermByServiceType(int serviceReq, int serviceType, String perm, String pkgName) {
        DmsdpLog.logDebug("PermissionManager", "in checkHmsPermByServiceType");
        if ((serviceReq & serviceType) == serviceType
                && !checkDmsdpHmsPermission(pkgName, perm)) {
            CallRateLimiter.getInstance().recordCallResult(true);
            DmsdpLog.logError("PermissionManager", "NO PERMISSION: " + perm);
            throw new SecurityException("NO PERMISSION: " + perm);
        }
    }

    /**
     * Same bit test as checkHmsPermByServiceType, but with a platform permission checked on the
     * named package, and a refusal throws without touching CallRateLimiter.
     */
    private static void checkNatPermByServiceType(int serviceReq, int serviceType, String perm, String pkgName) {
        DmsdpLog.logDebug("PermissionManager", "in checkNatPermByServiceType");
        if ((serviceReq & serviceType) == serviceType
                && !checkNatPerm(pkgName, perm)) {
            throw new SecurityException("no permission: " + perm);
        }
    }

    /**
     * Asks PackageManager about the named package, not the calling uid; isPackageOfCallingUid is
     * not consulted on this path.
     */
    private static boolean checkNatPerm(String pkgName, String perm) {
        DmsdpLog.logDebug("PermissionManager", "in checkNatPerm");
        int result = DmsdpUtils.getContext().getPackageManager().checkPermission(perm, pkgName);
        if (result != PackageManager.PERMISSION_GRANTED) {
            DmsdpLog.logError("PermissionManager", "no native permission: " + perm);
            return false;
        }
        return true;
    }

    /**
     * checkAccessPermission
     *
     * @param appName appName
     */
    public static void checkAccessPermission(String appName) {
        if (appName == null) {
            DmsdpLog.logError("PermissionManager", "Fail to get app name");
            throw new SecurityException("NO appName ACCESS DMSDP");
        }
        if (CallRateLimiter.getInstance().isCallerLocked()) {
            throw new SecurityException("PERMISSION IS LOCKED");
        }
        boolean ismatch = LocalPermission.checkPermission(appName)
                || isSignedTrustedApp(appName);
        // isSensorAccess is computed before it is combined, so these assistant lookups run even
        // when ismatch is already true; among themselves they stop at the first grant.
        boolean isSensorAccess = checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.VIRTUALCAMERA")
                || checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.VIRTUALSENSOR")
                || checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.VIRTUALVIBRATOR");
        // Any one of local, signed, base, camera, sensor or vibrator grant is enough for general
        // access.
        boolean isAppBaseServiceAccess = ismatch
                || checkDmsdpHmsPermission(appName, "com.huawei.dv.permission.BASE")
                || isSensorAccess;
        if (!isAppBaseServiceAccess) {
            CallRateLimiter.getInstance().recordCallResult(true);
            throw new SecurityException("NO PERMISSION ACCESS DMSDP");
        }
        CallRateLimiter.getInstance().recordCallResult(false);
    }

    /**
     * Only its one fixed package name can pass: the installed signatures are joined, hashed with
     * SHA-256 and compared with the pinned upper-case hex value. Any other name, a null argument
     * or a package whose signatures cannot be read returns false.
     */
    private static boolean checkHicarSign(Context context, String packageName) {
        String sha256Result;
        if ((context == null) || (packageName == null)) {
            DmsdpLog.logError("PermissionManager", "checkSign param invalid");
            return false;
        }

        boolean result = false;
        String sha256Fingerprint = "";
        if ("com.huawei.hicar".equals(packageName)) {
            sha256Fingerprint = "3083B58B878E7334E831BFBFE914CFBDA89B19DC0596E62AB4ACAB4E4DD67D7D";
            StringBuilder sb = new StringBuilder();
            sb.append(getSignatureText(context, packageName));
            String signatureStr = sb.toString();
            sha256Result = sha256Hex(signatureStr);
            if (sha256Fingerprint.equals(sha256Result)) {
                result = true;
            }
        } else {
            DmsdpLog.logError("PermissionManager", "checkSign param invalid");
        }

        return result;
    }

    /**
     * checkMeetimeSign
     *
     * @param context     Context
     * @param packageName packageName
     * @return boolean
     */
    public static boolean checkMeetimeSign(Context context, String packageName) {
        // Same pinned-digest test as the other signature checks, for its own package name; on its
        // own it does not tie the package to the calling uid, which isSignedTrustedApp adds.
        DmsdpLog.logDebug("PermissionManager", "checkMeetimeSign pkgName=" + packageName);
        if ((context == null) || (packageName == null)) {
            DmsdpLog.logError("PermissionManager", "checkMeetimeSign param invalid");
            return false;
        }

        boolean result = false;
        String sha256Fingerprint = "";
        if ("com.huawei.meetime".equals(packageName)) {
            sha256Fingerprint = "A8276A66C676D43FB26FBB4D193421731BDA16D30853BD3F5823CD0D798AD2E0";
            String sha256Result = sha256Hex(getSignatureText(context, packageName));
            if (sha256Fingerprint.equals(sha256Result)) {
                result = true;
            }
        } else {
            DmsdpLog.logError("PermissionManager", "checkMeetimeSign param invalid");
        }

        return result;
    }

    /**
     * Checks whether the package belongs to the calling uid and is one of the known apps signed with its
     * expected certificate.
     */
    private static boolean isSignedTrustedApp(String packageName) {
        // The uid binding comes first: without it a caller could name a signed package it does not
        // own and pass on that package's signature. Each signature check accepts only its own
        // package name, so at most one of them can match.
        if (!isPackageOfCallingUid(DmsdpUtils.getContext(), packageName)) {
            return false;
        }
        return checkHicarSign(DmsdpUtils.getContext(), packageName)
                || checkHomevisionSign(DmsdpUtils.getContext(), packageName)
                || checkMeetimeSign(DmsdpUtils.getContext(), packageName)
                || checkCameraSign(DmsdpUtils.getContext(), packageName)
                || checkPcAssistantSign(DmsdpUtils.getContext(), packageName)
                || checkPadDsdeSign(DmsdpUtils.getContext(), packageName);
    }

    /**
     * Several packages can share one uid, so the name only has to appear among them; a null list
     * from PackageManager is treated as a mismatch.
     */
    private static boolean isPackageOfCallingUid(Context context, String packageName) {
        if ((context == null) || (packageName == null)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
        if (packages == null) {
            return false;
        }
        for (String pkg : packages) {
            if (packageName.equals(pkg)) {
                return true;
            }
        }
        DmsdpLog.logError("PermissionManager", "package does not match calling uid: " + packageName);
        return false;
    }


    /**
     * checkCameraSign
     *
     * @param context     Context
     * @param packageName packageName
     * @return boolean
     */
    public static boolean checkCameraSign(Context context, String packageName) {
        DmsdpLog.logDebug("PermissionManager", "checkCameraSign pkgName=" + packageName);
        // Any package but its fixed name is rejected before hashing, so no signature lookup
        // happens for other names.
        if ((context == null) || (packageName == null) || !"com.huawei.camera".equals(packageName)) {
            DmsdpLog.logError("PermissionManager", "checkMeetimeSign param invalid");
            return false;
        }
        String sha256Result = sha256Hex(getSignatureText(context, packageName));
        DmsdpLog.logDebug("PermissionManager", "checkCameraSign finger print =" + sha256Result);
        String fingerprint = "99569AB0F1AC0DB01033E051DC26398926F02BE7BF5726A123EFFC550BDA0020";
        if (fingerprint.equals(sha256Result)) {
            return true;
        }
        return false;
    }

    /**
     * Whether the package is the Meetime or the camera app, signed with its expected certificate.
     */
    public static boolean checkMeetimeOrCameraSign(Context context, String packageName) {
        return checkMeetimeSign(context, packageName) || checkCameraSign(context, packageName);
    }

    /**
     * Same structure as the other signature checks: the fixed name gates the lookup, and the
     * computed digest must equal the pinned value exactly.
     */
    private static boolean checkPcAssistantSign(Context context, String packageName) {
        DmsdpLog.logDebug("PermissionManager", "checkPcAssistantSign pkgName=" + packageName);
        if ((context == null) || (packageName == null)) {
            DmsdpLog.logError("PermissionManager", "checkPcAssistantSign param invalid");
            return false;
        }

        boolean result = false;
        String sha256Fingerprint = "";
        if ("com.huawei.pcassistant".equals(packageName)) {
            sha256Fingerprint = "C557CF435193BC0B4A30EB60C797DAE4318EF3CABEBC7997879DF1CD6D33C9AB";
            String sha256Result = sha256Hex(getSignatureText(context, packageName));
            DmsdpLog.logDebug("PermissionManager", "checkPcAssistantSign finger print =" + sha256Result);
            if (sha256Fingerprint.equals(sha256Result)) {
                result = true;
            }
        } else {
            DmsdpLog.logError("PermissionManager", "checkPcAssistantSign param invalid");
        }
        return result;
    }

    private static boolean checkHomevisionSign(Context context, String packageName) {
        DmsdpLog.logDebug("PermissionManager", "checkPcAssistantSign pkgName=" + packageName);
        if ((context == null) || (packageName == null)) {
            DmsdpLog.logError("PermissionManager", "checkPcAssistantSign param invalid");
            return false;
        }

        boolean result = false;
        String sha256Fingerprint = "";
        if ("com.huawei.homevision.smarthome".equals(packageName)) {
            sha256Fingerprint = "96B7708E4682F0D78AA5F68707954E22070ABBA0EA5D9DA3CE5D0BEEF89D23BC";
            String sha256Result = sha256Hex(getSignatureText(context, packageName));
            DmsdpLog.logDebug("PermissionManager", "checkPcAssistantSign finger print =" + sha256Result);
            if (sha256Fingerprint.equals(sha256Result)) {
                result = true;
            }
        } else {
            DmsdpLog.logError("PermissionManager", "checkPcAssistantSign param invalid");
        }
        return result;
    }

    private static boolean checkPadDsdeSign(Context context, String packageName) {
        DmsdpLog.logDebug("PermissionManager", "checkPadDsdeSign pkgName=" + packageName);
        if ((context == null) || (packageName == null)) {
            DmsdpLog.logError("PermissionManager", "checkPadDsdeSign param invalid");
            return false;
        }
        boolean result = false;
        String sha256Fingerprint = "";
        if ("com.huawei.paddsde".equals(packageName)) {
            sha256Fingerprint = "4A7E1B0D7360300C37D1D7DBC7431327D726D3FF03FD76F111236CF029503556";
            String sha256Result = sha256Hex(getSignatureText(context, packageName));
            DmsdpLog.logDebug("PermissionManager", "checkPadDsdeSign finger print =" + sha256Result);
            if (sha256Fingerprint.equals(sha256Result)) {
                result = true;
            }
        } else {
            DmsdpLog.logError("PermissionManager", "checkPadDsdeSign param invalid");
        }
        return result;
    }

    /**
     * Joins the char-string form of every non-null signature with no separator, in array order, so
     * the pinned digests cover that concatenation; an app with several signers must present all of
     * them, in the same order, to match. Lookup failures, a null PackageManager or no signatures
     * give an empty string, which sha256Hex passes back unchanged and no pinned value equals.
     */
    private static String getSignatureText(Context context, String packageName) {
        if ((context == null) || (packageName == null)) {
            return "";
        }
        Signature[] signatures;
        StringBuilder sb = new StringBuilder(2048);
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return "";
            }
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
            if (signatures == null) {
                return sb.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            DmsdpLog.logError("PermissionManager", "getSignatures fail :" + packageName);
            return "";
        }

        for (Signature signatureItem : signatures) {
            if (signatureItem != null) {
                sb.append(signatureItem.toCharsString());
            }
        }
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns upper-case hex, two characters per digest
     * byte, 64 in all for SHA-256; null or empty input, or a missing digest algorithm, return an
     * empty string instead.
     */
    private static String sha256Hex(String signatureText) {
        MessageDigest messageDigest = null;
        byte[] byData;
        if ((signatureText == null) || (signatureText.isEmpty())) {
            return "";
        }
        try {
            messageDigest = MessageDigest.getInstance("sha256");
        } catch (NoSuchAlgorithmException e) {
            DmsdpLog.logError("PermissionManager", "hashCalculator NoSuchAlgorithmException fail");
        }
        if (messageDigest == null) {
            DmsdpLog.logWarning("PermissionManager", "getSignatureTextHash fail, messageDigest null");
            return "";
        }
        messageDigest.update(signatureText.getBytes(Charset.forName("UTF-8")));
        byData = messageDigest.digest();
        messageDigest.reset();
        if (byData == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(2048);
        for (byte byItem : byData) {
            // byItem is promoted to a sign-extended int, so >>> 4 alone would leave high bits set
            // and the & 0x0F keeps only the high nibble. E.g. byte 0xA3 (-93) becomes 0xFFFFFFA3,
            // shifts to 0x0FFFFFFA, masks to 0xA and writes 'A'; the next line writes '3'.
            sb.append(HEX_DIGITS[byItem >>> 4 & 0x0F]);
            sb.append(HEX_DIGITS[byItem & 0x0F]);
        }
        return sb.toString();
    }
}
