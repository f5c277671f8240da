/*
 * Checks that HwSwitch draws one extra rounded rectangle, a focus ring around the switch, only
 * while it is focused. A recording Canvas stores a copy of each rounded rectangle and the last
 * corner radius passed to it. A subclass of the switch reports focus from the test's flag and
 * always has window focus. The test draws once without focus to count the plain rectangles, then
 * draws again with focus.
 */
package com.huawei.uikit.phone.hwswitch.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HwSwitchTest {
    private final List<RectF> rects = new ArrayList<>();
    private float radius;
    private boolean focused;

    /**
     * Each rect is copied because the caller may change the object it passed after the call.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            rects.add(new RectF(rect));
            radius = rx;
        }
    };

    private final HwSwitch hwSwitch = new HwSwitch(RuntimeEnvironment.getApplication(), null) {
        {
            a.setBounds(0, 0, 48, 24);
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public boolean hasWindowFocus() {
            // Window focus is always true, so only the focused flag decides whether the ring is
            // drawn.
            return true;
        }
    };

    @Test
    public void focusRingSurroundsTheTrackOnlyWhileFocused() {
        hwSwitch.onDraw(canvas);
        // The unfocused count is the baseline, so the test does not depend on how many shapes the
        // switch itself draws.
        int plain = rects.size();
        rects.clear();

        focused = true;
        hwSwitch.onDraw(canvas);
        // The ring is drawn last, on top of the switch: offsetX 6 - 48 / 24 = 4 and offsetY 4 (dp
        // at density 1); the radius is offsetY plus half the height.
        assertEquals(plain + 1, rects.size());
        // With bounds 0..48 by 0..24 widened by 4 on every side, the ring spans -4,-4 to 52,28.
        assertEquals(new RectF(-4, -4, 52, 28), rects.get(plain));
        assertEquals(16f, radius, 0f);
    }
}
