/*
 * Lazily created singleton with no state. The synchronized static method and the inner block both
 * lock the class object, so the inner block adds no extra exclusion.
 */
package com.huawei.dmsdpdevice.softbus;

public final class SoftbusSingleton {
    private static SoftbusSingleton sInstance;

    private SoftbusSingleton() {
    }

    public static synchronized SoftbusSingleton getInstance() {
        SoftbusSingleton softbusSingleton;
        synchronized (SoftbusSingleton.class) {
            if (sInstance == null) {
                sInstance = new SoftbusSingleton();
            }
            softbusSingleton = sInstance;
        }
        return softbusSingleton;
    }
}
