package com.huawei.dmsdpdevice.session.jni;

/**
 * jni工具类
 *
 */
public class JniTools {
    private static JniTools instance = new JniTools();

    static {
        // The library loads the first time this class is used. Any native method called before
        // that fails, and if the library is missing, class initialization fails.
        System.loadLibrary("msdpmediasdk");
    }

    /**
     * get instance
     *
     * @return JniTools
     */
    public static JniTools getInstance() {
        // The native methods are static, so they do not need this instance.
        return instance;
    }

    /**
     * send device data
     *
     * @param sessionId   sessionId
     * @param moduleId    moduleId
     * @param deviceId    deviceId
     * @param dataId      dataId
     * @param data        data
     * @return int
     */
    public static native int sendDeviceData(
            final long sessionId,
            final int moduleId,
            final String deviceId,
            final int dataId,
            final byte[] data);

    /**
     * send service data
     *
     * @param sessionId   sessionId
     * @param moduleId    moduleId
     * @param deviceId    deviceId
     * @param serviceId   serviceId
     * @param data        data
     * @return int
     */
    public static native int sendServiceData(
            final long sessionId,
            final int moduleId,
            final String deviceId,
            final String serviceId,
            final byte[] data);

    /**
     * receive deviceId and its data.
     *
     * @param sessionId   sessionId
     * @param deviceId    deviceId
     * @param data        data
     * @return int
     */
    public static native int receiveData(
            final long sessionId,
            final String deviceId,
            final byte[] data);

    /**
     * refresh deviceId
     *
     * @param sessionId      sessionId
     * @param oldDeviceId    oldDeviceId
     * @param newDeviceId    newDeviceId
     * @return int
     */
    public static native int refreshDeviceId(
            final long sessionId,
            final String oldDeviceId,
            final String newDeviceId);

    /**
     * handle found device
     *
     * @param sessionId   sessionId
     * @param deviceId    deviceId
     * @param initPara    initPara
     * @return boolean
     */
    public static native boolean handleFoundDevice(
            final long sessionId,
            final String deviceId,
            final DeviceInitPara initPara);

    /**
     * handle found service
     *
     * @param sessionId   sessionId
     * @param deviceId    deviceId
     * @param serviceId   serviceId
     * @param featureMap  featureMap
     * @return boolean
     */
    public static native boolean handleFoundService(
            final long sessionId,
            final String deviceId,
            final String serviceId,
            final int featureMap);

    /**
     * handle lost device
     *
     * @param sessionId   sessionId
     * @param deviceId    deviceId
     * @return boolean
     */
    public static native boolean handleLostDevice(
            final long sessionId,
            final String deviceId);

    /**
     * handle lost service
     *
     * @param sessionId   sessionId
     * @param deviceId    deviceId
     * @param serviceId   serviceId
     * @return boolean
     */
    public static native boolean handleLostService(
            final long sessionId,
            final String deviceId,
            final String serviceId);

    /**
     * start
     *
     * @param callback callback
     * @return long
     */
    public static native long start(final SessionCallback callback);

    /**
     * session stop
     *
     * @param sessionId sessionId
     * @return int
     */
    public static native int stop(final long sessionId);

    /**
     * set dmsdp service policy
     *
     * @param sessionId sessionId
     * @param policy policy
     */
    public static native void setDmsdpPolicy(final long sessionId, final String policy);

    /**
     * isSupportYUVResolutionCodec
     *
     * @param bundleId bundleId
     * @param codecType codecType
     * @return supported codec type
     */
    public static native int isSupportYUVResolutionCodec(int bundleId, int codecType);

    /**
     * 获取X25519密钥对
     *
     * @param privateKey 私钥
     * @param publicKey 公钥
     * @return 处理结果
     */
    public static native boolean x25519GetKeypair(final byte[] privateKey,
                                                  final byte[] publicKey);

    /**
     * 实现X25519密钥协商，获取共享密钥
     *
     * @param selfPrivateKey 本端私钥
     * @param remotePublicKey 远端公钥
     * @param sharedKey 共享密钥
     * @return 处理结果
     */
    public static native boolean x25519GetSharedKey(final byte[] selfPrivateKey,
                                                    final byte[] remotePublicKey,
                                                    final byte[] sharedKey);
}
