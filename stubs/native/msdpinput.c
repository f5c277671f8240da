/*
 * Stand-in for libmsdpinput, the soft-bus input engine behind com.huawei.feature.input.InputJniTools,
 * and its virtual (uinput) mouse and keyboard behind VirtualMouseKeyboardNative. It is not rebuilt
 * here: it hands out handles and keeps which devices have a started and which a paused input
 * session (pause needs a started, resume a paused session, data a started one); it sends nothing.
 * A started session reports itself open (state 3) and a stopped one closed (state 5) to the
 * SessionCallback, on the engine thread of enginelink.h. The virtual device is /dev/null: events are
 * written to it as linux input events and dropped.
 */
#include <jni.h>
#include "enginelink.h"
#include <fcntl.h>
#include <string.h>
#include <unistd.h>
#include <linux/input.h>

#define PREFIX(name) Java_com_huawei_feature_input_InputJniTools_##name
#define VMK_PREFIX(name) Java_com_huawei_feature_input_VirtualMouseKeyboardNative_##name
#define MAX_SESSIONS 16
#define MAX_ID_LEN 256
#define SESSION_OPENED 3
#define SESSION_CLOSED 5

struct InputSession {
    char devId[MAX_ID_LEN];
    int used;
    int paused;
};

static struct InputSession g_sessions[MAX_SESSIONS];

static struct InputSession *FindSession(JNIEnv *env, jstring devId, int create)
{
    if (devId == NULL) {
        return NULL;
    }
    const char *id = (*env)->GetStringUTFChars(env, devId, NULL);
    struct InputSession *found = NULL;
    struct InputSession *freeSlot = NULL;
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (g_sessions[i].used && strcmp(g_sessions[i].devId, id) == 0) {
            found = &g_sessions[i];
            break;
        }
        if (!g_sessions[i].used && freeSlot == NULL) {
            freeSlot = &g_sessions[i];
        }
    }
    if (found == NULL && create && freeSlot != NULL && strlen(id) < MAX_ID_LEN) {
        strcpy(freeSlot->devId, id);
        freeSlot->used = 1;
        freeSlot->paused = 0;
        found = freeSlot;
    }
    (*env)->ReleaseStringUTFChars(env, devId, id);
    return found;
}

JNIEXPORT jlong JNICALL PREFIX(initCallBack)(JNIEnv *env, jclass cls, jobject callback)
{
    return LinkStart(env, callback);
}

JNIEXPORT jlong JNICALL PREFIX(start)(JNIEnv *env, jclass cls, jlong handle, jboolean isVirtualService)
{
    return handle;
}

JNIEXPORT jboolean JNICALL PREFIX(stop)(JNIEnv *env, jclass cls, jlong handle)
{
    memset(g_sessions, 0, sizeof(g_sessions));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeStartInputService)(JNIEnv *env, jclass cls, jlong handle,
    jstring devId, jstring caps)
{
    struct InputSession *session = LinkCallback(handle) == NULL ? NULL : FindSession(env, devId, 1);
    if (session == NULL) {
        return JNI_FALSE;
    }
    session->paused = 0;
    struct LinkArg args[] = { LinkText(session->devId), LinkInt(SESSION_OPENED) };
    LinkCall(env, LinkCallback(handle), "notifyServiceState", "(Ljava/lang/String;I)V", 2, args);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeStopInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    struct InputSession *session = FindSession(env, devId, 0);
    if (session == NULL) {
        return JNI_FALSE;
    }
    session->used = 0;
    struct LinkArg args[] = { LinkText(session->devId), LinkInt(SESSION_CLOSED) };
    LinkCall(env, LinkCallback(handle), "notifyServiceState", "(Ljava/lang/String;I)V", 2, args);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativePauseInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    struct InputSession *session = FindSession(env, devId, 0);
    if (session == NULL || session->paused) {
        return JNI_FALSE;
    }
    session->paused = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeResumeInputService)(JNIEnv *env, jclass cls, jlong handle, jstring devId)
{
    struct InputSession *session = FindSession(env, devId, 0);
    if (session == NULL || !session->paused) {
        return JNI_FALSE;
    }
    session->paused = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendInputData)(JNIEnv *env, jclass cls, jlong handle, jstring devId,
    jbyteArray data)
{
    return FindSession(env, devId, 0) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL VMK_PREFIX(nativeMouseKeyboardOpen)(JNIEnv *env, jclass cls)
{
    return open("/dev/null", O_WRONLY);
}

JNIEXPORT void JNICALL VMK_PREFIX(nativeMouseKeyboardClose)(JNIEnv *env, jclass cls, jint fd)
{
    close(fd);
}

JNIEXPORT jboolean JNICALL VMK_PREFIX(nativeMouseKeyboardInject)(JNIEnv *env, jclass cls, jint fd, jint type,
    jint code, jint value)
{
    struct input_event event;
    memset(&event, 0, sizeof(event));
    event.type = (unsigned short)type;
    event.code = (unsigned short)code;
    event.value = value;
    return write(fd, &event, sizeof(event)) == (ssize_t)sizeof(event) ? JNI_TRUE : JNI_FALSE;
}
