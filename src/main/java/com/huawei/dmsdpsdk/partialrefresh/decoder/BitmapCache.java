/*
 * Keeps a bounded pool of soft-referenced bitmaps and hands one to BitmapFactory as
 * options.inBitmap so that a decode can reuse its memory. Callers add finished bitmaps with
 * addBitMapToCache. Before decoding, addInBitmapOptions marks the options mutable and takes the
 * first cached bitmap that is large enough for the target size. The pool is static, so every
 * caller in the process shares it, and a bitmap taken for reuse leaves the pool.
 */
package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The type Bitmap cache.
 */
public class BitmapCache {
    private static final String TAG = "BitmapCache";
    /**
     * Capacity of the queue; once it is reached, each add evicts the oldest entry.
     */
    private static final int BITMAP_CACHE_MAX_SIZE = 1000;
    private static final int BITMAP_CONFIG_ALPHA_8_VALUE = 1;
    private static final int BITMAP_CONFIG_RGB_565_VALUE = 2;
    private static final int BITMAP_CONFIG_ARGB_8888_VALUE = 4;
    /**
     * Soft references let the garbage collector reclaim cached bitmaps under memory pressure;
     * cleared entries are pruned lazily during lookup.
     */
    private static LinkedBlockingQueue<SoftReference<Bitmap>> bitmpCache =
            new LinkedBlockingQueue<>(BITMAP_CACHE_MAX_SIZE);

    /**
     * Instantiates a new Bitmap cache.
     */
    private BitmapCache() {

    }

    /**
     * Add bit map to cache.
     *
     * @param bitmap the bitmap
     */
    public static void addBitMapToCache(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        SoftReference<Bitmap> soft = new SoftReference<>(bitmap);
        // offer fails instead of blocking when the queue is full, so the head (the oldest entry)
        // is dropped to make room for the new one.
        boolean result = bitmpCache.offer(soft);
        if (!result) {
            bitmpCache.poll();
            bitmpCache.offer(soft);
        }
    }

    /**
     * Add   options inBitmap.
     */
    static void addInBitmapOptions(BitmapFactory.Options options) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        // Try and find a bitmap to use for inBitmap
        if (bitmpCache.isEmpty()) {
            HwLog.i(TAG, "Cache is empty");
        } else {
            Bitmap inBitmap = getBitmapForReuse(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            } else {
                HwLog.i(TAG, "Cannot get inBitmap from cache");
            }
        }
    }

    private static Bitmap getBitmapForReuse(BitmapFactory.Options options) {
        Bitmap inBitmap;
        Iterator<SoftReference<Bitmap>> iterator = bitmpCache.iterator();

        while (iterator.hasNext()) {
            Bitmap item = iterator.next().get();

            // Remove any reference to the bitmap that's become invalid
            if (item == null || !item.isMutable()) {
                iterator.remove();
                continue;
            }

            if (canUseForInBitmap(item, options)) {
                inBitmap = item;
                // Removing the match keeps the same bitmap from being handed to two decodes.
                iterator.remove();
                return inBitmap;
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Required bytes use the scaled decode size: for 1920x1080 with inSampleSize 2 and an
        // ARGB_8888 candidate, 960 * 540 * 4 = 2,073,600 bytes, which must not exceed the
        // candidate's allocation.
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        return width * height * getBytesPerPixel(candidate.getConfig()) <= candidate.getAllocationByteCount();
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return BITMAP_CONFIG_ARGB_8888_VALUE;
        } else if (config == Bitmap.Config.RGB_565) {
            return BITMAP_CONFIG_RGB_565_VALUE;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return BITMAP_CONFIG_ALPHA_8_VALUE;
        }
        // Any other config is counted at four bytes per pixel.
        return BITMAP_CONFIG_ARGB_8888_VALUE;
    }
}
