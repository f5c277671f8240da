/*
 * Bridges the app-side device and service layer to a native session engine through a lazily
 * created singleton. The constructor starts a handler thread, starts the native session and stores
 * the returned id in sessionId, then registers a listener on the channel proxy for channel 1. That
 * listener matches each incoming payload to a known device and posts it to msgHandler.
 * Service-level calls look up the service type in ProfileManager, build a ServiceKey and forward
 * it with sessionId to SessionJniTools. Static helpers wrap x25519 key generation and shared-key
 * computation in 32-byte buffers.
 */
package com.huawei.dmsdp.session;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SharedMemory;

import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.KeyPair;
import com.huawei.common.session.SessionManager;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.session.jni.SessionCallback;
import com.huawei.dmsdp.session.jni.SessionJniTools;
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
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Locale;
import java.util.Map;

/**
 * SessionManagerProxy
 *
 */
public final class SessionManagerProxy extends SessionManager {
    /**
     * Set once by getInstance; volatile so other threads see the fully constructed proxy once it
     * is published.
     */
    private static volatile SessionManagerProxy instance = null;

    /**
     * Channel proxy the constructor registers its channel-1 data listener on.
     */
    private ChannelManagerProxy deviceManager;

    /**
     * 获取SessionManagerProxy
     *
     * @return 返回SessionManagerProxy
     */
    public static synchronized SessionManagerProxy getInstance() {
        // The method is synchronized, so concurrent first calls build only one proxy. That matters
        // because each construction starts a thread, a native session and a listener registration.
        if (null == instance) {
            instance = new SessionManagerProxy();
        }
        return instance;
    }

