/*
 * Phone-package subclass of the base advanced card view that adds no behaviour; each constructor
 * passes its arguments unchanged to the matching superclass constructor.
 */
package com.huawei.uikit.phone.hwadvancedcardview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HwAdvancedCardView extends com.huawei.uikit.hwadvancedcardview.widget.HwAdvancedCardView {
    public HwAdvancedCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HwAdvancedCardView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
