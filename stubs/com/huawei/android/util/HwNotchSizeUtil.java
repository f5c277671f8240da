// Stand-in for the vendor framework's com.huawei.android.util.HwNotchSizeUtil (display cut-out
// queries). Reads the cut-out of the default display through the platform's config.
package com.huawei.android.util;

import android.content.res.Resources;

public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        return id != 0 && !res.getString(id).isEmpty();
    }
}