    private SessionManagerProxy() {
        // A dedicated thread keeps received-data handling off the channel's callback thread. It
        // must be started before getLooper, which returns null for a thread that is not yet
        // running.
        HandlerThread thread = new HandlerThread(SessionMsgHandlerProxy.class.getSimpleName());
        thread.start();
        this.msgHandler = new SessionMsgHandlerProxy(thread.getLooper());
        // The id returned here is passed as the first argument to every later instance-level
        // native call.
        this.sessionId = SessionJniTools.start(new SessionCallback());
        this.deviceManager = ChannelManagerProxy.getInstance();
        // Data type 1 is the key this proxy claims on the channel proxy.
        deviceManager.setDataListener(1, new DataListener() {
            @Override
            public void onDataReceived(InnerDMSDPDevice device, byte[] dataArray) {
                ProfileManager profileManagement = ProfileManager.getInstance();
                if (profileManagement == null) {
                    DmsdpLog.logError("SessionManagerProxy", "SessionManagerProxy() profileManagement is null");
                    return;
                }
                // Stays null unless a match is found, so a null device or a null device map leads
                // to the early return below.
                InnerDMSDPDevice remoteDevice = null;
                if (device == null) {
                    DmsdpLog.logError("ProfileManagement", "device is null");
                } else if (profileManagement.devices != null) {
                    // 按设备ID在已知设备中查找对应设备
                    for (InnerDMSDPDevice candidate : profileManagement.devices.values()) {
                        // Candidates with a null deviceId never match, and the scan stops at the
                        // first equal id.
                        if (candidate.deviceId != null && candidate.deviceId.equals(device.deviceId)) {
                            remoteDevice = candidate;
                            break;
                        }
                    }
                }
                // Payloads from devices the profile manager does not know are dropped after
                // logging.
                if (remoteDevice == null) {
                    DmsdpLog.logInfo("SessionManagerProxy", "can not get remoteDevice");
                    return;
                } else {
                    DmsdpLog.logInfo("SessionManagerProxy", "get remoteDevice");
                }
                // The message carries what=4 and the matched ProfileManager device object, not the
                // incoming one. The raw bytes travel in the bundle under "SESSION.DATA.ARRAY".
                Message msg = msgHandler.obtainMessage(4, remoteDevice);
                Bundle bundle = new Bundle();
                bundle.putByteArray("SESSION.DATA.ARRAY", dataArray);
                msg.setData(bundle);
                msgHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs three native steps in order: handleFoundService, setDeviceServicePara, then
     * deviceServicePreEnable. Each later step runs only if the earlier ones succeeded, and the
     * first non-zero code is returned.
     */
    public int prepareDeviceService(String dmsdpId, String serviceId, int openStatus) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "deviceServicePrepare serviceId=%s",
                        DmsdpUtils.maskSensitive(serviceId)));
        // Starts at -1 so that a missing profile manager, service map or service entry, or a false
        // handleFoundService, all fall through to the early return with -1.
        int retCode = -1;
        // Services are keyed by the combined device and service identity, the same key that
        // findServiceType builds.
        String remoteServiceId = DeviceConverter.combineIdentity(dmsdpId, serviceId);
        ProfileManager profileManagement = ProfileManager.getInstance();
        if (profileManagement == null) {
            DmsdpLog.logError("SessionManagerProxy", "deviceServicePrepare profile is null");
        } else {
            Map<String, ServiceInfo> serviceMap = profileManagement.getServices();
            if (serviceMap == null) {
                DmsdpLog.logError("SessionManagerProxy", "deviceServicePrepare serviceMap is null");
            } else {
                ServiceInfo serviceInfo = serviceMap.get(remoteServiceId);
                if (serviceInfo == null) {
                    DmsdpLog.logError("SessionManagerProxy", "deviceServicePrepare service is null");
                } else {
                    // The same index is used both in the key and as the separate service-type
                    // argument to the native calls.
                    int serviceType = DmsdpUtils.toServiceIndex(serviceInfo.serviceType);
                    ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);

                    boolean isOK = SessionJniTools.handleFoundService(this.sessionId, sessionServiceKey,
                            serviceType);
                    if (!isOK) {
                        DmsdpLog.logInfo("SessionManagerProxy", "handleFoundService failed");
                    } else {
                        VirtualDeviceServicePara servicePara = new VirtualDeviceServicePara();
                        // Fills the native parameter block from the stored ServiceInfo and the
                        // requested open status.
                        servicePara.updatePara(serviceType, serviceInfo, openStatus);
                        retCode = SessionJniTools.setDeviceServicePara(this.sessionId, sessionServiceKey,
                                servicePara);
                        if (retCode != 0) {
                            DmsdpLog.logInfo("SessionManagerProxy",
                                    String.format(Locale.ENGLISH, "setDeviceServicePara retCode=%d", retCode));
                        }
                    }
                }
            }
        }
        // Example: if setDeviceServicePara returns 5, the method logs and returns 5 without
        // pre-enabling. Only a 0 reaches the pre-enable step.
        if (retCode != 0) {
            DmsdpLog.logInfo("SessionManagerProxy",
                    String.format(Locale.ENGLISH, "deviceServicePrepare retCode=%d", retCode));
            return retCode;
        }
        // Repeats the lookup done above. With the service map unchanged it yields the same type,
        // so this key equals the one registered with handleFoundService.
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);
        retCode = SessionJniTools.deviceServicePreEnable(this.sessionId, sessionServiceKey, openStatus);
        if (retCode != 0) {
            DmsdpLog.logInfo("SessionManagerProxy",
                    String.format(Locale.ENGLISH, "deviceServicePreEnable retCode=%d", retCode));
        }
        return retCode;
    }

    /**
     * No found-service or parameter step runs here. If the service is not in the profile map, the
     * key carries type -1 and the native layer decides the result.
     */
    public int preDisableDeviceService(String dmsdpId, String serviceId, int openStatus) {
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);
        int retCode = SessionJniTools.deviceServicePreDisable(this.sessionId, sessionServiceKey, openStatus);
        if (retCode != 0) {
            DmsdpLog.logInfo("SessionManagerProxy",
                    String.format(Locale.ENGLISH, "deviceServicePreDisable retCode=%d", retCode));
        }
        return retCode;
    }

    public int openDataSession(String dmsdpId, String serviceId) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "openDataSession serviceId=%s",
                        DmsdpUtils.maskSensitive(serviceId)));
        // The type comes from the profile map and is -1 when the service is unknown.
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);
        return SessionJniTools.openDataSession(this.sessionId, sessionServiceKey);
    }

    public int closeDataSession(String dmsdpId, String serviceId) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "closeDataSession serviceId=%s",
                        DmsdpUtils.maskSensitive(serviceId)));
        // Uses the same key derivation as openDataSession, so a close matches the key its open
        // used while the service map is unchanged.
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);
        return SessionJniTools.closeDataSession(this.sessionId, sessionServiceKey);
    }

    /**
     * 发送设备数据流
     *
     * @param peerModule 对端模块
     * @param dmsdpId    dmsdpId
     * @param dataType   数据类型
     * @param data       设备数据流
     * @return 返回码
     */
    public int sendDeviceData(int peerModule, String dmsdpId, int dataType, byte[] data) {
        DmsdpLog.logDebug("SessionManagerProxy",
                String.format(Locale.ENGLISH, "sendDeviceData peerModule=%d type=%d", peerModule, dataType));
        // A device type of 10 short-circuits with success and no native call. An unknown dmsdpId
        // gives a null device, and the data is still sent.
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(dmsdpId);
        if (device != null && device.deviceType == 10) {
            DmsdpLog.logInfo("SessionManagerProxy", "sendDeviceData combination voicebox device.No device data required.");
            return 0;
        }

        SessionDeviceData sessionDeviceData = new SessionDeviceData();
        sessionDeviceData.setPeerModule(peerModule);
        sessionDeviceData.setType(dataType);
        sessionDeviceData.setData(data);
        return SessionJniTools.sendDeviceData(this.sessionId, dmsdpId, sessionDeviceData);
    }

    /**
     * handleFoundDevice
     *
     * @param dmsdpId dmsdpId
     * @param deviceInitPara deviceInitPara
     * @return 是否成功
     */
    public boolean handleFoundDevice(String dmsdpId, DeviceInitPara deviceInitPara) {
        // The result is passed through unchanged; failure is only logged.
        boolean isOk = SessionJniTools.handleFoundDevice(this.sessionId, dmsdpId, deviceInitPara);
        if (!isOk) {
            DmsdpLog.logError("SessionManagerProxy", "onChannelEventHandle: handleFoundDevice failed");
        }
        return isOk;
    }

    /**
     * handleLostDevice
     *
     * @param dmsdpId 设备dmsdpId
     * @return 是否成功
     */
    public boolean handleLostDevice(String dmsdpId) {
        DmsdpLog.logInfo("SessionManagerProxy", "lostDevice");
        // Works by device id alone, with no ServiceKey lookup.
        boolean isOk = SessionJniTools.handleLostDevice(this.sessionId, dmsdpId);
        if (!isOk) {
            DmsdpLog.logError("SessionManagerProxy", "lostDevice: handleLostDevice failed");
        }
        return isOk;
    }

    public boolean handleLostService(String dmsdpId, String serviceId) {
        DmsdpLog.logInfo("SessionManagerProxy", "lostService");
        // The service is removed under the same type-bearing key it was registered with, or type
        // -1 if the profile entry is already gone.
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey sessionServiceKey = new ServiceKey(dmsdpId, serviceId, serviceType);

        boolean isOk = SessionJniTools.handleLostService(this.sessionId, sessionServiceKey);
        if (!isOk) {
            DmsdpLog.logError("SessionManagerProxy", "lostService: handleLostService failed");
        }
        return isOk;
    }

    public int refreshDeviceId(String oldDeviceId, String newDeviceId) {
        DmsdpLog.logInfo("SessionManagerProxy", "refreshDeviceId");
        // Forwards both ids so the native side can re-key its state for this session.
        return SessionJniTools.refreshDeviceId(this.sessionId, oldDeviceId, newDeviceId);
    }

    public int updateRotation(String dmsdpId, String serviceId, CameraRotationPara cameraRotationPara) {
        // Passes raw ids, not a ServiceKey, so no profile lookup is involved.
        return SessionJniTools.updateRotation(this.sessionId, dmsdpId, serviceId, cameraRotationPara);
    }

    public int writeVideoData(String dmsdpId, String serviceId, VideoDataPara videoDataPara, byte[] data, int size) {
        // videoDataPara is formatted into the log line, so it must be non-null before the native
        // write is reached.
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "videoWriteData service=%s type=%s",
                        DmsdpUtils.maskSensitive(serviceId), videoDataPara.toString()));
        return SessionJniTools.writeVideoData(this.sessionId, dmsdpId, serviceId,
                videoDataPara, data, size);
    }

    public int virtualModemControl(String dmsdpId, String serviceId, int value) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "virtualModemControl deviceID=%s serviceId=%s key=%d",
                        DmsdpUtils.maskSensitive(dmsdpId), DmsdpUtils.maskSensitive(serviceId),
                        value));
        // The value is logged unmasked and forwarded as is.
        return SessionJniTools.virtualModemControl(this.sessionId, dmsdpId, serviceId, value);
    }

    public int openVirtualCamera(String appId, String dmsdpId, String serviceId,
            VirtualCameraPara virtualCameraPara, SharedMemory sharedMemory) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "openVirtualCamera appID=%s deviceID=%s serviceId=%s",
                        DmsdpUtils.maskSensitive(appId), DmsdpUtils.maskSensitive(dmsdpId),
                        DmsdpUtils.maskSensitive(serviceId)));
        // The SharedMemory region is handed to the native stream open together with the camera
        // parameters.
        return SessionJniTools.openVirtualCameraStream(this.sessionId, appId, dmsdpId,
                serviceId, virtualCameraPara, sharedMemory);
    }

    public int closeVirtualCamera(String appId, String dmsdpId, String serviceId) {
        DmsdpLog.logInfo("SessionManagerProxy",
                String.format(Locale.ENGLISH, "closeVirtualCamera appID=%s deviceID=%s serviceId=%s",
                        DmsdpUtils.maskSensitive(appId), DmsdpUtils.maskSensitive(dmsdpId),
                        DmsdpUtils.maskSensitive(serviceId)));
        // The close is keyed by the same appId, dmsdpId and serviceId triple used by
        // openVirtualCamera.
        return SessionJniTools.closeVirtualCameraStream(this.sessionId, appId, dmsdpId, serviceId);
    }

    public int setServicePolicy(String dmsdpId, String serviceId) {
        int serviceType = findServiceType(dmsdpId, serviceId);
        ServiceKey serviceKey = new ServiceKey(dmsdpId, serviceId, serviceType);
        ServicePolicy servicePolicy = new ServicePolicy();
        servicePolicy.setServiceType(serviceType);
        // The multi-transfer mode is fixed at 2 for every service this method configures; only the
        // service type varies.
        servicePolicy.setMultiTrans(2);
        int retCode = SessionJniTools.setServicePolicy(this.sessionId, serviceKey, servicePolicy);
        if (retCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "setVirtualAudioMultiPath fail retCode" + retCode);
        }
        return retCode;
    }

    /**
     * The Ext variants take a caller-built SessionPara and do no profile lookup. Non-zero native
     * codes are logged and returned.
     */
    public int openDataSessionExt(SessionPara sessionPara) {
        int returnCode = SessionJniTools.openDataSessionExt(this.sessionId, sessionPara);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "openDataSessionExt: open data session failed");
        }
        return returnCode;
    }

    public int openControlSessionExt(SessionPara sessionPara) {
        // Control sessions use a separate native entry point from data sessions, but the session
        // parameter shape is the same.
        int returnCode = SessionJniTools.openControlSessionExt(this.sessionId, sessionPara);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "openControlSessionExt: open control session failed");
        }
        return returnCode;
    }

    public int closeDataSessionExt(SessionPara sessionPara) {
        int returnCode = SessionJniTools.closeDataSessionExt(this.sessionId, sessionPara);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "closeDataSessionExt: open data session failed");
        }
        return returnCode;
    }

    public int closeControlSessionExt(SessionPara sessionPara) {
        int returnCode = SessionJniTools.closeControlSessionExt(this.sessionId, sessionPara);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "closeControlSessionExt: open data session failed");
        }
        return returnCode;
    }

    public int setAudioPara(SessionPara sessionPara, SessionRemoteProfile remoteProfile) {
        // The remote profile is passed alongside the session parameters in a single native call.
        int returnCode = SessionJniTools.setAudioPara(this.sessionId, sessionPara, remoteProfile);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "setAudioPara: set audio parameters failed");
        }
        return returnCode;
    }

    public int writeStreamBuffer(SessionPara sessionPara, SessionRemoteBuffer remoteBuffer) {
        // The native layer receives the caller's buffer object; the code is returned unchanged
        // after logging.
        int returnCode = SessionJniTools.writeStreamBuffer(this.sessionId, sessionPara, remoteBuffer);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "writeStreamBuffer: write stream buffer failed");
        }
        return returnCode;
    }

    public int readStreamBuffer(SessionPara sessionPara, SessionRemoteBuffer remoteBuffer) {
        // Reads into the supplied remoteBuffer, so the caller inspects that object after a 0
        // return.
        int returnCode = SessionJniTools.readStreamBuffer(this.sessionId, sessionPara, remoteBuffer);
        if (returnCode != 0) {
            DmsdpLog.logError("SessionManagerProxy", "readStreamBuffer: read stream buffer failed");
        }
        return returnCode;
    }

    /**
     * createKeyPair
     *
     * @return KeyPair对象
     */
    public static KeyPair createKeyPair() {
        // Both 32-byte buffers are filled in place by the native call, which matches x25519 key
        // sizes.
        byte[] localPublicKey = new byte[32];
        byte[] localPrivateKey = new byte[32];
        boolean isSuc = SessionJniTools.x25519GetKeypair(localPublicKey, localPrivateKey);
        if (!isSuc) {
            DmsdpLog.logWarning("SessionManagerProxy", "get x25519 key pair failed.");
            // Callers get null, not an empty pair, when native generation fails.
            return null;
        }
        KeyPair keyPair = new KeyPair();
        keyPair.setPrivateKey(localPrivateKey);
        keyPair.setPublicKey(localPublicKey);
        return keyPair;
    }

    /**
     * 根据私钥和公钥计算出共享密钥
     *
     * @param localKeyPair localKeyPair
     * @return 共享密钥
     */
    public static byte[] computeSharedKey(KeyPair localKeyPair) {
        // Filled in place with the 32-byte x25519 result computed from the private and public keys
        // held in the given pair. A null pair throws before the native call.
        byte[] shareKey = new byte[32];
        boolean isSuc = SessionJniTools.x25519GetSharedKey(localKeyPair.getPrivateKey(),
                localKeyPair.getPublicKey(), shareKey);
        if (!isSuc) {
            DmsdpLog.logWarning("SessionManagerProxy", "get x25519 shared key failed.");
            // Failure is signalled by an empty array, unlike createKeyPair's null, so callers
            // should check the length.
            return new byte[0];
        }
        return shareKey;
    }

    /**
     * Returns -1 when the profile manager, its service map or the combined-id entry is missing.
     * Otherwise it returns the index mapped from the stored service type.
     */
    private static int findServiceType(String dmsdpId, String serviceId) {
        String remoteServiceId = DeviceConverter.combineIdentity(dmsdpId, serviceId);
        ProfileManager profileManagement = ProfileManager.getInstance();
        if (profileManagement == null) {
            return -1;
        }
        Map<String, ServiceInfo> serviceMap = profileManagement.getServices();
        if (serviceMap == null) {
            return -1;
        }
        ServiceInfo serviceInfo = serviceMap.get(remoteServiceId);
        if (serviceInfo == null) {
            return -1;
        }
        int serviceType = DmsdpUtils.toServiceIndex(serviceInfo.serviceType);
        return serviceType;
    }

    /**
     * 设置是否修正JPEG方向
     *
     * @param needModify needModify
     */
    public static void setNeedModifyJpegOrientation(boolean needModify) {
        // Static, global switch that is passed straight to the native layer with no session id.
        SessionJniTools.setNeedModifyJPEGOri(needModify);
    }
}
