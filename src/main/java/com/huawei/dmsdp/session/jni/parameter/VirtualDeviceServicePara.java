/*
 * Turns a remote device service's advertised abilities into flat fields (bitmasks, counts and
 * semicolon-separated strings) that callers read back through the getters. updatePara is the entry
 * point: it routes camera services to updateCameraPara and audio-style services to
 * updateAudioPara. The camera path parses property 2014 as JSON into a CameraInfoItem and picks an
 * H265, H264 or raw-frame ability. It then fills the colour mask, stream and picture resolutions,
 * fps list and source mode from property 2015. The audio path parses property 2102 into a codec
 * bitmask and a profile string. Masks are OR-ed into existing values, while the strings are
 * replaced on each successful update.
 */
package com.huawei.dmsdp.session.jni.parameter;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.Profiles;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdp.camera.VirtualCameraUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraStreamType;
import com.huawei.dmsdpsdk.DMSDPConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each instance holds one service's parameters, written in place by the update methods, so read
 * the getters after updatePara has returned.
 */
public class VirtualDeviceServicePara {
    private static final String TAG = "VirtualDeviceServicePara";

    // 摄像头服务分辨率配置成黑名单中的分辨率时，虚拟摄像头无法使用该分辨率
    private static final List<CameraAbility.Size> RESOLUTION_BLACK_LIST = new ArrayList<>();

    // 切换摄像头时流分辨率上限为1920*1080，其他情况上限为2560*1920
    private static final int RESOLUTION_W_1920 = 1920;
    /**
     * updateStreamResolution caps streams at 2560 wide by 1920 high, or at 1920 by 1080 for the
     * switch-camera type.
     */
    private static final int RESOLUTION_H_1920 = 1920;
    private static final int RESOLUTION_W_2560 = 2560;
    private static final int RESOLUTION_H_1440 = 1440;
    private static final int RESOLUTION_H_1080 = 1080;
    /**
     * Compared against the product width * height, not against either side: 4000x3000 = 12,000,000
     * passes, while 4208x3120 = 13,128,960 is dropped.
     */
    private static final int MAX_PICTURE_RESOLUTION = 13 * 1000 * 1000;

    /**
     * Each row is {width, height, bit}, read through INDEX_WIDTH, INDEX_HEIGHT and INDEX_MASK. The
     * bits match the RESOLUTION_*_MASK constants, so 1280x720 sets 0x80. Only exact size matches
     * set a bit.
     */
    private static final int[][] RESOLUTION_MASK_MAP = {
        {320, 240, 0x1},      // 320*240
        {480, 360, 0x2},      // 480*360
        {640, 360, 0x4},      // 640*360
        {640, 480, 0x8},      // 640*480
        {720, 540, 0x10},     // 720*540
        {960, 540, 0x20},     // 960*540
        {960, 720, 0x40},     // 960*720
        {1280, 720, 0x80},    // 1280*720
        {1440, 1080, 0x100},  // 1440*1080
        {1920, 1080, 0x200},  // 1920*1080
        {2560, 1440, 0x400},  // 2560*1440
        {2560, 1920, 0x800}   // 2560*1920
    };

    // 相机分辨率掩码
    private static final int RESOLUTION_320_240_MASK = 0x1;
    private static final int RESOLUTION_480_360_MASK = 0x1 << 1;
    private static final int RESOLUTION_640_360_MASK = 0x1 << 2;
    private static final int RESOLUTION_640_480_MASK = 0x1 << 3;
    private static final int RESOLUTION_720_540_MASK = 0x1 << 4;
    private static final int RESOLUTION_960_540_MASK = 0x1 << 5;
    private static final int RESOLUTION_960_720_MASK = 0x1 << 6;
    private static final int RESOLUTION_1280_720_MASK = 0x1 << 7;
    private static final int RESOLUTION_1440_1080_MASK = 0x1 << 8;
    private static final int RESOLUTION_1920_1080_MASK = 0x1 << 9;
    private static final int RESOLUTION_2560_1440_MASK = 0x1 << 10;
    private static final int RESOLUTION_2560_1920_MASK = 0x1 << 11;

