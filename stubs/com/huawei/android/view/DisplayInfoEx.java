// Stand-in for the vendor framework's com.huawei.android.view.DisplayInfoEx (a display's info as
// DisplayEx.getDisplayInfo fills it).
package com.huawei.android.view;

public class DisplayInfoEx {
    int logicalWidth;

    int logicalHeight;

    public int getLogicalWidth() {
        return logicalWidth;
    }

    public int getLogicalHeight() {
        return logicalHeight;
    }
}
