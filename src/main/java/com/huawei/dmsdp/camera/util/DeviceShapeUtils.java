/*
 * Reads the fold state from HwFoldScreenManagerEx on every call, with no caching. Any state other
 * than the two constants makes both checks return false.
 */
package com.huawei.dmsdp.camera.util;

import com.huawei.android.fsm.HwFoldScreenManagerEx;

/**
 * 折叠屏形态状态
 */
public class DeviceShapeUtils {
    private static final int FOLD_STATE_EXPAND = 1;

    private static final int FOLD_STATE_HALF_FOLDED = 3;

    private DeviceShapeUtils() {
    }

    /**
     * 是否为半折叠状态
     *
     * @return 是否半折叠
     */
    public static boolean isFoldingScreenHalf() {
        return HwFoldScreenManagerEx.getFoldableState() == FOLD_STATE_HALF_FOLDED;
    }

    /**
     * 是否为展开状态
     *
     * @return 是否展开
     */
    public static boolean isFolderExpand() {
        return HwFoldScreenManagerEx.getFoldableState() == FOLD_STATE_EXPAND;
    }
}
