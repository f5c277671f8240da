/*
 * Stand-in for libcameradevsdk, the sink's camera engine behind
 * com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraJniProvider. It is not rebuilt here and does no
 * media work. It reports no native (non-Android) camera, so the native camera handler is never
 * called. It serves the Android cameras the sink published ("Camera_" and the camera id) to the
 * source's streams over libenginelink (enginelink.h): on the engine thread it opens the camera through
 * the registered AndroidCamera2Handler (openCamera, then updateConfig with the stream's frame rate)
 * and closes it (closeCamera). A camera that fails to open, or whose open the link refuses, changed
 * no state, so the handler's status callback hears nothing of it: the engine answers the source,
 * which hears the camera available (not in use) through the sink's device channel, as it hears of a
 * camera the sink closed, and the sink publishes nothing for it. The frames the camera library writes
 * (writeYUVImage*, the Y, U and V planes one after another; writeData) go to the streams as written.
 * Metadata is taken and dropped.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "enginelink.h"

#define PREFIX(name) Java_com_huawei_dmsdpdevice_camera_libdmsdpcamera_CameraJniProvider_##name
#define SUCCESS 0
#define SERVICE_PREFIX "Camera_"
#define CAMERA_PARAM "com/huawei/dmsdpdevice/camera/libdmsdpcamera/util/abilities/CameraParam"
#define DEVICE_MANAGER "com/huawei/dmsdpdevice/device/DeviceManager2"
#define LOCAL_INFO "com/huawei/dmsdpdevice/control/LocalInfoCollector"
#define SERVICE_INFO "com/huawei/common/domain/ServiceInfo"
#define INNER_DEVICE "com/huawei/common/domain/InnerDMSDPDevice"
#define SERVICE_AVAILABLE 203
#define CAMERA_SERVICE 1
#define FRAME_DATA 1
#define FRAME_NV21 17
#define CONFIG_FPS 1

static jobject g_handler;
static jclass g_paramClass;
/* DeviceManager2, LocalInfoCollector.Holder and ServiceInfo, found while the app's classes can be. */
static jclass g_deviceManager;
static jclass g_localInfo;
static jclass g_serviceInfo;

static void CallSetter(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethodA(env, obj, (*env)->GetMethodID(env, cls, name, sig), &value);
    (*env)->DeleteLocalRef(env, cls);
}

static const char *CameraId(const char *serviceId)
{
    return strncmp(serviceId, SERVICE_PREFIX, strlen(SERVICE_PREFIX)) == 0 ? serviceId + strlen(SERVICE_PREFIX) :
        serviceId;
}

static jobject Field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

/* The sink tells its source that the camera is available (203), as it does of a camera it closed. */
static void CameraStopped(JNIEnv *env, const char *serviceId)
{
    (*env)->PushLocalFrame(env, 16);
    jobject collector = (*env)->CallStaticObjectMethod(env, g_localInfo,
        (*env)->GetStaticMethodID(env, g_localInfo, "getInstance", "()L" LOCAL_INFO ";"));
    jobject device = Field(env, collector, "localDevice", "L" INNER_DEVICE ";");
    jobject service = (*env)->NewObject(env, g_serviceInfo, (*env)->GetMethodID(env, g_serviceInfo, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V"), Field(env, device, "deviceId",
        "Ljava/lang/String;"), Field(env, device, "deviceName", "Ljava/lang/String;"),
        (*env)->NewStringUTF(env, serviceId), CAMERA_SERVICE);
    jobject manager = (*env)->CallStaticObjectMethod(env, g_deviceManager,
        (*env)->GetStaticMethodID(env, g_deviceManager, "getInstance", "()L" DEVICE_MANAGER ";"));
    (*env)->CallVoidMethod(env, manager, (*env)->GetMethodID(env, g_deviceManager, "sendUpdateServiceInfo",
        "(L" SERVICE_INFO ";I)V"), service, SERVICE_AVAILABLE);
    (*env)->PopLocalFrame(env, NULL);
}

/*
 * On the engine thread: a CameraParam asking frames of the size in NV21, and once the camera opens a
 * HashMap {1: frame rate} for updateConfig. The answer of openCamera.
 */
