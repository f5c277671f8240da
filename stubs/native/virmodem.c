/*
 * Stand-in for libvirmodem, the virtual modem engine (RIL side) behind
 * com.huawei.feature.modem.VirtualModemJni. It is not rebuilt here: initialisation succeeds and
 * requests are taken; it sends nothing to a radio. A start or stop request is answered as the
 * engine answers one that succeeds: nativeStartVirModemServiceRsp / nativeStopVirModemServiceRsp
 * with the request's device id and modem id set and the result 1, on the engine thread of
 * enginelink.h.
 */
#include <jni.h>
#include <string.h>
#include "enginelink.h"

#define PREFIX(name) Java_com_huawei_feature_modem_VirtualModemJni_##name
#define INIT_OK 1
#define RSP_OK 1
#define START_REQ_LEN 196
#define START_REQ_ID_OFFSET 68
#define COMM_LEN 132
#define ID_LEN 128

static jobject g_modem;

/* Answers with the 132-byte response: the id, the modem id set, then the result. */
static void Answer(JNIEnv *env, const char *method, const jbyte *id, jbyte modemIdSet)
{
    jbyte rsp[COMM_LEN] = { 0 };
    memcpy(rsp, id, ID_LEN);
    rsp[ID_LEN] = modemIdSet;
    rsp[ID_LEN + 1] = RSP_OK;
    struct LinkArg args[] = { LinkBytes(rsp, COMM_LEN), LinkInt(modemIdSet) };
    LinkCall(env, g_modem, method, "([BI)V", 2, args);
}

JNIEXPORT void JNICALL PREFIX(nativeVirModemObjectInit)(JNIEnv *env, jobject self)
{
    g_modem = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT jint JNICALL PREFIX(nativeInitVirModemManager)(JNIEnv *env, jclass cls)
{
    return INIT_OK;
}

JNIEXPORT void JNICALL PREFIX(nativeVirModemClassInit)(JNIEnv *env, jclass cls)
{
}

/* The request: modem id set, config key, link state, device type, then name (64) and id (128). */
JNIEXPORT void JNICALL PREFIX(nativeStartVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
    jbyte req[START_REQ_LEN];
    if (data == NULL || (*env)->GetArrayLength(env, data) < START_REQ_LEN) {
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, START_REQ_LEN, req);
    Answer(env, "nativeStartVirModemServiceRsp", req + START_REQ_ID_OFFSET, req[0]);
}

JNIEXPORT void JNICALL PREFIX(nativeNotifyLocalDeviceInfo)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}

/* The request: the id (128), then the modem id set. */
JNIEXPORT void JNICALL PREFIX(nativeStopVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
    jbyte req[COMM_LEN];
    if (data == NULL || (*env)->GetArrayLength(env, data) < COMM_LEN) {
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, COMM_LEN, req);
    Answer(env, "nativeStopVirModemServiceRsp", req, req[ID_LEN]);
}

JNIEXPORT void JNICALL PREFIX(nativeGetVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}
