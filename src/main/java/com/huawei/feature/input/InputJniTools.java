/*
 * Static bridge to the native library msdpinput, which is loaded once when the class initializes.
 * Each method after initCallBack takes a native long handle as its first argument.
 */
package com.huawei.feature.input;

import com.huawei.feature.input.session.SessionCallback;

public class InputJniTools {
    static {
        // If loading fails, class initialization fails and none of these native methods can be
        // called.
        System.loadLibrary("msdpinput");
    }

    private InputJniTools() {

    }

    public static native long initCallBack(SessionCallback sessionCallback);

    public static native long start(long handle, boolean isVirtualService);

    public static native boolean stop(long handle);

    public static native boolean nativeStartInputService(long handle, String devId, String caps);

    public static native boolean nativeStopInputService(long handle, String devId);

    public static native boolean nativePauseInputService(long handle, String devId);

    public static native boolean nativeResumeInputService(long handle, String devId);

    public static native boolean sendInputData(long handle, String devId, byte[] data);
}
