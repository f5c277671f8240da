/*
 * Stand-in for libaudiodevsdk, the sink's virtual audio engine that
 * com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy loads. The Java side declares no natives of
 * it; the engine calls into com.huawei.dmsdpdevice.audio.jni.JniTools, which this stand-in does not
 * do. Loading it is all it is for.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
