// Stand-in for the vendor motion library's FloatValueHolder (not on Maven Central): a named float
// property that an animation drives.
package com.huawei.motion;

public abstract class FloatValueHolder {
    private final String name;

    public FloatValueHolder(String name) {
        this.name = name;
    }
}
