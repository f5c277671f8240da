package com.huawei.dmsdpdevice.view;

import android.app.Activity;
import android.view.View;

import com.huawei.android.view.WindowManagerEx;

/**
 * Lets a settings screen lay out under the display cutout, with its main layout drawn full screen.
 */
public final class WindowFullScreenHelper {
    private WindowFullScreenHelper() {
    }

    public static void setFullScreen(Activity activity, View mainLayout) {
        if (activity == null || mainLayout == null) {
            return;
        }
        WindowManagerEx.LayoutParamsEx.setDisplayCutoutModeAlways(activity.getWindow().getAttributes());
        mainLayout.setFitsSystemWindows(false);
    }
}
