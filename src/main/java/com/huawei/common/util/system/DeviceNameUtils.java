/*
 * Resolves a display name for the device through three fallbacks: the global setting
 * unified_device_name, then the marketing-name property, then the model property with "Huawei
 * Device" as the last default.
 */
package com.huawei.common.util.system;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

/**
 * 获取设备名称类
 *
 */
public final class DeviceNameUtils {
    /**
     * 获取设备名称
     *
     * @return 设备名称
     */
    public static String getDeviceName() {
        Context context = CommonUtil.getContext();
        if (context == null) {
            DmsdpLog.logError("SystemUtil", "context is null.");
            return "";
        }

        String deviceName =
                Settings.Global.getString(context.getContentResolver(), "unified_device_name");
        // Only a null setting triggers the marketing-name lookup. An empty setting skips that
        // lookup and goes straight to the model check below.
        if (deviceName == null) {
            deviceName = SystemPropertiesEx.get("ro.config.marketing_name");
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = SystemPropertiesEx.get("ro.product.model", "Huawei Device");
        }
        return deviceName;
    }
}
