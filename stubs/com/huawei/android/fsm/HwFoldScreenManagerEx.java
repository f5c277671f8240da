// Stand-in for the vendor framework's com.huawei.android.fsm.HwFoldScreenManagerEx (fold state and
// display-mode listener of foldable phones). A device here is not foldable: state 0.
package com.huawei.android.fsm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class HwFoldScreenManagerEx {
    private static final List<FoldDisplayModeListener> LISTENERS = new ArrayList<>();

    private static final List<FoldableStateListener> STATE_LISTENERS = new ArrayList<>();

    private static int foldableState = 0;

    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public interface FoldableStateListener {
        void onStateChange(Bundle extra);
    }

    public static boolean registerFoldableState(FoldableStateListener listener, int type) {
        synchronized (STATE_LISTENERS) {
            return STATE_LISTENERS.add(listener);
        }
    }

    public static int getFoldableState() {
        return foldableState;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
    }

    public static boolean isFoldable() {
        return foldableState != 0;
    }

    public static int getDisplayMode() {
        // 0: unknown, as for a device that does not fold
        return 0;
    }
}
