/*
 * Stand-in for libaudiodevsdk, the sink's virtual audio engine that
 * com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy loads. The Java side declares no natives of
 * it; the engine calls into com.huawei.dmsdpdevice.audio.jni.JniTools. It is not rebuilt here: it
 * does, on the engine thread of enginelink.h, what the source's audio engine asks for the sink's
 * stream sessions, and does no media work: a stream's parameters open the sink's track
 * (setAudioParameter) or record (openAudioRecord), written buffers go to the track as written
 * (writeStreamBuffer), a read hands back what the record read (readStreamBuffer), and closing
 * closes them (closeAudioTrack, closeAudioRecord). It keeps which sessions have a track or record
 * open; buffers for others are dropped.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "enginelink.h"

#define MAX_STREAMS 16
#define DIRECTION_TRACK 0
/* MediaRecorder.AudioSource.MIC, the source of the sink's default record */
#define AUDIO_SOURCE_MIC 1
/* the channel masks and format values that the sink's AudioFormatConverter reads */
#define CHANNEL_STEREO 12
#define CHANNEL_MONO 16
#define FORMAT_PCM_8BIT 3
#define FORMAT_PCM_16BIT 2

struct Stream {
    int used;
    char serviceId[LINK_ID_LEN];
    jint sessionId;
    jint direction;
};

static jobject g_tools;
static jclass g_streamData;
static jclass g_streamHeader;
static jclass g_map;
static struct Stream g_streams[MAX_STREAMS];

static struct Stream *FindStream(const struct LinkAudio *request)
{
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (g_streams[i].used && g_streams[i].sessionId == request->sessionId &&
            strcmp(g_streams[i].serviceId, request->serviceId) == 0) {
            return &g_streams[i];
        }
    }
    return NULL;
}

static void Put(JNIEnv *env, jobject map, const char *key, jint value)
{
    char text[16];
    snprintf(text, sizeof(text), "%d", (int)value);
    jstring name = (*env)->NewStringUTF(env, key);
    jstring number = (*env)->NewStringUTF(env, text);
    jobject old = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, g_map, "put",
        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), name, number);
    (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, number);
    (*env)->DeleteLocalRef(env, name);
}

/* setAudioParameter or openAudioRecord with the stream's profile, as the sink's Java reads it. */
static void Open(JNIEnv *env, const struct LinkAudio *request, jstring serviceId)
{
    struct Stream *stream = FindStream(request);
    for (int i = 0; stream == NULL && i < MAX_STREAMS; i++) {
        if (!g_streams[i].used) {
            stream = &g_streams[i];
        }
    }
    if (stream == NULL) {
        return;
    }
    stream->used = 1;
    snprintf(stream->serviceId, LINK_ID_LEN, "%s", request->serviceId);
    stream->sessionId = request->sessionId;
    stream->direction = request->direction;
    jobject settings = (*env)->NewObject(env, g_map, (*env)->GetMethodID(env, g_map, "<init>", "()V"));
    Put(env, settings, "sampleRate", request->sampleRate);
    Put(env, settings, "channel", request->channels == 2 ? CHANNEL_STEREO : CHANNEL_MONO);
    Put(env, settings, "format", request->format == 8 ? FORMAT_PCM_8BIT : FORMAT_PCM_16BIT);
    jclass cls = (*env)->GetObjectClass(env, g_tools);
    if (request->direction == DIRECTION_TRACK) {
        (*env)->CallVoidMethod(env, g_tools, (*env)->GetMethodID(env, cls, "setAudioParameter",
            "(Ljava/lang/String;ILjava/util/Map;)V"), serviceId, request->sessionId, settings);
    } else {
        (*env)->CallVoidMethod(env, g_tools, (*env)->GetMethodID(env, cls, "openAudioRecord",
            "(Ljava/lang/String;IILjava/util/Map;)V"), serviceId, request->sessionId, AUDIO_SOURCE_MIC, settings);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, settings);
}

