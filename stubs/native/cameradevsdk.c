/*
 * Stand-in for libcameradevsdk, the sink's camera engine behind
 * com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraJniProvider. It is not rebuilt here: frames and
 * metadata are taken with success and dropped, it reports no native (non-Android) camera, and it
 * makes no calls back into the registered camera handlers.
 */
#include <jni.h>

#define PREFIX(name) Java_com_huawei_dmsdpdevice_camera_libdmsdpcamera_CameraJniProvider_##name
#define SUCCESS 0

JNIEXPORT jint JNICALL PREFIX(sendResultMetadata)(JNIEnv *env, jclass cls, jstring cameraId, jbyteArray result,
    jint length, jlong timestamp)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeYUVImage)(JNIEnv *env, jclass cls, jstring cameraId, jint height, jint width,
    jobject y, jint yRowStride, jint yPixelStride, jobject u, jint uRowStride, jint uPixelStride, jobject v,
    jint vRowStride, jint vPixelStride, jint format, jint timeStamp, jint rotation, jint mirror)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeYUVImageWithProcess)(JNIEnv *env, jclass cls, jstring cameraId, jint height,
    jint width, jobject y, jint yRowStride, jint yPixelStride, jobject u, jint uRowStride, jint uPixelStride,
    jobject v, jint vRowStride, jint vPixelStride, jint format, jint timeStamp, jint rotation, jint mirror,
    jint processType, jint processParam)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeData)(JNIEnv *env, jclass cls, jstring cameraId, jbyteArray data, jint length,
    jlong timestamp)
{
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(hasNativeCamera)(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL PREFIX(queryNativeCameraInfos)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jint JNICALL PREFIX(registerAndroidCameraHandle)(JNIEnv *env, jclass cls, jobject handler)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(registerNativeCameraHandle)(JNIEnv *env, jclass cls, jobject handler)
{
    return SUCCESS;
}
