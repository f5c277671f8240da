/*
 * Holds one decoded partial-refresh frame: its header values, its base and play timestamps, and
 * the rectangles with the bitmap to draw in each. The decoder fills it through the constructor,
 * the setters and addRectData. isValid then checks the header against the stream length and the
 * processor's current base time. After the frame is drawn or dropped, addBitMapToCache hands its
 * bitmaps to BitmapCache. Both timestamps are stored after convertTimeStamp rounds them to 90 kHz
 * precision, so they compare exactly with a base time converted the same way.
 */
package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshCompressType;
import com.huawei.dmsdpsdk.partialrefresh.decoder.BitmapCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * RefreshFrame
 */
public class RefreshFrame {
    /**
     * TAG
     */
    private static final String TAG = "RefreshFrame";

    /**
     * BYTE_TO_INT_MASK
     */
    private static final int BYTE_TO_INT_MASK = 0xff;

    /**
     * PTS_CONVERT_POS1
     */
    private static final int PTS_CONVERT_POS1 = 0x7;

    /**
     * PTS_CONVERT_POS2
     */
    private static final int PTS_CONVERT_POS2 = 0x7f;

    /**
     * PTS_CONVERT_POS3
     */
    private static final int PTS_CONVERT_POS3 = 0x20;

    /**
     * PTS_CONVERT_OFFSET1
     */
    private static final int PTS_CONVERT_OFFSET1 = 7;

    /**
     * PTS_CONVERT_OFFSET2
     */
    private static final int PTS_CONVERT_OFFSET2 = 15;

    /**
     * PTS_CONVERT_OFFSET3
     */
    private static final int PTS_CONVERT_OFFSET3 = 22;

    /**
     * PTS_CONVERT_OFFSET4
     */
    private static final int PTS_CONVERT_OFFSET4 = 30;

    /**
     * PTS_DECONVERT_POS1
     */
    private static final int PTS_DECONVERT_POS1 = 0xfe;

    /**
     * PTS_DECONVERT_POS2
     */
    private static final int PTS_DECONVERT_POS2 = 0xe;

    /**
     * PTS_DECONVERT_OFFSET1
     */
    private static final int PTS_DECONVERT_OFFSET1 = 1;

    /**
     * PTS_DECONVERT_OFFSET2
     */
    private static final int PTS_DECONVERT_OFFSET2 = 7;

    /**
     * PTS_DECONVERT_OFFSET3
     */
    private static final int PTS_DECONVERT_OFFSET3 = 14;

    /**
     * PTS_DECONVERT_OFFSET4
     */
    private static final int PTS_DECONVERT_OFFSET4 = 22;

    /**
     * PTS_DECONVERT_OFFSET5
     */
    private static final int PTS_DECONVERT_OFFSET5 = 29;

    /**
     * PES_TIMESTAMP_LENGTH
     */
    private static final int PES_TIMESTAMP_LENGTH = 5;

    /**
     * BYTE_TO_INT_OFFSET1
     */
    private static final int BYTE_TO_INT_OFFSET1 = 1;

    /**
     * BYTE_TO_INT_OFFSET2
     */
    private static final int BYTE_TO_INT_OFFSET2 = 2;

    /**
     * BYTE_TO_INT_OFFSET3
     */
    private static final int BYTE_TO_INT_OFFSET3 = 3;

    /**
     * BYTE_TO_INT_OFFSET4
     */
    private static final int BYTE_TO_INT_OFFSET4 = 4;

    /**
     * Factor that scales a timestamp to 90 kHz ticks; multiplying by 100 and then dividing by 9
     * reverses it.
     */
    private static final double TIMESTAMP_FIX_90_KHZ = 0.09;

    /**
     * Multiplying by this first and then dividing by the next constant gives the 100/9 factor that
     * turns ticks back into the input unit.
     */
    private static final long TIMESTAMP_DEFIX_90KHZ1 = 100L;

    private static final long TIMESTAMP_DEFIX_90KHZ2 = 9L;

    /**
     * Filled only by addRectData, in call order; assembleFrame walks it in that same order.
     */
    private List<RectData> rectDataList = new ArrayList<>();

    /**
     * Only read by toString.
     */
    private int version;

    private int codeType;

    private int videoWidth;

    private int videoHeight;

    /**
     * Base and play times hold the values after convertTimeStamp, never the raw values passed to
     * the setters.
     */
    private long baseTime;

