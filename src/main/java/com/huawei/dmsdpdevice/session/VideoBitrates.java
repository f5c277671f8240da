/*
 * Maps a negotiated video resolution to a bitrate in a fixed table, defaulting to 6000000, and
 * halves the result for codec type 3.
 */
package com.huawei.dmsdpdevice.session;

import com.huawei.common.util.DmsdpLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频传输比特率
 *
 */
public class VideoBitrates {
    private static final String TAG = "a";

    /**
     * Keys use the "width*height" form that getVideoBitrate builds, for example "1280*720".
     */
    private static final Map<String, Integer> BITRATE_TABLE = new HashMap<String, Integer>(10) {
        {
            put("320*240", 500000);
            put("480*360", 1110000);
            put("640*360", 1500000);
            put("640*480", 1800000);
            put("720*540", 2100000);
            put("960*540", 2300000);
            put("960*720", 2800000);
            put("1280*720", 3400000);
            put("1440*1080", 5000000);
            put("1920*1080", 6000000);
        }
    };

    /**
     * get video bitrate by width and height
     *
     * @param negWidth     negWidth
     * @param negHeight    negHeight
     * @param negCodecType negCodecType
     * @return bitrate in int
     */
    public static int getVideoBitrate(final int negWidth, final int negHeight, final int negCodecType) {
        // Only negative sizes are rejected, so a width or height of 0 passes on to the default
        // bitrate.
        if (negWidth < 0 || negHeight < 0) {
            DmsdpLog.logDebug(TAG, "InValid negWidth and negHeight: " + negWidth + "*" + negHeight);
            return -100002;
        }
        // A size missing from the table keeps this default. For example 800*600 gives 6000000.
        int videoBitrate = 6000000;
        String key = String.valueOf(negWidth) + "*" + String.valueOf(negHeight);
        if (BITRATE_TABLE.containsKey(key)) {
            videoBitrate = BITRATE_TABLE.get(key);
        }
        // 编码类型为3时码率减半
        if (negCodecType == 3) {
            // Integer division. For example 1280*720 with codec type 3 gives 3400000 / 2 =
            // 1700000.
            videoBitrate = videoBitrate / 2;
        }
        DmsdpLog.logDebug(TAG, "Get result video bitrate: " + videoBitrate);
        return videoBitrate;
    }
}
