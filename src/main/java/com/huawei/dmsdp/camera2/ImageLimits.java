package com.huawei.dmsdp.camera2;

/**
 * Image Limits descriptor
 */
public class ImageLimits {
    // 最大重试次数20次
    private int retryCount = 20;

    // 最大宽度640像素
    private int maxWidth = 640;

    // 最大高度480像素
    private int maxHeight = 480;
}