    private long playTime;

    /**
     * Declared by the header, not measured; isValid compares it with the stream length.
     */
    private int payloadLen;

    /**
     * Declared count; isValid only requires it to be positive and does not compare it with
     * rectDataList.
     */
    private int rectCount;

    /**
     * constructor
     *
     * @param version 版本信息
     * @param codeType 编码类型
     * @param videoWidth 分辨率宽
     * @param videoHeight 分辨率高
     */
    public RefreshFrame(int version, int codeType, int videoWidth, int videoHeight) {
        this.version = version;
        this.codeType = codeType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * setBaseTime
     *
     * @param baseTime 刷新基线
     */
    public void setBaseTime(long baseTime) {
        // Converting here lets a raw base time and the processor's current base, converted in
        // setCurrentbaseTime, land on the same rounded value so they can be compared with ==.
        this.baseTime = convertTimeStamp(baseTime);
    }

    /**
     * setPlayTime
     *
     * @param playTime 播放时间
     */
    public void setPlayTime(long playTime) {
        // Converted the same way so play and base times share one scale; the processor's queue
        // orders frames by this value.
        this.playTime = convertTimeStamp(playTime);
    }

    long getBaseTime() {
        return baseTime;
    }

    long getPlayTime() {
        return playTime;
    }

    /**
     * getCodeType
     *
     * @return 编码格式
     */
    public int getCodeType() {
        return codeType;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    /**
     * getPayloadLen
     *
     * @return 有效数据长度（不包括辅助帧头）
     */
    public int getPayloadLen() {
        return payloadLen;
    }

    /**
     * getRectCount
     *
     * @return 刷新矩形总个数
     */
    public int getRectCount() {
        return rectCount;
    }

    /**
     * setRectCount
     *
     * @param rectCount 刷新总个数
     */
    public void setRectCount(int rectCount) {
        this.rectCount = rectCount;
    }

    /**
     * setPayloadLen
     *
     * @param payloadLen 有效数据长度
     */
    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    List<RectData> getRectDataList() {
        return rectDataList;
    }

    /**
     * addRectData
     *
     * @param rect 刷新矩形
     * @param bitmap 刷新纹理信息
     */
    public void addRectData(Rect rect, Bitmap bitmap) {
        rectDataList.add(new RectData(rect, bitmap));
    }

    /**
     * check data is valid or not
     *
     * @param totalLen total length of the stream
     * @return valid or not
     */
    public boolean isValid(int totalLen) {
        // Checks run in this order, and the first failure logs and returns false; only JPEG-coded
        // frames pass.
        if (codeType != RefreshCompressType.JPEG.getCode()) {
            HwLog.e(TAG, "unsupport codeType " + codeType);
            return false;
        }

        if (videoWidth <= 0 || videoHeight <= 0) {
            HwLog.e(TAG, "invlid videoWidth " + videoWidth + " ,videoHeight " + videoHeight);
            return false;
        }

        // Rejects a frame that plays before its own base, or whose base is older than the
        // processor's current base; a newer base passes.
        if (playTime < baseTime || baseTime < RefreshFrameProcessor.getInstance().getCurrentbaseTime()) {
            HwLog.e(TAG, "time invalid: " + "baseTime " + baseTime + " ,playTime " + playTime
                    + " ,CurrentbaseTime " + RefreshFrameProcessor.getInstance().getCurrentbaseTime());
            return false;
        }

        // totalLen is stream length, payloadLen is valid data length, PartialFrameHeader length is 34
        if (payloadLen <= 0 || payloadLen != totalLen - 34) {
            HwLog.e(TAG, "data invalid: " + "totalLen " + totalLen + ",payloadLen " + payloadLen);
            return false;
        }

        if (rectCount <= 0) {
            HwLog.e(TAG, "data invalid: rectCount " + rectCount);
            return false;
        }

        return true;
    }

    static long convertTimeStamp(long timeStamp) {
        // BigDecimal keeps the product with 0.09 exact; longValue then drops the fraction,
        // rounding toward zero. Example: 1005 gives 90.45, kept as 90 ticks.
        BigDecimal timeStampDec = BigDecimal.valueOf(timeStamp);
        timeStampDec = timeStampDec.multiply(BigDecimal.valueOf(TIMESTAMP_FIX_90_KHZ));
        long timeLong = timeStampDec.longValue();

        // Packs the ticks into the five-byte PES timestamp layout. Bytes 4 and 2 carry 7 bits each
        // above a set marker bit. Bytes 3 and 1 carry 8 bits each. Byte 0 carries the top 3 bits
        // above a marker bit, with 0x20 also set.
        byte[] pesTimesamp = new byte[PES_TIMESTAMP_LENGTH];
        int timePos = PES_TIMESTAMP_LENGTH - 1;
        pesTimesamp[timePos] = (byte) (1 | ((timeLong) & PTS_CONVERT_POS2) << 1);
        timePos--;

        pesTimesamp[timePos] = (byte) ((timeLong >> PTS_CONVERT_OFFSET1) & BYTE_TO_INT_MASK);
        timePos--;

        pesTimesamp[timePos] = (byte) (1 | ((timeLong >> PTS_CONVERT_OFFSET2) & PTS_CONVERT_POS2) << 1);
        timePos--;

        pesTimesamp[timePos] = (byte) ((timeLong >> PTS_CONVERT_OFFSET3) & BYTE_TO_INT_MASK);
        timePos--;

        pesTimesamp[timePos] =
            (byte) (PTS_CONVERT_POS3 | 1 | (byte) ((timeLong >> PTS_CONVERT_OFFSET4) & PTS_CONVERT_POS1) << 1);

        // Reading masks off the marker bits, and the top byte yields tick bits 30 to 32. So the
        // tick count keeps its low 33 bits and larger values wrap.
        long origin_long = (long) (pesTimesamp[0] & PTS_DECONVERT_POS2) << PTS_DECONVERT_OFFSET5;
        origin_long |= (long) (pesTimesamp[1] & BYTE_TO_INT_MASK) << PTS_DECONVERT_OFFSET4;
        origin_long |= (long) (pesTimesamp[BYTE_TO_INT_OFFSET2] & PTS_DECONVERT_POS1) << PTS_DECONVERT_OFFSET3;
        origin_long |= (long) (pesTimesamp[BYTE_TO_INT_OFFSET3] & BYTE_TO_INT_MASK) << PTS_DECONVERT_OFFSET2;
        origin_long |= (long) (pesTimesamp[BYTE_TO_INT_OFFSET4] & PTS_DECONVERT_POS1) >> PTS_DECONVERT_OFFSET1;

        // Multiplying before dividing keeps the integer division to one truncation. A 33-bit tick
        // count times 100 fits easily in a long.
        origin_long = origin_long * TIMESTAMP_DEFIX_90KHZ1;
        // Example: 90 ticks times 100 is 9000, and 9000 divided by 9 is 1000. So an input of 1005
        // comes back as 1000, and results step in units of 100/9, rounded down.
        origin_long = origin_long / TIMESTAMP_DEFIX_90KHZ2;
        HwLog.d(TAG, "convertTimeStamp " + timeStamp + " to " + origin_long);

        return origin_long;
    }

    void addBitMapToCache() {
        if (rectDataList.isEmpty()) {
            return;
        }
        // The processor calls this after a frame is drawn or dropped; null bitmaps are skipped.
        for (RectData rectData : rectDataList) {
            if (rectData.getBitmap() != null) {
                BitmapCache.addBitMapToCache(rectData.getBitmap());
            }
        }
    }

    @Override
    public String toString() {
        // Each RectData prints its rect and the bitmap's allocation size, not pixel data.
        return TAG + '{' + "version=" + version + "codeType=" + codeType + ", videoWidth=" + videoWidth
            + ", videoHeight=" + videoHeight + ", baseTime=" + baseTime + ", playTime=" + playTime + ", payloadLen="
            + payloadLen + ", rectDataList=" + rectDataList + "}";
    }

    /**
     * Pairs a rectangle in video coordinates with the bitmap to draw there. The processor passes
     * this rect unscaled to assemble and scales it into window coordinates only for invalidation.
     */
    static class RectData {
        Rect rect;
        Bitmap bitmap;

        RectData(Rect rect, Bitmap bitmap) {
            this.rect = rect;
            this.bitmap = bitmap;
        }

        Rect getRect() {
            return rect;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public String toString() {
            // A null bitmap prints as null in place of a size.
            return "RectData{" + "rect=" + rect + ", bitmapLen="
                + (bitmap == null ? "null" : String.valueOf(bitmap.getAllocationByteCount())) + '}';
        }
    }
}
