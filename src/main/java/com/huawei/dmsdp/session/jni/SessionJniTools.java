package com.huawei.dmsdp.session.jni;

import android.os.SharedMemory;

import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdp.session.jni.parameter.DeviceInitPara;
import com.huawei.dmsdp.session.jni.parameter.ServiceKey;
import com.huawei.dmsdp.session.jni.parameter.ServicePolicy;
import com.huawei.dmsdp.session.jni.parameter.SessionDeviceData;
import com.huawei.dmsdp.session.jni.parameter.SessionPara;
import com.huawei.dmsdp.session.jni.parameter.SessionRemoteBuffer;
import com.huawei.dmsdp.session.jni.parameter.SessionRemoteProfile;
import com.huawei.dmsdp.session.jni.parameter.VideoDataPara;
import com.huawei.dmsdp.session.jni.parameter.VirtualCameraPara;
import com.huawei.dmsdp.session.jni.parameter.VirtualDeviceServicePara;

/**
 * JNI接口类
 */
public class SessionJniTools {
    static {
        // The library loads when the class is first initialized, before any native method here can
        // run. If it cannot be loaded, initialization throws UnsatisfiedLinkError, and later uses
        // of the class fail with NoClassDefFoundError. start returns the native handle that most
        // calls here take as their first argument, and stop takes that handle back. Calls that
        // take no handle are convertArgb2NV21, the x25519 key calls, bindSocketToDevice and
        // setNeedModifyJPEGOri. They can be used without a running session.
        System.loadLibrary("msdpmedia");
    }

    /**
     * The private constructor keeps this class from being instantiated, since it holds only static
     * native entry points.
     */
    private SessionJniTools() {
    }

    /**
     * begin
     *
     * @param callback callback
     * @return nativeHandle
     */
    public static native long start(SessionCallback callback);

    /**
     * stop
     *
     * @param nativeHandle nativeHandle
     * @return result
     */
    public static native int stop(long nativeHandle);

    /**
     * write media buffer
     *
     * @param nativeHandle nativeHandle
     * @param profile para
     * @param remoteBuffer buffer
     * @return result
     */
    public static native int writeStreamBuffer(
        long nativeHandle, SessionPara profile, SessionRemoteBuffer remoteBuffer);

    /**
     * read media buffer
     *
     * @param nativeHandle nativeHandle
     * @param profile para
     * @param remoteBuffer buffer
     * @return result
     */
    public static native int readStreamBuffer(
        long nativeHandle, SessionPara profile, SessionRemoteBuffer remoteBuffer);

    /**
     * 设置audio流参数
     *
     * @param nativeHandle nativeHandle
     * @param profile para
     * @param remoteProfile 流配置参数
     * @return result
     */
    public static native int setAudioPara(
        long nativeHandle, SessionPara profile, SessionRemoteProfile remoteProfile);

    /**
     * openDataSession
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @return result
     */
    public static native int openDataSession(long nativeHandle, ServiceKey servKey);

    /**
     * closeDataSession
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @return result
     */
    public static native int closeDataSession(long nativeHandle, ServiceKey servKey);

    /**
     * openDataSessionExt
     *
     * @param nativeHandle nativeHandle
     * @param sessionPara sessionPara
     * @return result
     */
    public static native int openDataSessionExt(long nativeHandle, SessionPara sessionPara);

    /**
     * closeDataSessionExt
     *
     * @param nativeHandle nativeHandle
     * @param sessionPara sessionPara
     * @return result
     */
    public static native int closeDataSessionExt(long nativeHandle, SessionPara sessionPara);

    /**
     * openControlSessionExt
     *
     * @param nativeHandle nativeHandle
     * @param sessionPara sessionPara
     * @return result
     */
    public static native int openControlSessionExt(long nativeHandle, SessionPara sessionPara);

    /**
     * closeControlSessionExt
     *
     * @param nativeHandle nativeHandle
     * @param sessionPara sessionPara
     * @return result
     */
    public static native int closeControlSessionExt(long nativeHandle, SessionPara sessionPara);

    /**
     * 设置device级别的服务参数
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @param para para
     * @return result
     */
    public static native int setDeviceServicePara(
        long nativeHandle, ServiceKey servKey, VirtualDeviceServicePara para);

    /**
     * 设置service级别的服务参数
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @param para para
     * @return result
     */
    public static native int setServicePolicy(
        long nativeHandle, ServiceKey servKey, ServicePolicy para);

    /**
     * deviceServicePreEnable
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @param peerMode  peerMode
     * @return result
     */
    public static native int deviceServicePreEnable(
        long nativeHandle, ServiceKey servKey, int peerMode);

    /**
     * deviceServicePreDisable
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @param peerMode peerMode
     * @return result
     */
    public static native int deviceServicePreDisable(
        long nativeHandle, ServiceKey servKey, int peerMode);

