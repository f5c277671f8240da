/*
 * Reads one int setting from a named shared-preferences file, opened in private mode (0) on the
 * app context from DmsdpUtils; a missing key yields -999.
 */
package com.huawei.dmsdp.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.dmsdp.util.DmsdpUtils;

public final class PreferenceUtil {

    /**
     * getSharedPrefInt.
     *
     * @param regName name
     * @param key key
     * @return int
     */
    public static int getSharedPrefInt(String regName, String key) {
        Context context = DmsdpUtils.getContext();
        SharedPreferences prefReg =
                context.getSharedPreferences(regName, 0);
        return prefReg.getInt(key, -999);
    }
}
