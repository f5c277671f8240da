package com.huawei.dmsdp.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The device's audio system under the host (robolectric.properties): Robolectric's audio manager,
 * taking key=value pairs without the closing ';' and, as the platform's audio system does, keeping
 * the pairs that it can read and ignoring the rest.
 */
@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        StringBuilder readable = new StringBuilder();
        for (String pair : keyValuePairs.split(";")) {
            if (pair.split("=").length == 2) {
                readable.append(pair).append(';');
            }
        }
        if (readable.length() > 0) {
            super.setParameters(readable.toString());
        }
    }
}
