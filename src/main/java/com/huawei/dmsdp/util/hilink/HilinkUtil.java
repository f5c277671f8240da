/*
 * Builds the JSON request strings sent to a remote device during discovery and session setup, and
 * parses the JSON replies and discovery results that come back. Each build method stamps a
 * caller-supplied transId, and each reply parser rejects a reply whose transId differs, so callers
 * keep one value from generateTransId for a build and its matching parse. Key negotiation runs
 * first: parseKeyNegotiateResponse derives a shared key and stores it in SessionKeyStore, and
 * buildPortNegotiateRequest later reads that stored key back. The static dvSdkVersion links
 * parseKitAuthResponse, which writes it, to buildKitAuthRequest, which reads it. Failures come
 * back as "", -1, false or null rather than exceptions.
 */
package com.huawei.dmsdp.util.hilink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.crypto.AesCtrCipher;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.KeyPair;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.KitAuthMsg;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.entity.plugin.PluginResult;

import java.nio.charset.StandardCharsets;

public final class HilinkUtil {
    /**
     * Version placed in kit auth requests. It starts at 2 and is overwritten by every
     * parseKitAuthResponse call that finds a "version" key. Because it is static, one value is
     * shared by all devices and callers, and the most recently parsed reply decides it.
     */
    private static int dvSdkVersion = 2;

    /**
     * True only when the property map holds key 1050, which parseDeviceInfo writes for every
     * device it builds, so devices from parseDiscoverResult pass. A null device gives false.
     */
    public static boolean isHilinkDevice(InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError("HilinkUtil", "this device is not hilink device");
            return false;
        }

