package com.huawei.dmsdpdevice.audio.policy;

/**
 * HwTvPolicy
 */
public final class HwTvPolicy {
}