    // 颜色类型掩码
    private static final int YUV420P_MASK = 0x1;
    /**
     * Bits OR-ed into colorFormatMask by updateColorType: YUV420P uses bit 0, NV21 bit 2, JPEG bit
     * 3 and RGB565 bit 4; bit 1 is set by none of them.
     */
    private static final int NV21_MASK = 0x1 << 2;
    private static final int RGB565_MASK = 0x1 << 4;
    private static final int JPEG_MASK = 0x1 << 3;

    // 颜色类型
    private static final int YUV_420_888 = 0x23;
    private static final int NV21 = 0x11;
    private static final int RGB_565 = 0x4;
    private static final int JPEG = 0x100;

    // 编码类型
    private static final int CODEC_TYPE_YUV = 0x0;
    /**
     * codecTypeMask is assigned one of these whole values rather than having bits OR-ed in, so
     * each camera update replaces the earlier choice.
     */
    private static final int CODEC_TYPE_H264 = 0x1;
    private static final int CODEC_TYPE_H265 = 0x2;
    private static final int CODEC_TYPE_YUV_H265 = 0x3;
    // 编码解码类型字符串
    private static final String VIDEO_FORMAT_H265_KEY = "H265";

    // AAC编码掩码值
    private static final int AUDIO_CODEC_AAC_MASK = 0x1;
    // PCM编码掩码值
    private static final int AUDIO_CODEC_PCM_MASK = 0x1 << 1;
    // G711A编码掩码值
    private static final int AUDIO_CODEC_G711A_MASK = 0x1 << 2;
    // AAC编码类型
    private static final int AUDIO_CODEC_AAC_TYPE = 0;
    // PCM编码类型
    private static final int AUDIO_CODEC_PCM_TYPE = 1;
    // G711A编码类型
    private static final int AUDIO_CODEC_G771A_TYPE = 2;

    // 音频格式
    private static final int AUDIO_FORMAT_PCM_16_BIT = 1;
    /**
     * Input format codes 1 to 4 are mapped by audioFormatConvert to bit depths of 16, 8, 32 and 24
     * respectively; any other code maps to 0 and the profile is skipped.
     */
    private static final int AUDIO_FORMAT_PCM_8_BIT = 2;
    private static final int AUDIO_FORMAT_PCM_32_BIT = 3;
    private static final int AUDIO_FORMAT_PCM_8_24_BIT = 4;
    private static final int AUDIO_FORMAT_PCM_16_BIT_CONVERT = 16;
    private static final int AUDIO_FORMAT_PCM_8_BIT_CONVERT = 8;
    private static final int AUDIO_FORMAT_PCM_32_BIT_CONVERT = 32;
    private static final int AUDIO_FORMAT_PCM_8_24_BIT_CONVERT = 24;

    // 音频声道
    private static final int AUDIO_CHANNEL_IN_MONO = 16;
    /**
     * audioChannelConvert collapses the input codes 16 and 1 to one channel and 12 and 3 to two
     * channels; any other code yields 0.
     */
    private static final int AUDIO_CHANNEL_IN_STEREO = 12;
    private static final int AUDIO_CHANNEL_OUT_MONO = 1;
    private static final int AUDIO_CHANNEL_OUT_STEREO = 3;
    private static final int AUDIO_CHANNEL_MONO_CONVERT = 1;
    private static final int AUDIO_CHANNEL_STEREO_CONVERT = 2;

    /**
     * updatePara sends type 1 to the camera path and types 2, 3, 9, 0xa, 0x14 and 0x15 to the
     * audio path; other types are only logged.
     */
    private static final int SERVICE_TYPE_CAMERA = 0x1;
    private static final int SERVICE_TYPE_MIC = 0x2;
    private static final int SERVICE_TYPE_SPEAKER = 0x3;
    private static final int SERVICE_TYPE_MODEM_MIC = 0x9;
    private static final int SERVICE_TYPE_MODEM_SPEAKER = 0xa;
    private static final int SERVICE_TYPE_MODEM_SUPPORTINTERCOMMIC = 0x15;
    private static final int SERVICE_TYPE_MODEM_SUPPORTINTERCOMSPEAKER = 0x14;
    // 默认场景
    private static final int DEFAULT_MODE = 1;
    // 内录场景
    private static final int LOCAL_MODE = 2;

