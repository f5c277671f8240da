/*
 * Wraps a native session behind a lazily created singleton and routes incoming channel data into
 * it. The constructor starts a looper thread for the message handler, opens the native session and
 * keeps its id. It then registers a listener that, for each packet, resolves the sending device by
 * remote IP and registers that device with the native layer. Finally it posts the bytes to the
 * handler thread. The remaining methods check their arguments, then forward to JniTools with the
 * stored sessionId; X25519 key generation and agreement are static and need no session.
 */
package com.huawei.dmsdpdevice.session;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.KeyPair;
import com.huawei.common.session.SessionManager;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy;
import com.huawei.dmsdpdevice.session.jni.DeviceInitPara;
import com.huawei.dmsdpdevice.session.jni.JniTools;
import com.huawei.dmsdpdevice.session.jni.SessionCallback;

import java.util.Locale;
import java.util.Map;

/**
 * Agent端会话管理器类，封装对JNI会话层的调用。
 *
 */
public final class SessionManagerAgent extends SessionManager {
    /**
     * Written only inside the synchronized getInstance; volatile makes the finished object visible
     * to other threads.
     */
    private static volatile SessionManagerAgent instance;

    private ChannelManagerAgent channelManager;

    /**
     * The order matters: the looper thread must be started before getLooper, and msgHandler and
     * sessionId must be set before the listener is registered, because the listener uses both.
     */
    private SessionManagerAgent() {
        // 设置Android消息机制
        HandlerThread looperThread = new HandlerThread(SessionMsgHandlerAgent.class.getSimpleName());
        looperThread.start();
        msgHandler = new SessionMsgHandlerAgent(looperThread.getLooper());

        // Every later JniTools call passes this id. The SessionCallback instance handed over here
        // is how the native session calls back into Java.
        sessionId = JniTools.start(new SessionCallback());

        channelManager = ChannelManagerAgent.getInstance();
        // Listens on channel id 1, the same id SessionCallback.sendData uses for outgoing data.
        channelManager.setDataListener(1, new DataListener() {
            @Override
            public final void onDataReceived(final InnerDMSDPDevice transportDevice, final byte[] data) {
                InnerDMSDPDevice controlDevice = null;
                // The pending device wins when its remoteIp equals the sender's IP. Otherwise the
                // first profile device with the same non-null remoteIp is used.
                if (DeviceManager2.getInstance().pendingDevice != null
                        && DeviceManager2.getInstance().pendingDevice.remoteIp.equals(transportDevice.remoteIp)) {

                    controlDevice = DeviceManager2.getInstance().pendingDevice;
                } else {
                    Map<String, InnerDMSDPDevice> unpairedDeviceList =
                            ProfileManager.ProfileManagerHolder.getInstance().devices;
                    if (unpairedDeviceList != null) {
                        for (InnerDMSDPDevice item : unpairedDeviceList.values()) {
                            if (item.remoteIp != null && item.remoteIp.equals(transportDevice.remoteIp)) {
                                controlDevice = item;
                                break;
                            }
                        }
                    }
                }

                // Packets from an IP that matches no known device are logged and dropped.
                if (controlDevice == null) {
                    DmsdpLog.logDebug("SessionManagerAgent", "can not get remoteDevice");
                    return;
                }

                // mode 0 and the channel type of the transport device are passed unchanged to the
                // native layer.
                DeviceInitPara initPara = new DeviceInitPara();
                initPara.setMode(0);

                initPara.setRemoteIp(controlDevice.remoteIp);
                initPara.setLocalIp(controlDevice.localIp);

                int channelType = ChannelManagerAgent.getInstance().getChannelType(transportDevice);
                initPara.setChannelType(channelType);

                // Registers the device with the native session on every packet, before its data is
                // queued, so the native side knows the device id when the bytes arrive.
                SessionManagerAgent.getInstance().handleFoundDevice(controlDevice.deviceId, initPara);

                // The device goes in msg.obj and the raw bytes go in the bundle under
                // "SESSION.DATA.ARRAY"; sending to msgHandler moves the work off the listener's
                // thread.
                Message msg = msgHandler.obtainMessage(4, controlDevice);
                Bundle dataBundle = new Bundle();
                dataBundle.putByteArray("SESSION.DATA.ARRAY", data);
                msg.setData(dataBundle);
                msgHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 获取单例的会话管理器。
     *
     * @return SessionManagerAgent 返回session管理器单例。
     */
    public static synchronized SessionManagerAgent getInstance() {
        // The first call builds the instance, which starts the looper thread and the native
        // session; later calls return the same object.
        if (instance == null) {
            instance = new SessionManagerAgent();
        }
        return instance;
    }

    /**
     * 发送设备数据
     *
     * @param channelType 通道类型
     * @param deviceId 设备ID
     * @param type 数据类型
     * @param data 数据内容
     * @return 函数执行状态
     */
    public final int sendDeviceData(final int channelType, final String deviceId, final int type,
                                    final byte[] data) {
        // Returns -1 without calling the native layer when deviceId or data is null.
        if (deviceId == null || data == null) {
            DmsdpLog.logError("SessionManagerAgent", "deviceId or data is null!");
            return -1;
        }
        return JniTools.sendDeviceData(sessionId, channelType, deviceId, type, data);
    }

    /**
     * 发送服务数据
     *
     * @param deviceId 设备ID
     * @param serviceId 服务ID
     * @param data 数据内容
     * @return 函数执行状态
     */
    public final int sendServiceData(final String deviceId, final String serviceId, final byte[] data) {
        if (deviceId == null || data == null) {
            DmsdpLog.logError("SessionManagerAgent", "deviceId, serviceId or data is null!");
            return -1;
        }
        // The module id is fixed at 2, whatever the caller's context.
        return JniTools.sendServiceData(sessionId, 2, deviceId, serviceId, data);
    }

    /**
     * 发现设备时调用此接口，传入设备初始化参数。
     *
     * @param deviceId 设备Id
     * @param initPara 设备初始化参数对象
     * @return 处理成功，返回TRUE；失败，返回FALSE
     */
    public final boolean handleFoundDevice(final String deviceId, final DeviceInitPara initPara) {
        DmsdpLog.logDebug("SessionManagerAgent", String.format(Locale.ROOT,
                "foundDevice deviceId = %s.", UtilAgent.maskSensitive(deviceId)));
        // The native result is returned unchanged; a false result is only logged.
        boolean result = JniTools.handleFoundDevice(sessionId, deviceId, initPara);
        if (!result) {
            DmsdpLog.logError("SessionManagerAgent", "foundDevice: handleFoundDevice failed");
        }
        return result;
    }

    /**
     * 丢失设备
     *
     * @param deviceId 设备ID
     * @return 函数执行结果
     */
    public final boolean handleLostDevice(final String deviceId) {
        DmsdpLog.logInfo("SessionManagerAgent",
                String.format(Locale.ROOT, "lostDevice deviceId = %s", UtilAgent.maskSensitive(deviceId)));
        boolean result = JniTools.handleLostDevice(sessionId, deviceId);
        if (!result) {
            DmsdpLog.logError("SessionManagerAgent", "lostDevice: handleLostDevice failed");
        }
        // Audio cleanup runs whether or not the native call succeeded.
        VirtualAudioProxy.getInstance().release();
        AudioFocusManager.getInstance().deviceDisconnect();
        return result;
    }

    /**
     * 丢失服务
     *
     * @param deviceId 设备ID
     * @param serviceId 服务ID
     * @return 函数执行结果
     */
    public final boolean handleLostService(final String deviceId, final String serviceId) {
        if (deviceId == null) {
            DmsdpLog.logError("SessionManagerAgent", "deviceId is null!");
            return false;
        }
        if (serviceId == null) {
            DmsdpLog.logError("SessionManagerAgent", "serviceId is null!");
            return false;
        }
        boolean resultW = false;
        boolean resultR;
        // Any service id containing "Camera" is removed as two ids. For example "Camera1" becomes
        // "W_Camera1" and "R_Camera1". Every other id takes one native call, and that result fills
        // both flags.
        if (serviceId.contains("Camera")) {
            String serviceIdW = "W_" + serviceId;
            String serviceIdR = "R_" + serviceId;

            resultW = JniTools.handleLostService(sessionId, deviceId, serviceIdW);
            resultR = JniTools.handleLostService(sessionId, deviceId, serviceIdR);
        } else {
            resultR = JniTools.handleLostService(sessionId, deviceId, serviceId);
            resultW = resultR;
        }

        if (!resultW) {
            DmsdpLog.logError("SessionManagerAgent", "lostDevice: handleLostDevice failed W");
        }
        if (!resultR) {
            DmsdpLog.logError("SessionManagerAgent", "lostDevice: handleLostDevice failed R");
        }
        // Reports success when at least one of the two removals succeeded.
        return resultR || resultW;
    }

    /**
     * 刷新ID
     *
     * @param oldId 旧id
     * @param newId 新Id
     * @return 函数结果
     */
    public final int refreshDeviceId(final String oldId, final String newId) {
        DmsdpLog.logDebug("SessionManagerAgent", String.format(Locale.ROOT,
                "refreshDeviceId: oldDeviceId=%s newDeviceId=%s",
                UtilAgent.maskSensitive(oldId), UtilAgent.maskSensitive(newId)));
        return JniTools.refreshDeviceId(sessionId, oldId, newId);
    }

    /**
     * 获取X25519密钥对
     *
     * @return 密钥对
     */
    public static KeyPair generateKeyPair() {
        // The native call fills these two 32-byte buffers. On failure, null is returned instead of
        // a pair.
        byte[] privateKey = new byte[32];
        byte[] publicKey = new byte[32];
        if (JniTools.x25519GetKeypair(privateKey, publicKey)) {
            KeyPair keyPair = new KeyPair();
            keyPair.setPrivateKey(privateKey);
            keyPair.setPublicKey(publicKey);
            return keyPair;
        } else {
            DmsdpLog.logWarning("SessionManagerAgent", "get x25519 key pair failed.");
            return null;
        }
    }

    /**
     * 获取X25519密钥协商后的密钥
     *
     * @param keyPair 密钥对
     * @return 共享密钥
     */
    public static byte[] computeSharedKey(final KeyPair keyPair) {
        byte[] sharedKey = new byte[32];
        // The pair's public key goes in the place JniTools names the remote public key, so the
        // pair passed in must hold the peer's public key, not its own.
        if (JniTools.x25519GetSharedKey(keyPair.getPrivateKey(), keyPair.getPublicKey(), sharedKey)) {
            return sharedKey;
        } else {
            DmsdpLog.logWarning("SessionManagerAgent", "get x25519 shared key failed.");
            // Failure yields an empty array, not null, so callers must check its length.
            return new byte[0];
        }
    }

    /**
     * 设置多端策略
     *
     * @param policy 策略
     */
    public final void setDmsdpPolicy(final String policy) {
        DmsdpLog.logDebug("SessionManagerAgent", "set dmsdp policy : " + policy);
        // The policy string is logged in full and passed through without checks.
        JniTools.setDmsdpPolicy(sessionId, policy);
    }
}
