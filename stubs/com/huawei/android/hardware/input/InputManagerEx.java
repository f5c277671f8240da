// Stand-in for the vendor framework's com.huawei.android.hardware.input.InputManagerEx (pointer
// control). There is no pointer here to move.
package com.huawei.android.hardware.input;

public final class InputManagerEx {
    private InputManagerEx() {
    }

    public static void setMousePosition(float x, float y) {
    }
}
