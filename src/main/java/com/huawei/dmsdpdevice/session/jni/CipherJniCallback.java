/*
 * Supplies the session key for a device id. It resolves the device's businessId from the pending
 * device or from the profile device map, then asks SessionKeyStore for the key.
 */
package com.huawei.dmsdpdevice.session.jni;

import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;

/**
 * agent端cipher实例
 *
 */
public class CipherJniCallback {
    private static final String TAG = "AGENT_CipherJniCallback";

    /**
     * 获取会话密钥
     *
     * @param deviceId 设备ID
     * @return 会话密钥
     */
    public byte[] getSessionKey(final String deviceId) {
        DmsdpLog.logInfo(TAG, "getSessionKey, deviceID: " + CommonUtil.maskSensitive(deviceId));
        byte[] errorKey = new byte[0];

        InnerDMSDPDevice tempDevice = null;
        if (DeviceManager2.getInstance().pendingDevice != null) {
            // The pending device is matched on its id ignoring case. A non-matching pending device
            // falls through to the profile map.
            if (DeviceManager2.getInstance().pendingDevice.deviceId.equalsIgnoreCase(deviceId)) {
                tempDevice = DeviceManager2.getInstance().pendingDevice;
            }
        } else {
            DmsdpLog.logInfo(TAG, "getTempDevice == null");
        }
        if (tempDevice == null) {
            // The map lookup is an exact, case-sensitive key match, unlike the pending-device
            // check.
            tempDevice = ProfileManager.ProfileManagerHolder.getInstance().devices.get(deviceId);
            if (tempDevice == null) {
                DmsdpLog.logError(TAG, "Can't find device.");
                // An unknown device gets a zero-length key, not null.
                return errorKey;
            }
        }
        // The key depends on both the device id and that device's businessId.
        return SessionKeyStore.getInstance().getSessionKey(deviceId, tempDevice.businessId);
    }
}
