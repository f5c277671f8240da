/*
 * Registers a session server when the singleton is built, and its listener keeps the one current
 * session and builds a device record for that session's peer. When a session opens, the listener
 * publishes the device to RemoteDeviceHolder, registers this channel with ChannelManagerProxy and
 * sends opened and ready events. Incoming messages with the top bit of the first byte set go whole
 * to SessionManagerProxy. Other messages are unpacked packet by packet and routed by type. write
 * sends outbound data on the stored session, framed by module type; the session field is shared
 * between listener callbacks and writer threads.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.remote.RemoteDeviceHolder;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Map;

/**
 * 远程遥控通道
 */
public class RemoteCtrlChannel implements Channel {
    private volatile static RemoteCtrlChannel instance;

    private volatile Session session;

    private InnerDMSDPDevice device;

    private ChannelManagerProxy reporter = ChannelManagerProxy.getInstance();

    private SessionManagerProxy messageRouter = SessionManagerProxy.getInstance();

    private RemoteCtrlChannel() {
        // Field initializers run before the constructor body, so sessionListener is already
        // assigned here even though it is declared further down.
        int regResult = SessionService.createSessionServer("com.huawei.dmsdp", "DMSDP_RemoteCtrl",
                sessionListener);
        DmsdpLog.logDebug("RemoteCTRLChannel", "RemoteCTRLChannel init, createSessionServer result:" + regResult);
    }

    /**
     * Double-checked locking on a volatile field, so the session server is registered at most once
     * per process.
     */
    public static RemoteCtrlChannel getInstance() {
        if (instance == null) {
            synchronized (RemoteCtrlChannel.class) {
                if (instance == null) {
                    instance = new RemoteCtrlChannel();
                }
            }
        }
        return instance;
    }

    private ISessionListener sessionListener = new ISessionListener() {
        @Override
        public int onSessionOpened(Session session) {
            DmsdpLog.logInfo("RemoteCTRLChannel", "onSessionOpened");

            RemoteCtrlChannel.this.session = session;

            String peerDeviceId = RemoteCtrlChannel.this.session.getPeerDeviceId();
            DmsdpLog.logDebug("RemoteCTRLChannel", "peerDeviceId:" + DmsdpUtils.maskSensitive(peerDeviceId));

            // Each opened session replaces the device, so the peer of the most recently opened
            // session becomes the current device for routing and writes.
            RemoteCtrlChannel.this.device = new InnerDMSDPDevice(peerDeviceId, 11);
            RemoteCtrlChannel.this.device.businessId = 8;
            RemoteDeviceHolder.getInstance().currentDevice = RemoteCtrlChannel.this.device;
            reporter.registerChannel(RemoteCtrlChannel.this.device, instance);
            ChannelManagerProxy.sendChannelOpenedEvent(RemoteCtrlChannel.this.device, getType(), 2);
            ChannelManagerProxy.sendChannelReadyEvent(RemoteCtrlChannel.this.device, getType(), 2);

            return 0;
        }

        @Override
        public void onSessionClosed(Session session) {
            DmsdpLog.logInfo("RemoteCTRLChannel", "onSessionClosed");
            // Only the current session is cleared, so a late close of an older session leaves a
            // newer one usable; the reporter is still notified with type 36 either way.
            if (RemoteCtrlChannel.this.session == session) {
                RemoteCtrlChannel.this.session = null;
            }
            //发送消息通知reporter 业务session已关闭
            RemoteCtrlChannel.this.reporter.notifyDataReceived(RemoteCtrlChannel.this.device, 36, new byte[1]);
        }

        @Override
        public void onMessageReceived(Session session, byte[] data) {
            // Empty payloads are dropped before the first byte is read by the EA check below.
            if (data == null || data.length == 0) {
                DmsdpLog.logError("RemoteCTRLChannel", "onMessageReceived but data is null or empty");
                return;
            }
            //data首字节最高位为1时，按EA方式处理数据。
            if ((data[0] & ~0x7F) == (byte) 0x80) {
                // The mask keeps only bit 7: a first byte of 0x85 sign-extends to 0xFFFFFF85,
                // masks to -128 and equals (byte) 0x80, while 0x05 masks to 0.
                DmsdpLog.logDebug("RemoteCTRLChannel", "is EA data");
                messageRouter.receiveDeviceData(3, RemoteCtrlChannel.this.device.deviceId, -1, data);
                return;
            }

            // Works on a copy so the loop can shrink its own array without touching the caller's
            // buffer.
            byte[] receiverData = new byte[data.length];
            DmsdpUtils.safeArrayCopy(data, 0, receiverData, 0, data.length);

            while (receiverData.length > 0) {
                ByteHolder receiveData = new ByteHolder();
                // unpackData returns the number of bytes one packet used; a positive value trims
                // them and loops, and 0 or any negative ends the loop, dropping leftover bytes
                // because the array is local to this call.
                int offset = PacketUtil.unpackData(receiverData, receiveData);

                if (offset > 0) {
                    receiverData = PacketUtil.removeBytes(receiverData, offset);
                } else if (offset == 0) {
                    break;
                } else if (offset == -1 || offset == -2) {
                    DmsdpLog.logDebug("RemoteCTRLChannel", "can not unPackaged");
                    break;
                } else {
                    DmsdpLog.logDebug("RemoteCTRLChannel", "offset is others");
                    break;
                }
                // receiveData.length is used as the packet's module type by the branch below.
                DmsdpLog.logDebug("RemoteCTRLChannel", "receiveData.type:" + receiveData.length);

                // Type 102 packets go to SessionManagerProxy like EA data; every other type goes
                // to the reporter with that type.
                if (receiveData.length == 102) {
                    messageRouter.receiveDeviceData(3, RemoteCtrlChannel.this.device.deviceId,
                            -1, receiveData.getBytes());
                } else {
                    RemoteCtrlChannel.this.reporter.notifyDataReceived(RemoteCtrlChannel.this.device,
                            receiveData.length, receiveData.getBytes());
                }
            }
        }

        @Override
        public boolean onDataAvailable(Session session, int dataLen) {
            DmsdpLog.logInfo("RemoteCTRLChannel", "onDataAvailable");
            return false;
        }

        @Override
        public void onBytesReceived(Session session, byte[] data) {
            DmsdpLog.logInfo("RemoteCTRLChannel", "onBytesReceived");
        }
    };

