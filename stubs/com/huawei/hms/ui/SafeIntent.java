// Stand-in for the HMS SafeIntent (com.huawei.hms.ui): an Intent whose extra getters return the
// default instead of throwing on malformed extras.
package com.huawei.hms.ui;

import android.content.Intent;

public class SafeIntent extends Intent {
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    @Override
    public int getIntExtra(String name, int defaultValue) {
        try {
            return super.getIntExtra(name, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
