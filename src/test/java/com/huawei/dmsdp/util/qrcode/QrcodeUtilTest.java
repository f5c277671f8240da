/*
 * Renders pairing JSON as a QR bitmap with QrcodeUtil and decodes it back with ZXing's
 * QRCodeReader to check that the text round-trips. Under the xhdpi qualifier the density is 2, so
 * a 280 dp side comes out as 560 pixels.
 */
package com.huawei.dmsdp.util.qrcode;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class QrcodeUtilTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void pairingContentBecomesASquareCodeOf280Dp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String content = "{\"udid\":\"A1B2C3\",\"pin\":\"123456\"}";

        Bitmap bitmap = QrcodeUtil.createQrCodeBitmap(context, content).get();

        assertEquals(560, bitmap.getWidth());
        assertEquals(560, bitmap.getHeight());
        // Pixels are read row by row with a stride of 560 into the array that RGBLuminanceSource
        // takes.
        int[] pixels = new int[560 * 560];
        bitmap.getPixels(pixels, 0, 560, 0, 0, 560, 560);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(560, 560, pixels)));
        assertEquals(content, new QRCodeReader().decode(image).getText());
    }
}
