/*
 * libenginelink: the piece the engine stand-ins share (see enginelink.h). It is not one of the
 * device's libraries: it is the engine thread that calls back into Java, and the link that joins
 * the source's and the sink's engine stand-ins when both devices run in one process, and hands the
 * source's requests to the sink's audio and HDMI engines.
 */
#include "../enginelink.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENDS 32
#define MAX_SESSIONS 16
#define NO_PAIR (-1)

struct Call {
    jobject target;
    const char *name;
    const char *sig;
    int count;
    struct LinkArg args[LINK_MAX_ARGS];
    struct Call *next;
    LinkEngine engine; /* instead of the method: a sink engine's function, given the request */
    void *request;
    int *taken;
};

struct End {
    int used;
    int side;
    jlong handle;
    char peerId[LINK_ID_LEN];
    char selfId[LINK_ID_LEN];
    jint channelType;
    int pair;
};

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_ready = PTHREAD_COND_INITIALIZER;
static struct Call *g_head;
static struct Call *g_tail;
static int g_started;
static jlong g_sessions;
static jobject g_callbacks[MAX_SESSIONS + 1];
static struct End g_ends[MAX_ENDS];
static LinkEngine g_engines[LINK_ENGINES];
static pthread_cond_t g_taken = PTHREAD_COND_INITIALIZER;

struct LinkArg LinkInt(jint value)
{
    struct LinkArg arg = { LINK_INT, value, NULL, NULL, 0 };
    return arg;
}

struct LinkArg LinkText(const char *text)
{
    struct LinkArg arg = { LINK_STRING, 0, strdup(text), NULL, 0 };
    return arg;
}

struct LinkArg LinkBytes(const jbyte *bytes, jsize length)
{
    struct LinkArg arg = { LINK_BYTES, 0, NULL, malloc(length > 0 ? (size_t)length : 1), length };
    if (length > 0) {
        memcpy(arg.bytes, bytes, (size_t)length);
    }
    return arg;
}

struct LinkArg LinkArray(JNIEnv *env, jbyteArray array)
{
    jsize length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    struct LinkArg arg = { LINK_BYTES, 0, NULL, malloc(length > 0 ? (size_t)length : 1), length };
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, length, arg.bytes);
    }
    return arg;
}

static void Invoke(JNIEnv *env, struct Call *call)
{
    if (call->engine != NULL) {
        call->engine(env, call->request);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        pthread_mutex_lock(&g_lock);
        if (call->taken != NULL) {
            *call->taken = 1;
            pthread_cond_broadcast(&g_taken);
        } else {
            free(call->request);
        }
        pthread_mutex_unlock(&g_lock);
        free(call);
        return;
    }
    jvalue values[LINK_MAX_ARGS];
    for (int i = 0; i < call->count; i++) {
        struct LinkArg *arg = &call->args[i];
        if (arg->kind == LINK_INT) {
            values[i].i = arg->value;
        } else if (arg->kind == LINK_STRING) {
            values[i].l = (*env)->NewStringUTF(env, arg->text);
        } else if (arg->kind == LINK_OBJECT) {
            values[i].l = arg->object;
        } else {
            jbyteArray array = (*env)->NewByteArray(env, arg->length);
            (*env)->SetByteArrayRegion(env, array, 0, arg->length, arg->bytes);
            values[i].l = array;
        }
    }
    jclass cls = call->target == NULL ? NULL : (*env)->GetObjectClass(env, call->target);
    jmethodID method = cls == NULL ? NULL : (*env)->GetMethodID(env, cls, call->name, call->sig);
    if (method != NULL && strchr(call->sig, ')')[1] == 'V') {
        (*env)->CallVoidMethodA(env, call->target, method, values);
    } else if (method != NULL) {
        (*env)->CallIntMethodA(env, call->target, method, values);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    for (int i = 0; i < call->count; i++) {
        if (call->args[i].kind == LINK_OBJECT) {
            (*env)->DeleteGlobalRef(env, values[i].l);
        } else if (call->args[i].kind != LINK_INT) {
            (*env)->DeleteLocalRef(env, values[i].l);
        }
        free(call->args[i].text);
        free(call->args[i].bytes);
    }
    (*env)->DeleteLocalRef(env, cls);
    free(call);
}

static void *EngineThread(void *unused)
{
    JNIEnv *env = NULL;
    JavaVMAttachArgs attach = { JNI_VERSION_1_6, "EngineCallbacks", NULL };
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &attach);
    for (;;) {
        pthread_mutex_lock(&g_lock);
        while (g_head == NULL) {
            pthread_cond_wait(&g_ready, &g_lock);
        }
        struct Call *call = g_head;
        g_head = call->next;
        if (g_head == NULL) {
            g_tail = NULL;
        }
        pthread_mutex_unlock(&g_lock);
        Invoke(env, call);
    }
    return NULL;
}

