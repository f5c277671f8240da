/*
 * Encodes and decodes the encrypted payloads of a kit authorization exchange. Both directions take
 * the first 16 bytes of the session key stored for the device and business id and use
 * AesCtrCipher. Expected wire lengths depend on the message version and are set only for version
 * 0. buildRequest encrypts four zero bytes. parseResponse decrypts an eight-byte result and policy
 * pair into the fields KitAuthManager.handleResponse reads, and isAuthEnabled reads a Boolean
 * device property.
 */
package com.huawei.dmsdp.auth;

import com.huawei.common.crypto.AesCtrCipher;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

/**
 * KitAuthMsg
 */
public final class KitAuthMsg
{
    /**
     * Filled by parseResponse from the first four decrypted bytes; 0 lets KitAuthManager agree
     * without a dialog.
     */
    int authResult;
    /**
     * Filled from the second four decrypted bytes and passed to the auth dialog together with
     * authResult.
     */
    int policy;
    /**
     * msgType
     */
    public int msgType;
    /**
     * resultCode
     */
    public int resultCode;
    /**
     * version
     */
    public int version;

    /**
     * buildRequest请求
     * @param deviceId deviceId
     * @param businessId businessId
     * @param deliverMsg deliverMsg
     * @return byte[]
     */
    public static byte[] buildRequest(String deviceId, int businessId, KitAuthMsg deliverMsg)
    {
        // An empty array is the failure result for every check below, so callers must test the
        // length.
        byte[] response = new byte[0];

        byte[] sessionKeyBytes = SessionKeyStore.getInstance().getSessionKey(deviceId, businessId);
        if (sessionKeyBytes == null)
        {
            DmsdpLog.logError("KitAuthMsg", "combine kit auth error, sessionKeyBytes is null");
            return response;
        }

        // Keys shorter than 16 bytes fail; longer ones are cut to their first 16 bytes.
        if (sessionKeyBytes.length < 16)
        {
            DmsdpLog.logError("KitAuthMsg", "combine kit auth error, sessionKey length is error");
            return response;
        }

        byte[] sessionKey = new byte[16];
        DmsdpUtils.safeArrayCopy(sessionKeyBytes, 0, sessionKey, 0, 16);

        // 请求数据为4字节0
        byte[] postData = new byte[4];

        byte[] decryData = AesCtrCipher.encrypt(postData, sessionKey);
        if (decryData == null)
        {
            DmsdpLog.logError("KitAuthMsg", "encrypt kit auth req error, encrypt error");
            return response;
        }
        // Worked numbers: version 0 expects 20 bytes, so the 4 plaintext bytes must come back with
        // 16 bytes added by the cipher; any other version expects 0 bytes, so an output of any
        // other length is rejected.
        if (decryData.length != getRequestLength(deliverMsg.version))
        {
            DmsdpLog.logError("KitAuthMsg", "combine kit auth req len error " + decryData.length);
            return response;
        }

        DmsdpLog.logError("KitAuthMsg", "combine kit auth version " + deliverMsg.version);

        return decryData;
    }

    /**
     * parseResponse认证
     *
     * @param respDada respDada
     * @param deviceInfo deviceInfo
     * @param receiveMsg receiveMsg
     * @return boolean
     */
    public static boolean parseResponse(byte[] respDada, InnerDMSDPDevice deviceInfo, KitAuthMsg receiveMsg)
    {
        // Checked before any key lookup or decryption: version 0 needs exactly 24 bytes, and the
        // version comes from receiveMsg, so the caller must set it first.
        if (respDada.length != getResponseLength(receiveMsg.version))
        {
            DmsdpLog.logError("KitAuthMsg", "parse kit auth response error len " + respDada.length);
            return false;
        }

        // Stays empty when the key is missing or too short, which the next check turns into
        // failure.
        byte[] sessionKey = new byte[0];
        byte[] sessionKeyBytes = SessionKeyStore.getInstance().getSessionKey(deviceInfo.deviceId,
                deviceInfo.businessId);
        if (sessionKeyBytes == null)
        {
            DmsdpLog.logError("KitAuthMsg", "parse kit auth get session key error, sessionKeyBytes is null");
        }
        else if (sessionKeyBytes.length < 16)
        {
            DmsdpLog.logError("KitAuthMsg", "parse kit auth get session key error, sessionKey length is error");
        }
        else
        {
            sessionKey = new byte[16];
            DmsdpUtils.safeArrayCopy(sessionKeyBytes, 0, sessionKey, 0, 16);
        }
        if (sessionKey.length == 0)
        {
            DmsdpLog.logError("KitAuthMsg", "receive kit auth get shared key error");
            return false;
        }

        byte[] postData = AesCtrCipher.decrypt(respDada, sessionKey);
        if (postData == null)
        {
            DmsdpLog.logError("KitAuthMsg", "parse kit auth response error, decrypt error");
            return false;
        }
        // 24 received bytes minus the 16 the cipher adds leave 8, that is two 4-byte ints.
        if (postData.length != 8)
        {
            DmsdpLog.logError("KitAuthMsg", "parse kit auth response len error, decrypt error");
            return false;
        }

        byte[] firstData = new byte[4];
        System.arraycopy(postData, 0, firstData, 0, 4);
        byte[] secondData = new byte[4];
        System.arraycopy(postData, 4, secondData, 0, 4);

        // Both ints are decoded with DmsdpUtils.bytesToInt, so the peer must encode them in the
        // same byte order.
        int authResult = DmsdpUtils.bytesToInt(firstData);
        int policy = DmsdpUtils.bytesToInt(secondData);
        // Setting msgType 2 here is what lets handleResponse accept this object.
        receiveMsg.msgType = 2;
        receiveMsg.authResult = authResult;
        receiveMsg.policy = policy;

        DmsdpLog.logInfo("KitAuthMsg", "kit auth result " + authResult + " policy " + policy);

        return true;
    }

    /**
     * isAuthEnabled
     *
     * @param deviceInfo deviceInfo
     * @return boolean
     */
    public static boolean isAuthEnabled(InnerDMSDPDevice deviceInfo)
    {
        boolean isAuthEnabled;
        // A missing or non-Boolean property value counts as disabled.
        Object authEnabledProperty = deviceInfo.getProperty(5033);
        if ((authEnabledProperty != null) && (authEnabledProperty instanceof Boolean))
        {
            isAuthEnabled = (boolean) authEnabledProperty;
        }
        else
        {
            isAuthEnabled = false;
        }
        return isAuthEnabled;
    }

    /**
     * Expected encrypted request size for a version; 0 for any version other than 0.
     */
    public static int getRequestLength(int version)
    {
        int kitAuthLength;
        switch (version)
        {
            case 0:
                kitAuthLength = 20;
                break;
            default:
                kitAuthLength = 0;
        }
        return kitAuthLength;
    }

    /**
     * Expected encrypted response size for a version; 0 for any version other than 0.
     */
    public static int getResponseLength(int version)
    {
        int kitAuthLength;
        switch (version)
        {
            case 0:
                kitAuthLength = 24;
                break;
            default:
                kitAuthLength = 0;
        }
        return kitAuthLength;
    }
}
