/*
 * Holds a lazily created, process-wide instance that wraps the default Bluetooth adapter. A static
 * helper reads the Bluetooth address stored in secure settings for the current user. It returns
 * null when no context is available, when the stored validity flag is 0 or absent, or when reading
 * the settings throws a SecurityException.
 */
package com.huawei.dmsdp.util.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.provider.SettingsEx;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

public final class BleUtil {
    private static BleUtil instance = null;

    /**
     * Stays null on devices without Bluetooth, so callers must check it before use.
     */
    public BluetoothAdapter adapter = null;

    public String address;

    private BleUtil() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            DmsdpLog.logError("BleUtil", "this device do not support Bluetooth!");
        }
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BleUtil getInstance() {
        if (instance == null) {
            instance = new BleUtil();
        }
        return instance;
    }

    public static String loadStoredAddress() {
        DmsdpLog.logDebug("BleUtil", "Loading stored name and address");
        Context context = DmsdpUtils.getContext();
        if (context == null) {
            DmsdpLog.logWarning("BleUtil", "cannot get context!");
            return null;
        }
        try {
            // The default of 0 means a missing flag is treated the same as an invalid address.
            if (SettingsEx.Secure.getIntForUser(context.getContentResolver(), "bluetooth_addr_valid", 0,
                    ActivityManagerEx.getCurrentUser()) == 0) {
                DmsdpLog.logDebug("BleUtil", "invalid bluetooth name and address stored");
                return null;
            }
            return SettingsEx.Secure.getStringForUser(context.getContentResolver(), "bluetooth_address",
                    ActivityManagerEx.getCurrentUser());
        } catch (SecurityException e) {
            DmsdpLog.logError("BleUtil", "getBtAddressViaReflection error:" + e.getLocalizedMessage());
            return null;
        }
    }
}
