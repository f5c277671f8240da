/*
 * Shared constants: property keys for the current resolution, image format, decode format and
 * frame rates, integer codes for device capability queries and for events, and package-private
 * enums for video buffer modes and camera online state.
 */
package com.huawei.dmsdpsdk.localapp;

public class CommonUtil {
    public static final String LOCAL_MARK = "LocalApp";

    public static final String CURRENT_RESOLUTION = "cur_resolution";

    public static final String CURRENT_IMAGEFORMAT = "cur_imageformat";

    public static final String CURRENT_DECODEFORMAT = "cur_decodeformat";

    public static final String CURRENT_FRAMERATES = "cur_framerates";

    /**
     * Capability codes occupy the 5001 to 5003 block, apart from the event codes 100 and 200
     * below.
     */
    public static final int DEVICE_SUPPORTCAMERA_BOOLEAN = 5001;

    public static final int DEVICE_SUPPORTMIC_BOOLEAN = 5002;

    public static final int DEVICE_SUPPORTSPEAKER_BOOLEAN = 5003;

    public static final int VIDEOSIZECHANGE = 100;

    public static final int DEVICEDISCONNECT = 200;

    enum VideoType {
        VIDEO_BUFFER_MODE_H264,

        VIDEO_BUFFER_MODE_YUV,

        VIDEO_BUFFER_MOD_H264_YUV
    }

    enum CameraState {
        OFFLINE,

        ONLINE
    }
}
