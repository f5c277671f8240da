package com.huawei.dmsdp.session.jni.parameter;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

/**
 * 视频流参数
 */
public class VideoDataPara {
    /**
     * 相机参数颜色格式
     * YUV420P
     */
    public static final int COLOR_FORMAT_YUV420P = 0;

    /**
     * 相机参数颜色格式
     * NV12.
     */
    public static final int COLOR_FORMAT_NV12 = 1;

    /**
     * 相机参数颜色格式
     * NV21
     */
    public static final int COLOR_FORMAT_NV21 = 2;

    /**
     * 相机参数颜色格式
     * JPEG编码
     */
    public static final int COLOR_FORMAT_JPEG = 3;

    /**
     * 相机参数颜色格式
     * RGB565
     */
    public static final int COLOR_FORMAT_RGB565 = 4;

    private static final String TAG = "VideoDataPara";

    /**
     * This is one shared instance for the whole process. It is read and replaced only inside the
     * synchronized getInstance.
     */
    private static VideoDataPara sInstance;

    /**
     * video数据传递方式
     */
    private int mode;

    /**
     * 输入数据宽
     */
    private int width;

    /**
     * 输入数据高
     */
    private int height;

    /**
     * 输入数据颜色
     */
    private int colorFormt;

    /**
     * 输入数据宽的步长
     */
    private int stride;

    /**
     * 视频数据参数
     *
     * @param mode mode
     * @param width width
     * @param height height
     * @param colorFormt colorFormt
     * @param stride stride
     */
    private VideoDataPara(int mode, int width, int height, int colorFormt, int stride) {
        // The constructor is private, so getInstance is the only way to obtain an instance.
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.colorFormt = colorFormt;
        this.stride = stride;
    }

    /**
     * 视频数据参数
     *
     * @param mode mode
     * @param width width
     * @param height height
     * @param colorFormt colorFormt
     * @param stride stride
     * @return VideoDataPara
     */
    public static synchronized VideoDataPara getInstance(
        int mode, int width, int height, int colorFormt, int stride) {
        // The cached instance is replaced only when mode, width, height, colorFormt or stride
        // differ. A replacement is a new object, so earlier holders keep the old values.
        if (sInstance == null) {
            sInstance = new VideoDataPara(mode, width, height, colorFormt, stride);
        } else if (sInstance.mode != mode || sInstance.width != width || sInstance.height != height
            || sInstance.colorFormt != colorFormt || sInstance.stride != stride) {
            sInstance = new VideoDataPara(mode, width, height, colorFormt, stride);
            HwLog.i(TAG, "VideoDataPara changed");
        }

        return sInstance;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // The setters change the shared instance in place without locking, so the change is
        // visible to every holder of that object. A later getInstance call compares against the
        // changed fields.
        this.mode = mode;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColorFormt() {
        return colorFormt;
    }

    public void setColorFormt(int colorFormt) {
        this.colorFormt = colorFormt;
    }

    public int getStride() {
        return stride;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    @Override
    public String toString() {
        return "VideoDataPara{"
            + "mode="
            + mode
            + ", width="
            + width
            + ", height="
            + height
            + ", colorFormt="
            + colorFormt
            + ", stride="
            + stride
            + '}';
    }
}
