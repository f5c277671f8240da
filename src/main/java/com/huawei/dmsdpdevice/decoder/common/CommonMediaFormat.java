package com.huawei.dmsdpdevice.decoder.common;

import com.huawei.common.util.DmsdpLog;

/**
 * Describes the video stream to decode: MIME type, width, height, frame rate and a codec configure
 * flag. The only constructor sets size and frame rate from its arguments and sets the flag to 0.
 * Nothing in the class changes a field afterwards. Each getter except the flag getter writes a
 * debug log line on every call.
 */
public class CommonMediaFormat  {

    private static final String TAG = "CommonMediaFormat";

    private static final String VIDEO_TYPE_AVC_STR = "video/avc";


    private static final int VIDEO_WIDTH = 1080;
    private static final int VIDEO_HEIGHT = 1280;
    private static final int VIDEO_FPS_30 = 30;

    private int mMediaCodecConfigureFlag;

    /**
     * Fixed to the H.264 MIME type with no setter, so every instance reports "video/avc".
     */
    private String mVideoCodecTypeStr = VIDEO_TYPE_AVC_STR;
    /**
     * The constructor replaces these defaults, so their values never reach a getter.
     */
    private int mVideoWidth = VIDEO_WIDTH;
    private int mVideoHeight = VIDEO_HEIGHT;
    private int mVideoFps = VIDEO_FPS_30;


    public CommonMediaFormat(final int videoWidth, final int videoHeight, final int videoFps) {
        DmsdpLog.logDebug(TAG,
                "CastMediaFormats in, videoWidth is : " + videoWidth
                        + ", videoHeight is : " + videoHeight
                        + ", videoFps is : " + videoFps);
        // Stays 0, since nothing else in the class writes it.
        mMediaCodecConfigureFlag = 0;
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        this.mVideoFps = videoFps;
    }

    /**
     * getVideoCodecType
     *
     * @return String
     */
    public String getVideoCodecType() {
        DmsdpLog.logDebug(TAG, "getVideoCodecType, VideoCodecType is " + mVideoCodecTypeStr);
        return mVideoCodecTypeStr;
    }



    /**
     * getVideoWidth
     *
     * @return int
     */
    public int getVideoWidth() {
        DmsdpLog.logDebug(TAG, "getVideoWidth, VideoWidth is " + mVideoWidth);

        return mVideoWidth;
    }

    /**
     * getVideoHeight
     *
     * @return int
     */
    public int getVideoHeight() {
        DmsdpLog.logDebug(TAG, "getVideoHeight, VideoHeight is " + mVideoHeight);
        return mVideoHeight;
    }

    /**
     * getVideoFps
     *
     * @return int
     */
    public int getVideoFps() {
        DmsdpLog.logDebug(TAG, "getVideoFps, VideoFps is " + mVideoFps);
        return mVideoFps;
    }

    /**
     * getMediaCodecConfigureFlag
     *
     * @return int
     */
    public int getMediaCodecConfigureFlag() {
        return mMediaCodecConfigureFlag;
    }
}
