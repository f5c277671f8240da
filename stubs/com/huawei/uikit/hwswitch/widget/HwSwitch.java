// Stand-in for the vendor UI kit's HwSwitch (not on Maven Central): a platform Switch that keeps
// its track drawable in field a and offers the color of its focus path.
package com.huawei.uikit.hwswitch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Switch;

public class HwSwitch extends Switch {
    protected Drawable a;
    private final int focusedPathColor;

    public HwSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.a = getTrackDrawable();
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        this.focusedPathColor = array.getColor(0, 0);
        array.recycle();
    }

    public int getFocusedPathColor() {
        return focusedPathColor;
    }
}
