/*
 * Holds at most one audio policy mix in a singleton, and every method synchronizes on it.
 * enableAppPolicy disables and releases any current mix, builds a new one from the uids of the
 * given packages, and enables it. A failed build leaves no policy in effect.
 */
package com.huawei.dmsdp.audio;

import android.content.pm.PackageManager;

import com.huawei.android.media.HwAudioPolicyMix;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

/**
 * 按应用的音频策略：把指定应用的音频路由到虚拟音频设备(33554432)
 */
public final class AudioAppPolicy {
    private static final String TAG = "AudioAppPolicy";

    private static final int VIRTUAL_AUDIO_DEVICE = 33554432;

    private static final AudioAppPolicy INSTANCE = new AudioAppPolicy();

    private HwAudioPolicyMix appPolicyMix;

    private AudioAppPolicy() {
    }

    public static AudioAppPolicy getInstance() {
        return INSTANCE;
    }

    /**
     * 按包名启用策略，替换之前的策略
     *
     * @param packageNames 应用包名
     * @return 0 成功，-1 没有可用的应用或策略失败
     */
    public synchronized int enableAppPolicy(String[] packageNames) {
        // Disable and release run first, so after any return the earlier policy is gone, even when
        // -1 follows.
        disableAppPolicy();
        release();
        PackageManager packageManager = DmsdpUtils.getContext().getPackageManager();
        HwAudioPolicyMix.Builder builder = new HwAudioPolicyMix.Builder(VIRTUAL_AUDIO_DEVICE);
        boolean hasApp = false;
        // Missing packages are skipped with a warning: for ["a","b"] where only b is installed,
        // the mix holds b's uid alone.
        for (String packageName : packageNames) {
            try {
                builder.addMixUid(packageManager.getPackageUid(packageName, 0));
                hasApp = true;
            } catch (PackageManager.NameNotFoundException e) {
                DmsdpLog.logWarning(TAG, "app not found: " + packageName);
            }
        }
        // With no uid added, -1 is returned and no policy is active.
        if (!hasApp) {
            return -1;
        }
        try {
            appPolicyMix = builder.build();
            appPolicyMix.setEnable(true);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "enableAppPolicy failed: " + e.getLocalizedMessage());
            // Reset so later disable or release calls do not touch a mix that failed.
            appPolicyMix = null;
            return -1;
        }
        return 0;
    }

    /**
     * 停用当前策略
     */
    public synchronized void disableAppPolicy() {
        if (appPolicyMix != null) {
            appPolicyMix.setEnable(false);
        }
    }

    /**
     * 释放策略
     */
    public synchronized void release() {
        if (appPolicyMix != null) {
            appPolicyMix.release();
            // Nulling the field makes a second release, or a following disable, a no-op.
            appPolicyMix = null;
        }
    }
}