/* Queues the call; g_lock is held by the caller. */
static void Post(JNIEnv *env, jobject target, const char *name, const char *sig, int count,
    const struct LinkArg *args)
{
    struct Call *call = calloc(1, sizeof(struct Call));
    call->target = target;
    call->name = name;
    call->sig = sig;
    call->count = count;
    memcpy(call->args, args, sizeof(struct LinkArg) * (size_t)count);
    if (!g_started) {
        pthread_t thread;
        (*env)->GetJavaVM(env, &g_vm);
        g_started = pthread_create(&thread, NULL, EngineThread, NULL) == 0;
        pthread_detach(thread);
    }
    if (g_tail == NULL) {
        g_head = call;
    } else {
        g_tail->next = call;
    }
    g_tail = call;
    pthread_cond_signal(&g_ready);
}

void LinkCall(JNIEnv *env, jobject target, const char *name, const char *sig, int count,
    const struct LinkArg *args)
{
    pthread_mutex_lock(&g_lock);
    Post(env, target, name, sig, count, args);
    pthread_mutex_unlock(&g_lock);
}

void LinkString(JNIEnv *env, jstring str, char *out, size_t size)
{
    out[0] = '\0';
    if (str == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

jint LinkGetInt(JNIEnv *env, jobject obj, const char *getter)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jint value = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, getter, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

void LinkGetString(JNIEnv *env, jobject obj, const char *getter, char *out, size_t size)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring str = (*env)->CallObjectMethod(env, obj,
        (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;"));
    LinkString(env, str, out, size);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
}

jlong LinkStart(JNIEnv *env, jobject callback)
{
    pthread_mutex_lock(&g_lock);
    jlong handle = g_sessions < MAX_SESSIONS ? ++g_sessions : 0;
    if (handle != 0) {
        g_callbacks[handle] = (*env)->NewGlobalRef(env, callback);
    }
    pthread_mutex_unlock(&g_lock);
    return handle;
}

jobject LinkCallback(jlong handle)
{
    return handle > 0 && handle <= MAX_SESSIONS ? g_callbacks[handle] : NULL;
}

static int FindEnd(jlong handle, const char *peerId)
{
    for (int i = 0; i < MAX_ENDS; i++) {
        if (g_ends[i].used && g_ends[i].handle == handle && strcmp(g_ends[i].peerId, peerId) == 0) {
            return i;
        }
    }
    return NO_PAIR;
}

/* The end of the session for the device, or NO_PAIR; g_lock is held by the caller. */
static int FindDevice(JNIEnv *env, jlong handle, jstring deviceId)
{
    char peerId[LINK_ID_LEN];
    LinkString(env, deviceId, peerId, sizeof(peerId));
    return FindEnd(handle, peerId);
}

static int Knows(const struct End *end, const struct End *other)
{
    return other->selfId[0] != '\0' && strcmp(end->peerId, other->selfId) == 0;
}

static void SessionUp(JNIEnv *env, const struct End *end)
{
    struct LinkArg args[] = { LinkText(end->peerId), LinkText(""), LinkInt(end->channelType), LinkInt(101) };
    Post(env, LinkCallback(end->handle), "notifyServiceState", "(Ljava/lang/String;Ljava/lang/String;II)V", 4,
        args);
}

static int AddEnd(int side, jlong handle, const char *peerId, const char *selfId, jint channelType)
{
    for (int i = 0; i < MAX_ENDS; i++) {
        if (!g_ends[i].used) {
            struct End fresh = { 1, side, handle, "", "", channelType, NO_PAIR };
            snprintf(fresh.peerId, LINK_ID_LEN, "%s", peerId);
            snprintf(fresh.selfId, LINK_ID_LEN, "%s", selfId);
            g_ends[i] = fresh;
            return i;
        }
    }
    return NO_PAIR;
}

jboolean LinkFound(JNIEnv *env, int side, jlong handle, jstring deviceId, jobject para)
{
    char peerId[LINK_ID_LEN];
    char selfId[LINK_ID_LEN];
    LinkString(env, deviceId, peerId, sizeof(peerId));
    LinkGetString(env, para, "getSelfDeviceId", selfId, sizeof(selfId));
    jint channelType = LinkGetInt(env, para, "getChannelType");
    pthread_mutex_lock(&g_lock);
    int index = LinkCallback(handle) == NULL ? NO_PAIR : FindEnd(handle, peerId);
    if (index == NO_PAIR && LinkCallback(handle) != NULL) {
        index = AddEnd(side, handle, peerId, selfId, channelType);
    }
    struct End *end = index == NO_PAIR ? NULL : &g_ends[index];
    for (int i = 0; end != NULL && end->pair == NO_PAIR && i < MAX_ENDS; i++) {
        struct End *other = &g_ends[i];
        if (other->used && other->side != side && other->pair == NO_PAIR &&
            Knows(end, other) && Knows(other, end)) {
            end->pair = i;
            other->pair = index;
            SessionUp(env, other);
            SessionUp(env, end);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return end != NULL ? JNI_TRUE : JNI_FALSE;
}

void LinkLost(JNIEnv *env, jlong handle, jstring deviceId)
{
    pthread_mutex_lock(&g_lock);
    int index = FindDevice(env, handle, deviceId);
    if (index != NO_PAIR) {
        if (g_ends[index].pair != NO_PAIR) {
            g_ends[g_ends[index].pair].pair = NO_PAIR;
        }
        g_ends[index].used = 0;
    }
    pthread_mutex_unlock(&g_lock);
}

void LinkRename(JNIEnv *env, jlong handle, jstring oldId, jstring newId)
{
    pthread_mutex_lock(&g_lock);
    int index = FindDevice(env, handle, oldId);
    if (index != NO_PAIR) {
        LinkString(env, newId, g_ends[index].peerId, LINK_ID_LEN);
    }
    pthread_mutex_unlock(&g_lock);
}

/* The paired end of the session's end for the device, or NULL; g_lock is held by the caller. */
static struct End *Partner(JNIEnv *env, jlong handle, jstring deviceId)
{
    int index = FindDevice(env, handle, deviceId);
    return index == NO_PAIR || g_ends[index].pair == NO_PAIR ? NULL : &g_ends[g_ends[index].pair];
}

void LinkSendDeviceData(JNIEnv *env, jlong handle, jstring deviceId, jint module, jint type, jbyteArray data)
{
    pthread_mutex_lock(&g_lock);
    struct End *partner = Partner(env, handle, deviceId);
    if (partner != NULL) {
        struct LinkArg args[] = { LinkInt(module), LinkText(partner->peerId), LinkInt(type), LinkArray(env, data) };
        Post(env, LinkCallback(partner->handle), "receiveDeviceData", "(ILjava/lang/String;I[B)V", 4, args);
    }
    pthread_mutex_unlock(&g_lock);
}

void LinkSendServiceData(JNIEnv *env, jlong handle, jstring deviceId, jint module, jstring serviceId,
    jbyteArray data)
{
    char service[LINK_ID_LEN];
    LinkString(env, serviceId, service, sizeof(service));
    pthread_mutex_lock(&g_lock);
    struct End *partner = Partner(env, handle, deviceId);
    if (partner != NULL) {
        struct LinkArg args[] = {
            LinkInt(module), LinkText(partner->peerId), LinkText(service), LinkArray(env, data)
        };
        Post(env, LinkCallback(partner->handle), "receiveServiceData",
            "(ILjava/lang/String;Ljava/lang/String;[B)V", 4, args);
    }
    pthread_mutex_unlock(&g_lock);
}

/* Virtual camera streams (enginelink.h). */

#define MAX_STREAMS 8
#define CAMERA_RESULT "com/huawei/dmsdp/session/jni/parameter/VirCameraDataResult"

struct Stream {
    int used;
    jlong handle;
    char appId[LINK_ID_LEN];
    char deviceId[LINK_ID_LEN];
    char serviceId[LINK_ID_LEN];
    jobject memory;
    jbyte *address;
    jlong size;
    jclass result;
};

static struct Stream g_streams[MAX_STREAMS];
static struct LinkCameraServer g_cameraServer;

struct CameraOpen {
    char serviceId[LINK_ID_LEN];
    jint width;
    jint height;
    jint fps;
};

struct LinkArg LinkObject(JNIEnv *env, jobject object)
{
    struct LinkArg arg = { LINK_OBJECT, 0, NULL, NULL, 0, (*env)->NewGlobalRef(env, object) };
    return arg;
}

void LinkServeCameras(const struct LinkCameraServer *server)
{
    pthread_mutex_lock(&g_lock);
    g_cameraServer = *server;
    pthread_mutex_unlock(&g_lock);
}

/* The streams open on the service; g_lock is held by the caller. */
static int StreamsOn(const char *serviceId)
{
    int count = 0;
    for (int i = 0; i < MAX_STREAMS; i++) {
        count += g_streams[i].used && strcmp(g_streams[i].serviceId, serviceId) == 0;
    }
    return count;
}

/* The service that the sink's camera serves, that of the open streams (all on one), or NULL; g_lock is held. */
static const char *Served(void)
{
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (g_streams[i].used) {
            return g_streams[i].serviceId;
        }
    }
    return NULL;
}

static void Unmap(JNIEnv *env, jobject memory)
{
    jclass cls = (*env)->FindClass(env, "android/os/SharedMemory");
    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "unmap", "(Ljava/nio/ByteBuffer;)V"), memory);
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void Release(JNIEnv *env, const struct Stream *closed)
{
    Unmap(env, closed->memory);
    (*env)->DeleteGlobalRef(env, closed->memory);
    (*env)->DeleteGlobalRef(env, closed->result);
}

/* On the engine thread: the server opens the camera; a failed open drops the streams on it. */
static void OpenCamera(JNIEnv *env, void *request)
{
    const struct CameraOpen *open = request;
    pthread_mutex_lock(&g_lock);
    struct LinkCameraServer server = g_cameraServer;
    pthread_mutex_unlock(&g_lock);
    if (server.open(env, open->serviceId, open->width, open->height, open->fps) == 0) {
        return;
    }
    struct Stream dropped[MAX_STREAMS];
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (g_streams[i].used && strcmp(g_streams[i].serviceId, open->serviceId) == 0) {
            dropped[count++] = g_streams[i];
            g_streams[i].used = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < count; i++) {
        Release(env, &dropped[i]);
    }
    server.stopped(env, open->serviceId);
}

/* On the engine thread: the server tells that a refused open's camera stopped. */
static void RefuseCamera(JNIEnv *env, void *request)
{
    pthread_mutex_lock(&g_lock);
    struct LinkCameraServer server = g_cameraServer;
    pthread_mutex_unlock(&g_lock);
    server.stopped(env, ((const struct CameraOpen *)request)->serviceId);
}

/* Queues the open or the refusal of a camera on the engine thread; g_lock is held by the caller. */
static void PostCamera(JNIEnv *env, LinkEngine job, const char *serviceId, jint width, jint height, jint fps)
{
    struct CameraOpen *open = calloc(1, sizeof(struct CameraOpen));
    snprintf(open->serviceId, LINK_ID_LEN, "%s", serviceId);
    open->width = width;
    open->height = height;
    open->fps = fps;
    struct LinkArg none[1];
    Post(env, NULL, NULL, NULL, 0, none);
    g_tail->engine = job;
    g_tail->request = open;
}

jint LinkOpenStream(JNIEnv *env, jlong handle, const char *appId, const char *deviceId, const char *serviceId,
    jint width, jint height, jint fps, jobject sharedMemory)
{
    jclass memoryClass = (*env)->GetObjectClass(env, sharedMemory);
    jobject memory = (*env)->CallObjectMethod(env, sharedMemory,
        (*env)->GetMethodID(env, memoryClass, "mapReadWrite", "()Ljava/nio/ByteBuffer;"));
    jclass result = (*env)->FindClass(env, CAMERA_RESULT);
    (*env)->DeleteLocalRef(env, memoryClass);
    if ((*env)->ExceptionCheck(env) || memory == NULL || result == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    int index = FindEnd(handle, deviceId);
    int pair = index == NO_PAIR ? NO_PAIR : g_ends[index].pair;
    struct Stream *stream = NULL;
    for (int i = 0; i < MAX_STREAMS && stream == NULL; i++) {
        stream = g_streams[i].used ? NULL : &g_streams[i];
    }
    const char *served = Served();
    int busy = served != NULL && strcmp(served, serviceId) != 0;
    if (pair == NO_PAIR || g_ends[pair].side != LINK_SIDE_SINK || g_cameraServer.open == NULL || stream == NULL ||
        busy) {
        if (busy && pair != NO_PAIR) {
            PostCamera(env, RefuseCamera, serviceId, width, height, fps);
        }
        pthread_mutex_unlock(&g_lock);
        Unmap(env, memory);
        return -1;
    }
    int first = served == NULL;
    struct Stream fresh = { 1, handle, "", "", "", (*env)->NewGlobalRef(env, memory),
        (*env)->GetDirectBufferAddress(env, memory), (*env)->GetDirectBufferCapacity(env, memory),
        (*env)->NewGlobalRef(env, result) };
    snprintf(fresh.appId, LINK_ID_LEN, "%s", appId);
    snprintf(fresh.deviceId, LINK_ID_LEN, "%s", deviceId);
    snprintf(fresh.serviceId, LINK_ID_LEN, "%s", serviceId);
    *stream = fresh;
    if (first) {
        PostCamera(env, OpenCamera, serviceId, width, height, fps);
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}

jint LinkCloseStream(JNIEnv *env, jlong handle, const char *appId, const char *deviceId, const char *serviceId)
{
    pthread_mutex_lock(&g_lock);
    struct Stream closed = { 0 };
    for (int i = 0; i < MAX_STREAMS && !closed.used; i++) {
        struct Stream *stream = &g_streams[i];
        if (stream->used && stream->handle == handle && strcmp(stream->appId, appId) == 0 &&
            strcmp(stream->deviceId, deviceId) == 0 && strcmp(stream->serviceId, serviceId) == 0) {
            closed = *stream;
            stream->used = 0;
        }
    }
    int last = closed.used && StreamsOn(serviceId) == 0;
    struct LinkCameraServer server = g_cameraServer;
    pthread_mutex_unlock(&g_lock);
    if (!closed.used) {
        return -1;
    }
    Release(env, &closed);
    if (last && server.close != NULL) {
        server.close(env, serviceId);
    }
    return 0;
}

void LinkCameraFrame(JNIEnv *env, const char *serviceId, int count, jbyte *const parts[], const jsize lengths[])
{
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_STREAMS; i++) {
        struct Stream *stream = &g_streams[i];
        if (!stream->used || strcmp(stream->serviceId, serviceId) != 0 || stream->address == NULL) {
            continue;
        }
        jlong offset = 0;
        for (int part = 0; part < count; part++) {
            jlong length = lengths[part] < stream->size - offset ? lengths[part] : stream->size - offset;
            if (parts[part] != NULL && length > 0) {
                memcpy(stream->address + offset, parts[part], (size_t)length);
                offset += length;
            }
        }
        jstring app = (*env)->NewStringUTF(env, stream->appId);
        jstring device = (*env)->NewStringUTF(env, stream->deviceId);
        jstring service = (*env)->NewStringUTF(env, stream->serviceId);
        jobject result = (*env)->NewObject(env, stream->result, (*env)->GetMethodID(env, stream->result, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V"), app, device, service, 0);
        struct LinkArg args[] = { LinkObject(env, result) };
        Post(env, LinkCallback(stream->handle), "virImageBufferDone", "(L" CAMERA_RESULT ";)V", 1, args);
        (*env)->DeleteLocalRef(env, result);
        (*env)->DeleteLocalRef(env, service);
        (*env)->DeleteLocalRef(env, device);
        (*env)->DeleteLocalRef(env, app);
    }
    pthread_mutex_unlock(&g_lock);
}

void LinkSetSinkEngine(int engine, LinkEngine handler)
{
    pthread_mutex_lock(&g_lock);
    g_engines[engine] = handler;
    pthread_mutex_unlock(&g_lock);
}

/* Whether a source end of the session (0: any) for the device is paired; g_lock is held by the caller. */
static int PairedSink(jlong handle, const char *peerId)
{
    for (int i = 0; i < MAX_ENDS; i++) {
        const struct End *end = &g_ends[i];
        if (end->used && end->side == LINK_SIDE_SOURCE && (handle == 0 || end->handle == handle) &&
            end->pair != NO_PAIR && strcmp(end->peerId, peerId) == 0) {
            return 1;
        }
    }
    return 0;
}

jboolean LinkToSinkEngine(JNIEnv *env, int engine, jlong handle, jstring deviceId, void *request, int wait)
{
    char peerId[LINK_ID_LEN];
    LinkString(env, deviceId, peerId, sizeof(peerId));
    int taken = 0;
    pthread_mutex_lock(&g_lock);
    LinkEngine handler = PairedSink(handle, peerId) ? g_engines[engine] : NULL;
    if (handler != NULL) {
        struct LinkArg none[1];
        Post(env, NULL, NULL, NULL, 0, none);
        g_tail->engine = handler;
        g_tail->request = request;
        g_tail->taken = wait ? &taken : NULL;
        while (wait && !taken) {
            pthread_cond_wait(&g_taken, &g_lock);
        }
    } else if (!wait) {
        free(request);
    }
    pthread_mutex_unlock(&g_lock);
    return handler != NULL ? JNI_TRUE : JNI_FALSE;
}
