// Stand-in for the vendor framework's com.huawei.android.provider.SettingsEx: per-user secure
// settings, read here from the platform's secure settings of the current user.
package com.huawei.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class SettingsEx {
    public static class Secure {
        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            return Settings.Secure.getInt(resolver, name, def);
        }

        public static String getStringForUser(ContentResolver resolver, String name, int userId) {
            return Settings.Secure.getString(resolver, name);
        }
    }
}