/* A VirtualStreamData of the request's bytes. */
static jobject StreamData(JNIEnv *env, const struct LinkAudio *request)
{
    jobject head = (*env)->NewObject(env, g_streamHeader, (*env)->GetMethodID(env, g_streamHeader, "<init>", "(II)V"),
        request->type, request->usage);
    jbyteArray bytes = (*env)->NewByteArray(env, request->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, request->length, request->bytes);
    jobject data = (*env)->NewObject(env, g_streamData, (*env)->GetMethodID(env, g_streamData, "<init>",
        "(Lcom/huawei/dmsdpdevice/audio/dao/VirtualStreamDataHeader;[B)V"), head, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, head);
    return data;
}

/* readStreamBuffer into a buffer of the request's room; the bytes read go back in the request. */
static void Read(JNIEnv *env, struct LinkAudio *request, jstring serviceId)
{
    jobject data = StreamData(env, request);
    jclass cls = (*env)->GetObjectClass(env, g_tools);
    jint read = (*env)->CallIntMethod(env, g_tools, (*env)->GetMethodID(env, cls, "readStreamBuffer",
        "(Ljava/lang/String;ILcom/huawei/dmsdpdevice/audio/dao/VirtualStreamData;)I"), serviceId,
        request->sessionId, data);
    jbyteArray bytes = (*env)->ExceptionCheck(env) ? NULL :
        (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, g_streamData, "getData", "()[B"));
    jsize size = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    request->result = bytes == NULL || read < 0 ? -1 : (read < size ? read : size);
    if (request->result > 0) {
        (*env)->GetByteArrayRegion(env, bytes, 0, request->result, request->bytes);
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, data);
}

static void Close(JNIEnv *env, struct Stream *stream)
{
    stream->used = 0;
    jclass cls = (*env)->GetObjectClass(env, g_tools);
    if (stream->direction == DIRECTION_TRACK) {
        (*env)->CallVoidMethod(env, g_tools, (*env)->GetMethodID(env, cls, "closeAudioTrack", "(I)V"),
            stream->sessionId);
    } else {
        (*env)->CallVoidMethod(env, g_tools, (*env)->GetMethodID(env, cls, "closeAudioRecord", "(I)V"),
            stream->sessionId);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void TakeRequest(JNIEnv *env, void *data)
{
    struct LinkAudio *request = data;
    struct Stream *stream = FindStream(request);
    jstring serviceId = (*env)->NewStringUTF(env, request->serviceId);
    request->result = -1;
    if (request->op == LINK_AUDIO_OPEN) {
        Open(env, request, serviceId);
    } else if (stream != NULL && request->op == LINK_AUDIO_CLOSE) {
        Close(env, stream);
    } else if (stream != NULL && request->op == LINK_AUDIO_WRITE && stream->direction == DIRECTION_TRACK) {
        jobject streamData = StreamData(env, request);
        jclass cls = (*env)->GetObjectClass(env, g_tools);
        (*env)->CallIntMethod(env, g_tools, (*env)->GetMethodID(env, cls, "writeStreamBuffer",
            "(Ljava/lang/String;ILcom/huawei/dmsdpdevice/audio/dao/VirtualStreamData;)I"), serviceId,
            request->sessionId, streamData);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, streamData);
    } else if (stream != NULL && request->op == LINK_AUDIO_READ && stream->direction != DIRECTION_TRACK) {
        Read(env, request, serviceId);
    }
    (*env)->DeleteLocalRef(env, serviceId);
}

/* Run from VirtualAudioProxy's loadLibrary: the classes are found through the sink's class loader. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass tools = (*env)->FindClass(env, "com/huawei/dmsdpdevice/audio/jni/JniTools");
    g_streamData = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/huawei/dmsdpdevice/audio/dao/VirtualStreamData"));
    g_streamHeader = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "com/huawei/dmsdpdevice/audio/dao/VirtualStreamDataHeader"));
    g_map = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/HashMap"));
    g_tools = (*env)->NewGlobalRef(env, (*env)->NewObject(env, tools, (*env)->GetMethodID(env, tools, "<init>", "()V")));
    LinkSetSinkEngine(LINK_ENGINE_AUDIO, TakeRequest);
    return JNI_VERSION_1_6;
}