    @Override
    public int getType() {
        // Reported as the channel type in the opened and ready events.
        return 15;
    }

    @Override
    public int connect(InnerDMSDPDevice deviceInfo) {
        DmsdpLog.logDebug("RemoteCTRLChannel", "connectDevice");
        return 0;
    }

    @Override
    public int disconnect(InnerDMSDPDevice deviceInfo) {
        return 0;
    }

    /**
     * Type 1 is sent raw; types 34 and 32 get a 4-byte header from intToBytes(1) or intToBytes(2)
     * and go through sendBytes, so 10 bytes of data become 14; any other type is wrapped by
     * PacketUtil.packData.
     */
    @Override
    public int write(InnerDMSDPDevice deviceInfo, int type, byte[] data) {
        if (data != null) {
            DmsdpLog.logDebug("RemoteCTRLChannel", "sendData, module:" + type);
            // onSessionClosed may clear the session meanwhile, so it is read once.
            Session current = session;
            if (current == null) {
                DmsdpLog.logError("RemoteCTRLChannel", "sendData but session is null");
                return -1;
            }
            int sendResult;
            if (type == 1) {
                sendResult = current.sendMessage(data);
            } else if (type == 34) {
                byte[] typeHead = DmsdpUtils.intToBytes(1);
                byte[] sendData = new byte[data.length + 4];
                DmsdpUtils.safeArrayCopy(typeHead, 0, sendData, 0, 4);
                DmsdpUtils.safeArrayCopy(data, 0, sendData, 4, data.length);
                sendResult = current.sendBytes(sendData);
            } else if (type == 32) {
                byte[] typeHead = DmsdpUtils.intToBytes(2);
                byte[] sendData = new byte[data.length + 4];
                DmsdpUtils.safeArrayCopy(typeHead, 0, sendData, 0, 4);
                DmsdpUtils.safeArrayCopy(data, 0, sendData, 4, data.length);
                sendResult = current.sendBytes(sendData);
            } else {
                byte[] packData = PacketUtil.packData(type, data);
                sendResult = current.sendMessage(packData);
            }
            DmsdpLog.logDebug("RemoteCTRLChannel", "send data result:" + sendResult);
            return sendResult;
        } else {
            DmsdpLog.logError("RemoteCTRLChannel", "sendData but data is null");
            return -1;
        }
    }

    @Override
    public int updateParams(InnerDMSDPDevice deviceInfo, Map properties) {
        return -7;
    }

    @Override
    public String getHostIp() {
        return null;
    }
}
