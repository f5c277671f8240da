// Stand-in for the HMS Scan Kit (com.huawei.hms.ml.scan), not available here: the options of a
// code bitmap (margin in modules, QR error-correction level).
package com.huawei.hms.ml.scan;

public class HmsBuildBitmapOption {
    public final int margin;
    public final ErrorCorrectionLevel errorCorrection;

    private HmsBuildBitmapOption(int margin, ErrorCorrectionLevel errorCorrection) {
        this.margin = margin;
        this.errorCorrection = errorCorrection;
    }

    public enum ErrorCorrectionLevel {
        L, M, Q, H
    }

    public static class Creator {
        private int margin = 1;
        private ErrorCorrectionLevel errorCorrection = ErrorCorrectionLevel.L;

        public Creator setBitmapMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public Creator setQRErrorCorrection(ErrorCorrectionLevel level) {
            this.errorCorrection = level;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(margin, errorCorrection);
        }
    }
}
