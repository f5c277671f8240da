package com.huawei.dmsdp;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class StyleableIds {
    private StyleableIds() {
    }

    public static final class Styleables {
        /**
         * limitTextSize, minTextSize
         */
        public static final int[] sizeAttrs = R.styleable.sizeAttrs;

        /**
         * circleColor, circleRadius, circleStrokeWidth, outRingLineSize, passwordColor, passwordSize
         */
        public static final int[] stateAttrs = R.styleable.stateAttrs;

        private Styleables() {
        }
    }
}
