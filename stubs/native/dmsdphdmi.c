/*
 * Stand-in for libdmsdphdmi, the HDMI video and audio engine behind com.huawei.dmsdp.hdmi.HdmiUtilJni.
 * It is not rebuilt here: each call answers success and does no media work.
 */
#include <jni.h>

#define PREFIX(name) Java_com_huawei_dmsdp_hdmi_HdmiUtilJni_##name
#define SUCCESS 0

JNIEXPORT jint JNICALL PREFIX(startPureVideoService)(JNIEnv *env, jclass cls, jstring deviceId,
    jstring serviceId, jint index)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(stopPureVideoService)(JNIEnv *env, jclass cls, jstring deviceId, jstring serviceId)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(startPureAudioService)(JNIEnv *env, jclass cls, jstring deviceId,
    jstring serviceId, jint index)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(stopPureAudioService)(JNIEnv *env, jclass cls, jstring deviceId, jstring serviceId)
{
    return SUCCESS;
}
