/*
 * Supplies the session key for a device id. It looks the device up in ProfileManager's shared
 * device map, then asks SessionKeyStore for the key bound to that id and the device's businessId.
 */
package com.huawei.dmsdp.session.jni;

import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ProfileManager;

import java.util.Map;

/**
 * 和native层加解密进行交互的回调类
 */
public class CipherJniCallback {
    private static final String TAG = "PROXY_" + CipherJniCallback.class.getSimpleName();

    public byte[] getSessionKey(String deviceId) {
        DmsdpLog.logDebug(TAG, "getSessionKey");
        // Missing map and missing device both return this empty array rather than null, so callers
        // always receive an array.
        byte[] sessionKey = new byte[0];
        Map<String, InnerDMSDPDevice> deviceMap = ProfileManager.getInstance().devices;
        if (deviceMap == null) {
            return sessionKey;
        }
        InnerDMSDPDevice device = deviceMap.get(deviceId);
        if (device == null) {
            return sessionKey;
        }
        int businessId = device.businessId;
        return SessionKeyStore.getInstance().getSessionKey(deviceId, businessId);
    }
}
