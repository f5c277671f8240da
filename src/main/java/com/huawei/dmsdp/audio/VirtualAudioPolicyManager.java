/*
 * Keeps at most one HwAudioPolicyMix at a time, built with mix type 33554432. startAudioPolicy
 * builds a default mix for the music stream. setAudioPolicy either builds a mix from the stream
 * types parsed out of a policy string, or releases the current one. Before a new mix is stored,
 * the previous one is released, and SingletonHolder shares the single instance.
 */
package com.huawei.dmsdp.audio;

import android.media.AudioManager;

import com.huawei.android.media.HwAudioPolicyMix;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.EngineCapabilityModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * VirtualAudioPolicyManager
 */
public final class VirtualAudioPolicyManager {
    /**
     * The current mix, or null. release() is called on it before the field is replaced or cleared.
     */
    public HwAudioPolicyMix audioPolicyMix = null;

    /**
     * When enabling, returns the result of applyAppPolicy; disabling always returns 0.
     */
    public int setAudioPolicy(boolean enable, String policy) {
        DmsdpLog.logInfo("VirtualAudioPolicyManager", "setAudioPolicy " + enable + ", " + policy);
        if (enable) {
            return applyAppPolicy(policy);
        } else {
            releaseAudioPolicy();
        }
        return 0;
    }

    /**
     * startAudioPolicy
     */
    public void startAudioPolicy() {
        // Exceptions are caught and only logged, so callers get no result. By then the previous
        // mix has already been released.
        try {
            releaseAudioPolicy();
            audioPolicyMix = new HwAudioPolicyMix.Builder(33554432)
                .addMixStreamType(AudioManager.STREAM_MUSIC)
                .build();
            audioPolicyMix.setEnable(true);
        } catch (UnsupportedOperationException exception) {
            DmsdpLog.logError("VirtualAudioPolicyManager", "setAudioPolicy UnsupportedOperationException,"
                + exception.getLocalizedMessage());
        } catch (IllegalArgumentException exception) {
            DmsdpLog.logError("VirtualAudioPolicyManager", "setAudioPolicy IllegalArgumentException,"
                + exception.getLocalizedMessage());
        }
    }

    /**
     * A null policy does nothing and returns 0. A parse failure returns -1 and leaves the current
     * mix untouched. An empty parsed set also keeps the current mix and returns 0.
     */
    private int applyAppPolicy(String policy) {
        if (policy == null) {
            return 0;
        }
        int result = 0;
        Set<Integer> streamTypes = new HashSet<>();
        try {
            int ret = AudioStreamOffloadPolicy.getStreamOffloadPolicy(policy, streamTypes);
            if (ret != 0) {
                return -1;
            }
            if (!streamTypes.isEmpty()) {
                HwAudioPolicyMix.Builder builder =
                    new HwAudioPolicyMix.Builder(33554432);
                streamTypes.forEach(item -> addStreamType(builder, item));
                releaseAudioPolicy();
                audioPolicyMix = builder.build();
                audioPolicyMix.setEnable(true);
            }
        } catch (UnsupportedOperationException | IllegalArgumentException exception) {
            DmsdpLog.logError("VirtualAudioPolicyManager", "setAudioPolicy Exception,"
                + exception.getLocalizedMessage());
            result = -1;
        }
        return result;
    }

    private static void addStreamType(HwAudioPolicyMix.Builder builder, Integer integer) {
        builder.addMixStreamType(integer);
    }

    private void releaseAudioPolicy() {
        if (audioPolicyMix != null) {
            audioPolicyMix.release();
            audioPolicyMix = null;
        }
    }

    /**
     * getPolicyCapability
     *
     * @return policy Capability
     */
    public static Optional<EngineCapabilityModel> getPolicyCapability() {
        // The capability depends only on this config file existing. When it does, the model
        // reports "Audio" with an empty sub-capability list.
        File virtualAudioPolicy = new File("vendor/etc/r_virtual_audio_policy_configuration.xml");
        if (virtualAudioPolicy.exists()) {
            EngineCapabilityModel policyModel = new EngineCapabilityModel();
            ArrayList<String> audioPolicySubCapabilities = new ArrayList<>(0);
            policyModel.setCapability("Audio");
            policyModel.setSubCapability(audioPolicySubCapabilities);
            return Optional.of(policyModel);
        }
        return Optional.empty();
    }

    /**
     * Holds the shared instance that both proxies reach through getInstance.
     */
    public static final class SingletonHolder {
        private static final VirtualAudioPolicyManager INSTANCE = new VirtualAudioPolicyManager();

        public static VirtualAudioPolicyManager getInstance() {
            return INSTANCE;
        }
    }
}
