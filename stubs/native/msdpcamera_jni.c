/*
 * Stand-in for libmsdpcamera_jni, the virtual camera HAL service behind
 * com.huawei.dmsdp.camera.VirCameraManager. It is not rebuilt here: it keeps the table of virtual
 * cameras that startVirtualCamera registers and finishVirtualCamera removes, and does no camera work.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define PREFIX(name) Java_com_huawei_dmsdp_camera_VirCameraManager_##name
#define SUCCESS 0
#define FAILURE (-1)
#define MAX_CAMERAS 16
#define ID_LEN 128

typedef struct {
    int used;
    int cameraId;
    char deviceId[ID_LEN];
    char serviceId[ID_LEN];
} VirtualCamera;

static VirtualCamera g_cameras[MAX_CAMERAS];
static int g_nextCameraId = 100;

static void CopyString(JNIEnv *env, jstring str, char *out)
{
    out[0] = '\0';
    if (str == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(out, ID_LEN, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

static VirtualCamera *Find(const char *deviceId, const char *serviceId)
{
    for (int i = 0; i < MAX_CAMERAS; i++) {
        if (g_cameras[i].used && strcmp(g_cameras[i].deviceId, deviceId) == 0 &&
            strcmp(g_cameras[i].serviceId, serviceId) == 0) {
            return &g_cameras[i];
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL PREFIX(finishVirtualCamera)(JNIEnv *env, jobject self, jstring deviceId,
    jstring serviceId, jstring enableType)
{
    char device[ID_LEN];
    char service[ID_LEN];
    CopyString(env, deviceId, device);
    CopyString(env, serviceId, service);
    VirtualCamera *camera = Find(device, service);
    if (camera == NULL) {
        return FAILURE;
    }
    camera->used = 0;
    return SUCCESS;
}

/* One JSON object a camera: {"deviceId":..,"serviceId":..,"virtualCameraId":..}. */
JNIEXPORT jobjectArray JNICALL PREFIX(getVirtualCameraIdList)(JNIEnv *env, jobject self)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    int count = 0;
    for (int i = 0; i < MAX_CAMERAS; i++) {
        count += g_cameras[i].used;
    }
    jobjectArray ids = (*env)->NewObjectArray(env, count, stringClass, NULL);
    int index = 0;
    for (int i = 0; i < MAX_CAMERAS; i++) {
        if (g_cameras[i].used) {
            char json[3 * ID_LEN + 64];
            snprintf(json, sizeof(json), "{\"deviceId\":\"%s\",\"serviceId\":\"%s\",\"virtualCameraId\":\"%d\"}",
                g_cameras[i].deviceId, g_cameras[i].serviceId, g_cameras[i].cameraId);
            (*env)->SetObjectArrayElement(env, ids, index++, (*env)->NewStringUTF(env, json));
        }
    }
    return ids;
}

JNIEXPORT jstring JNICALL PREFIX(getVirtualCameraId)(JNIEnv *env, jobject self, jstring deviceId,
    jstring serviceId)
{
    char device[ID_LEN];
    char service[ID_LEN];
    char id[16];
    CopyString(env, deviceId, device);
    CopyString(env, serviceId, service);
    VirtualCamera *camera = Find(device, service);
    if (camera == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    snprintf(id, sizeof(id), "%d", camera->cameraId);
    return (*env)->NewStringUTF(env, id);
}

/* srvInfo is {deviceId, serviceId, enableType}. */
JNIEXPORT jint JNICALL PREFIX(startVirtualCamera)(JNIEnv *env, jobject self, jobjectArray srvInfo,
    jobjectArray camPara, jbyteArray physicalCamera, jintArray handleSize)
{
    if (srvInfo == NULL || (*env)->GetArrayLength(env, srvInfo) < 2) {
        return FAILURE;
    }
    char device[ID_LEN];
    char service[ID_LEN];
    CopyString(env, (jstring)(*env)->GetObjectArrayElement(env, srvInfo, 0), device);
    CopyString(env, (jstring)(*env)->GetObjectArrayElement(env, srvInfo, 1), service);
    if (Find(device, service) != NULL) {
        return SUCCESS;
    }
    for (int i = 0; i < MAX_CAMERAS; i++) {
        if (!g_cameras[i].used) {
            g_cameras[i].used = 1;
            g_cameras[i].cameraId = g_nextCameraId++;
            memcpy(g_cameras[i].deviceId, device, ID_LEN);
            memcpy(g_cameras[i].serviceId, service, ID_LEN);
            return SUCCESS;
        }
    }
    return FAILURE;
}

JNIEXPORT jboolean JNICALL PREFIX(isHalSvcRunning)(JNIEnv *env, jobject self, jstring type)
{
    return JNI_TRUE;
}
