/*
 * Bridges Java camera code to the cameradevsdk native library. Frames, metadata and raw data are
 * pushed down through the static write and send methods, and native camera discovery goes through
 * the instance methods on the eager singleton. The two register methods hand the Android and
 * native camera handler singletons to native code, as CameraHandler.init does.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera.NativeCameraHandler;

import java.nio.ByteBuffer;

public class CameraJniProvider {
    private static CameraJniProvider instance = new CameraJniProvider();

    public static CameraJniProvider getInstance() {
        return instance;
    }

    static {
        // Runs when the class is first initialized, so the library is loaded before any of its
        // native methods can be called.
        System.loadLibrary("cameradevsdk");
    }

    public static native int sendResultMetadata(String cameraId, byte[] result, int length, long mTimestamp);

    public static native int writeYUVImage(String cameraId, int height, int width, ByteBuffer y, int yRowStride, int yPixelStride, ByteBuffer u, int uRowStride, int uPixelStride, ByteBuffer v, int vRowStride, int vPixelStride, int format, int timeStamp, int rotation, int mirror);

    public static native int writeYUVImageWithProcess(String cameraId, int height, int width, ByteBuffer y, int yRowStride, int yPixelStride, ByteBuffer u, int uRowStride, int uPixelStride, ByteBuffer v, int vRowStride, int vPixelStride, int format, int timeStamp, int rotation, int mirror, int processType, int processParam);

    public static native int writeData(String cameraId, byte[] data, int length, long timestamp);

    public native boolean hasNativeCamera();

    public native String queryNativeCameraInfos();

    public static native int registerAndroidCameraHandle(AndroidCamera2Handler handler);

    public static native int registerNativeCameraHandle(NativeCameraHandler handler);
}