    // 分辨率和帧率维度
    private static final int RESOLUTION_DIMENSION = 2;
    private static final int FPS_DIMENSION = 2;
    // 数组下标
    private static final int INDEX_WIDTH = 0;
    /**
     * Column positions inside each RESOLUTION_MASK_MAP row.
     */
    private static final int INDEX_HEIGHT = 1;
    private static final int INDEX_MASK = 2;

    // 相机分辨率掩码
    private int resolutionMask = 0;

    // 相机流分辨率
    private String streamResolutionList;
    // 相机拍照分辨率
    private String pictureResolutionList;
    // 颜色类型
    private int colorFormatMask = 0;
    // 编码类型
    private int codecTypeMask = 0;
    // 远端相机支持的最大帧率
    private int maxFps = 0;
    // 远端相机支持的最大码率
    private int maxBitrate = 0;

    // 相机帧率列表
    private String fpsList = "";

    // 相机输出的帧来源场景
    private int srcMode = DEFAULT_MODE;

    // 音频编码类型
    private int audioCodecType = AUDIO_CODEC_AAC_TYPE;

    // 音效能力集
    private String audioProfile = "";

    /**
     * 服务类型，类型包括摄像头（1）、麦克风（2）、扬声器（3）
     */
    private int serviceType;

    static {
        // updateStreamResolution drops these sizes even though they fit under both resolution
        // caps.
        RESOLUTION_BLACK_LIST.add(new CameraAbility.Size(1920, 864));
        RESOLUTION_BLACK_LIST.add(new CameraAbility.Size(1568, 720));
        RESOLUTION_BLACK_LIST.add(new CameraAbility.Size(1920, 888));
        RESOLUTION_BLACK_LIST.add(new CameraAbility.Size(1664, 768));
    }

    /**
     * A new instance starts with zero masks and maxFps, empty fpsList and audioProfile, srcMode
     * DEFAULT_MODE, and null resolution strings until an update supplies a non-empty list.
     */
    public VirtualDeviceServicePara() {
    }

    /**
     * 获取resolutionMask
     *
     * @return resolutionMask
     */
    public int getResolutionMask() {
        // Holds the bits from RESOLUTION_MASK_MAP for every accepted stream size, accumulated
        // across calls.
        return resolutionMask;
    }

    /**
     * 设置resolutionMask
     *
     * @param resolutionMask resolutionMask
     */
    public void setResolutionMask(int resolutionMask) {
        this.resolutionMask = resolutionMask;
    }

    /**
     * 获取colorFormatMask
     *
     * @return colorFormatMask
     */
    public int getColorFormatMask() {
        return colorFormatMask;
    }

    /**
     * 设置colorFormatMask
     *
     * @param colorFormatMask colorFormatMask
     */
    public void setColorFormatMask(int colorFormatMask) {
        this.colorFormatMask = colorFormatMask;
    }

    /**
     * 获取codecTypeMask
     *
     * @return codecTypeMask
     */
    public int getCodecTypeMask() {
        return codecTypeMask;
    }

    /**
     * 设置codecTypeMask
     *
     * @param codecTypeMask codecTypeMask
     */
    public void setCodecTypeMask(int codecTypeMask) {
        this.codecTypeMask = codecTypeMask;
    }

    /**
     * 获取maxFps
     *
     * @return maxFps
     */
    public int getMaxFps() {
        return maxFps;
    }

