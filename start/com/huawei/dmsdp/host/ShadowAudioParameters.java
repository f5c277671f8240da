package com.huawei.dmsdp.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The device's audio system under the host (robolectric.properties): Robolectric's audio manager,
 * taking key=value pairs without the closing ';' as the platform's audio system does.
 */
@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
