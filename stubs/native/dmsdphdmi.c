/*
 * Stand-in for libdmsdphdmi, the HDMI video and audio engine behind com.huawei.dmsdp.hdmi.HdmiUtilJni.
 * It is not rebuilt here: each call answers success and does no media work. Starting and stopping
 * a service of the paired sink opens and closes the sink's video or audio decoder through the
 * sink's HDMI engine (enginelink.h); there is no HDMI input here, so no frames follow.
 */
#include <jni.h>
#include <stdlib.h>
#include "enginelink.h"

#define PREFIX(name) Java_com_huawei_dmsdp_hdmi_HdmiUtilJni_##name
#define SUCCESS 0

static void ToSinkHdmi(JNIEnv *env, jstring deviceId, enum LinkHdmiOp op)
{
    enum LinkHdmiOp *request = malloc(sizeof(enum LinkHdmiOp));
    *request = op;
    LinkToSinkEngine(env, LINK_ENGINE_HDMI, 0, deviceId, request, 0);
}

JNIEXPORT jint JNICALL PREFIX(startPureVideoService)(JNIEnv *env, jclass cls, jstring deviceId,
    jstring serviceId, jint index)
{
    ToSinkHdmi(env, deviceId, LINK_HDMI_OPEN_VIDEO);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(stopPureVideoService)(JNIEnv *env, jclass cls, jstring deviceId, jstring serviceId)
{
    ToSinkHdmi(env, deviceId, LINK_HDMI_CLOSE_VIDEO);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(startPureAudioService)(JNIEnv *env, jclass cls, jstring deviceId,
    jstring serviceId, jint index)
{
    ToSinkHdmi(env, deviceId, LINK_HDMI_OPEN_AUDIO);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(stopPureAudioService)(JNIEnv *env, jclass cls, jstring deviceId, jstring serviceId)
{
    ToSinkHdmi(env, deviceId, LINK_HDMI_CLOSE_AUDIO);
    return SUCCESS;
}