    /**
     * 设置maxFps
     *
     * @param maxFps maxFps
     */
    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }

    /**
     * 获取maxBitrate
     *
     * @return maxBitrate
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * 设置maxBitrate
     *
     * @param maxBitrate maxBitrate
     */
    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    /**
     * 获取fpsList
     *
     * @return fpsList
     */
    public String getFpsList() {
        // Format is "min,max;min,max" with no trailing semicolon, unlike the resolution strings,
        // which keep theirs.
        return fpsList;
    }

    /**
     * 设置fpsList
     *
     * @param fpsList fpsList
     */
    public void setFpsList(String fpsList) {
        this.fpsList = fpsList;
    }

    /**
     * 获取srcMode
     *
     * @return srcMode
     */
    public int getSrcMode() {
        // 2 after a "LocalApp" source, -1 after any other source string, and DEFAULT_MODE if
        // property 2015 was never a string.
        return srcMode;
    }

    /**
     * 设置srcMode
     *
     * @param srcMode srcMode
     */
    public void setSrcMode(int srcMode) {
        this.srcMode = srcMode;
    }

    public int getAudioCodecType() {
        // The AAC, PCM and G711A bits from updateAudioCodec, or 0 after any of the fallback paths.
        return audioCodecType;
    }

    public void setAudioCodecType(int audioCodecType) {
        this.audioCodecType = audioCodecType;
    }

    public String getAudioProfile() {
        // Entries have the form "sampleRate,channels,bits;", for example "48000,2,16;".
        return audioProfile;
    }

    public void setAudioProfile(String audioProfile) {
        this.audioProfile = audioProfile;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getStreamResolutionList() {
        // Entries have the form "width,height;". The value stays null until a non-empty size list
        // is processed.
        return streamResolutionList;
    }

    public void setStreamResolutionList(String streamResolutionList) {
        this.streamResolutionList = streamResolutionList;
    }

    public String getPictureResolutionList() {
        return pictureResolutionList;
    }

    public void setPictureResolutionList(String pictureResolutionList) {
        this.pictureResolutionList = pictureResolutionList;
    }

    /**
     * 根据帧类型列表更新颜色类型掩码
     *
     * @param cameraFrameTypes cameraFrameTypes
     */
    public void updateColorType(List<CameraFrameType> cameraFrameTypes) {
        // A null or empty list leaves colorFormatMask exactly as it was.
        if (cameraFrameTypes == null || cameraFrameTypes.size() == 0) {
            DmsdpLog.logInfo(TAG, "camera support frame type list is null.");
            return;
        }

        // Bits are OR-ed onto the current mask, so repeated or duplicate frame types change
        // nothing further, and bits from earlier calls are kept.
        for (CameraFrameType cameraFrameType : cameraFrameTypes) {
            switch (cameraFrameType) {
                case NV21:
                    colorFormatMask = colorFormatMask | NV21_MASK;
                    break;
                case JPEG:
                    colorFormatMask = colorFormatMask | JPEG_MASK;
                    break;
                case YUV420P:
                    colorFormatMask = colorFormatMask | YUV420P_MASK;
                    break;
                case RGB565:
                    colorFormatMask = colorFormatMask | RGB565_MASK;
                    break;
                default:
                    DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "unsupport frame type (%d)",
                        cameraFrameType.getType()));
                    break;
            }
        }
    }

    /**
     * 更新相机流分辨率支持列表
     *
     * @param sizeList sizeList
     * @param type 相机类型
     */
    public void updateStreamResolution(List<CameraAbility.Size> sizeList, int type) {
        if (sizeList == null || sizeList.size() == 0) {
            DmsdpLog.logWarning(TAG, "stream resolution size list is null.");
            return;
        }
        // Default cap is 2560x1920; the switch-camera type lowers it to 1920x1080.
        int maxWidth = RESOLUTION_W_2560;
        int maxHeight = RESOLUTION_H_1920;
        if (type == DMSDPConfig.VirCameraType.SWITCH_CAMERA.getPreEnableType()) {
            maxWidth = RESOLUTION_W_1920;
            maxHeight = RESOLUTION_H_1080;
        }
        StringBuilder builder = new StringBuilder();
        for (CameraAbility.Size size : sizeList) {
            // Either side over its cap drops the size. With the switch-camera type, 2560x1440
            // fails on width and is skipped.
            if (size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
                DmsdpLog.logDebug(TAG,
                    String.format(Locale.ENGLISH, "width=%d, height=%d is over the allow max resolution.",
                    size.getWidth(), size.getHeight()));
                continue;
            }
            // The lookup relies on the Size type's equals to match list entries.
            if (RESOLUTION_BLACK_LIST.contains(size)) {
                DmsdpLog.logDebug(TAG,
                    String.format(Locale.ENGLISH,
                    "width * height=%d * %d in resolution black list, virtual camera not support.", size.getWidth(),
                    size.getHeight()));
                continue;
            }
            DmsdpLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "updateStreamResolution: width=%d,height=%d", size.getWidth(),
                size.getHeight()));
            // Only sizes that passed both filters reach the string and the mask.
            handleResolutionMask(builder, size);
        }

        // The previous string is replaced here, even by "" when every size was filtered. The early
        // return on an empty list keeps the old value instead.
        streamResolutionList = builder.toString();
    }

    private void handleResolutionMask(StringBuilder builder, CameraAbility.Size size) {
        // 获取不为黑名单中的分辨率掩码
        builder.append(size.getWidth()).append(",").append(size.getHeight()).append(";");

        for (int[] entry : RESOLUTION_MASK_MAP) {
            int width = entry[INDEX_WIDTH];
            int height = entry[INDEX_HEIGHT];
            int mask = entry[INDEX_MASK];

            // Each table size appears once, so the loop stops at the first exact match.
            if ((size.getWidth() == width) && (size.getHeight() == height)) {
                resolutionMask = resolutionMask | mask;
                break;
            }
        }
    }

    /**
     * 更新相机拍照分辨率支持列表
     *
     * @param pictureSizeList pictureSizeList
     */
    public void updatePictureResolution(List<CameraAbility.Size> pictureSizeList) {
        if (pictureSizeList == null || pictureSizeList.size() == 0) {
            DmsdpLog.logWarning(TAG, "picture resolution size list is null.");
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (CameraAbility.Size sizeItem : pictureSizeList) {
            // Pixel-count cap only; there is no width or height limit and no black list here.
            if ((sizeItem.getWidth() * sizeItem.getHeight()) > MAX_PICTURE_RESOLUTION) {
                DmsdpLog.logDebug(TAG,
                    String.format(Locale.ENGLISH, "width * height=%d * %d is over the allow max resolution pixel.",
                    sizeItem.getWidth(), sizeItem.getHeight()));
                continue;
            }
            DmsdpLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "updatePictureResolution: width=%d,height=%d", sizeItem.getWidth(),
                sizeItem.getHeight()));
            builder.append(sizeItem.getWidth()).append(",").append(sizeItem.getHeight()).append(";");
        }
        // Replaces any earlier value, with "" if every size exceeded the cap.
        pictureResolutionList = builder.toString();
    }

    /**
     * 更新帧来源场景
     *
     * @param serviceBean serviceBean
     */
    public void updateSrcMode(ServiceInfo serviceBean) {
        // A value that is not a String is treated as absent, and srcMode keeps its previous value.
        Object srcModeValue = serviceBean.getProperty(2015);
        String temp = srcModeValue instanceof String ? (String) srcModeValue : null;
        if (temp == null) {
            DmsdpLog.logError(TAG, "updateSrcMode temp is null");
            return;
        }
        DmsdpLog.logDebug(TAG,
            String.format(Locale.ENGLISH, "updateSrcMode: %s", temp));
        // This is a case-sensitive exact match. Any other string sets -1, so DEFAULT_MODE survives
        // only when the property is missing.
        if (temp.equals("LocalApp")) {
            srcMode = LOCAL_MODE;
        } else {
            srcMode = -1;
        }
        DmsdpLog.logDebug(TAG,
            String.format(Locale.ENGLISH, "updateSrcMode srcMode=%s", srcMode));
    }

    /**
     * 更新相机帧率支持列表
     *
     * @param fpsRangeList fpsRangeList
     */
    public void updateFps(List<CameraAbility.FpsRange> fpsRangeList) {
        if (fpsRangeList == null || fpsRangeList.size() == 0) {
            DmsdpLog.logWarning(TAG, "fps ranges list is null or size is 0.");
            return;
        }
        StringBuilder fpsBuilder = new StringBuilder();
        // Reset so that the maximum reflects only this list, not earlier calls.
        maxFps = 0;
        for (CameraAbility.FpsRange fpsRangeItem : fpsRangeList) {
            fpsBuilder.append(fpsRangeItem.getMin()).append(",").append(fpsRangeItem.getMax()).append(";");
            // Both ends are checked, so a range listed as {60, 30} still yields 60.
            if (maxFps < fpsRangeItem.getMin()) {
                maxFps = fpsRangeItem.getMin();
            }
            if (maxFps < fpsRangeItem.getMax()) {
                maxFps = fpsRangeItem.getMax();
            }
        }
        // fpsList 需要去掉最后一个分号
        String tempStr = fpsBuilder.toString();
        // The list is non-empty, so the builder always ends with ";". For ranges {15,30} and
        // {30,30}, "15,30;30,30;" becomes "15,30;30,30" and maxFps is 30.
        fpsList = tempStr.substring(0, tempStr.length() - 1);
    }

    /**
     * 判断设备是否支持H265解码能力
     *
     * @return 支持返回true
     */
    private boolean isSupportH265Decoder() {
        // Scans the platform codec list and returns at the first codec whose name contains both
        // "decoder" and "hevc". This is a name match only; no capability query is made.
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            String codecName = mediaCodecInfo.getName();
            if (codecName.contains("decoder") && codecName.contains("hevc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * updateCameraPara calls this only with H264 or H265, so any value other than H264 takes the
     * H265 entry from the stream-type map. codecTypeMask is then set to match the chosen entry.
     */
    private void updateCameraStreamType(int codeType, CameraInfoItem cameraInfoItem, int type) {
        CameraAbility codecAbility;
        if (codeType == CODEC_TYPE_H264) {
            codecAbility = cameraInfoItem.getStreamAbility().getSupportStreamTypes()
                .get(CameraStreamType.H264);
            codecTypeMask = CODEC_TYPE_H264;
        } else {
            codecAbility = cameraInfoItem.getStreamAbility().getSupportStreamTypes()
                .get(CameraStreamType.H265);
            codecTypeMask = CODEC_TYPE_H265;
        }
        // Encoded streams always report NV21 as their colour type, whatever the frame ability
        // lists.
        List<CameraFrameType> cameraFrameTypes = new ArrayList<>();
        cameraFrameTypes.add(CameraFrameType.NV21);
        updateColorType(cameraFrameTypes);
        // Same order as the raw-frame path: stream sizes, then picture sizes, then fps. Each uses
        // the lists of the chosen stream ability.
        updateStreamResolution(codecAbility.getSupportSizes(), type);
        updatePictureResolution(codecAbility.getSupportJpegSizes());
        updateFps(codecAbility.getSupportFpsRange());
    }

    /**
     * 更新相机信息
     *
     * @param serviceBean serviceBean
     * @param type        相机启动创建的类型
     */
    private void updateCameraPara(ServiceInfo serviceBean, int type) {
        // Returns before any field changes, so earlier values survive.
        if (serviceBean == null) {
            DmsdpLog.logWarning(TAG, "service is null.");
            return;
        }
        // Property 2014 must be a String holding CameraInfoItem JSON. If parsing yields null,
        // nothing is updated and even srcMode is left unchanged.
        Object cameraInfoValue = serviceBean.getProperty(2014);
        String cameraInfoStr = cameraInfoValue instanceof String ? (String) cameraInfoValue : null;
        CameraInfoItem cameraInfoItem = JSON.parseObject(cameraInfoStr, CameraInfoItem.class);
        if (cameraInfoItem == null) {
            Log.w(TAG, "updateCameraPara: camera info is null");
            return;
        }

        // Starts as raw YUV; it changes only when the stream ability lists H265 or H264.
        int codeType = CODEC_TYPE_YUV;
        if (cameraInfoItem.getStreamAbility() != null) {
            // H265 is taken when the stream ability lists it and either the device has an HEVC
            // decoder or H264 isn't listed. codeType stays CODEC_TYPE_YUV when there is no stream
            // ability or neither type is listed, which sends the frame-ability path below.
            if (cameraInfoItem.getStreamAbility().getSupportStreamTypes()
                .containsKey(CameraStreamType.H265) && (isSupportH265Decoder()
                || !cameraInfoItem.getStreamAbility().getSupportStreamTypes().containsKey(CameraStreamType.H264))) {
                codeType = CODEC_TYPE_H265;
            } else if (cameraInfoItem.getStreamAbility().getSupportStreamTypes()
                .containsKey(CameraStreamType.H264)) {
                codeType = CODEC_TYPE_H264;
            } else {
                DmsdpLog.logError(TAG, "not support code type");
            }
        }

        // Encoded types use the stream ability. Everything else uses the frame ability, which must
        // then be present.
        if (codeType == CODEC_TYPE_H264 || codeType == CODEC_TYPE_H265) {
            updateCameraStreamType(codeType, cameraInfoItem, type);
        } else {
            if (cameraInfoItem.getFrameAbility() == null) {
                DmsdpLog.logWarning(TAG, "Need frame ability and frame ability is null.");
                return;
            }
            // Colour types come from VirtualCameraUtil rather than the fixed NV21 of the stream
            // path.
            List<CameraFrameType> cameraFrameTypes = VirtualCameraUtil.getSupportColorFormat(cameraInfoItem);
            updateColorType(cameraFrameTypes);
            updateStreamResolution(cameraInfoItem.getFrameAbility().getSupportSizes(), type);
            updatePictureResolution(cameraInfoItem.getFrameAbility().getSupportJpegSizes());
            updateFps(cameraInfoItem.getFrameAbility().getSupportFpsRange());

            // Raw frames are marked YUV_H265 only when the extend info's "H265" entry is exactly
            // "true" and a local HEVC decoder name is found; otherwise plain YUV.
            if ("true".equals(cameraInfoItem.getExtendInfos().get(VIDEO_FORMAT_H265_KEY)) && isSupportH265Decoder()) {
                DmsdpLog.logInfo(TAG, "Device support H265 decoder");
                codecTypeMask = CODEC_TYPE_YUV_H265;
            } else {
                codecTypeMask = CODEC_TYPE_YUV;
            }
        }
        // 更新相机输入源场景
        updateSrcMode(serviceBean);
        // Runs for both codec paths, after all capability fields are set. Only the parsed item is
        // passed to the listener.
        VirCameraStatListener.getInstance().setRemoteDeviceOutsideFoldable(cameraInfoItem);
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "Current codec type = %d",
            codecTypeMask));
    }

    private void updateAudioCodec(List<Integer> audioCodecs) {
        // The fallback assigns AUDIO_CODEC_AAC_TYPE, which is 0, so it clears every codec bit
        // rather than setting the AAC mask.
        if (audioCodecs == null || audioCodecs.size() == 0) {
            DmsdpLog.logInfo(TAG, "audio codec list is null and use default codec.");
            audioCodecType = AUDIO_CODEC_AAC_TYPE;
            return;
        }
        // Values are type codes 0, 1 and 2, each turned into its mask bit and OR-ed onto the
        // current field. Codes [0, 1] on a zero field give 0x3; unknown codes are only logged.
        for (Integer audioCodecValue : audioCodecs) {
            switch (audioCodecValue) {
                case AUDIO_CODEC_AAC_TYPE:
                    audioCodecType |= AUDIO_CODEC_AAC_MASK;
                    break;
                case AUDIO_CODEC_PCM_TYPE:
                    audioCodecType |= AUDIO_CODEC_PCM_MASK;
                    break;
                case AUDIO_CODEC_G771A_TYPE:
                    audioCodecType |= AUDIO_CODEC_G711A_MASK;
                    break;
                default:
                    DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "current codec = %s invalid",
                        audioCodecValue));
                    break;
            }
        }
        Log.d(TAG, "audioCodecType = " + audioCodecType);
    }

    private void updateAudioProfiles(List<Profiles> audioProfiles) {
        if (audioProfiles == null || audioProfiles.size() == 0) {
            DmsdpLog.logInfo(TAG, "audio profiles list is null.");
            audioProfile = "";
            return;
        }

        // A profile with an unknown channel or format code (either converter returns 0) is skipped
        // entirely. If all are skipped, audioProfile becomes "".
        StringBuilder profileBuilder = new StringBuilder();
        for (Profiles profileItem : audioProfiles) {
            int channel = audioChannelConvert(profileItem.getChannel());
            int format = audioFormatConvert(profileItem.getFormat());
            if (channel == 0 || format == 0) {
                continue;
            }
            // Sample rate is copied as given; only channel and format are converted.
            profileBuilder.append(profileItem.getSampleRate()).append(",")
                .append(channel).append(",")
                .append(format).append(";");
        }
        audioProfile = profileBuilder.toString();

        Log.d(TAG, "audioProfile = " + audioProfile);
    }

    private void updateAudioPara(ServiceInfo serviceBean) {
        // Every failure path in this method resets both audio fields to AAC_TYPE and "".
        if (serviceBean == null) {
            audioCodecType = AUDIO_CODEC_AAC_TYPE;
            audioProfile = "";
            DmsdpLog.logWarning(TAG, "service is null.");
            return;
        }

        // Property 2102 must be a String holding AudioProfile JSON; any other type takes the
        // fallback.
        Object audioPropertyValue = serviceBean.getProperty(2102);
        String audioProperty = audioPropertyValue instanceof String ? (String) audioPropertyValue : null;
        if (audioProperty == null) {
            audioCodecType = AUDIO_CODEC_AAC_TYPE;
            audioProfile = "";
            DmsdpLog.logInfo(TAG, "audio info json string is null.");
            return;
        }

        DmsdpLog.logInfo(TAG, "audio properties " + audioProperty);
        // This local shadows the audioProfile field, which is why the fallback below writes
        // this.audioProfile.
        AudioProfile audioProfile = JSON.parseObject(audioProperty, AudioProfile.class);
        if (audioProfile == null) {
            audioCodecType = AUDIO_CODEC_AAC_TYPE;
            this.audioProfile = "";
            Log.w(TAG, "updateAudioPara: audio profile info is null");
            return;
        }
        // Codec and profile handling are independent; each applies its own empty-list fallback.
        updateAudioCodec(audioProfile.getCodecs());
        updateAudioProfiles(audioProfile.getProfiles());
    }

    /**
     * updatePara
     *
     * @param serviceType serviceType
     * @param serviceBean serviceBean
     * @param type        相机类型
     */
    public void updatePara(int serviceType, ServiceInfo serviceBean, int type) {
        // A null service returns before serviceType is stored, so the previous type remains.
        if (serviceBean == null) {
            DmsdpLog.logError(TAG, "updatePara service is null");
            return;
        }
        // Stored before dispatch, so even an unrecognised type is recorded.
        this.serviceType = serviceType;
        switch (serviceType) {
            case SERVICE_TYPE_CAMERA: {
                updateCameraPara(serviceBean, type);
                break;
            }
            case SERVICE_TYPE_MIC:
            case SERVICE_TYPE_SPEAKER:
            case SERVICE_TYPE_MODEM_MIC:
            case SERVICE_TYPE_MODEM_SPEAKER:
            case SERVICE_TYPE_MODEM_SUPPORTINTERCOMMIC:
            case SERVICE_TYPE_MODEM_SUPPORTINTERCOMSPEAKER:
                updateAudioPara(serviceBean);
                break;
            default:
                DmsdpLog.logError(TAG,
                    String.format(Locale.ENGLISH, "updatePara serviceType=%d", serviceType));
                break;
        }
    }

    /**
     * Returns 0 for unknown codes; updateAudioProfiles relies on this to skip the entry.
     */
    private int audioChannelConvert(int audioChannel) {
        int channel;
        switch (audioChannel) {
            case AUDIO_CHANNEL_IN_STEREO:
            case AUDIO_CHANNEL_OUT_STEREO:
                channel = AUDIO_CHANNEL_STEREO_CONVERT;
                break;
            case AUDIO_CHANNEL_IN_MONO:
            case AUDIO_CHANNEL_OUT_MONO:
                channel = AUDIO_CHANNEL_MONO_CONVERT;
                break;
            default:
                channel = 0;
                break;
        }
        return channel;
    }

    /**
     * Returns a bit depth, or 0 for unknown codes, which makes updateAudioProfiles skip the entry.
     */
    private int audioFormatConvert(int audioFormat) {
        int format;
        switch (audioFormat) {
            case AUDIO_FORMAT_PCM_8_BIT:
                format = AUDIO_FORMAT_PCM_8_BIT_CONVERT;
                break;
            case AUDIO_FORMAT_PCM_16_BIT:
                format = AUDIO_FORMAT_PCM_16_BIT_CONVERT;
                break;
            case AUDIO_FORMAT_PCM_32_BIT:
                format = AUDIO_FORMAT_PCM_32_BIT_CONVERT;
                break;
            case AUDIO_FORMAT_PCM_8_24_BIT:
                format = AUDIO_FORMAT_PCM_8_24_BIT_CONVERT;
                break;
            default:
                format = 0;
                break;
        }
        return format;
    }
}
