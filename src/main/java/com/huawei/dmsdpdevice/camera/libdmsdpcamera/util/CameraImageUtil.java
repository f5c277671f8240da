/*
 * Converts camera frames from android Image planes into flat byte arrays, and sizes and mirrors
 * remote JPEG data. The YUV paths produce either an interleaved layout (Y, then V/U pairs) or
 * planar I420 that honours the crop rect. The interleaved paths copy each plane into arrays and
 * hand them to private packers, while the I420 path walks each plane row by row using its row and
 * pixel strides. The remote JPEG limits are process-wide static state: updateRemoteJpegParameters
 * overwrites them, and getRemoteJpegBufferSize reads them and may change the current size.
 * Mirroring decodes, flips, re-encodes to a cache file, copies EXIF back and reads the file, all
 * under one lock.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class CameraImageUtil {
    private static final String TAG = CameraImageUtil.class.getSimpleName();

    /**
     * Serializes getMirroredJpegData, because every call writes, reads and deletes the same temp
     * file in the cache dir.
     */
    private static final Object MIRROR_JPEG_DATA_LOCKER = new Object();

    /**
     * Remote JPEG limits shared by all callers. getRemoteJpegBufferSize interpolates between the
     * min and max size by the current area over the max area, and updateRemoteJpegParameters
     * replaces all six values.
     */
    private static int remoteJpegMaxSize = 18874368;

    private static int remoteJpegMinSize = 262152;

    private static int remoteJpegMaxWidth = 7296;

    private static int remoteJpegMaxHeight = 5472;

    // 设置默认的jpeg宽高，后续会通过配置消息更新
    private static int remoteJpegCurWidth = 3648;

    private static int remoteJpegCurHeight = 2736;

    /**
     * YUV420的image转换成NV21的byteArray，注意Image中实际缓冲的布局顺序：{ Y[m*n], U[m/2*n/2],
     * V[m/2*n/2] }
     *
     * @param image YUV420的space Image类型
     * @return 解码后的byte array类型
     */
    public static byte[] convertYUV420ToNV21(Image image) {
        // Returns an empty array on null planes or null buffers. Otherwise the output is sized
        // from the row stride, not the width, so padded rows keep their padding.
        Image.Plane[] planes = image.getPlanes();
        if (planes == null) {
            HwLog.e(TAG, "Image planes array is null.");
            return new byte[0];
        }

        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        if (yBuffer == null || uBuffer == null || vBuffer == null) {
            HwLog.e(TAG, "Image planes byte buffers is null.");
            return new byte[0];
        }

        // Sizes are taken from position to limit. The bulk reads run only when Y's remaining count
        // matches; otherwise the arrays stay zero-filled.
        int ySize = yBuffer.limit() - yBuffer.position();
        byte[] y = new byte[ySize];
        int uSize = uBuffer.limit() - uBuffer.position();
        byte[] u = new byte[uSize];
        byte[] v = new byte[vBuffer.limit() - vBuffer.position()];
        if (yBuffer.remaining() == ySize) {
            yBuffer.get(y);
            uBuffer.get(u);
            vBuffer.get(v);
        }

        // 图像数据在底层是以NV21存储实际上是去掉UV间隔的YUV420格式，图像数据size = 宽field * 高field * 3/2
        byte[] yuv420 = new byte[planes[0].getRowStride() * image.getHeight() * 3 / 2];
        // The Y-to-U size ratio picks the chroma layout: 2 for 4:2:2 planes, 4 for 4:2:0. For
        // example, a 640x480 frame with Y=307200 and U=76800 gives 4. Any other ratio leaves the
        // output all zeros.
        if (ySize / uSize == 2) {
            // Y数据量为U的2倍，按YUV422处理
            yuv422ToYuv420sp(y, u, v, yuv420, planes[0].getRowStride(), image.getHeight());
        } else if (ySize / uSize == 4) {
            // Y数据量为U的4倍，按YUV420处理
            yuv420ToYuv420sp(y, u, v, yuv420, planes[0].getRowStride(), image.getHeight());
        } else {
            HwLog.d(TAG, "Ignore.");
        }
        return yuv420;
    }

    /**
     * 将YUV420的image转换成YUV420sp
     * 注意Image中实际缓冲的布局顺序：{ Y[m*n], U[m/2*n/2], V[m/2*n/2] }
     *
     * @param image YUV420的space Image类型
     * @param yuv420 输出转换结果的缓冲区
     * @return 转换后的数据长度
     */
    public static int convertYUV420ToNV21ToBuffer(Image image, byte[] yuv420) {
        // Same steps as convertYUV420ToNV21, but writes into the caller's array, which must be
        // large enough for the packed data.
        Image.Plane[] planes = image.getPlanes();
        if (planes == null) {
            HwLog.e(TAG, "Image planes array is null.");
            return 0;
        }

        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        if (yBuffer == null || uBuffer == null || vBuffer == null) {
            HwLog.e(TAG, "Image planes byte buffers is null.");
            return 0;
        }

        int ySize = yBuffer.limit() - yBuffer.position();
        byte[] y = new byte[ySize];
        int uSize = uBuffer.limit() - uBuffer.position();
        byte[] u = new byte[uSize];
        byte[] v = new byte[vBuffer.limit() - vBuffer.position()];
        if (yBuffer.remaining() == ySize) {
            yBuffer.get(y);
            uBuffer.get(u);
            vBuffer.get(v);
        }

        // 图像数据在底层是以NV21存储实际上是去掉UV间隔的YUV420格式，图像数据size = 宽field * 高field * 3/2
        int yuvLength = planes[0].getRowStride() * image.getHeight() * 3 / 2;
        if (ySize / uSize == 2) {
            // Y数据量为U的2倍，按YUV422处理
            yuv422ToYuv420sp(y, u, v, yuv420, planes[0].getRowStride(), image.getHeight());
        } else if (ySize / uSize == 4) {
            // Y数据量为U的4倍，按YUV420处理
            yuv420ToYuv420sp(y, u, v, yuv420, planes[0].getRowStride(), image.getHeight());
        } else {
            HwLog.d(TAG, "Ignore.");
        }
        return yuvLength;
    }

    /**
     * Copies Y unchanged, then, starting at stride*height (307200 for 640x480), writes one V and
     * one U byte per step, V first, until the write index reaches the combined length of all three
     * arrays.
     */
    private static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] yuv420sp, int stride,
        int height) {
        System.arraycopy(y, 0, yuv420sp, 0, y.length);
        for (int i = 0, index = stride * height; index < (y.length + u.length + v.length);
            i++, index += 2) {
            yuv420sp[index] = v[i];
            yuv420sp[index + 1] = u[i];
        }
    }

    /**
     * For 4:2:2 input, takes every second chroma byte (i steps by 2) and stops once the index
     * reaches Y plus half of U and half of V.
     */
    private static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] yuv420sp, int stride,
        int height) {
        System.arraycopy(y, 0, yuv420sp, 0, y.length);

        for (int i = 0, index = stride * height;
            index < (y.length + u.length / 2 + v.length / 2); i += 2, index += 2) {
            yuv420sp[index] = v[i];
            yuv420sp[index + 1] = u[i];
        }
    }

    /**
     * getI420DataFromImage
     *
     * @param image YUV420的space Image类型
     * @return YUV420Plannar格式的YUV buffer
     */
    public static byte[] getI420DataFromImage(Image image) {
        // The output is planar I420 at the crop size: Y first, then U at width*height, then V at
        // 1.25*width*height. For example, a 640x480 crop gives a 460800-byte array.
        Rect crop = image.getCropRect();
        Image.Plane[] planes = image.getPlanes();
        byte[] yuvData = new byte[crop.width() * crop.height() * 3 / 2];
        buildImageByBuffer(crop, planes, yuvData);
        return yuvData;
    }

    private static void buildImageByBuffer(Rect crop, Image.Plane[] planes, byte[] buffer) {
        if (planes == null || planes.length == 0) {
            HwLog.e(TAG, "Image planes is null or empty.");
            return;
        }
        // One scratch row, sized to plane 0's row stride, is reused for every plane with
        // interleaved pixels, so chroma rows read into it must fit that length.
        byte[] rowData = new byte[planes[0].getRowStride()];
        // The plane index decides the destination offset, so planes must come in Y, U, V order.
        for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
            calcChannelOffset(crop, planes[planeIndex], buffer, rowData, planeIndex);
        }
    }

    /**
     * Returns the offset just past the plane's last written byte; buildImageByBuffer does not use
     * it.
     */
    private static int calcChannelOffset(Rect crop, Image.Plane plane, byte[] buffer, byte[] rowData,
        int planeIndex) {
        int cropWidth = crop.width();
        int cropHeight = crop.height();
        int offset = 0;
        // U starts after Y, and V starts after Y plus a quarter-size U, which is 1.25 times the
        // crop area. For 640x480, U starts at 307200 and V at 384000.
        if (planeIndex == 1) {
            offset = cropWidth * cropHeight;
        } else if (planeIndex == 2) {
            offset = BigDecimal.valueOf(cropWidth)
                .multiply(BigDecimal.valueOf(cropHeight))
                .multiply(BigDecimal.valueOf(1.25))
                .intValue();
        }
        ByteBuffer srcBuffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Chroma planes are half size in each direction, so the crop size and origin are halved by
        // a right shift.
        int w = (planeIndex == 0) ? cropWidth : cropWidth >> 1;
        int h = (planeIndex == 0) ? cropHeight : cropHeight >> 1;
        int top = (planeIndex == 0) ? crop.top : crop.top >> 1;
        int left = (planeIndex == 0) ? crop.left : crop.left >> 1;

        // Starts reading at the crop's top-left sample within this plane.
        srcBuffer.position(top * rowStride + left * pixelStride);
        for (int row = 0; row < h; row++) {
            int length;
            // Packed rows are copied straight in. Interleaved rows read (w-1)*pixelStride+1 bytes,
            // which for w=320 and stride 2 is 639, then keep every pixelStride-th byte.
            if (pixelStride == 1) {
                length = w;
                srcBuffer.get(buffer, offset, length);
                offset += length;
            } else {
                length = (w - 1) * pixelStride + 1;
                srcBuffer.get(rowData, 0, length);
                for (int col = 0; col < w; col++) {
                    buffer[offset++] = rowData[col * pixelStride];
                }
            }
            // Skips the row padding to reach the next row start, but not after the last row, where
            // the buffer may end before a full stride.
            if (row < h - 1) {
                srcBuffer.position(srcBuffer.position() + rowStride - length);
            }
        }
        return offset;
    }

    /**
     * getI420DataFromImageByBuffer
     *
     * @param image YUV420的space Image类型
     * @param yuvData 输出YUV420Plannar格式数据的缓冲区
     * @return 期望的数据长度
     */
    public static int getI420DataFromImageByBuffer(Image image, byte[] yuvData) {
        // Same as getI420DataFromImage, but fills the caller's array, which must hold at least the
        // returned width*height*3/2 bytes.
        Rect crop = image.getCropRect();
        int cropWidth = crop.width();
        int cropHeight = crop.height();
        int expectRange;
        Image.Plane[] planes = image.getPlanes();
        expectRange = cropWidth * cropHeight * 3 / 2;
        buildImageByBuffer(crop, planes, yuvData);
        return expectRange;
    }

    /**
     * updateRemoteJpegParameters
     *
     * @param maxSize virtual camera max jpeg size
     * @param minSize virtual camera min jpeg size
     * @param maxWidth virtual camera max width
     * @param maxHeight virtual camera max height
     * @param currWidth current jpeg width
     * @param currHeight current jpeg height
     */
    public static void updateRemoteJpegParameters(int maxSize, int minSize, int maxWidth,
        int maxHeight, int currWidth, int currHeight) {
        CameraImageUtil.remoteJpegMaxSize = maxSize;
        CameraImageUtil.remoteJpegMinSize = minSize;
        CameraImageUtil.remoteJpegMaxWidth = maxWidth;
        CameraImageUtil.remoteJpegMaxHeight = maxHeight;
        CameraImageUtil.remoteJpegCurWidth = currWidth;
        CameraImageUtil.remoteJpegCurHeight = currHeight;
    }

    /**
     * getRemoteJpegBufferSize
     *
     * @param jpegWidth set remote jpeg width
     * @param jpegHeight set remote jpeg height
     * @return the jpeg buffer size
     */
    public static int getRemoteJpegBufferSize(int jpegWidth, int jpegHeight) {
        // 仍为默认宽高3648x2736且新尺寸更小时，使用传入的宽高
        if (jpegWidth * jpegHeight < 9980928
            && CameraImageUtil.remoteJpegCurWidth == 3648
            && CameraImageUtil.remoteJpegCurHeight == 2736) {
            // Replaces the current size only while it still holds the defaults and the requested
            // area is below 3648 times 2736; once it has changed, the arguments are ignored.
            CameraImageUtil.remoteJpegCurWidth = jpegWidth;
            CameraImageUtil.remoteJpegCurHeight = jpegHeight;
        }
        // Interpolates linearly by area. With the defaults the ratio is 9980928/39923712 = 0.25,
        // giving 262152 + 0.25*(18874368-262152) = 4915206 bytes.
        float askRatio = (float) (CameraImageUtil.remoteJpegCurWidth * CameraImageUtil.remoteJpegCurHeight)
            / (float) (remoteJpegMaxWidth * remoteJpegMaxHeight);
        return (int) (remoteJpegMinSize + askRatio * (remoteJpegMaxSize - remoteJpegMinSize));
    }

    /**
     * isRemoteJpegValid
     *
     * @return whether the current remote jpeg width and height are both non-zero
     */
    public static boolean isRemoteJpegValid() {
        // A zero in either current dimension, for example one set through
        // updateRemoteJpegParameters, reports invalid.
        return remoteJpegCurWidth != 0 && remoteJpegCurHeight != 0;
    }

    /**
     * Copies every EXIF attribute the source JPEG has into the target file. It finds the tag names
     * by reflecting over ExifInterface's public static final String fields whose names start with
     * TAG_, so no fixed list is kept. Failures are only logged.
     */
    private static void copyExifInfo(byte[] source, File target) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(source)) {
            ExifInterface exifInfo = new ExifInterface(input);
            ExifInterface copyExifInfo = new ExifInterface(target);
            for (Field field : ExifInterface.class.getFields()) {
                Object object = field.get(ExifInterface.class);
                if (object != null
                    && (field.getModifiers() & (Modifier.STATIC | Modifier.PUBLIC | Modifier.FINAL))
                        == (Modifier.STATIC | Modifier.PUBLIC | Modifier.FINAL)
                    && object instanceof String && field.getName().startsWith("TAG_")) {
                    String fieldName = (String) object;
                    if (exifInfo.hasAttribute(fieldName)) {
                        copyExifInfo.setAttribute(fieldName,
                            exifInfo.getAttribute(fieldName));
                    }
                }
            }
            // Writes the collected attributes back into the target file.
            copyExifInfo.saveAttributes();
        } catch (OutOfMemoryError | IOException | IllegalAccessException error) {
            HwLog.e(TAG, "copyExifInfo failed.");
        }
    }

    /**
     * getMirroredJpegData
     *
     * @param srcData source jpeg data
     * @param quality jpeg quality
     * @param context android content
     * @return mirroredJpegData
     */
    public static byte[] getMirroredJpegData(byte[] srcData, int quality, Context context) {
        // Null or empty input returns an empty array; any later failure returns srcData
        // unmirrored.
        if (srcData == null || srcData.length == 0) {
            return new byte[0];
        }
        byte[] mirroredJpegData = null;
        File tmp = new File(context.getCacheDir() + File.separator + "sinkTemp.jpeg");
        // Encoding, the EXIF copy, the read and the delete all happen under the lock, so
        // concurrent calls cannot interleave on the shared temp file.
        synchronized (MIRROR_JPEG_DATA_LOCKER) {
            boolean isDataValid = false;
            try (FileOutputStream out = new FileOutputStream(tmp, false)){
                Bitmap bitmap = BitmapFactory.decodeByteArray(srcData, 0, srcData.length, null);
                if (bitmap == null) {
                    throw new IOException("Decode source jpeg failed.");
                }
                Bitmap mirroredBitmap = mirrorBitmap(bitmap);
                mirroredBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();

                bitmap.recycle();
                mirroredBitmap.recycle();
                isDataValid = true;
            } catch (OutOfMemoryError | IOException e) {
                HwLog.e(TAG, "getMirroredJpegData mirror bitmap failed.");
            }

            // Source EXIF is copied into the re-encoded file only after a successful encode,
            // because the pixels passed through a Bitmap, which carries no metadata.
            if (isDataValid) {
                copyExifInfo(srcData, tmp);
                try(FileInputStream in = new FileInputStream(tmp))
                {
                    mirroredJpegData = new byte[(int) tmp.length()];
                    in.read(mirroredJpegData, 0, mirroredJpegData.length);
                } catch (IOException | IndexOutOfBoundsException e) {
                    HwLog.e(TAG, "getMirroredJpegData read tmp file failed.");
                }
            }
            // Removes the temp file on every path inside the lock, whether or not encoding or
            // reading succeeded.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
        if (mirroredJpegData == null) {
            return srcData;
        }
        return mirroredJpegData;
    }

    /**
     * Flips horizontally by scaling x by -1 in createBitmap. On success the source is recycled and
     * the new bitmap returned; on OutOfMemoryError the source is returned unchanged.
     */
    private static Bitmap mirrorBitmap(Bitmap srcBitmap) {
        Matrix matrix = new Matrix();
        // 将宽度设置为-1, 高度设置为1，即完成左右镜像的操作
        matrix.postScale(-1F, 1F);
        Bitmap mirroredBitmap = null;
        try {
            mirroredBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
            // 判断新图像和源图像是否不同。
            if (srcBitmap != mirroredBitmap) {
                // 回收源图像 源位图的像素将为0，像素数据将丢弃
                srcBitmap.recycle();
                srcBitmap.recycle();
                srcBitmap = mirroredBitmap;
            }
        } catch (OutOfMemoryError e) {
            HwLog.e(TAG, "OutOfMemoryError.");
            if (mirroredBitmap != null) {
                mirroredBitmap.recycle();
            }
        }
        return srcBitmap;
    }

    /**
     * getLowerQualityForTakingPicture
     *
     * @param quality old jpeg quality
     * @return new lower jpeg quality
     */
    public static int getLowerQualityForTakingPicture(int quality) {
        // Steps the quality down one tier: above 85 gives 85, 56 to 85 gives 55, and anything
        // else, including 55, gives 35. For example, 90 becomes 85 and 85 becomes 55.
        if (quality > 85) {
            return 85;
        } else if (quality > 55) {
            return 55;
        } else {
            return 35;
        }
    }
}