        return device.properties.containsKey(1050);
    }

    /**
     * Gives a 16-character random alphanumeric id for one request and reply exchange; the same
     * string must be passed to the matching parse method, which compares it with the reply's
     * transId using equals.
     */
    public static String generateTransId() {
        return DmsdpUtils.randomAlphanumeric(16);
    }

    /**
     * Unlike the other requests, this one carries version 1. dv_wifi_p2p is sent as 1 when RSDB is
     * supported locally and 0 otherwise. Each key is new on a fresh object, so putIfAbsent behaves
     * like put here.
     */
    public static String buildWifiP2pRequest(String transId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("transId", transId);
        jsonObject.putIfAbsent("version", 1);
        int isRsdbSupport = DmsdpUtils.isRsdbSupported() ? 1 : 0;
        DmsdpLog.logInfo("HilinkUtil", "isRsdbSupport is " + isRsdbSupport);
        jsonObject.putIfAbsent("dv_wifi_p2p", isRsdbSupport);
        return jsonObject.toJSONString();
    }

    /**
     * Sends the local public key as a hex string. "len" is fixed at 32 whatever the key's real
     * length; on the reply side deriveSharedKey requires the peer's "len" to equal the decoded
     * byte count of its own key. Returns "" when keyPair is null or the hex text is empty.
     */
    public static String buildKeyNegotiateRequest(String transId, KeyPair keyPair) {
        if (keyPair == null) {
            DmsdpLog.logError("HilinkUtil", "combine key negotiate error, keyPair is null");
            return "";
        }
        String publicKeyStr = DmsdpUtils.bytesToHex(keyPair.getPublicKey());
        if (TextUtils.isEmpty(publicKeyStr)) {
            DmsdpLog.logError("HilinkUtil", "combine key negotiate error, publicKeyStr is null");
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("transId", transId);
        jsonObject.putIfAbsent("version", 2);
        jsonObject.putIfAbsent("publicKey", publicKeyStr);
        jsonObject.putIfAbsent("len", 32);
        return jsonObject.toJSONString();
    }

    /**
     * Precondition: a session key must already be stored for this remoteDeviceId and businessId,
     * normally by a successful parseKeyNegotiateResponse. Both device ids are encrypted with that
     * key and sent as hex, while oper and port are fixed at 0. Any missing key or encryption
     * failure gives "".
     */
    public static String buildPortNegotiateRequest(String transId, String remoteDeviceId, int businessId) {
        byte[] sessionKeyBytes = SessionKeyStore.getInstance().getSessionKey(remoteDeviceId, businessId);
        if (sessionKeyBytes == null) {
            DmsdpLog.logError("HilinkUtil", "combine por negotiate error, sessionKeyBytes is null");
            return "";
        }
        // Keys shorter than 16 bytes are rejected because the copy below always takes exactly 16
        // bytes.
        if (sessionKeyBytes.length < 16) {
            DmsdpLog.logError("HilinkUtil", "combine por negotiate error, sessionKey length is error");
            return "";
        }
        // Only the first 16 bytes serve as the AES key; for example a 32-byte shared key
        // contributes bytes 0 to 15 and the rest is ignored.
        byte[] sessionKey = new byte[16];
        DmsdpUtils.safeArrayCopy(sessionKeyBytes, 0, sessionKey, 0, 16);
        String localDeviceId = encryptDeviceId(DeviceManager.getInstance().localDevice.deviceId, sessionKey);
        if (TextUtils.isEmpty(localDeviceId)) {
            DmsdpLog.logError("HilinkUtil", "combine por negotiate error, encrypt local deviceId error");
            return "";
        }
        String remoteDeviceIdStr = encryptDeviceId(remoteDeviceId, sessionKey);
        if (TextUtils.isEmpty(remoteDeviceIdStr)) {
            DmsdpLog.logError("HilinkUtil", "combine por negotiate error, encrypt remote deviceId error");
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("transId", transId);
        jsonObject.putIfAbsent("version", 2);
        jsonObject.putIfAbsent("deviceId", localDeviceId);
        jsonObject.putIfAbsent("remoteDeviceId", remoteDeviceIdStr);
        jsonObject.putIfAbsent("oper", 0);
        jsonObject.putIfAbsent("port", 0);
        return jsonObject.toJSONString();
    }

    /**
     * Encrypts the UTF-8 bytes of deviceId with AES-CTR under sessionKey and returns the
     * ciphertext as hex. deviceId must not be null, since getBytes is called on it directly.
     * Returns "" when encryption returns null or the hex text is empty, which callers test with
     * isEmpty.
     */
    private static String encryptDeviceId(String deviceId, byte[] sessionKey) {
        byte[] deviceIdEncBytes = AesCtrCipher.encrypt(deviceId.getBytes(StandardCharsets.UTF_8), sessionKey);
        if (deviceIdEncBytes == null) {
            DmsdpLog.logError("HilinkUtil", "encrypt deviceId error, encrypt error");
            return "";
        }
        String deviceIdEncStr = DmsdpUtils.bytesToHex(deviceIdEncBytes);
        if (TextUtils.isEmpty(deviceIdEncStr)) {
            DmsdpLog.logError("HilinkUtil", "encrypt deviceId error, encryptDataStr is null");
            return "";
        }
        return deviceIdEncStr;
    }

    /**
     * kitAuthMsg is modified in place, and its resultCode stays 0 after this call. The version sent is
     * the one last recorded by parseKitAuthResponse, or 2 before any response has been seen.
     */
    public static String buildKitAuthRequest(String transId, String deviceId, int businessId, KitAuthMsg kitAuthMsg) {
        kitAuthMsg.resultCode = 0;
        byte[] kitAuthReqByte = KitAuthMsg.buildRequest(deviceId, businessId, kitAuthMsg);
        // An empty array from buildRequest means the request could not be built.
        if (kitAuthReqByte.length == 0) {
            DmsdpLog.logError("HilinkUtil", "combine kit auth error");
            return "";
        }
        String kitAuthReqStr = DmsdpUtils.bytesToHex(kitAuthReqByte);
        if (TextUtils.isEmpty(kitAuthReqStr)) {
            DmsdpLog.logError("HilinkUtil", "kitAuthReqStr is null");
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("transId", transId);
        jsonObject.putIfAbsent("version", dvSdkVersion);
        jsonObject.putIfAbsent("kitAuthRequest", kitAuthReqStr);
        return jsonObject.toJSONString();
    }

    /**
     * Request holding only the transId and version 2.
     */
    public static String buildTransIdRequest(String transId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("transId", transId);
        jsonObject.putIfAbsent("version", 2);
        return jsonObject.toJSONString();
    }

    /**
     * Returns the peer's port, always greater than zero, or -1. The reply must carry a version of
     * 1 or 2 and both transId and port keys before extractPort compares the transId and reads the
     * port.
     */
    public static int parsePortNegotiateResponse(JSONObject jsonObject, String transId) {
        try {
            if (!jsonObject.containsKey("version")) {
                DmsdpLog.logError("HilinkUtil", "parse port negotiate error, dvSdkVersion is not exists");
                return -1;
            }

            // This local variable hides the static field, so port replies never change the version
            // used for kit auth requests.
            int dvSdkVersion = jsonObject.getIntValue("version");
            if (dvSdkVersion != 1 && dvSdkVersion != 2) {
                DmsdpLog.logError("HilinkUtil", "parse port negotiate error, version is not support");
                return -1;
            } else {
                DmsdpLog.logError("HilinkUtil", "dvSdkVersion is: " + dvSdkVersion);
            }

            boolean isStyleRight = jsonObject.containsKey("transId")
                    && jsonObject.containsKey("port");
            if (!isStyleRight) {
                DmsdpLog.logError("HilinkUtil", "parse port negotiate error, result style is wrong");
                return -1;
            }
            return extractPort(jsonObject, transId);
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse port negotiate error, dv version number format exception");
            return -1;
        }
    }

    /**
     * The transId must equal the caller's exactly. fastjson's getIntValue yields 0 for a null
     * value, so a null, zero or negative port all give -1, as does a value that throws
     * NumberFormatException when read as a number.
     */
    private static int extractPort(JSONObject jsonObject, String transId) {
        String transIdRst = jsonObject.getString("transId");
        if (TextUtils.isEmpty(transIdRst)) {
            DmsdpLog.logError("HilinkUtil", "parse port negotiate transIdRst is null");
            return -1;
        }
        if (!transIdRst.equals(transId)) {
            DmsdpLog.logError("HilinkUtil", "parse port negotiate transId is not right");
            return -1;
        }
        try {
            int port = jsonObject.getIntValue("port");
            if (port <= 0) {
                DmsdpLog.logError("HilinkUtil", "parse port negotiate port is not right");
                return -1;
            }
            return port;
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse port negotiate number format exception");
            return -1;
        }
    }

    /**
     * On success this has two side effects: keyPair's public key is replaced with the peer's, and
     * the derived shared key is stored for device. The result is whatever saveSessionKey reports,
     * so a failed save also gives false. Version must be 1 or 2, and transId, publicKey and len
     * must all be present.
     */
    public static boolean parseKeyNegotiateResponse(JSONObject jsonObject, String transId, KeyPair keyPair,
                                                    InnerDMSDPDevice device) {
        try {
            if (!jsonObject.containsKey("version")) {
                DmsdpLog.logError("HilinkUtil", "parse key negotiate error, dvSdkVersion is not exists");
                return false;
            }

            // Local variable hiding the static field; key negotiation replies leave the kit auth
            // version untouched.
            int dvSdkVersion = jsonObject.getIntValue("version");
            if (dvSdkVersion != 1 && dvSdkVersion != 2) {
                DmsdpLog.logError("HilinkUtil", "parse key negotiate error, version is not support");
                return false;
            } else {
                DmsdpLog.logError("HilinkUtil", "dvSdkVersion is: " + dvSdkVersion);
            }

            boolean isStyleRight = jsonObject.containsKey("transId")
                    && jsonObject.containsKey("publicKey")
                    && jsonObject.containsKey("len");
            if (!isStyleRight) {
                DmsdpLog.logError("HilinkUtil", "parse key negotiate error, result style is wrong");
                return false;
            }
            return deriveSharedKey(jsonObject, transId, keyPair, device);
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate error, dvVersion number format exception");
            return false;
        }
    }

    /**
     * Unlike the other reply parsers, any version value is accepted here. The version is stored
     * before the transId and payload checks, so a reply that later fails those checks still
     * changes the version of later kit auth requests.
     */
    public static boolean parseKitAuthResponse(JSONObject jsonObject, String transId, InnerDMSDPDevice device,
                                               KitAuthMsg kitAuthMsg) {
        try {
            if (!jsonObject.containsKey("version")) {
                DmsdpLog.logError("HilinkUtil", "parse key negotiate error, dvSdkVersion is not exists");
                return false;
            }

            /* remember the peer version for later kit auth requests, at most 2 */
            int version = jsonObject.getIntValue("version");
            // For example a reply version of 1 stores 1 and a version of 5 stores 2; a null value
            // reads as 0 and stores 0.
            dvSdkVersion = version;
            if (version >= 2) {
                dvSdkVersion = 2;
            }
            DmsdpLog.logInfo("HilinkUtil", "in parseKitAuth dvSdkVersion is: " + version);

            String transIdRst = jsonObject.getString("transId");
            if (TextUtils.isEmpty(transIdRst)) {
                DmsdpLog.logError("HilinkUtil", "parse kit auth transIdRst is null");
                return false;
            }

            if (!transIdRst.equals(transId)) {
                DmsdpLog.logError("HilinkUtil", "parse kit auth transId is not right");
                return false;
            }

            String kitAuthResponseStr = jsonObject.getString("kitAuthResponse");
            if (TextUtils.isEmpty(kitAuthResponseStr)) {
                DmsdpLog.logError("HilinkUtil", "parse kit auth response is null");
                return false;
            }

            // The hex payload is decoded and handed to KitAuthMsg.parseResponse, which works on
            // kitAuthMsg with device; a false result fails the whole parse.
            byte[] kitBytes = DmsdpUtils.hexToBytes(kitAuthResponseStr);
            if (!KitAuthMsg.parseResponse(kitBytes, device, kitAuthMsg)) {
                DmsdpLog.logError("HilinkUtil", "decrypt kit auth response error");
                return false;
            }
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse kit auth error, dvVersion number format exception");
            return false;
        }
        return true;
    }

    /**
     * Checks the transId, decodes the peer's hex public key and requires its byte count to match
     * "len"; for example 64 hex characters decode to 32 bytes, which passes only with len 32. The
     * key pair then computes the shared key, and it is saved under device.deviceId and
     * device.businessId, the same pair buildPortNegotiateRequest later looks up.
     */
    private static boolean deriveSharedKey(JSONObject jsonObject, String transId, KeyPair keyPair,
                                           InnerDMSDPDevice device) {
        String transIdRst = jsonObject.getString("transId");
        if (TextUtils.isEmpty(transIdRst)) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate transIdRst is null");
            return false;
        }
        if (!transIdRst.equals(transId)) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate transId is not right");
            return false;
        }

        String pubKeyStr = jsonObject.getString("publicKey");
        if (TextUtils.isEmpty(pubKeyStr)) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate publicKey is null");
            return false;
        }

        try {
            int len = jsonObject.getIntValue("len");
            byte[] pubKeyBytes = DmsdpUtils.hexToBytes(pubKeyStr);
            if (pubKeyBytes == null) {
                DmsdpLog.logError("HilinkUtil", "hex string to bytes is null");
                return false;
            }
            if (len != pubKeyBytes.length) {
                DmsdpLog.logError("HilinkUtil", "public key length is not right");
                return false;
            }

            // This overwrites the public key held in the caller's KeyPair with the peer's, so
            // after this call the KeyPair no longer holds the local public key.
            keyPair.setPublicKey(pubKeyBytes);
            SessionManagerProxy.getInstance();
            byte[] sharedKeyBytes = SessionManagerProxy.computeSharedKey(keyPair);
            // An empty array from computeSharedKey means the key could not be derived; nothing is
            // stored in that case.
            if (sharedKeyBytes.length == 0) {
                DmsdpLog.logError("HilinkUtil", "get shared key error, sharedKeyBytes length is zero");
                return false;
            }
            return SessionKeyStore.getInstance().saveSessionKey(device.deviceId, device.businessId, sharedKeyBytes);
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate number format exception");
            return false;
        }
    }

    /**
     * Turns one discovery string into a device, or null when any stage fails or filters it out.
     * The outer JSON must hold deviceId, deviceIp, data and protocol; parseDeviceInfo builds the
     * device and applies the account filter; the "data" field is then parsed as a second JSON
     * document whose type and service fields are checked against the two caller masks.
     */
    public static InnerDMSDPDevice parseDiscoverResult(String discoverResult, int deviceTypeMask, int serviceAbiMask,
                                                       DeviceIdParser deviceIdParser) {
        if (TextUtils.isEmpty(discoverResult)) {
            DmsdpLog.logError("HilinkUtil", "parse discover result error, discoverResult is null");
            return null;
        }

        try {
            JSONObject jsonObject = com.huawei.hilink.framework.kit.utils.JsonUtils.parseObject(discoverResult);
            if (jsonObject == null) {
                DmsdpLog.logError("HilinkUtil", "parse discover result error, obj is null");
                return null;
            }

            /* style check */
            boolean isStyleRight = checkDiscoverStyle(jsonObject);
            if (!isStyleRight) {
                return null;
            }

            /* deviceId check */
            InnerDMSDPDevice dmsdpDevice = parseDeviceInfo(jsonObject, deviceIdParser);
            if (dmsdpDevice == null) {
                return null;
            }

            /* fill device */
            String data = jsonObject.getString("data");
            if (!parseDiscoverData(data, dmsdpDevice, deviceTypeMask, serviceAbiMask)) {
                return null;
            }
            return dmsdpDevice;
        } catch (JSONException e) {
            DmsdpLog.logError("HilinkUtil", "parse discover result error, json exception");
            return null;
        }
    }

    /**
     * Checks the four keys in the order deviceId, deviceIp, data, protocol and logs only the first
     * one missing.
     */
    private static boolean checkDiscoverStyle(JSONObject jsonObject) {
        boolean isStyleRight = true;
        if (!jsonObject.containsKey("deviceId")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover result style deviceId is wrong");
        } else if (!jsonObject.containsKey("deviceIp")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover result style deviceIp is wrong");
        } else if (!jsonObject.containsKey("data")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover result style data is wrong");
        } else if (!jsonObject.containsKey("protocol")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover result style protocol is wrong");
        }

        return isStyleRight;
    }

    /**
     * Returns null when the device id is empty or longer than 128 characters, when deviceIdParser
     * is given and does not contain the id, when deviceIp is empty, or when the protocol cannot be
     * read. With a null deviceIdParser no account filtering happens and the name falls back to
     * "Unknown". A built device gets property 1011 set to the protocol and property 1050 set to 1.
     */
    private static InnerDMSDPDevice parseDeviceInfo(JSONObject jsonObject, DeviceIdParser deviceIdParser) {
        InnerDMSDPDevice dmsdpDevice = null;
        String deviceId = jsonObject.getString("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            DmsdpLog.logError("HilinkUtil", "parse deviceId error");
            // Over-long ids are cleared to "" here so the single isEmpty check below rejects both
            // cases.
            deviceId = "";
        } else if (deviceId.length() > 128) {
            DmsdpLog.logError("HilinkUtil", "parse deviceId error, deviceId length exceed 128");
            deviceId = "";
        }

        /* filter the devices that do not belong to the huawei account */
        boolean isValidDevice = !TextUtils.isEmpty(deviceId);
        String deviceName = "";
        if (isValidDevice && deviceIdParser != null) {
            if (!deviceIdParser.containsDevice(deviceId)) {
                DmsdpLog.logError("HilinkUtil", "this device is not belong to huawei account, filter it");
                isValidDevice = false;
            } else {
                deviceName = getDeviceName(deviceIdParser, deviceId);
            }
        }

        if (isValidDevice) {
            if (TextUtils.isEmpty(deviceName)) {
                DmsdpLog.logWarning("HilinkUtil",
                        "parse discover device info error, parse deviceName error, use default name");
                // Used when the parser has no matching entry or the entry's devName is empty or
                // null.
                deviceName = "Unknown";
            }

            dmsdpDevice = new InnerDMSDPDevice(deviceId, 0);
            String deviceIp = jsonObject.getString("deviceIp");
            if (TextUtils.isEmpty(deviceIp)) {
                DmsdpLog.logError("HilinkUtil", "parse discover device info error, parse deviceIp error");
                dmsdpDevice = null;
            } else {
                dmsdpDevice.localIp = deviceIp;
                dmsdpDevice.deviceName = deviceName;
                int protocol = parseProtocol(jsonObject);
                // -2 is the failure sentinel from parseProtocol; any other value, including -1, is
                // accepted as the protocol.
                if (protocol == -2) {
                    dmsdpDevice = null;
                } else {
                    dmsdpDevice.putProperty(1011, protocol);
                    dmsdpDevice.putProperty(1050, 1);
                }
            }
        }

        return dmsdpDevice;
    }

    /**
     * Scans deviceIdParser.devices in order and returns devName of the first entity whose deviceId
     * equals the given one, skipping null entities and entities with empty ids. Returns "" when
     * the list is null or empty, the id is empty or nothing matches; a returned devName may itself
     * be empty or null.
     */
    private static String getDeviceName(DeviceIdParser deviceIdParser, String deviceId) {
        DmsdpLog.logDebug("HilinkMonitor", "in getDeviceName");
        if (deviceIdParser.devices == null || deviceIdParser.devices.isEmpty()) {
            DmsdpLog.logDebug("HilinkMonitor", "in getDeviceName,get the the hiLinkDeviceEntities error");
            return "";
        }
        DmsdpLog.logDebug("HilinkMonitor",
                "in getDeviceName the length of the hiLinkDeviceEntities is "
                        + deviceIdParser.devices.size());
        if (TextUtils.isEmpty(deviceId)) {
            DmsdpLog.logDebug("HilinkMonitor", "in getDeviceName,the para deviceId is error");
            return "";
        }
        for (HiLinkDeviceEntity entity : deviceIdParser.devices) {
            if (entity != null && !TextUtils.isEmpty(entity.deviceId) && entity.deviceId.equals(deviceId)) {
                DmsdpLog.logDebug("HilinkMonitor", "in getDeviceName,return the device name");
                return entity.devName;
            }
        }
        return "";
    }

    /**
     * Uses -2 rather than -1 as its failure value, so a peer that sends -1 is still accepted.
     * getInteger returns null when the value is null, which also gives -2.
     */
    private static int parseProtocol(JSONObject jsonObject) {
        try {
            Integer protocol = jsonObject.getInteger("protocol");
            if (protocol == null) {
                DmsdpLog.logError("HilinkUtil", "parse protocol is null");
                return -2;
            }
            return protocol;
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse protocol number format error");
            return -2;
        }
    }

    /**
     * Only data version 1 is accepted here, unlike the reply parsers that take 1 or 2. After the
     * version and the three required keys, it sets deviceType, then writes per-service properties.
     * Each service has a capability bit in serviceMask and a two-bit field in serviceStates; an
     * enabled service gets its 500x property set to TRUE and its 501x property TRUE when either
     * state bit is set, FALSE when both are clear. Services whose capability bit is clear get
     * neither property.
     */
    private static boolean parseDiscoverData(String data, InnerDMSDPDevice dmsdpDevice,
                                             int deviceTypeMask, int serviceAbiMask) {
        /* get data */
        if (TextUtils.isEmpty(data)) {
            DmsdpLog.logError("HilinkUtil", "parse discover data field error, data is null");
            return false;
        }

        try {
            JSONObject jsonObject = JSON.parseObject(data);
            if (jsonObject == null) {
                DmsdpLog.logError("HilinkUtil", "parse discover data field error, obj is null");
                return false;
            }

            /* get version */
            if (!jsonObject.containsKey("version")) {
                DmsdpLog.logError("HilinkUtil", "parse discover data field error, dvVersion is not exists");
                return false;
            }

            // parseDvVersion returns -1 on a format error; a peer sending -1 lands in the same
            // branch, and is rejected by the version check either way.
            int dvVersion = parseDvVersion(jsonObject);
            if (dvVersion == -1) {
                DmsdpLog.logError("HilinkUtil", "parse discover data field error, parse dvVersion error");
                return false;
            }
            if (dvVersion != 1) {
                DmsdpLog.logError("HilinkUtil", "parse discover data field error, version is not support");
                return false;
            }

            /* style check */
            boolean isStyleRight = checkDiscoverDataStyle(jsonObject);
            if (!isStyleRight) {
                return false;
            }

            /* get deviceType */
            int deviceType = parseDeviceType(jsonObject, deviceTypeMask);
            if (deviceType == -1) {
                return false;
            }
            dmsdpDevice.deviceType = deviceType;

            /* get serviceAbility */
            int serviceMask = parseServiceAbility(jsonObject, serviceAbiMask);
            if (serviceMask == -1) {
                return false;
            }

            /* get serviceStates */
            int serviceStates = parseServiceStates(jsonObject);
            if (serviceStates == -1) {
                return false;
            }

            /* fill the service ability, every service has two state bits */
            boolean isSupportPlay = (serviceMask & 1) == 1;
            if (isSupportPlay) {
                dmsdpDevice.putProperty(5001, Boolean.TRUE);
                boolean isSupportPlayRight = (serviceStates & 3) != 0;
                if (!isSupportPlayRight) {
                    dmsdpDevice.putProperty(5011, Boolean.FALSE);
                } else {
                    dmsdpDevice.putProperty(5011, Boolean.TRUE);
                }
            }
            boolean isSupportDisplay = (serviceMask & 2) == 2;
            if (isSupportDisplay) {
                dmsdpDevice.putProperty(5002, Boolean.TRUE);
                boolean isSupportPlayRight = ((serviceStates >> 2) & 3) != 0;
                if (!isSupportPlayRight) {
                    dmsdpDevice.putProperty(5012, Boolean.FALSE);
                } else {
                    dmsdpDevice.putProperty(5012, Boolean.TRUE);
                }
            }
            boolean isSupportVCall = (serviceMask & 4) == 4;
            if (isSupportVCall) {
                dmsdpDevice.putProperty(5003, Boolean.TRUE);
                boolean isSupportPlayRight = ((serviceStates >> 4) & 3) != 0;
                if (!isSupportPlayRight) {
                    dmsdpDevice.putProperty(5013, Boolean.FALSE);
                } else {
                    dmsdpDevice.putProperty(5013, Boolean.TRUE);
                }
            }

            /* parse kit auth flag */
            boolean isSupportKitAuth = parseKitAuthFlag(jsonObject);
            // Stored for every parsed device; a missing kitAuth key reads as false through
            // getBooleanValue.
            dmsdpDevice.putProperty(5033, isSupportKitAuth);
        } catch (JSONException e) {
            DmsdpLog.logError("HilinkUtil", "parse discover data field error, json exception");
            return false;
        }
        return true;
    }

    private static boolean checkDiscoverDataStyle(JSONObject jsonObject) {
        boolean isStyleRight = true;
        if (!jsonObject.containsKey("deviceType")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover data field type, deviceType is wrong");
        } else if (!jsonObject.containsKey("serviceAbilityMask")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover data field type, serviceAbility is wrong");
        } else if (!jsonObject.containsKey("serviceStateMask")) {
            isStyleRight = false;
            DmsdpLog.logError("HilinkUtil", "check discover data field type, serviceStates is wrong");
        }

        return isStyleRight;
    }

    /**
     * Returns the data version, or -1 when reading it throws NumberFormatException.
     */
    private static int parseDvVersion(JSONObject jsonObject) {
        try {
            return jsonObject.getIntValue("version");
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse dvVersion number format error");
            return -1;
        }
    }

    /**
     * Accepts a type only if it is positive and its bit in deviceTypeMask is set. Type n tests bit
     * n - 1: for type 3 and mask 4, 4 & 4 is 4 and passes, while mask 3 gives 0 and is rejected.
     * For type 32 the tested value is either 0 or Integer.MIN_VALUE, both not above zero, so that
     * type is always rejected.
     */
    private static int parseDeviceType(JSONObject jsonObject, int deviceTypeMask) {
        try {
            int deviceType = jsonObject.getIntValue("deviceType");
            if (deviceType > 0) {
                /* the device type selects its bit in the user's mask */
                if ((deviceTypeMask & (1 << (deviceType - 1))) <= 0) {
                    DmsdpLog.logError("HilinkUtil", "filter device by user filter condition");
                    return -1;
                }
            } else {
                DmsdpLog.logError("HilinkUtil", "filter device deviceType is wrong, deviceType: " + deviceType);
                DmsdpLog.logError("HilinkUtil", "filter device by user filter condition");
                return -1;
            }
            return deviceType;
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse deviceType number format error");
            return -1;
        }
    }

    /**
     * The ability must lie in 1 to 1573375 and share at least one bit with serviceAbiMask. The
     * full peer value is returned, not the intersection: ability 3 with mask 2 passes and returns
     * 3, so both the play and display properties are written even though only one matched the
     * caller's mask.
     */
    private static int parseServiceAbility(JSONObject jsonObject, int serviceAbiMask) {
        try {
            int serviceAbility = jsonObject.getIntValue("serviceAbilityMask");
            if (serviceAbility > 0 && serviceAbility <= 1573375) {
                if ((serviceAbiMask & serviceAbility) <= 0) {
                    DmsdpLog.logError("HilinkUtil", "filter service by user filter condition");
                    return -1;
                }
            } else {
                DmsdpLog.logError("HilinkUtil", "filter service serviceType is wrong, service: " + serviceAbility);
                DmsdpLog.logError("HilinkUtil", "filter service by user filter condition");
                return -1;
            }
            return serviceAbility;
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse serviceAbility number format error");
            return -1;
        }
    }

    /**
     * Returns -1 for a missing, null or negative value; 0 is valid and makes every enabled
     * service's state property FALSE.
     */
    private static int parseServiceStates(JSONObject jsonObject) {
        try {
            Integer serviceStates = jsonObject.getInteger("serviceStateMask");
            if (serviceStates == null || serviceStates < 0) {
                DmsdpLog.logError("HilinkUtil", "serviceStates number is not right");
                return -1;
            }
            return serviceStates;
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse serviceStates number format error");
            return -1;
        }
    }

    /**
     * Missing or null kitAuth reads as false; a value that throws NumberFormatException also gives
     * false.
     */
    private static boolean parseKitAuthFlag(JSONObject jsonObject) {
        try {
            return jsonObject.getBooleanValue("kitAuth");
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "parse kitAuth format error");
            return false;
        }
    }

    /**
     * For version 1 the reply counts as success and 0 is returned without reading any state. For
     * version 2 the "state" value is returned as read, whether 0, 1, 2 or anything else, so
     * callers must handle unknown values. A null pluginResult, a missing version or state key, any
     * other version, or a format error gives -1.
     */
    public static int parseKeyNegotiateStatus(PluginResult pluginResult) {
        if (pluginResult == null) {
            return -1;
        }

        JSONObject jsonObject = pluginResult.data;
        if (!jsonObject.containsKey("version")) {
            DmsdpLog.logError("HilinkUtil", "parse key negotiate error, dvSdkVersion is not exists");
            return -1;
        }

        try {
            int dvSdkVersion = jsonObject.getIntValue("version");
            if (dvSdkVersion == 1) {
                return 0;
            } else if (dvSdkVersion == 2) {
                if (!jsonObject.containsKey("state")) {
                    DmsdpLog.logError("HilinkUtil", "parse key negotiate error, dvSdkStatus is not exists");
                    return -1;
                }

                int dvStatus = jsonObject.getIntValue("state");
                switch (dvStatus) {
                    case 0:
                        DmsdpLog.logError("HilinkUtil", "the status of negotiate key is success: " + dvStatus);
                        break;
                    case 1:
                        DmsdpLog.logError("HilinkUtil", "the status of negotiate key is busy: " + dvStatus);
                        // For the busy state, a JSON message {"status":"busy"} is encoded as UTF-8
                        // and dispatched through ReceiverManager with arguments 4, null and 26
                        // before 1 is returned.
                        JSONObject deviceStatus = new JSONObject();
                        deviceStatus.put("status", "busy");
                        byte[] statusBytes = JSON.toJSONString(deviceStatus).getBytes(StandardCharsets.UTF_8);
                        DmsdpLog.logDebug("HilinkUtil", "device status msg sync");
                        ReceiverManager.getInstance().dispatchDataReceive(4, null, 26, statusBytes);
                        break;
                    case 2:
                        DmsdpLog.logError("HilinkUtil", "the status of negotiate key is failed: " + dvStatus);
                        break;
                    default:
                        DmsdpLog.logError("HilinkUtil", "the status of negotiate key is invalid: " + dvStatus);
                        break;
                }
                return dvStatus;
            } else {
                return -1;
            }
        } catch (NumberFormatException e) {
            DmsdpLog.logError("HilinkUtil", "get int version failed");
            return -1;
        }
    }
}
