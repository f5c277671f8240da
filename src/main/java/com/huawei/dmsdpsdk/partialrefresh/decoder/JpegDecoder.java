package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

/**
 * Decodes JPEG rectangles, reusing a cached bitmap of fitting size where BitmapCache has one.
 */
class JpegDecoder implements RefreshDataDecoder {
    private static final String TAG = "JpegDecoder";

    @Override
    public Bitmap decodeFromByteArray(byte[] data, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        BitmapCache.addInBitmapOptions(options);
        try {
            return BitmapFactory.decodeByteArray(data, 0, length, options);
        } catch (IllegalArgumentException e) {
            // The cached bitmap did not fit after all: decode into a new one.
            HwLog.e(TAG, "decode with inBitmap failed");
            options.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, 0, length, options);
        }
    }
}
