/*
 * Crop-retention choices, each bound to a fixed integer key from 4 to 6 that getKey returns.
 */
package com.huawei.dmsdp.camera.util;

/**
 * 最大填充帧处理策略下的裁剪保留区域
 */
public enum MaxScreenFillStratgy {
    MAX_SCREEN_FILL_SAVE_LEFT(4),
    MAX_SCREEN_FILL_SAVE_RIGHT(5),
    MAX_SCREEN_FILL_SAVE_CENTER(6);

    private final int key;

    MaxScreenFillStratgy(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
