// Stand-in for the vendor framework's com.huawei.android.hardware.input.InputManagerEx (pointer
// control). The pointer here is this stand-in's own: setMousePosition moves it to the given point.
package com.huawei.android.hardware.input;

import android.graphics.PointF;

public final class InputManagerEx {
    private static final PointF MOUSE_POSITION = new PointF();

    private InputManagerEx() {
    }

    public static void setMousePosition(float x, float y) {
        synchronized (MOUSE_POSITION) {
            MOUSE_POSITION.set(x, y);
        }
    }
}
