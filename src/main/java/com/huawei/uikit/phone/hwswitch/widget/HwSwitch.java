/*
 * Switch subclass that draws its own focus ring. The constructor builds a stroke paint and pixel
 * offsets from resources. After the parent has painted, onDraw outlines the bounds of the
 * inherited field a with a rounded rectangle, but only while the view and its window both hold
 * focus and a is set.
 */
package com.huawei.uikit.phone.hwswitch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.huawei.uikit.hwswitch.a_2;

public class HwSwitch extends com.huawei.uikit.hwswitch.widget.HwSwitch {
    private int offsetX;
    private int offsetY;
    private Paint paint;
    private int strokeWidth;

    @Override // com.huawei.uikit.hwswitch.widget.HwSwitch
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        super.onDraw(canvas);
        if (isFocused() && this.a != null && hasWindowFocus()) {
            Rect bounds = this.a.getBounds();
            this.paint.setStrokeWidth((float) this.strokeWidth);
            RectF rectF = new RectF((float) (bounds.left - this.offsetX), (float) (bounds.top - this.offsetY), (float) (bounds.right + this.offsetX), (float) (bounds.bottom + this.offsetY));
            // The radius is offsetY plus half of a's height, which equals half the ring's height,
            // so the short ends become semicircles; for example, height 20 and offsetY 4 give a
            // ring 28 tall with radius 14.
            float radius = (float) (this.offsetY + ((bounds.bottom - bounds.top) / 2));
            canvas.drawRoundRect(rectF, radius, radius, this.paint);
        }
    }

    public HwSwitch(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, a_2.a_3.a);
    }

    public HwSwitch(Context context, AttributeSet attributeSet, int attributeId) {
        super(context, attributeSet, attributeId);
        this.strokeWidth = 0;
        // API 26 added the platform default focus highlight; turning it off keeps it from drawing
        // alongside this ring.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(getFocusedPathColor());
        // The int casts truncate each dimension to whole pixels.
        this.offsetY = (int) getResources().getDimension(a_2.b.c);
        this.strokeWidth = (int) getResources().getDimension(a_2.b.b);
        // From API 21 the horizontal offset is reduced by one twenty-fourth of a further
        // dimension; older releases use the base dimension alone.
        if (Build.VERSION.SDK_INT >= 21) {
            this.offsetX = (int) (getResources().getDimension(a_2.b.a) - (getResources().getDimension(a_2.b.d) / 24.0f));
        } else {
            this.offsetX = (int) (getResources().getDimension(a_2.b.a));
        }
    }
}
