// Stand-in for the vendor framework's com.huawei.android.fsm.HwFoldScreenManagerEx (fold state and
// display-mode listener of foldable phones). It keeps the fold state and display mode, 0 (unknown)
// until the host's part sets them, and tells the registered listeners of each change; the device
// does not say it is foldable.
package com.huawei.android.fsm;

import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public class HwFoldScreenManagerEx {
    private static final CopyOnWriteArrayList<FoldableStateListener> STATE_LISTENERS = new CopyOnWriteArrayList<>();

    private static final CopyOnWriteArrayList<FoldDisplayModeListener> MODE_LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile int foldableState;

    private static volatile int displayMode;

    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public interface FoldableStateListener {
        void onStateChange(Bundle extra);
    }

    public static boolean registerFoldableState(FoldableStateListener listener, int type) {
        STATE_LISTENERS.addIfAbsent(listener);
        return true;
    }

    public static int getFoldableState() {
        return foldableState;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
        MODE_LISTENERS.addIfAbsent(listener);
    }

    public static boolean isFoldable() {
        return false;
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    /**
     * The host's part: the phone is folded or unfolded.
     */
    public static void setFoldableState(int state) {
        if (foldableState == state) {
            return;
        }
        foldableState = state;
        Bundle extra = new Bundle();
        extra.putInt("fold_state", state);
        for (FoldableStateListener listener : STATE_LISTENERS) {
            listener.onStateChange(extra);
        }
    }

    /**
     * The host's part: the display mode changes.
     */
    public static void setDisplayMode(int mode) {
        if (displayMode == mode) {
            return;
        }
        displayMode = mode;
        for (FoldDisplayModeListener listener : MODE_LISTENERS) {
            listener.onScreenDisplayModeChange(mode);
        }
    }
}
