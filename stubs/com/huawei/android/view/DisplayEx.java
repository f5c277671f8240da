// Stand-in for the vendor framework's com.huawei.android.view.DisplayEx: fills a DisplayInfoEx
// with the display's logical size (its real size in the current rotation).
package com.huawei.android.view;

import android.graphics.Point;
import android.view.Display;

public class DisplayEx {
    public static void getDisplayInfo(Display display, DisplayInfoEx outDisplayInfo) {
        if (display == null || outDisplayInfo == null) {
            return;
        }
        Point size = new Point();
        display.getRealSize(size);
        outDisplayInfo.logicalWidth = size.x;
        outDisplayInfo.logicalHeight = size.y;
    }
}
