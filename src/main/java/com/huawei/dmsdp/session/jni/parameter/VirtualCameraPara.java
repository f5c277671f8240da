/*
 * Mutable holder filled through setters, with every int defaulting to 0 until set. Only width,
 * height and pixFormat have getters here. appId, fps, mirror and rotation can be set, but no
 * method in this class returns them.
 */
package com.huawei.dmsdp.session.jni.parameter;

/**
 * 应用打开虚拟相机流的参数（由原生层读取各字段）
 */
public class VirtualCameraPara {
    private String appId;

    private int width;

    private int height;

    private int fps;

    private int pixFormat;

    private int mirror;

    private int rotation;

    public void setAppId(String appId) {
        this.appId = appId;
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

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getPixFormat() {
        return pixFormat;
    }

    public void setPixFormat(int pixFormat) {
        this.pixFormat = pixFormat;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
