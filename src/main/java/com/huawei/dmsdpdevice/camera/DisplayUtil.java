/*
 * Reads the logical width or height of a display through the DisplayInfoEx extension, finding the
 * display by id with the context CameraHandler holds.
 */
package com.huawei.dmsdpdevice.camera;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.huawei.android.view.DisplayEx;
import com.huawei.android.view.DisplayInfoEx;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;

public final class DisplayUtil {
    public static int getDisplayHeight(int displayId) {
        DisplayInfoEx outDisplayInfo = new DisplayInfoEx();
        DisplayEx.getDisplayInfo(getDisplay(displayId), outDisplayInfo);
        return outDisplayInfo.getLogicalHeight();
    }

    public static int getDisplayWidth(int displayId) {
        DisplayInfoEx outDisplayInfo = new DisplayInfoEx();
        DisplayEx.getDisplayInfo(getDisplay(displayId), outDisplayInfo);
        return outDisplayInfo.getLogicalWidth();
    }

    /**
     * Returns null when CameraHandler has no context, the display service is missing, or the id is
     * -1. Otherwise it returns DisplayManager's lookup, which is null for an id with no display.
     */
    private static Display getDisplay(int displayId) {
        Context context = CameraHandler.getContext();
        if (context == null) {
            return null;
        }
        DisplayManager displayService = (DisplayManager) CameraHandler.getContext().getSystemService("display");
        if (displayService == null) {
            return null;
        }
        if (displayId != -1) {
            return displayService.getDisplay(displayId);
        }
        return null;
    }
}
