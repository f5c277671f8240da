/*
 * Stand-in for libmsdpmediasdk, the sink's media engine behind
 * com.huawei.dmsdpdevice.session.jni.JniTools. It is not rebuilt here: each call answers as the
 * engine does when all goes well and does no media work. What the engine tells SessionCallback it
 * tells on its own thread (enginelink.h): the session with a found device is up (101) once the
 * source's engine has found this device too, and device and service data go to the source's engine
 * as it sends them.
 */
#include <jni.h>
#include "enginelink.h"
#include "x25519.h"

#define PREFIX(name) Java_com_huawei_dmsdpdevice_session_jni_JniTools_##name
#define SUCCESS 0

JNIEXPORT jint JNICALL PREFIX(sendDeviceData)(JNIEnv *env, jclass cls, jlong session, jint moduleId,
    jstring deviceId, jint dataId, jbyteArray data)
{
    LinkSendDeviceData(env, session, deviceId, moduleId, dataId, data);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(sendServiceData)(JNIEnv *env, jclass cls, jlong session, jint moduleId,
    jstring deviceId, jstring serviceId, jbyteArray data)
{
    LinkSendServiceData(env, session, deviceId, moduleId, serviceId, data);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(receiveData)(JNIEnv *env, jclass cls, jlong session, jstring deviceId,
    jbyteArray data)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(refreshDeviceId)(JNIEnv *env, jclass cls, jlong session, jstring oldId,
    jstring newId)
{
    LinkRename(env, session, oldId, newId);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(handleFoundDevice)(JNIEnv *env, jclass cls, jlong session,
    jstring deviceId, jobject initPara)
{
    return LinkFound(env, LINK_SIDE_SINK, session, deviceId, initPara);
}

JNIEXPORT jboolean JNICALL PREFIX(handleFoundService)(JNIEnv *env, jclass cls, jlong session,
    jstring deviceId, jstring serviceId, jint featureMap)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(handleLostDevice)(JNIEnv *env, jclass cls, jlong session, jstring deviceId)
{
    LinkLost(env, session, deviceId);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PREFIX(handleLostService)(JNIEnv *env, jclass cls, jlong session,
    jstring deviceId, jstring serviceId)
{
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL PREFIX(start)(JNIEnv *env, jclass cls, jobject callback)
{
    return LinkStart(env, callback);
}

JNIEXPORT jint JNICALL PREFIX(stop)(JNIEnv *env, jclass cls, jlong session)
{
    return SUCCESS;
}

JNIEXPORT void JNICALL PREFIX(setDmsdpPolicy)(JNIEnv *env, jclass cls, jlong session, jstring policy)
{
}

/* 0: the codec takes frames of this size. */
JNIEXPORT jint JNICALL PREFIX(isSupportYUVResolutionCodec)(JNIEnv *env, jclass cls, jint width, jint height)
{
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(x25519GetKeypair)(JNIEnv *env, jclass cls, jbyteArray privateKey,
    jbyteArray publicKey)
{
    return jni_x25519_keypair(env, privateKey, publicKey);
}

JNIEXPORT jboolean JNICALL PREFIX(x25519GetSharedKey)(JNIEnv *env, jclass cls, jbyteArray selfPrivateKey,
    jbyteArray remotePublicKey, jbyteArray sharedKey)
{
    return jni_x25519_shared(env, selfPrivateKey, remotePublicKey, sharedKey);
}
