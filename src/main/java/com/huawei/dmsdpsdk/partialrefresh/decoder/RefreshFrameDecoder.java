/*
 * Parses one big-endian byte array into a RefreshFrame: a fixed header, then repeated blocks of
 * four rect coordinates, a data length and that many compressed bytes, each decoded to a Bitmap
 * and added to the frame. decodeFrame drives the parse through a single DataInputStream, so each
 * helper continues where the previous one stopped. The header step may seed the shared
 * RefreshFrameProcessor's video size, which the rect bounds check then relies on. Any short read,
 * bad bound or unsupported code type makes decodeFrame return null instead of a partial frame.
 */
package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrame;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Describe. RefreshFrameDecoder.
 *
 */
public class RefreshFrameDecoder {
    /* Refresh Frame Decoder log TAG */
    private static final String TAG = "RefreshFrameDecoder";
    /* byte buffer for rect data */
    private static byte[] dataBuffer;

    private RefreshFrameDecoder() {
    }

    /**
     * Decode data to refresh frame.
     *
     * @param data byte array data
     * @return RefreshFrame
     */
    public static RefreshFrame decodeFrame(byte[] data) {
        if (data == null) {
            HwLog.e(TAG, "data is null");
            return null;
        }

        RefreshFrame refreshFrame = null;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The header is 34 bytes: two single bytes, two ints, base time and play time as
            // longs, then rect count and payload length as ints.
            refreshFrame = decodeFrameHeader(dataInputStream, data.length);
            int payloadLen = refreshFrame.getPayloadLen();
            int rectCount = refreshFrame.getRectCount();
            // The loop stops as soon as either the payload or the rect count is used up; bytes
            // past that point are left unread.
            while (payloadLen > 0 && rectCount > 0) {
                Rect rect = decodeRect(dataInputStream);
                int rectDataLen = decodeRectDataLen(dataInputStream, payloadLen);
                HwLog.d(TAG, "get Rect " + rect + ",rectDataLen " + rectDataLen);
                // Each block costs 20 bytes of header (four rect ints plus the length int) plus
                // its data: a payload of 120 with rectDataLen 100 leaves 0 and ends the loop.
                payloadLen = payloadLen - 5 * 4 - rectDataLen;
                rectCount--;
                refreshFrame.addRectData(rect, decodeBitmap(dataInputStream, rectDataLen, refreshFrame.getCodeType()));
            }

        } catch (EOFException e) {
            // EOFException extends IOException, so it is caught first to log the short-data case
            // separately.
            HwLog.e(TAG, "getRefreshFrame failed, data too short");
            return null;
        } catch (IOException | IllegalArgumentException e) {
            HwLog.e(TAG, "getRefreshFrame failed with exception");
            // The frame built so far is discarded; callers get null for any parse failure.
            return null;
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                HwLog.e(TAG, "getRefreshFrame failed, data too short");
            }
        }
        return refreshFrame;
    }

    /**
     * decode input stream to build RefreshFrame.
     *
     * @param dataInputStream input Stream
     * @param dataLen         data Len
     * @return RefreshFrame
     * @throws IOException              IOException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private static RefreshFrame decodeFrameHeader(final DataInputStream dataInputStream, int dataLen)
            throws IOException, IllegalArgumentException {
        RefreshFrame refreshFrame = new RefreshFrame(
                dataInputStream.readByte(),
                dataInputStream.readByte(),
                dataInputStream.readInt(),
                dataInputStream.readInt());
        refreshFrame.setBaseTime(dataInputStream.readLong());
        refreshFrame.setPlayTime(dataInputStream.readLong());
        refreshFrame.setRectCount(dataInputStream.readInt());
        refreshFrame.setPayloadLen(dataInputStream.readInt());
        // The frame's own check receives the total array length; failing it aborts the whole
        // frame.
        if (!refreshFrame.isValid(dataLen)) {
            throw new IllegalArgumentException();
        }
        // The first frame seen while the processor has no width or height supplies the video size.
        // This must run before any rect is read, because decodeRect checks bounds against that
        // size.
        if (RefreshFrameProcessor.getInstance().getVideoWidth() == 0
                || RefreshFrameProcessor.getInstance().getVideoHeight() == 0) {
            RefreshFrameProcessor.getInstance().updateVideoSize(refreshFrame);
        }
        return refreshFrame;
    }

    /**
     * decode input stream to build a refresh rect.
     *
     * @param dataInputStream input Stream
     * @return Rect
     * @throws IOException              IOException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private static Rect decodeRect(final DataInputStream dataInputStream)
            throws IOException, IllegalArgumentException {
        int left = dataInputStream.readInt();
        int top = dataInputStream.readInt();
        int right = dataInputStream.readInt();
        int bottom = dataInputStream.readInt();
        // Coordinates must be non-negative, ordered and inside the video: with width 1920, right
        // 1920 passes and 1921 is rejected. Empty rects with left equal to right are allowed.
        if (left < 0 || top < 0 || left > right || top > bottom
                || right > RefreshFrameProcessor.getInstance().getVideoWidth()
                || bottom > RefreshFrameProcessor.getInstance().getVideoHeight()) {
            HwLog.e(TAG, "Invalid rect area, left " + left + " ,top " + top + " ,right " + right + " ,bottom " + bottom
                    + ",videoWidth " + RefreshFrameProcessor.getInstance().getVideoWidth() + ",videoHeight "
                    + RefreshFrameProcessor.getInstance().getVideoHeight());
            throw new IllegalArgumentException();
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * decode input stream to get rectDataLen.
     *
     * @param dataInputStream data Buffer
     * @param dataLen         data Len
     * @return int
     * @throws IOException              IOException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private static int decodeRectDataLen(final DataInputStream dataInputStream, int dataLen)
            throws IOException, IllegalArgumentException {
        int rectDataLen = dataInputStream.readInt();
        // dataLen here is the payload left before this block and still includes its 20-byte
        // header: with 120 left, rectDataLen may be at most 100.
        if (rectDataLen <= 0 || dataLen - 5 * 4 < rectDataLen) {
            HwLog.e(TAG, "data invalid: dataLeft " + dataLen + ",rectDataLen" + rectDataLen);
            throw new IllegalArgumentException();
        }
        return rectDataLen;
    }

    /**
     * decode Bitmap.
     *
     * @param dataInputStream data Buffer
     * @param rectDataLen     int
     * @param codeType        code type
     * @return Bitmap
     * @throws IOException              IOException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private static Bitmap decodeBitmap(final DataInputStream dataInputStream, int rectDataLen, int codeType)
            throws IOException, IllegalArgumentException {
        // Only the JPEG code yields a decoder, so a frame with any other code type fails here and
        // is dropped.
        RefreshDataDecoder decoder = RefreshDataDecoderFactory.getDataDecoder(codeType);
        if (decoder == null) {
            throw new IllegalArgumentException();
        }
        if (rectDataLen < 0) {
            throw new IllegalArgumentException();
        }
        // The static buffer is reused across calls and only grows. It may be longer than this
        // block, so the exact length is passed to the decoder.
        if (dataBuffer == null || dataBuffer.length < rectDataLen) {
            dataBuffer = new byte[rectDataLen];
        }
        dataInputStream.readFully(dataBuffer, 0, rectDataLen);
        return decoder.decodeFromByteArray(dataBuffer, rectDataLen);
    }
}
