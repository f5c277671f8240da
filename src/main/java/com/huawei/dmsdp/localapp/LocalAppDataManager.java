/*
 * Receives camera frames from an ImageReader on a dedicated background thread and forwards each
 * one to the session layer as a byte array with format and size metadata. The constructor starts a
 * HandlerThread and binds the reader's listener to its looper, so onImageAvailable runs there
 * rather than on the caller's thread. LocalAppManager hands the reader's surface to the device
 * callback to start capture. receiveState is shared with LocalAppManager, which sets it to 1 on a
 * successful start and to 3 on stop. The first frame seen in state 1 logs the start-up latency and
 * moves the state to 2.
 */
package com.huawei.dmsdp.localapp;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.VideoDataPara;

import java.nio.ByteBuffer;

public final class LocalAppDataManager implements ImageReader.OnImageAvailableListener {
    private static final String LOCAL_APP_DATA_MANAGER = "LocalAppDataManager";

    private String deviceId;

    private String serviceId;

    private HandlerThread handlerThread;

    private Handler handler;

    /**
     * Reader dimensions as requested at construction; LocalAppManager compares them to decide
     * whether this manager can be reused.
     */
    int width;

    int height;

    /**
     * 1 means a start is awaiting its first frame, 2 means frames have arrived, and 3 is set on
     * stop. Only 1 changes behaviour here, by triggering the latency log.
     */
    int receiveState = 1;

    ImageReader imageReader;

    public LocalAppDataManager(String deviceId, String serviceId, int width, int height, int decodeFormat) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.width = width;
        this.height = height;
        handlerThread = new HandlerThread(LOCAL_APP_DATA_MANAGER);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // 创建ImageReader对象
        imageReader = ImageReader.newInstance(width, height, decodeFormat, 3);
        // Frame callbacks run on the handler's background looper. The reader holds at most 3
        // images, so each acquired image has to be closed for delivery to continue.
        imageReader.setOnImageAvailableListener(this, handler);
        DmsdpLog.logDebug(LOCAL_APP_DATA_MANAGER, "LocalAppDataManager: created");
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        DmsdpLog.logDebug(LOCAL_APP_DATA_MANAGER, "onImageAvailable: " + reader.getImageFormat());
        // The latency is measured from the lastStartTime recorded when startVideo began validating
        // parameters.
        if (receiveState == 1) {
            long currentTime = SystemClock.uptimeMillis();
            DmsdpLog.logDebug(LOCAL_APP_DATA_MANAGER, "receiveVideo receiveVideoTime:"
                    + currentTime + ",costTime:" + (currentTime - LocalAppManager.getInstance().lastStartTime));
            receiveState = 2;
        }
        // 根据形参reader(即一个ImageReader对象)获取最新的图片格式
        int format = reader.getImageFormat();
        Image image = reader.acquireNextImage();

        if (format == PixelFormat.RGBA_8888) {
            Image.Plane[] planes = image.getPlanes();
            if (planes.length == 0) {
                DmsdpLog.logError(LOCAL_APP_DATA_MANAGER, "planes is empty");
                image.close();
                return;
            }
            int realWidth = image.getWidth();
            int rs = planes[0].getRowStride();
            int ps = planes[0].getPixelStride();
            // This is the row length in pixels including padding. For example, rowStride 5120 with
            // pixelStride 4 gives 1280 even if the image is narrower, and that value is sent as
            // the stride so the receiver can skip the padding.
            int alignWidth = rs / ps;

            DmsdpLog.logDebug(LOCAL_APP_DATA_MANAGER, "realWidth: " + realWidth
                    + " ,alignWidth: " + alignWidth);

            final ByteBuffer plane = planes[0].getBuffer();
            // The RGBA path copies the whole padded plane unchanged, sized as alignWidth × height
            // × 4 bytes per pixel, using the height given at construction.
            ByteBuffer buffer = ByteBuffer.allocate(alignWidth * height * 4);
            buffer.put(plane);

            VideoDataPara videoDataPara = VideoDataPara.getInstance(PixelFormat.RGBA_8888,
                    realWidth, height, 1, alignWidth);
            SessionManagerProxy.getInstance().
                    writeVideoData(deviceId, serviceId, videoDataPara,
                            buffer.array(), buffer.array().length);
            buffer.clear();
        } else if (format == ImageFormat.YUV_420_888) {
            Image.Plane[] planes = image.getPlanes();
            // YUV_420_888 is expected to arrive as three planes, Y, U and V; anything else drops
            // the frame.
            if (planes.length != 3) {
                DmsdpLog.logError(LOCAL_APP_DATA_MANAGER, "length of planes is error");
                image.close();
                return;
            }
            int realWidth = image.getWidth();
            int realHeight = image.getHeight();
            int ySize = realWidth * realHeight;
            final ByteBuffer yPlane = planes[0].getBuffer();
            final ByteBuffer uvPlane = planes[1].getBuffer();
            // This is 4:2:0 packing: a full-resolution luma plane plus half as many bytes again
            // for chroma. For 640×480, ySize is 307200 and the buffer is 460800 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(ySize * 3 / 2);

            // Luma rows are copied realWidth bytes at a time, dropping any row padding.
            putPlane(buffer, yPlane, planes[0].getRowStride(), realWidth);
            // Only plane 1 is read for chroma. With pixelStride 2, each row copies realWidth / 2 ×
            // 2 bytes, so 640 bytes for a 640-wide frame; plane 2 is not copied.
            putPlane(buffer, uvPlane, planes[1].getRowStride(), realWidth / 2 * planes[1].getPixelStride());

            // This metadata uses the constructor's width and height, with width as the stride,
            // rather than the image's own dimensions.
            VideoDataPara videoDataPara = VideoDataPara.getInstance(ImageFormat.YUV_420_888,
                    width, height, 1, width);
            SessionManagerProxy.getInstance().
                    writeVideoData(deviceId, serviceId, videoDataPara,
                            buffer.array(), buffer.array().length);
        } else {
            DmsdpLog.logError(LOCAL_APP_DATA_MANAGER, "unknown image format");
        }
        // Closing returns the buffer to the reader, which is what lets the reader keep delivering
        // within its 3-image limit.
        image.close();
    }

    // Copies rowLength bytes from each row of src, skipping the padding at the end of each row.
    private static void putPlane(ByteBuffer dst, ByteBuffer src, int rowStride, int rowLength) {
        // Each pass narrows src's limit to the row end and moves its position to the row start.
        // The limit is clamped to the original end because the last row may be shorter than
        // rowStride. For example, rowStride 1024 and rowLength 1000 copy bytes 0–999, 1024–2023,
        // and so on.
        int end = src.limit();
        for (int rowStart = src.position(); rowStart < end; rowStart += rowStride) {
            src.limit(Math.min(rowStart + rowLength, end));
            src.position(rowStart);
            dst.put(src);
        }
        // Restores the original limit; the position is left at the end of the last copied row.
        src.limit(end);
    }
}