    /**
     * receive data
     *
     * @param nativeHandle nativeHandle
     * @param deviceId device id
     * @param data data
     * @return result
     */
    public static native int receiveData(long nativeHandle, String deviceId, byte[] data);

    /**
     * sendDeviceData
     *
     * @param nativeHandle nativeHandle
     * @param deviceId deviceId
     * @param para para
     * @return int
     */
    public static native int sendDeviceData(
        long nativeHandle, String deviceId, SessionDeviceData para);

    /**
     * refresh device id
     *
     * @param nativeHandle nativeHandle
     * @param oldDeviceId oldDeviceId
     * @param newDeviceId newDeviceId
     * @return result
     */
    public static native int refreshDeviceId(
        long nativeHandle, String oldDeviceId, String newDeviceId);

    /**
     * service found
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @param tDevice tDevice
     * @return result
     */
    public static native boolean handleFoundService(
        long nativeHandle, ServiceKey servKey, int tDevice);

    /**
     * lost service
     *
     * @param nativeHandle nativeHandle
     * @param servKey servKey
     * @return result
     */
    public static native boolean handleLostService(long nativeHandle, ServiceKey servKey);

    /**
     * device found
     *
     * @param nativeHandle nativeHandle
     * @param deviceId deviceId
     * @param para para
     * @return result
     */
    public static native boolean handleFoundDevice(
        long nativeHandle, String deviceId, DeviceInitPara para);

    /**
     * lost device
     *
     * @param nativeHandle nativeHandle
     * @param deviceId deviceId
     * @return result
     */
    public static native boolean handleLostDevice(long nativeHandle, String deviceId);

    /**
     * Whether jpeg needs to modify orientation information
     *
     * @param isNeedModifyJPEGOri jpeg need modify ori
     */
    public static native void setNeedModifyJPEGOri(boolean isNeedModifyJPEGOri);

    /**
     * modemControl
     *
     * @param nativeHandle nativeHandle
     * @param deviceId device id
     * @param serviceId service id
     * @param openFlag open flag
     * @return result
     */
    public static native int virtualModemControl(
        long nativeHandle, String deviceId, String serviceId, int openFlag);

    /**
     * bind socket to device
     *
     * @param fd file descriptor
     * @param deviceId device Id
     * @return true if success, otherwise false
     */
    public static native boolean bindSocketToDevice(int fd, String deviceId);

    /**
     * updateRotation
     *
     * @param nativeHandle nativeHandle
     * @param deviceId id
     * @param serviceId id
     * @param rotation rota
     * @return int
     */
    public static native int updateRotation(long nativeHandle, String deviceId,
        String serviceId, CameraRotationPara rotation);

    /**
     * virtual camera stream 创建
     *
     * @param nativeHandle nativeHandle
     * @param deviceId device
     * @param serviceId id
     * @param sessionId id
     * @param para para
     * @param sharedMemory sharedMemory
     * @return result
     */
    public static native int openVirtualCameraStream(long nativeHandle, String deviceId,
        String serviceId, String sessionId, VirtualCameraPara para, SharedMemory sharedMemory);

    /**
     * close camera stream
     *
     * @param nativeHandle handle
     * @param deviceId device
     * @param serviceId id
     * @param sessionId id
     * @return int
     */
    public static native int closeVirtualCameraStream(long nativeHandle, String deviceId,
        String serviceId, String sessionId);

    /**
     * 写入视频数据
     *
     * @param nativeHandle nativeHandle
     * @param dmsdpDeviceId dmsdpDeviceId
     * @param sessionId sessionId
     * @param videoPara videoPara
     * @param data data
     * @param size size
     * @return int
     */
    public static native int writeVideoData(
        long nativeHandle, String dmsdpDeviceId, String sessionId, VideoDataPara videoPara,
        byte[] data, int size);

    /**
     * Convert argb data to nv21 format
     *
     * @param sharedBuff sharedBuff
     * @param width width
     * @param height height
     * @param nv21Buff nv21Buff
     * @return result
     */
    public static native int convertArgb2NV21(
        byte[] sharedBuff, int width, int height, byte[] nv21Buff);

    /**
     * 生成x25519密钥对
     *
     * @param publicKey 公钥
     * @param privateKey 私钥
     * @return 结果标志
     */
    public static native boolean x25519GetKeypair(byte[] publicKey, byte[] privateKey);

    /**
     * JNI 获取共享密钥
     *
     * @param privateKey 私钥
     * @param peerPublicKey 对端公钥
     * @param sharedKey 共享密钥
     * @return 结果标志
     */
    public static native boolean x25519GetSharedKey(
        byte[] privateKey, byte[] peerPublicKey, byte[] sharedKey);
}
