/*
 * Stand-in for libmsdpmedia, the device's media engine behind
 * com.huawei.dmsdp.session.jni.SessionJniTools (sessions, video, virtual camera, modem control,
 * audio, X25519 keys). It is not rebuilt here: each call answers as the engine does when all goes
 * well and does no media work. What the engine tells SessionCallback it tells on its own thread
 * (enginelink.h): the session with a found device is up (101) once the sink's engine has found this
 * device too, device data goes to the sink's engine as it sends it, and a data session reports
 * itself open (8) and closed (9). The audio of a paired sink's service goes to the sink's audio
 * engine (enginelink.h): the stream's parameters open the sink's track or record, written buffers
 * go to it as written, a read returns what the sink's record read, and closing the data session
 * closes them. An app's virtual camera stream on a camera of the paired sink is opened and closed
 * over the link, which carries the sink camera's frames into the app's shared memory
 * (enginelink.h); on a camera whose service para names the local app as the frame source (srcMode 2),
 * opening and closing the stream asks the local app through SessionCallback openCamera/closeCamera.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "enginelink.h"
#include "x25519.h"

#define PREFIX(name) Java_com_huawei_dmsdp_session_jni_SessionJniTools_##name
#define SUCCESS 0
#define FAILURE (-1)
#define DATA_SESSION_OPEN 8
#define DATA_SESSION_CLOSED 9

/* Tells the session's callback notifyServiceState(device, service, type, state) for the key. */
static jint NotifyDataSession(JNIEnv *env, jlong handle, jobject key, jint state)
{
    jobject callback = LinkCallback(handle);
    if (callback == NULL || key == NULL) {
        return FAILURE;
    }
    char deviceId[LINK_ID_LEN];
    char serviceId[LINK_ID_LEN];
    LinkGetString(env, key, "getDeviceId", deviceId, sizeof(deviceId));
    LinkGetString(env, key, "getServiceId", serviceId, sizeof(serviceId));
    struct LinkArg args[] = {
        LinkText(deviceId), LinkText(serviceId), LinkInt(LinkGetInt(env, key, "getServiceType")), LinkInt(state)
    };
    LinkCall(env, callback, "notifyServiceState", "(Ljava/lang/String;Ljava/lang/String;II)V", 4, args);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL PREFIX(start)(JNIEnv *env, jclass cls, jobject callback)
{
    return LinkStart(env, callback);
}

JNIEXPORT jint JNICALL PREFIX(stop)(JNIEnv *env, jclass cls, jlong handle)
{
    return SUCCESS;
}

/* A request to the sink's audio engine for the stream of the SessionPara, with room for length bytes. */
static struct LinkAudio *AudioRequest(JNIEnv *env, jobject para, enum LinkAudioOp op, jsize length)
{
    struct LinkAudio *request = calloc(1, sizeof(struct LinkAudio) + (size_t)(length > 0 ? length : 0));
    request->op = op;
    LinkGetString(env, para, "getServiceId", request->serviceId, sizeof(request->serviceId));
    request->sessionId = LinkGetInt(env, para, "getSessionId");
    request->length = length;
    return request;
}

/* Hands the request to the audio engine of the SessionPara's device when it is the paired sink. */
static jboolean ToSinkAudio(JNIEnv *env, jlong handle, jobject para, struct LinkAudio *request, int wait)
{
    char deviceId[LINK_ID_LEN];
    LinkGetString(env, para, "getDeviceId", deviceId, sizeof(deviceId));
    jstring device = (*env)->NewStringUTF(env, deviceId);
    jboolean taken = LinkToSinkEngine(env, LINK_ENGINE_AUDIO, handle, device, request, wait);
    (*env)->DeleteLocalRef(env, device);
    return taken;
}

static jbyteArray BufferData(JNIEnv *env, jobject remoteBuffer)
{
    jclass cls = (*env)->GetObjectClass(env, remoteBuffer);
    jbyteArray data = (*env)->CallObjectMethod(env, remoteBuffer, (*env)->GetMethodID(env, cls, "getData", "()[B"));
    (*env)->DeleteLocalRef(env, cls);
    return data;
}

JNIEXPORT jint JNICALL PREFIX(writeStreamBuffer)(JNIEnv *env, jclass cls, jlong handle, jobject profile,
    jobject remoteBuffer)
{
    jbyteArray data = BufferData(env, remoteBuffer);
    jsize length = LinkGetInt(env, remoteBuffer, "getLen");
    jsize size = (*env)->GetArrayLength(env, data);
    struct LinkAudio *request = AudioRequest(env, profile, LINK_AUDIO_WRITE, length < size ? length : size);
    (*env)->GetByteArrayRegion(env, data, 0, request->length, request->bytes);
    request->type = LinkGetInt(env, remoteBuffer, "getType");
    request->usage = LinkGetInt(env, remoteBuffer, "getUsage");
    ToSinkAudio(env, handle, profile, request, 0);
    (*env)->DeleteLocalRef(env, data);
    return SUCCESS;
}

/* Fills the buffer's data with what the paired sink's record read and sets its length to that. */
JNIEXPORT jint JNICALL PREFIX(readStreamBuffer)(JNIEnv *env, jclass cls, jlong handle, jobject profile,
    jobject remoteBuffer)
{
    jbyteArray data = BufferData(env, remoteBuffer);
    struct LinkAudio *request = AudioRequest(env, profile, LINK_AUDIO_READ, (*env)->GetArrayLength(env, data));
    jint result = SUCCESS;
    if (ToSinkAudio(env, handle, profile, request, 1)) {
        result = request->result < 0 ? FAILURE : SUCCESS;
    }
    if (request->result > 0) {
        jclass bufferClass = (*env)->GetObjectClass(env, remoteBuffer);
        (*env)->SetByteArrayRegion(env, data, 0, request->result, request->bytes);
        (*env)->CallVoidMethod(env, remoteBuffer, (*env)->GetMethodID(env, bufferClass, "setData", "([B)V"), data);
        (*env)->CallVoidMethod(env, remoteBuffer, (*env)->GetMethodID(env, bufferClass, "setLen", "(I)V"),
            request->result);
        (*env)->DeleteLocalRef(env, bufferClass);
    }
    free(request);
    (*env)->DeleteLocalRef(env, data);
    return result;
}

JNIEXPORT jint JNICALL PREFIX(setAudioPara)(JNIEnv *env, jclass cls, jlong handle, jobject profile,
    jobject remoteProfile)
{
    struct LinkAudio *request = AudioRequest(env, profile, LINK_AUDIO_OPEN, 0);
    request->direction = LinkGetInt(env, remoteProfile, "getType");
    request->sampleRate = LinkGetInt(env, remoteProfile, "getSampleRate");
    request->format = LinkGetInt(env, remoteProfile, "getFormat");
    request->channels = LinkGetInt(env, remoteProfile, "getChannelNum");
    ToSinkAudio(env, handle, profile, request, 0);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(openDataSession)(JNIEnv *env, jclass cls, jlong handle, jobject key)
{
    return NotifyDataSession(env, handle, key, DATA_SESSION_OPEN);
}

JNIEXPORT jint JNICALL PREFIX(closeDataSession)(JNIEnv *env, jclass cls, jlong handle, jobject key)
{
    return NotifyDataSession(env, handle, key, DATA_SESSION_CLOSED);
}

JNIEXPORT jint JNICALL PREFIX(openDataSessionExt)(JNIEnv *env, jclass cls, jlong handle, jobject para)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(closeDataSessionExt)(JNIEnv *env, jclass cls, jlong handle, jobject para)
{
    ToSinkAudio(env, handle, para, AudioRequest(env, para, LINK_AUDIO_CLOSE, 0), 0);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(openControlSessionExt)(JNIEnv *env, jclass cls, jlong handle, jobject para)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(closeControlSessionExt)(JNIEnv *env, jclass cls, jlong handle, jobject para)
{
    return SUCCESS;
}

/* Cameras whose frames the local app gives (VirtualDeviceServicePara srcMode 2), as device and service. */
#define LOCAL_MODE 2
#define MAX_LOCAL_CAMERAS 16

static char g_localCameras[MAX_LOCAL_CAMERAS][2][LINK_ID_LEN];
static pthread_mutex_t g_localLock = PTHREAD_MUTEX_INITIALIZER;

/* The slot of the camera, or of a free one (empty ids) when absent and anyFree is set; -1 without one. */
static int FindLocalCamera(const char *deviceId, const char *serviceId, int anyFree)
{
    int empty = -1;
    for (int i = 0; i < MAX_LOCAL_CAMERAS; i++) {
        if (strcmp(g_localCameras[i][0], deviceId) == 0 && strcmp(g_localCameras[i][1], serviceId) == 0) {
            return i;
        }
        empty = empty < 0 && g_localCameras[i][0][0] == '\0' ? i : empty;
    }
    return anyFree ? empty : -1;
}

static void RecordSrcMode(JNIEnv *env, jobject key, jobject para)
{
    char deviceId[LINK_ID_LEN];
    char serviceId[LINK_ID_LEN];
    if (key == NULL || para == NULL) {
        return;
    }
    LinkGetString(env, key, "getDeviceId", deviceId, sizeof(deviceId));
    LinkGetString(env, key, "getServiceId", serviceId, sizeof(serviceId));
    int local = LinkGetInt(env, para, "getSrcMode") == LOCAL_MODE;
    pthread_mutex_lock(&g_localLock);
    int slot = FindLocalCamera(deviceId, serviceId, local);
    if (slot >= 0) {
        snprintf(g_localCameras[slot][0], LINK_ID_LEN, "%s", local ? deviceId : "");
        snprintf(g_localCameras[slot][1], LINK_ID_LEN, "%s", local ? serviceId : "");
    }
    pthread_mutex_unlock(&g_localLock);
}

static int IsLocalApp(const char *deviceId, const char *serviceId)
{
    pthread_mutex_lock(&g_localLock);
    int local = deviceId[0] != '\0' && FindLocalCamera(deviceId, serviceId, 0) >= 0;
    pthread_mutex_unlock(&g_localLock);
    return local;
}

/* Tells the session's callback name(device, service): openCamera or closeCamera. */
static jint LocalAppCamera(JNIEnv *env, jlong handle, const char *name, const char *deviceId, const char *serviceId)
{
    jobject callback = LinkCallback(handle);
    if (callback == NULL) {
        return FAILURE;
    }
    struct LinkArg args[] = { LinkText(deviceId), LinkText(serviceId) };
    LinkCall(env, callback, name, "(Ljava/lang/String;Ljava/lang/String;)V", 2, args);
    return SUCCESS;
}

static jint IntField(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jint value = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

JNIEXPORT jint JNICALL PREFIX(setDeviceServicePara)(JNIEnv *env, jclass cls, jlong handle, jobject key,
    jobject para)
{
    RecordSrcMode(env, key, para);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(setServicePolicy)(JNIEnv *env, jclass cls, jlong handle, jobject key,
    jobject policy)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(deviceServicePreEnable)(JNIEnv *env, jclass cls, jlong handle, jobject key,
    jint peerMode)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(deviceServicePreDisable)(JNIEnv *env, jclass cls, jlong handle, jobject key,
    jint peerMode)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(receiveData)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jbyteArray data)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(sendDeviceData)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jobject para)
{
    jclass paraClass = (*env)->GetObjectClass(env, para);
    jbyteArray data = (*env)->CallObjectMethod(env, para, (*env)->GetMethodID(env, paraClass, "getData", "()[B"));
    LinkSendDeviceData(env, handle, deviceId, LinkGetInt(env, para, "getPeerModule"), LinkGetInt(env, para, "getType"),
        data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, paraClass);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(refreshDeviceId)(JNIEnv *env, jclass cls, jlong handle, jstring oldId,
    jstring newId)
{
    LinkRename(env, handle, oldId, newId);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(handleFoundService)(JNIEnv *env, jclass cls, jlong handle, jobject key,
    jint device)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(handleLostService)(JNIEnv *env, jclass cls, jlong handle, jobject key)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(handleFoundDevice)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jobject para)
{
    return LinkFound(env, LINK_SIDE_SOURCE, handle, deviceId, para);
}

JNIEXPORT jboolean JNICALL PREFIX(handleLostDevice)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId)
{
    LinkLost(env, handle, deviceId);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL PREFIX(setNeedModifyJPEGOri)(JNIEnv *env, jclass cls, jboolean isNeed)
{
}

JNIEXPORT jint JNICALL PREFIX(virtualModemControl)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jstring serviceId, jint openFlag)
{
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(bindSocketToDevice)(JNIEnv *env, jclass cls, jint fd, jstring deviceId)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL PREFIX(updateRotation)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jstring serviceId, jobject rotation)
{
    return SUCCESS;
}

/* SessionManagerProxy passes the app's id, the device and the service, in this order. */
JNIEXPORT jint JNICALL PREFIX(openVirtualCameraStream)(JNIEnv *env, jclass cls, jlong handle,
    jstring appId, jstring deviceId, jstring serviceId, jobject para, jobject sharedMemory)
{
    char app[LINK_ID_LEN];
    char device[LINK_ID_LEN];
    char service[LINK_ID_LEN];
    LinkString(env, appId, app, sizeof(app));
    LinkString(env, deviceId, device, sizeof(device));
    LinkString(env, serviceId, service, sizeof(service));
    if (IsLocalApp(device, service)) {
        return LocalAppCamera(env, handle, "openCamera", device, service);
    }
    return LinkOpenStream(env, handle, app, device, service, IntField(env, para, "width"),
        IntField(env, para, "height"), IntField(env, para, "fps"), sharedMemory);
}

JNIEXPORT jint JNICALL PREFIX(closeVirtualCameraStream)(JNIEnv *env, jclass cls, jlong handle,
    jstring appId, jstring deviceId, jstring serviceId)
{
    char app[LINK_ID_LEN];
    char device[LINK_ID_LEN];
    char service[LINK_ID_LEN];
    LinkString(env, appId, app, sizeof(app));
    LinkString(env, deviceId, device, sizeof(device));
    LinkString(env, serviceId, service, sizeof(service));
    if (IsLocalApp(device, service)) {
        return LocalAppCamera(env, handle, "closeCamera", device, service);
    }
    return LinkCloseStream(env, handle, app, device, service);
}

JNIEXPORT jint JNICALL PREFIX(writeVideoData)(JNIEnv *env, jclass cls, jlong handle, jstring deviceId,
    jstring sessionId, jobject videoPara, jbyteArray data, jint size)
{
    return SUCCESS;
}

/* ARGB_8888 pixels as Bitmap.copyPixelsToBuffer writes them (R, G, B, A bytes) to NV21 (BT.601). */
JNIEXPORT jint JNICALL PREFIX(convertArgb2NV21)(JNIEnv *env, jclass cls, jbyteArray argb, jint width,
    jint height, jbyteArray nv21)
{
    jsize frame = width * height;
    if (argb == NULL || nv21 == NULL || (*env)->GetArrayLength(env, argb) < frame * 4 ||
        (*env)->GetArrayLength(env, nv21) < frame * 3 / 2) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, argb, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, nv21, NULL);
    for (jint row = 0; row < height; row++) {
        for (jint col = 0; col < width; col++) {
            const uint8_t *px = (const uint8_t *)in + (row * width + col) * 4;
            int r = px[0], g = px[1], b = px[2];
            out[row * width + col] = (jbyte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((row % 2) == 0 && (col % 2) == 0) {
                jbyte *vu = out + frame + (row / 2) * width + col;
                vu[0] = (jbyte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                vu[1] = (jbyte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, argb, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nv21, out, 0);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(x25519GetKeypair)(JNIEnv *env, jclass cls, jbyteArray publicKey,
    jbyteArray privateKey)
{
    return jni_x25519_keypair(env, privateKey, publicKey);
}

JNIEXPORT jboolean JNICALL PREFIX(x25519GetSharedKey)(JNIEnv *env, jclass cls, jbyteArray privateKey,
    jbyteArray peerPublicKey, jbyteArray sharedKey)
{
    return jni_x25519_shared(env, privateKey, peerPublicKey, sharedKey);
}
