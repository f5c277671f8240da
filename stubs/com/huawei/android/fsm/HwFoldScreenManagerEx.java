// Stand-in for the vendor framework's fold-screen manager (com.huawei.android.fsm): a device
// that does not fold, in full display mode.
package com.huawei.android.fsm;

public final class HwFoldScreenManagerEx {
    private HwFoldScreenManagerEx() {
    }

    public static boolean isFoldable() {
        return false;
    }

    public static int getDisplayMode() {
        return 1;
    }
}
