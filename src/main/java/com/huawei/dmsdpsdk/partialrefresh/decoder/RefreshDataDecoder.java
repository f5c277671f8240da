package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;

/**
 * Decodes the image bytes of one refresh rectangle.
 */
interface RefreshDataDecoder {
    /**
     * @param data buffer whose first length bytes are the image
     * @param length image length
     * @return the bitmap, or null when the bytes can't be decoded
     */
    Bitmap decodeFromByteArray(byte[] data, int length);
}
