// Stand-in for the vendor framework's com.huawei.android.media.AudioFocusInfoEx (the holder of an
// audio focus request).
package com.huawei.android.media;

import android.media.AudioAttributes;

public class AudioFocusInfoEx {
    private final String clientId;

    private final AudioAttributes attributes;

    private final int focusType;

    public AudioFocusInfoEx(String clientId, AudioAttributes attributes, int focusType) {
        this.clientId = clientId;
        this.attributes = attributes;
        this.focusType = focusType;
    }

    public String getClientId() {
        return clientId;
    }

    public AudioAttributes getAttributes() {
        return attributes;
    }

    public int getFocusType() {
        return focusType;
    }
}
