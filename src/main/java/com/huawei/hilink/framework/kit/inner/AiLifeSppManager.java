/*
 * Holds a shared instance created when the class loads, plus a fixed log tag, both exposed through
 * static getters. It has no other state.
 */
package com.huawei.hilink.framework.kit.inner;

public final class AiLifeSppManager {

    public static AiLifeSppManager instance = new AiLifeSppManager();

    public static final String TAG = "AiLifeProxySppManager";

    public static AiLifeSppManager getInstance() {
        return instance;
    }

    public static String getTag() {
        return TAG;
    }
}
