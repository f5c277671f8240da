/*
 * What the engine stand-ins share (libenginelink, stubs/native/link/enginelink.c): one thread that
 * makes their calls back into Java in the order they were posted, attached to the JVM, and the link
 * that stands for the network between two devices. Both devices run in one process here, so the
 * source's engine (msdpmedia) and the sink's (msdpmediasdk) meet through this one library: each
 * found device is a link end, and an end of each side pair up when each knows the other under the
 * id that the other calls itself (DeviceInitPara selfDeviceId). The sink's audio and HDMI engines
 * take the requests of the source's engines for the paired sink through it too.
 */
#ifndef ENGINELINK_H
#define ENGINELINK_H

#include <jni.h>

#define LINK_MAX_ARGS 4
#define LINK_SIDE_SINK 1
#define LINK_SIDE_SOURCE 2
#define LINK_ID_LEN 256

enum LinkArgKind { LINK_INT, LINK_STRING, LINK_BYTES, LINK_OBJECT };

struct LinkArg {
    enum LinkArgKind kind;
    jint value;
    char *text;
    jbyte *bytes;
    jsize length;
    jobject object;
};

struct LinkArg LinkInt(jint value);
struct LinkArg LinkText(const char *text);
struct LinkArg LinkBytes(const jbyte *bytes, jsize length);
/* Copies the array's bytes; a null array is an empty one. */
struct LinkArg LinkArray(JNIEnv *env, jbyteArray array);

/* Calls target.name(args), void or int of signature sig, on the engine thread; the args are taken over. */
void LinkCall(JNIEnv *env, jobject target, const char *name, const char *sig, int count,
    const struct LinkArg *args);

/* The Java string as modified UTF-8 in out (empty for null). */
void LinkString(JNIEnv *env, jstring str, char *out, size_t size);
jint LinkGetInt(JNIEnv *env, jobject obj, const char *getter);
void LinkGetString(JNIEnv *env, jobject obj, const char *getter, char *out, size_t size);

/* A handle for the callback object (kept as a global ref), 0 when no more fit; and back. */
jlong LinkStart(JNIEnv *env, jobject callback);
jobject LinkCallback(jlong handle);

/*
 * The devices an engine session (side, the handle of its SessionCallback) has found, with the
 * DeviceInitPara they were found with. Once a found device pairs with one found by the other side,
 * both callbacks hear notifyServiceState(peer, "", channel type, 101).
 */
jboolean LinkFound(JNIEnv *env, int side, jlong handle, jstring deviceId, jobject para);
void LinkLost(JNIEnv *env, jlong handle, jstring deviceId);
void LinkRename(JNIEnv *env, jlong handle, jstring oldId, jstring newId);
/* Hands receiveDeviceData(module, id, type, data) to the paired side; without one it is dropped. */
void LinkSendDeviceData(JNIEnv *env, jlong handle, jstring deviceId, jint module, jint type, jbyteArray data);
/* Hands receiveServiceData(module, id, serviceId, data) to the paired side. */
void LinkSendServiceData(JNIEnv *env, jlong handle, jstring deviceId, jint module, jstring serviceId,
    jbyteArray data);

/*
 * Virtual camera streams. The sink's camera engine (cameradevsdk) serves the cameras it published,
 * by service id, one camera at a time: open (with the stream's size and frame rate, on the engine
 * thread; a nonzero answer is a failed open, which keeps no stream on the camera) when the first
 * stream on a camera opens, close when its last one closes; both are called outside the link's
 * lock. While the camera serves one service, a stream on another is refused. The source's
 * engine (msdpmedia) opens an app's stream on a camera of the paired sink device into the app's
 * shared memory (mapped here); each frame the sink's camera writes for that camera goes, its parts
 * one after another from the start, into the memory of each stream open on it, and the stream's
 * SessionCallback hears virImageBufferDone(VirCameraDataResult(app, device, service, 0)).
 */
struct LinkCameraServer {
    jint (*open)(JNIEnv *env, const char *serviceId, jint width, jint height, jint fps);
    void (*close)(JNIEnv *env, const char *serviceId);
    /* On the engine thread: an open of the camera failed or was refused; the source is to hear it stopped. */
    void (*stopped)(JNIEnv *env, const char *serviceId);
};
void LinkServeCameras(const struct LinkCameraServer *server);
/* 0, or -1 when the device is no paired sink, no camera is served or the camera serves another service. */
jint LinkOpenStream(JNIEnv *env, jlong handle, const char *appId, const char *deviceId, const char *serviceId,
    jint width, jint height, jint fps, jobject sharedMemory);
jint LinkCloseStream(JNIEnv *env, jlong handle, const char *appId, const char *deviceId, const char *serviceId);
void LinkCameraFrame(JNIEnv *env, const char *serviceId, int count, jbyte *const parts[], const jsize lengths[]);
/* The object as an argument of LinkCall (a global ref, dropped after the call). */
struct LinkArg LinkObject(JNIEnv *env, jobject object);

/*
 * The sink's media engines of this process (audio, HDMI; each loads with the sink's Java that uses
 * it) name the function that does, on the engine thread, what the source's engines ask of them.
 */
#define LINK_ENGINE_AUDIO 0
#define LINK_ENGINE_HDMI 1
#define LINK_ENGINES 2

typedef void (*LinkEngine)(JNIEnv *env, void *request);
void LinkSetSinkEngine(int engine, LinkEngine handler);
/*
 * Hands the request to the sink's engine when deviceId is the sink paired with the source session
 * (handle 0: with any source session), on the engine thread after the calls posted before it. With
 * wait it returns once the engine took the request (not to be waited for on the engine thread);
 * without, the request (malloc'ed) is freed after. JNI_FALSE when there is no such sink or engine.
 */
jboolean LinkToSinkEngine(JNIEnv *env, int engine, jlong handle, jstring deviceId, void *request, int wait);

/* What the source's audio engine asks of the sink's, for the sink's service and stream session. */
enum LinkAudioOp { LINK_AUDIO_OPEN, LINK_AUDIO_WRITE, LINK_AUDIO_READ, LINK_AUDIO_CLOSE };
struct LinkAudio {
    enum LinkAudioOp op;
    char serviceId[LINK_ID_LEN];
    jint sessionId;
    jint direction;  /* open: 0 the sink plays (its track), 1 the sink records (its record) */
    jint sampleRate; /* open: the stream as the source set it */
    jint format;     /* open: bits a sample */
    jint channels;   /* open */
    jint type;       /* write: the buffer's stream type and usage */
    jint usage;
    jint result;     /* read: the bytes read, -1 when the session records nothing */
    jsize length;    /* write: the bytes written; read: the room for them */
    jbyte bytes[];
};

/* What the source's HDMI engine asks of the sink's. */
enum LinkHdmiOp { LINK_HDMI_OPEN_VIDEO, LINK_HDMI_CLOSE_VIDEO, LINK_HDMI_OPEN_AUDIO, LINK_HDMI_CLOSE_AUDIO };

#endif
