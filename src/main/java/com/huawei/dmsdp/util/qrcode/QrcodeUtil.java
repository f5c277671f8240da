/*
 * Renders a string as a square QR code bitmap with the HMS scan kit, sized to 280
 * density-independent pixels on the current screen. The bitmap is returned in an Optional that is
 * empty when encoding fails.
 */
package com.huawei.dmsdp.util.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.huawei.common.util.DmsdpLog;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;

import java.math.BigDecimal;
import java.util.Optional;

/**
 * 二维码生成工具类
 *
 */
public final class QrcodeUtil {
    /**
     * Holds the most recently built bitmap; each successful call replaces it.
     */
    private static Bitmap lastBitmap;

    /**
     * generate qrCode bitmap
     *
     * @param context context
     * @param content content
     * @return Optional of the bitmap, empty on failure
     */
    public static Optional<Bitmap> createQrCodeBitmap(Context context, String content) {
        DmsdpLog.logInfo("QrcodeUtil", "in createQrCodeBitmap");
        DmsdpLog.logInfo("QrcodeUtil", "in the details of createQrCodeBitmap");
        try {
            int width = getQrCodeSize(context);
            int height = getQrCodeSize(context);

            HmsBuildBitmapOption options = new HmsBuildBitmapOption.Creator()
                .setBitmapMargin(0).setQRErrorCorrection(HmsBuildBitmapOption.ErrorCorrectionLevel.H).create();
            lastBitmap = ScanUtil.buildBitmap(content, HmsScan.QRCODE_SCAN_TYPE, width, height, options);
            return Optional.of(lastBitmap);
        } catch (WriterException e) {
            DmsdpLog.logInfo("QrcodeUtil", "in the details of createQrCodeBitmap, the exception is: " + e);
            return Optional.empty();
        }
    }

    private static int getQrCodeSize(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before intValue truncates rounds half up; for example density 1.3125 gives
        // 367.5 + 0.5 = 368.0, so the code is 368 px wide.
        return BigDecimal.valueOf(280.0).multiply(BigDecimal.valueOf(scale)).add(BigDecimal.valueOf(0.5)).intValue();
    }
}