static jint OpenCamera(JNIEnv *env, const char *serviceId, jint width, jint height, jint fps)
{
    const char *cameraId = CameraId(serviceId);
    jobject param = (*env)->NewObject(env, g_paramClass, (*env)->GetMethodID(env, g_paramClass, "<init>", "()V"));
    jvalue value = { .l = (*env)->NewStringUTF(env, cameraId) };
    CallSetter(env, param, "setId", "(Ljava/lang/String;)V", value);
    (*env)->DeleteLocalRef(env, value.l);
    CallSetter(env, param, "setWidth", "(I)V", (jvalue) { .i = width });
    CallSetter(env, param, "setHeight", "(I)V", (jvalue) { .i = height });
    CallSetter(env, param, "setDataType", "(I)V", (jvalue) { .i = FRAME_DATA });
    CallSetter(env, param, "setDataFormat", "(I)V", (jvalue) { .i = FRAME_NV21 });
    jclass handlerClass = (*env)->GetObjectClass(env, g_handler);
    jint opened = (*env)->CallIntMethod(env, g_handler,
        (*env)->GetMethodID(env, handlerClass, "openCamera", "(L" CAMERA_PARAM ";)I"), param);
    (*env)->DeleteLocalRef(env, param);
    if ((*env)->ExceptionCheck(env) || opened != SUCCESS) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, handlerClass);
        return opened == SUCCESS ? -1 : opened;
    }

    char text[16];
    snprintf(text, sizeof(text), "%d", fps);
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jclass intClass = (*env)->FindClass(env, "java/lang/Integer");
    jobject configs = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    jobject key = (*env)->CallStaticObjectMethod(env, intClass,
        (*env)->GetStaticMethodID(env, intClass, "valueOf", "(I)Ljava/lang/Integer;"), CONFIG_FPS);
    jstring rate = (*env)->NewStringUTF(env, text);
    (*env)->CallObjectMethod(env, configs, (*env)->GetMethodID(env, mapClass, "put",
        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), key, rate);
    jstring id = (*env)->NewStringUTF(env, cameraId);
    (*env)->CallIntMethod(env, g_handler, (*env)->GetMethodID(env, handlerClass, "updateConfig",
        "(Ljava/lang/String;Ljava/util/HashMap;)I"), id, configs);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, rate);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, configs);
    (*env)->DeleteLocalRef(env, intClass);
    (*env)->DeleteLocalRef(env, mapClass);
    (*env)->DeleteLocalRef(env, handlerClass);
    return SUCCESS;
}

static void CloseCamera(JNIEnv *env, const char *serviceId)
{
    struct LinkArg args[] = { LinkText(CameraId(serviceId)) };
    LinkCall(env, g_handler, "closeCamera", "(Ljava/lang/String;)I", 1, args);
}

/* The bytes the camera wrote, parts one after another, to the streams on its service. */
static void Frame(JNIEnv *env, jstring cameraId, int count, jbyte *const parts[], const jsize lengths[])
{
    char serviceId[LINK_ID_LEN];
    char id[LINK_ID_LEN - sizeof(SERVICE_PREFIX) + 1];
    LinkString(env, cameraId, id, sizeof(id));
    snprintf(serviceId, sizeof(serviceId), SERVICE_PREFIX "%s", id);
    LinkCameraFrame(env, serviceId, count, parts, lengths);
}

/* The Y, U and V planes (direct buffers) as the camera library wrote them. */
static void PlanesFrame(JNIEnv *env, jstring cameraId, jobject y, jobject u, jobject v)
{
    jobject planes[] = { y, u, v };
    jbyte *parts[3];
    jsize lengths[3];
    for (int i = 0; i < 3; i++) {
        parts[i] = planes[i] == NULL ? NULL : (*env)->GetDirectBufferAddress(env, planes[i]);
        lengths[i] = parts[i] == NULL ? 0 : (jsize)(*env)->GetDirectBufferCapacity(env, planes[i]);
    }
    Frame(env, cameraId, 3, parts, lengths);
}

JNIEXPORT jint JNICALL PREFIX(sendResultMetadata)(JNIEnv *env, jclass cls, jstring cameraId, jbyteArray result,
    jint length, jlong timestamp)
{
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeYUVImage)(JNIEnv *env, jclass cls, jstring cameraId, jint height, jint width,
    jobject y, jint yRowStride, jint yPixelStride, jobject u, jint uRowStride, jint uPixelStride, jobject v,
    jint vRowStride, jint vPixelStride, jint format, jint timeStamp, jint rotation, jint mirror)
{
    PlanesFrame(env, cameraId, y, u, v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeYUVImageWithProcess)(JNIEnv *env, jclass cls, jstring cameraId, jint height,
    jint width, jobject y, jint yRowStride, jint yPixelStride, jobject u, jint uRowStride, jint uPixelStride,
    jobject v, jint vRowStride, jint vPixelStride, jint format, jint timeStamp, jint rotation, jint mirror,
    jint processType, jint processParam)
{
    PlanesFrame(env, cameraId, y, u, v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(writeData)(JNIEnv *env, jclass cls, jstring cameraId, jbyteArray data, jint length,
    jlong timestamp)
{
    jsize count = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jbyte *bytes = count == 0 ? NULL : (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *parts[] = { bytes };
    jsize lengths[] = { count };
    Frame(env, cameraId, 1, parts, lengths);
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL PREFIX(hasNativeCamera)(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL PREFIX(queryNativeCameraInfos)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jint JNICALL PREFIX(registerAndroidCameraHandle)(JNIEnv *env, jclass cls, jobject handler)
{
    static const struct LinkCameraServer server = { OpenCamera, CloseCamera, CameraStopped };
    if (g_paramClass == NULL) {
        g_paramClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, CAMERA_PARAM));
        g_deviceManager = (*env)->NewGlobalRef(env, (*env)->FindClass(env, DEVICE_MANAGER));
        g_localInfo = (*env)->NewGlobalRef(env, (*env)->FindClass(env, LOCAL_INFO "$Holder"));
        g_serviceInfo = (*env)->NewGlobalRef(env, (*env)->FindClass(env, SERVICE_INFO));
    }
    /* An earlier handler is kept: calls queued on the engine thread may still name it. */
    if (g_handler == NULL || !(*env)->IsSameObject(env, g_handler, handler)) {
        g_handler = (*env)->NewGlobalRef(env, handler);
    }
    LinkServeCameras(&server);
    return SUCCESS;
}

JNIEXPORT jint JNICALL PREFIX(registerNativeCameraHandle)(JNIEnv *env, jclass cls, jobject handler)
{
    return SUCCESS;
}
