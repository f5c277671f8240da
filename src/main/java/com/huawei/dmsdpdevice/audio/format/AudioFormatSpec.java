package com.huawei.dmsdpdevice.audio.format;

/**
 * AudioFormatSpec
 */
public interface AudioFormatSpec {
}
