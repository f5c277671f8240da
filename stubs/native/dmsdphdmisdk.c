/*
 * Stand-in for libdmsdphdmisdk, the sink's HDMI render and audio decode engine that
 * com.huawei.dmsdpdevice.decoder.common.RenderManager and decoder.audio.AudioDecorder load. The Java
 * side declares no natives of it; loading it is all it is for.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
