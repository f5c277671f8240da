// Stand-in for the vendor motion library's AnimationSettings (not on Maven Central): the settings
// an interpolator is built with; the callers use only the default ones.
package com.huawei.motion;

public class AnimationSettings {
    public AnimationSettings() {
    }
}
