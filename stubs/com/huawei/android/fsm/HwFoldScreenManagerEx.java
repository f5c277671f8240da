// Stand-in for the vendor framework's com.huawei.android.fsm.HwFoldScreenManagerEx (fold state and
// display-mode listener of foldable phones). A device here is not foldable: state 0.
package com.huawei.android.fsm;

import android.os.Bundle;

public class HwFoldScreenManagerEx {
    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public interface FoldableStateListener {
        void onStateChange(Bundle extra);
    }

    public static boolean registerFoldableState(FoldableStateListener listener, int type) {
        return true;
    }

    public static int getFoldableState() {
        return 0;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
    }

    public static boolean isFoldable() {
        return false;
    }

    public static int getDisplayMode() {
        // 0: unknown, as for a device that does not fold
        return 0;
    }
}
