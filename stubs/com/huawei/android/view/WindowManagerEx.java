// Stand-in for the vendor framework's WindowManagerEx (com.huawei.android.view).
package com.huawei.android.view;

import android.view.WindowManager;

/**
 * Edits the wrapped platform LayoutParams in place: flags are ORed in, and the cut-out mode is set
 * to always.
 */
public final class WindowManagerEx {
    private WindowManagerEx() {
    }

    public static final class LayoutParamsEx {
        private final WindowManager.LayoutParams params;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        public void addPrivateFlags(int flags) {
            params.privateFlags |= flags;
        }

        public static void setDisplayCutoutModeAlways(WindowManager.LayoutParams params) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
    }
}
