/*
 * Stand-in for libdmsdphdmisdk, the sink's HDMI render and audio decode engine that
 * com.huawei.dmsdpdevice.decoder.common.RenderManager and decoder.audio.AudioDecorder load. The Java
 * side declares no natives of it; the engine calls into those classes. It is not rebuilt here: on
 * the engine thread of enginelink.h it opens and closes the video decoder
 * (RenderManager.openVideoDecorder, closeVideoDecorder) and an audio decoder (AudioDecorder) as the
 * source's HDMI engine asks, and does no media work. There is no HDMI input, so the video decoder
 * takes CommonMediaFormat's own default size and rate, the audio decoder its defaults (no format).
 */
#include <jni.h>
#include "enginelink.h"

#define RENDER_MANAGER "com/huawei/dmsdpdevice/decoder/common/RenderManager"

static jclass g_renderManager;
static jclass g_mediaFormat;
static jclass g_audioDecoder;
static int g_videoOpen;
static jobject g_audio;

static jobject Renderer(JNIEnv *env)
{
    return (*env)->CallStaticObjectMethod(env, g_renderManager, (*env)->GetStaticMethodID(env, g_renderManager,
        "getInstance", "()L" RENDER_MANAGER ";"));
}

static jint FormatDefault(JNIEnv *env, const char *name)
{
    return (*env)->GetStaticIntField(env, g_mediaFormat, (*env)->GetStaticFieldID(env, g_mediaFormat, name, "I"));
}

static void OpenVideo(JNIEnv *env)
{
    jobject format = (*env)->NewObject(env, g_mediaFormat, (*env)->GetMethodID(env, g_mediaFormat, "<init>", "(III)V"),
        FormatDefault(env, "VIDEO_WIDTH"), FormatDefault(env, "VIDEO_HEIGHT"), FormatDefault(env, "VIDEO_FPS_30"));
    jobject renderer = Renderer(env);
    (*env)->CallVoidMethod(env, renderer, (*env)->GetMethodID(env, g_renderManager, "openVideoDecorder",
        "(Lcom/huawei/dmsdpdevice/decoder/common/CommonMediaFormat;)V"), format);
    g_videoOpen = 1;
    (*env)->DeleteLocalRef(env, renderer);
    (*env)->DeleteLocalRef(env, format);
}

static void CloseVideo(JNIEnv *env)
{
    jobject renderer = Renderer(env);
    (*env)->CallVoidMethod(env, renderer, (*env)->GetMethodID(env, g_renderManager, "closeVideoDecorder", "()V"));
    g_videoOpen = 0;
    (*env)->DeleteLocalRef(env, renderer);
}

static void OpenAudio(JNIEnv *env)
{
    jobject decoder = (*env)->NewObject(env, g_audioDecoder, (*env)->GetMethodID(env, g_audioDecoder, "<init>", "()V"));
    (*env)->CallVoidMethod(env, decoder, (*env)->GetMethodID(env, g_audioDecoder, "openAudioDecorder",
        "(Lcom/huawei/dmsdpdevice/decoder/common/CommonAudioFormat;)V"), NULL);
    g_audio = (*env)->NewGlobalRef(env, decoder);
    (*env)->DeleteLocalRef(env, decoder);
}

static void CloseAudio(JNIEnv *env)
{
    (*env)->CallVoidMethod(env, g_audio, (*env)->GetMethodID(env, g_audioDecoder, "closeAudioDecorder", "()V"));
    (*env)->DeleteGlobalRef(env, g_audio);
    g_audio = NULL;
}

static void TakeRequest(JNIEnv *env, void *data)
{
    enum LinkHdmiOp op = *(enum LinkHdmiOp *)data;
    if (op == LINK_HDMI_OPEN_VIDEO) {
        OpenVideo(env);
    } else if (op == LINK_HDMI_CLOSE_VIDEO && g_videoOpen) {
        CloseVideo(env);
    } else if (op == LINK_HDMI_OPEN_AUDIO && g_audio == NULL) {
        OpenAudio(env);
    } else if (op == LINK_HDMI_CLOSE_AUDIO && g_audio != NULL) {
        CloseAudio(env);
    }
}

/* Run from the loadLibrary of RenderManager or AudioDecorder: the classes are found through the sink's class loader. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    g_renderManager = (*env)->NewGlobalRef(env, (*env)->FindClass(env, RENDER_MANAGER));
    g_mediaFormat = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "com/huawei/dmsdpdevice/decoder/common/CommonMediaFormat"));
    g_audioDecoder = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/huawei/dmsdpdevice/decoder/audio/AudioDecorder"));
    LinkSetSinkEngine(LINK_ENGINE_HDMI, TakeRequest);
    return JNI_VERSION_1_6;
}
