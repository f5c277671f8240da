/*
 * Stand-in for libvirmodem, the virtual modem engine (RIL side) behind
 * com.huawei.feature.modem.VirtualModemJni. It is not rebuilt here: initialisation succeeds and
 * requests are taken; it sends nothing to a radio and makes no native*Rsp calls back.
 */
#include <jni.h>

#define PREFIX(name) Java_com_huawei_feature_modem_VirtualModemJni_##name
#define INIT_OK 1

JNIEXPORT void JNICALL PREFIX(nativeVirModemObjectInit)(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL PREFIX(nativeInitVirModemManager)(JNIEnv *env, jclass cls)
{
    return INIT_OK;
}

JNIEXPORT void JNICALL PREFIX(nativeVirModemClassInit)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL PREFIX(nativeStartVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}

JNIEXPORT void JNICALL PREFIX(nativeNotifyLocalDeviceInfo)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}

JNIEXPORT void JNICALL PREFIX(nativeStopVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}

JNIEXPORT void JNICALL PREFIX(nativeGetVirModemService)(JNIEnv *env, jobject self, jbyteArray data, jint ids)
{
}
