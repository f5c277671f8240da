// Stand-in for the vendor framework's com.huawei.android.os.SystemPropertiesEx (system property
// access); reads the platform's system properties.
package com.huawei.android.os;

import android.os.SystemProperties;

public class SystemPropertiesEx {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
