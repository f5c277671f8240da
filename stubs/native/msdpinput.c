/*
 * Stand-in for libmsdpinput, the soft-bus input engine behind com.huawei.feature.input.InputJniTools.
 * It is not rebuilt here: it hands out handles and takes requests with success; it injects no input,
 * sends nothing and makes no calls back into the SessionCallback.
 */
#include <jni.h>

#define PREFIX(name) Java_com_huawei_feature_input_InputJniTools_##name

static jlong g_lastHandle;

JNIEXPORT jlong JNICALL PREFIX(initCallBack)(JNIEnv *env, jclass cls, jobject callback)
{
    return ++g_lastHandle;
}

JNIEXPORT jlong JNICALL PREFIX(start)(JNIEnv *env, jclass cls, jlong handle, jboolean isVirtualService)
{
    return handle;
}

JNIEXPORT jboolean JNICALL PREFIX(stop)(JNIEnv *env, jclass cls, jlong handle)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeStartInputService)(JNIEnv *env, jclass cls, jlong handle,
    jstring devId, jstring caps)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeStopInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativePauseInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeResumeInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendInputData)(JNIEnv *env, jclass cls, jlong handle, jstring devId,
    jbyteArray data)
{
    return JNI_TRUE;
}
