/*
 * Turns an image content URI into downscaled JPEG bytes. readImageFile first reads only the image
 * bounds, and calculateInSampleSize picks a power-of-two downscale against 640x480 from them. The
 * bitmap is then decoded at that scale, rotated, and compressed. The URI is opened twice because
 * the bounds pass uses up the first stream. A failure returns an empty array instead of throwing,
 * and closeQuietly releases whatever stream is still open.
 */
package com.huawei.dmsdp.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.google.common.base.Stopwatch;
import com.huawei.common.util.DmsdpLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Image Util
 */
public final class ImageUtil {
    private static final String TAG = "ImageUtil";

    private static final int DEFAULT_MAX_WIDTH = 640;

    private static final int DEFAULT_MAX_HEIGHT = 480;

    /**
     * 读出byte[]
     *
     * @param context Context
     * @param imgUri  图片local uri
     * @return byte[]
     */
    public static byte[] readImageFile(Context context, String imgUri, int orientation) {
        DmsdpLog.logDebug(TAG, "readImageFile start, imgUri:" + imgUri + " orientation:" + orientation);
        Stopwatch stopwatch = Stopwatch.createStarted();
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // 首先获取图片信息，不获取图片
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
            // allocates no pixels, so the size is known before a full decode.
            opts.inJustDecodeBounds = true;
            inputStream = context.getContentResolver().openInputStream(Uri.parse(imgUri));
            BitmapFactory.decodeStream(inputStream, null, opts);
            // The bounds pass has used up this stream, so a fresh one is opened below; nulling it
            // keeps the finally block from closing it a second time.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            long cost1 = stopwatch.elapsed(TimeUnit.MILLISECONDS);

            // 计算缩放 inSampleSize
            opts.inSampleSize = calculateInSampleSize(opts);

            // 获取图片
            opts.inJustDecodeBounds = false;
            inputStream = context.getContentResolver().openInputStream(Uri.parse(imgUri));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            // orientation is a rotation in degrees, and 0 skips the extra copy; createBitmap with
            // the matrix returns a new bitmap whose width and height swap for 90 or 270.
            if (orientation != 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            // A null decode means the data could not be read; the second stream is still open here
            // and is closed by the finally block.
            if (bitmap == null) {
                DmsdpLog.logError(TAG, "decode stream error, bitmap is null");
                return new byte[0];
            }
            long cost2 = stopwatch.elapsed(TimeUnit.MILLISECONDS);

            // 将图片转为二进制
            outputStream = new ByteArrayOutputStream();
            // Output is always JPEG at quality 50, whatever the source format was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            outputStream.flush();
            byte[] data = outputStream.toByteArray();
            outputStream.close();
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            // The three logged costs are the bounds read, decode plus rotation, and compression,
            // each measured from the previous mark.
            long cost3 = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            DmsdpLog.logDebug(TAG, "cost1:" + cost1 + ",cost2:"
                    + (cost2 - cost1) + ",cost3:" + (cost3 - cost2));
            return data;
        } catch (FileNotFoundException e) {
            DmsdpLog.logError(TAG, "readImageFile but not found, imgUri:" + imgUri);
            return new byte[0];
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "readImageFile but outputStream close error:" + e.getLocalizedMessage());
            return new byte[0];
        } finally {
            closeQuietly(inputStream, outputStream);
        }
    }

    /**
     * Close errors are only logged, so this cannot replace the value readImageFile already
     * returned; closing an already closed ByteArrayOutputStream has no effect.
     */
    private static void closeQuietly(InputStream inputStream, ByteArrayOutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "readImageFile but outputStream close error");
        }
    }

    /**
     * Doubles sampleSize while half the image size divided by it still reaches both limits.
     * Example: 2592x1944 gives halves 1296 and 972; at 1 and at 2 both still fit (648>=640,
     * 486>=480), so it becomes 4, then 972/4=243 ends the loop and decoding yields about 648x486.
     * Images within 640x480 keep 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options opts) {
        DmsdpLog.logDebug(TAG, "calculateInSampleSize start");
        int sampleSize = 1;
        final int maxHeight = DEFAULT_MAX_HEIGHT;
        final int maxWidth = DEFAULT_MAX_WIDTH;
        final int height = opts.outHeight;
        final int width = opts.outWidth;
        if (height > maxHeight || width > maxWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubling goes on only while both sides reach their limit, so a long narrow image
            // such as 4000x100 keeps sample size 1.
            while ((halfHeight / sampleSize) >= maxHeight && (halfWidth / sampleSize) >= maxWidth) {
                sampleSize *= 2;
            }
        }
        DmsdpLog.logDebug(TAG, "calculateInSampleSize end");
        return sampleSize;
    }
}
