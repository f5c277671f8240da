// Stand-in for the vendor UI kit switch library's resource class (not on Maven Central): its ids
// point at the platform's switch style and at the app's own dimensions of the same role
// (src/main/res/values/uikit_dimens.xml).
package com.huawei.uikit.hwswitch;

public final class a_2 {
    /** Attributes. */
    public static final class a_3 {
        /** Default style of the switch: the platform's switch style. */
        public static final int a = android.R.attr.switchStyle;
    }

    /** Dimensions. */
    public static final class b {
        /** Focus ring's horizontal offset. */
        public static final int a = com.huawei.dmsdp.R.dimen.hwswitch_focus_offset_x;
        /** Focus ring's stroke width. */
        public static final int b = com.huawei.dmsdp.R.dimen.hwswitch_focus_stroke_width;
        /** Focus ring's vertical offset. */
        public static final int c = com.huawei.dmsdp.R.dimen.hwswitch_focus_offset_y;
        /** Switch width. */
        public static final int d = com.huawei.dmsdp.R.dimen.hwswitch_width;
    }
}
