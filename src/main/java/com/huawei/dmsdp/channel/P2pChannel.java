/*
 * Implements a Wi-Fi P2P channel as a singleton: a connect request hands the projection device to
 * P2pUtil and AirSharingUtil, and P2pChannelListener callbacks then drive a socket handshake on a
 * dedicated handler thread. onConnected records the group owner address as the device's localIp,
 * and onError posts message 1 carrying a port. ChannelHandler then opens a socket bound to the
 * local P2P address and protected from VPN, stores it, and posts message 2. Message 2 starts a
 * ReceiveThread, marks the channel connected and begins authentication, whose success sends the
 * channel-opened event. write sends packed frames over the stored socket, ReceiveThread unpacks
 * incoming frames for channelManager, and disconnect closes the sockets and unwinds the pending or
 * established link. The flag fields are shared by caller threads, the handler thread and listener
 * callbacks.
 */
package com.huawei.dmsdp.channel;

import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ConnectionInfo2;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.DeviceExtra;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.controller.DmsdpDeviceController;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.projection.ProjectionDeviceHolder;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.wifi.P2pConnectionListener;
import com.huawei.dmsdp.util.wifi.P2pUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DMSDP project WIFI channel.
 */
public final class P2pChannel implements Channel {
    /**
     * Created lazily by getInstance and passed to registerChannel and unregisterChannel, so the
     * channel manager always sees this one object.
     */
    static P2pChannel instance;

    /**
     * Set by onConnected and cleared by onConnectTimeout and onDisconnected; disconnect reads it
     * to decide whether a pending connect must be reported as failed.
     */
    boolean p2pConnected;

    /**
     * Last connection completed by setupSocket; disconnect closes its socket, which also ends the
     * ReceiveThread blocked on it, and then drops the reference.
     */
    ConnectionInfo2 connectionInfo = null;

    /**
     * Keyed by the socket's remote host address in setupSocket, while write looks up
     * device.localIp, which onConnected sets to the group owner address; a write only finds a
     * socket when the two addresses match.
     */
    ConcurrentHashMap<String, Socket> socketMap = new ConcurrentHashMap<>(1);

    /**
     * Becomes true only in onConnected. Disconnect, timeout, onDisconnected and resetConnecting
     * clear it. While a device is pending and this is false, connect refuses even the same device
     * with -13.
     */
    boolean connecting;

    /**
     * Device of the attempt in progress. While it is set, connect rejects any other device id. It
     * is cleared on failure, on successful authentication and on disconnect.
     */
    InnerDMSDPDevice connectingDevice;

    private P2pUtil p2pUtil;

    /**
     * Set when message 2 starts the receive thread and cleared by onDisconnected; connect returns
     * -8 and getHostIp returns an address only while it is true.
     */
    boolean connected;

    /**
     * businessId captured by connect; every listener callback writes it back into the device it
     * receives.
     */
    int deviceState;

    /**
     * Runs on its own HandlerThread so that socket retries, with their sleeps and 3000 ms connect
     * timeouts, never block the caller of connect.
     */
    ChannelHandler handler;

    P2pChannelListener listener;

    ChannelManagerProxy channelManager;

    private P2pChannel(ChannelManagerProxy channelManager) {
        DmsdpLog.logDebug("P2pChannel", "init P2pChannel");
        this.channelManager = channelManager;
        p2pUtil = P2pUtil.getInstance();
        // Runs once, when the first getInstance call builds the singleton.
        AirSharingUtil.getInstance().initAirSharing();
        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        HandlerThread handlerThread = new HandlerThread(ChannelHandler.class.getSimpleName());
        handlerThread.start();
        handler = new ChannelHandler(handlerThread.getLooper());
        listener = new P2pChannelListener();
        connectingDevice = null;
        deviceState = 0;
    }

    /**
     * Return instance of p2p channel
     *
     * @return P2pChannel instance
     */
    public static synchronized P2pChannel getInstance(ChannelManagerProxy channelManager) {
        // Once the instance exists, channelManager arguments from later calls are ignored.
        if (instance == null) {
            instance = new P2pChannel(channelManager);
        }
        return instance;
    }

    /**
     * Sends the third-party opened and ready events for this channel type, then publishes a
     * "display" service of type 8 both as an event and to ProfileManager.
     */
    private void notifyDisplayConnected(InnerDMSDPDevice device) {
        // reg device display, device connected
        ChannelManagerProxy.getInstance().sendThirdPartyChannelOpenedEvent(device, getType());
        ChannelManagerProxy.getInstance().sendChannelReadyEvent(device, getType());
        ServiceInfo service = new ServiceInfo(device.deviceId, device.deviceName,
                "display", 8);
        ChannelManagerProxy.sendThirdPartyServiceUpdateEvent(device, service);
        ProfileManager.getInstance().putDeviceService(service);
    }

    /**
     * Handle device connect fail.
     */
    final void handleConnectFail(InnerDMSDPDevice device) {
        // Reports the failure with code -1 for this channel's type; callers clear connecting state
        // themselves.
        DmsdpLog.logDebug("P2pChannel", "handleDeviceConnectedFail");
        ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -1, 2);
    }

    /**
     * Connect the specified remote device.
     *
     * @param device Target device.
     * @return result
     */
    @Override
    public int connect(InnerDMSDPDevice device) {
        DmsdpLog.logDebug("P2pChannel", "P2pChannel connectDevice");
        if (device == null) {
            return -1;
        }
        // -8 means a socket link already exists; nothing is registered or changed.
        if (connected) {
            DmsdpLog.logDebug("P2pChannel", "device is connected");
            return -8;
        }
        // Only one device may be pending: a different device id gets -13 while connectingDevice is
        // set.
        if (connectingDevice != null && !connectingDevice.deviceId.equals(device.deviceId)) {
            DmsdpLog.logDebug("P2pChannel", "other device is already connecting");
            return -13;
        }
        // Same device, pending but not yet through onConnected: rejected with -13. For example,
        // connect(A) twice before onConnected returns 0 then -13, while a call after onConnected
        // sets connecting true passes again.
        if (connectingDevice != null && !connecting) {
            DmsdpLog.logDebug("P2pChannel", "the device is already connecting");
            return -13;
        }

        deviceState = device.businessId;
        connectingDevice = device;

        // Registered before any attempt so listener and handler events for this device reach the
        // channel manager; the early returns below leave the registration in place.
        channelManager.registerChannel(device, instance);

        boolean isHuaweiTv = false;

        // The flag counts only when property 5019 holds a Boolean; any other value leaves it
        // false.
        if (device.getProperty(5019) != null) {
            Object isHuaweiTVValue = device.getProperty(5019);
            if (isHuaweiTVValue instanceof Boolean) {
                isHuaweiTv = (boolean) isHuaweiTVValue;
            }
        }

        boolean isConnected = AirSharingUtil.getInstance().isConnected();

        DmsdpLog.logDebug("P2pChannel", "connect device isHuaweiTv = " + isHuaweiTv
                + ", isConnect = " + isConnected);

        // If AirSharing already reports a connection, the display service is announced, unless the
        // flag is true, and -8 is returned with no pending device left behind.
        if (isConnected) {
            // device is connected, notify other profiles know, device is connected
            if (!isHuaweiTv) {
                notifyDisplayConnected(device);
            }

            connectingDevice = null;

            return -8;
        }

        // listener is a P2pChannelListener, which implements P2pConnectionListener, so this block
        // runs whenever listener is non-null.
        if (listener instanceof P2pConnectionListener) {
            P2pUtil util = p2pUtil;
            P2pConnectionListener connectionListener = (P2pConnectionListener) listener;
            DmsdpLog.logDebug("P2pUtil", "connectDevice");
            int result;
            if (device != null && connectionListener != null) {
                // Stored on P2pUtil so its connection callbacks come back to this channel's
                // listener.
                util.connectListener = connectionListener;
                DeviceExtra wrapper = device.deviceExtra;
                // The device's extra must be a ProjectionDeviceHolder, because its inner device is
                // what AirSharing connects to; anything else fails with -1.
                if (!(wrapper instanceof ProjectionDeviceHolder)) {
                    DmsdpLog.logError("P2pUtil", "connectDevice wapper type is not ProjectionDeviceWapperProxy");
                    result = -1;
                } else {
                    util.globalProjectionDevice = ((ProjectionDeviceHolder) wrapper).device;
                    // The projection scene becomes 2 when the projection device's g equals 2, and
                    // 1 otherwise.
                    if (util.globalProjectionDevice.g == 2) {
                        DmsdpLog.logDebug("P2pUtil", "setProjectionScene TYPE_MSDP");
                        util.globalProjectionDevice.projectionScene = 2;
                    } else {
                        util.globalProjectionDevice.projectionScene = 1;
                    }
                    // If the AirSharing player client is not ready in time, the attempt fails with
                    // -1 without contacting the device.
                    if (AirSharingUtil.getInstance().waitForPlayerClientInit()) {
                        // Message 998 is queued on P2pUtil's connectHandler with a 30000 ms delay
                        // before any connect call is made.
                        util.connectHandler.sendEmptyMessageDelayed(998, 30000L);
                        AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
                        DmsdpLog.logInfo("AirSharingUtil", "isDisplayConnected...");
                        boolean isDisplayConnected;
                        // A missing playerClient is treated as not connected and marks AirSharing
                        // as uninitialised, the same rule checkDisconnectState applies.
                        if (airSharingUtil.playerClient == null) {
                            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null");
                            airSharingUtil.initialized = false;
                            isDisplayConnected = false;
                        } else {
                            isDisplayConnected = airSharingUtil.playerClient.isConnected();
                        }
                        // With a display already connected, the existing one is disconnected and
                        // message 999 is queued after 2000 ms; result is 0 even though
                        // connectDevice is not called here.
                        if (isDisplayConnected) {
                            DmsdpLog.logInfo("P2pUtil", "device has connected, disconnect first.");
                            AirSharingUtil.getInstance().disconnectDevice();
                            util.connectHandler.sendEmptyMessageDelayed(999, 2000L);
                            result = 0;
                        } else if (!AirSharingUtil.getInstance().connectDevice(util.globalProjectionDevice)) {
                            DmsdpLog.logError("P2pUtil", "execute connectDevice fail");
                            result = -1;
                        } else {
                            result = 0;
                        }
                    } else {
                        DmsdpLog.logError("P2pUtil", "AirSharing init failed because of timeout.");
                        result = -1;
                    }
                }
            } else {
                DmsdpLog.logError("P2pUtil", "device or p2pUtilChannelListener is null");
                result = -1;
            }
            // Clearing the pending device on failure lets a later connect for any device get past
            // the -13 checks; the channel stays registered.
            if (result == -1) {
                connectingDevice = null;

                return -1;
            }
        }

        // 0 only means the attempt was started; the outcome arrives later through
        // P2pChannelListener callbacks.
        return 0;
    }

    /**
     * Disconnect the specified remote device.
     *
     * @param device Target device.
     * @return result
     */
    @Override
    public int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logDebug("P2pChannel", "P2pChannel disconnectDevice");
        if (device == null) {
            return -1;
        }

        // Cleared first, so the connect checks treat any pending device as not yet past
        // onConnected.
        connecting = false;

        // Closing the socket makes the ReceiveThread's blocking read throw, which ends that
        // thread.
        if (connectionInfo != null) {
            Socket localSocket = connectionInfo.socket;
            if (localSocket != null) {
                try {
                    localSocket.close();
                } catch (IOException e) {
                    DmsdpLog.logError("P2pChannel", "close socket exception: " + e.getLocalizedMessage());
                }
            }

            connectionInfo = null;
        }

        // Every socket that setupSocket stored is closed, and the map is emptied so write cannot
        // reuse a closed socket.
        if (!socketMap.isEmpty()) {
            Collection<Socket> socketList = socketMap.values();
            for (Socket socket : socketList) {
                try {
                    socket.close();
                } catch (IOException e) {
                    DmsdpLog.logError("P2pChannel", "close socket list exception: " + e.getLocalizedMessage());
                }
            }

            socketMap.clear();
        }

        // Authentication is cancelled before branching, so neither the pending nor the established
        // path can later complete it.
        NormalAuthManager2.getInstance().cancelAuth();

        // connectingDevice is not null and device is connecting
        if (connectingDevice != null && connectingDevice.deviceId.equals(device.deviceId)) {
            // Disconnecting a pending attempt: failure is reported only if P2P never came up, and
            // the pending device is kept when it did. P2pUtil.disconnectDevice is always called,
            // and the channel is left registered.
            if (!p2pConnected) {
                // p2p is not connected now, callback to profile connect failed
                handleConnectFail(device);
                connectingDevice = null;
            }
            P2pUtil.disconnectDevice(device);

            return 0;
        }

        // Unregistered before the state check, so the -9 return also leaves the channel
        // unregistered.
        channelManager.unregisterChannel(device, instance);
        // -9 when AirSharing is neither connected nor connecting, so there is nothing to tear
        // down.
        if (checkDisconnectState() == -9) {
            connectingDevice = null;

            return -9;
        }

        // disconnect p2p wifi or display
        int result = -1;

        if (listener == null) {
            result = P2pUtil.disconnectDevice(device);
        } else {
            P2pUtil util = p2pUtil;
            DmsdpLog.logDebug("P2pUtil", "P2pUtil disconnectDevice p2pUtilChannelListener");
            // result turns to 0 only when AirSharing's disconnectDevice succeeds; an extra that is
            // not a ProjectionDeviceHolder leaves it at -1.
            if (device != null && listener != null) {
                DeviceExtra wrapper = device.deviceExtra;
                if (!(wrapper instanceof ProjectionDeviceHolder)) {
                    DmsdpLog.logError("P2pUtil", "disconnectDevice type is not ProjectionDeviceWapperProxy");
                } else {
                    util.globalProjectionDevice = ((ProjectionDeviceHolder) wrapper).device;
                    util.connectListener = listener;
                    if (!AirSharingUtil.getInstance().disconnectDevice()) {
                        DmsdpLog.logError("P2pUtil", "execute disconnectDevice fail");
                    } else {
                        result = 0;
                    }
                }
            }
        }
        // Every path that reaches here ends with no pending device.
        connectingDevice = null;

        return result;
    }

    /**
     * Returns 0 while AirSharing is connected or a display connection is in progress, and -9
     * otherwise. A missing playerClient counts as not connecting and marks initialized false.
     */
    private int checkDisconnectState() {
        // check disconnect state
        boolean isConnected = AirSharingUtil.getInstance().isConnected();
        AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
        DmsdpLog.logInfo("AirSharingUtil", "isDisplayConnecting...");
        boolean isDisplayConnecting;
        if (airSharingUtil.playerClient == null) {
            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null");
            airSharingUtil.initialized = false;
            isDisplayConnecting = false;
        } else {
            isDisplayConnecting = airSharingUtil.playerClient.isDisplayConnecting();
        }

        DmsdpLog.logDebug("P2pChannel", "checkDisconnectState isConnected: " + isConnected
                + ", isDisplayConnecting: " + isDisplayConnecting);

        int result = 0;
        // Example: isConnected false and isDisplayConnecting true gives 0; both false gives -9.
        if (!isConnected && !isDisplayConnecting) {
            result = -9;
        }

        return result;
    }

    /**
     * ReceiveThread class.
     */
    final class ReceiveThread extends Thread {
        private InnerDMSDPDevice connectedDevice;

        private Socket socket;

        /**
         * Bytes carried across reads until a whole packet is available; set to null when unpacking
         * fails, which drops the partial data.
         */
        private byte[] pendingBytes;

        /**
         * 1024 bytes per read. A packed frame from write can exceed this, because the payload
         * alone may be 1024 bytes, so frames can span reads and are rejoined in pendingBytes.
         */
        private byte[] readBuffer;

        ReceiveThread(InnerDMSDPDevice device, Socket socket) {
            super.setName("DMSDPReceiveThread");
            readBuffer = new byte[1024];
            this.socket = socket;
            connectedDevice = device;
        }

        @Override
        public void run() {
            DmsdpLog.logDebug("P2pChannel", "ReceiveThread start running");
            try {
                InputStream socketInputStream;
                while (true) {
                    socketInputStream = socket.getInputStream();
                    if (socketInputStream == null) {
                        return;
                    }

                    // Blocks until data arrives; once the socket is closed, the IOException ends
                    // the thread through the outer catch.
                    int read = socketInputStream.read(readBuffer);
                    if (read == -1) {
                        DmsdpLog.logDebug("P2pChannel", "reached the end of inputStream ");
                        return;
                    }

                    DmsdpLog.logDebug("P2pChannel", "read length " + read);
                    // Restores an empty array after an unpack error nulled it, so appendBytes
                    // always receives an array.
                    if (pendingBytes == null || pendingBytes.length == 0) {
                        pendingBytes = new byte[0];
                    }

                    // Only the first read bytes of readBuffer are appended, so stale bytes from
                    // earlier reads are never reused.
                    pendingBytes = PacketUtil.appendBytes(pendingBytes, readBuffer, read);
                    // unpackData results: a positive value is passed to removeBytes, 0 waits for more
                    // bytes, and -1 or -2 drop everything buffered. Example: reads of 600 and 500
                    // bytes leave 1100 pending; if unpackData returns 700, removeBytes is given 700 and
                    // the loop tries the rest.
                    while (pendingBytes.length > 0) {
                        ByteHolder dataPacketHolder = new ByteHolder();
                        int startCode = PacketUtil.unpackData(pendingBytes, dataPacketHolder);
                        if (startCode > 0) {
                            pendingBytes = PacketUtil.removeBytes(pendingBytes, startCode);
                        } else {
                            if (startCode == 0) {
                                break;
                            } else if (startCode == -1
                                    || startCode == -2) {
                                DmsdpLog.logDebug("P2pChannel", "can not unPackaged");
                                pendingBytes = null;
                                break;
                            } else {
                                DmsdpLog.logError("P2pChannel", "unknown offset");
                            }
                        }

                        // Reached after a packet is consumed with a positive result; the holder's
                        // length and bytes go to the channel manager for the device the socket
                        // belongs to.
                        channelManager.notifyDataReceived(connectedDevice,
                                dataPacketHolder.length, dataPacketHolder.getBytes());
                    }
                }
            } catch (IOException e) {
                DmsdpLog.logError("P2pChannel", "ReceiveThread Exception: IOException");
            }
        }
    }

    /**
     * Send data to the specified remote device.
     *
     * @param device   Target device.
     * @param dataType Type of data to send.
     * @param data     Data to send.
     * @return result
     */
    @Override
    public int write(InnerDMSDPDevice device, int dataType, byte[] data) {
        // The payload must be 1 to 1024 bytes; packData then adds framing, so the bytes on the
        // wire are longer.
        if (data == null || data.length == 0 || data.length > 1024) {
            DmsdpLog.logError("P2pChannel", "data is invalid. length:"
                    + (data == null ? -1 : data.length));
            return -1;
        }

        byte[] pkgData = PacketUtil.packData(dataType, data);
        try {
            // The socket is looked up by the device's localIp, which must match the remote address
            // used as the key in setupSocket.
            Socket socket = socketMap.get(device.localIp);
            if (socket == null) {
                DmsdpLog.logDebug("P2pChannel", "mSocketIpLists does not containt localIp: "
                        + DmsdpUtils.maskSensitive(device.localIp));
                return -1;
            }

            OutputStream socketOutputStream = socket.getOutputStream();
            // Written and flushed on the caller's thread; on an IOException -1 is returned and the
            // socket stays in socketMap.
            socketOutputStream.write(pkgData);
            socketOutputStream.flush();

            DmsdpLog.logDebug("P2pChannel", "send data successfully. data length:" + pkgData.length);
        } catch (IOException e) {
            DmsdpLog.logError("P2pChannel", "socket write or flush error: " + e.getLocalizedMessage());
            return -1;
        }

        return 0;
    }

    /**
     * Connection device between the local device and the remote device.
     *
     * @return IP address
     */
    @Override
    public String getHostIp() {
        // Returns null until message 2 sets connected; afterwards it returns this side's P2P
        // address, not the remote one.
        if (!connected) {
            DmsdpLog.logDebug("P2pChannel", "the channel is not connected");
            return null;
        }

        return P2pUtil.getLocalP2pIpAddress();
    }

    /**
     * Connecting with parameters is not supported by this channel.
     *
     * @param device Target device.
     * @param params connect parameters
     * @return result
     */
    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        // Parameter updates are not supported; -7 is returned without touching any state.
        return -7;
    }

    /**
     * To obtain channel type.
     *
     * @return channel type
     */
    @Override
    public int getType() {
        // The same value 7 is passed directly to the auth callbacks in handleMessage.
        return 7;
    }

    /**
     * ChannelHandler.
     */
    class ChannelHandler extends Handler {
        ChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("P2pChannel", "handleMessage: " + msg.what);
            Object object = msg.obj;

            switch (msg.what) {
                // Posted by onError with the device, its localIp and a port; the socket is opened
                // on this handler thread.
                case 1:
                    if (object instanceof ConnectionInfo2) {
                        ConnectionInfo2 connectionInfo = (ConnectionInfo2) object;
                        connectSocket(connectionInfo);
                    }
                    break;
                // Posted by setupSocket after the socket is stored; it starts receiving and then
                // authenticates.
                case 2:
                    if (object instanceof ConnectionInfo2) {
                        ConnectionInfo2 connectionInfo = (ConnectionInfo2) object;
                        InnerDMSDPDevice device = connectionInfo.device;
                        Socket socket = connectionInfo.socket;
                        if (device != null && socket != null) {
                            DmsdpLog.logDebug("P2pChannel", "connectSocket done");

                            // The receive thread starts and the channel is registered before
                            // authentication begins, so data arriving during authentication
                            // already reaches notifyDataReceived.
                            ReceiveThread receiveThread = new ReceiveThread(device, socket);
                            receiveThread.start();
                            connected = true;
                            channelManager.registerChannel(device, instance);
                            // On success, the pending device is cleared and the channel-opened
                            // event is sent for type 7. On an exception, the channel manager is
                            // asked to disconnect the device on type 7.
                            NormalAuthManager2.getInstance().addAuthDevice(device,
                                    new NormalAuthManager2.AuthCallback() {
                                        @Override
                                        public void onAuthSuccess(InnerDMSDPDevice device) {
                                            connectingDevice = null;
                                            ChannelManagerProxy.sendChannelOpenedEvent(device,
                                                    7,
                                                    2);
                                        }

                                        @Override
                                        public void onAuthException(InnerDMSDPDevice device) {
                                            channelManager.disconnectDevice(7, device);
                                        }
                                    }, false);

                        } else {
                            DmsdpLog.logError("P2pChannel",
                                    "handleConnectSocketDone device or socket is null");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private void connectSocket(ConnectionInfo2 connectionInfo) {
            DmsdpLog.logDebug("P2pChannel", "connectSocket connectionInfo:"
                    + connectionInfo.toString());
            // Retry trace: the first createSocket call fails, then count goes from 1 to 11 with a
            // 100 ms sleep and a retry each time, giving 12 attempts. A 12th failure makes count
            // 12, which exceeds 11 and resets the attempt.
            int count = 0;
            String ipAddress = connectionInfo.hostIp;
            int port = connectionInfo.port;
            Socket socketInstance = createSocket(ipAddress, port);
            while (socketInstance == null) {
                count++;
                if (count > 11) {
                    DmsdpLog.logError("P2pChannel", "Retry Num is: 10");
                    resetConnecting();
                    return;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    DmsdpLog.logError("P2pChannel", "InterruptedException: " + e.getLocalizedMessage());
                }

                socketInstance = createSocket(ipAddress, port);
            }


            // createSocket returns either a connected socket or null, so the else branch covers a
            // socket that is no longer connected.
            if (socketInstance.isConnected()) {
                setupSocket(socketInstance, connectionInfo);
            } else {
                try {
                    socketInstance.close();
                } catch (IOException e) {
                    DmsdpLog.logError("P2pChannel", "newSocket close exception:" + e.getLocalizedMessage());
                }

                resetConnecting();
                DmsdpLog.logError("P2pChannel", "try socket connect failed.");
            }
        }

        /**
         * Keep-alive is set before the socket is stored. A SocketException closes the socket and
         * resets the pending attempt instead of posting message 2.
         */
        private boolean setupSocket(Socket socket, ConnectionInfo2 connectionInfo) {
            boolean result = true;
            try {
                socket.setKeepAlive(true);
                connectionInfo.socket = socket;
                // The key is the remote host address, the address write later matches against
                // device.localIp.
                socketMap.put(socket.getInetAddress().getHostAddress(), socket);
                P2pChannel.this.connectionInfo = connectionInfo;
                // Posted to this same handler, so message 2 runs after the current message
                // finishes.
                sendMessage(obtainMessage(2, connectionInfo));
            } catch (SocketException e) {
                result = false;
                try {
                    socket.close();
                } catch (IOException closeException) {
                    DmsdpLog.logError("P2pChannel", "socket close IOException: " + closeException.getLocalizedMessage());
                }

                DmsdpLog.logError("P2pChannel", "setKeepAlive fail: " + e.getLocalizedMessage());
                resetConnecting();
            }

            return result;
        }

        /**
         * Returns null when there is no local P2P address or any step fails. Binding to that
         * address with port 0, which picks any free port, makes the connection leave through the
         * P2P interface.
         */
        private static Socket createSocket(String ipAddress, int port) {
            DmsdpLog.logDebug("P2pChannel", "handleTryConnectSocket...");
            boolean state = false;

            Socket newSocket = null;
            String localIpAddress = P2pUtil.getLocalP2pIpAddress();

            if (localIpAddress != null && !localIpAddress.isEmpty()) {
                newSocket = new Socket();
                try {
                    newSocket.bind(new InetSocketAddress(localIpAddress, 0));

                    // Socket.getFileDescriptor$ is called reflectively to obtain the descriptor
                    // that protectFromVpn needs.
                    Object descriptorObject = Class.forName("java.net.Socket")
                            .getMethod("getFileDescriptor$").invoke(newSocket);
                    FileDescriptor fileDescriptor = descriptorObject instanceof FileDescriptor
                            ? (FileDescriptor) descriptorObject : null;
                    if (fileDescriptor == null) {
                        DmsdpLog.logError("P2pChannel", "file descriptor is null.");
                        throw new IllegalAccessException();
                    }

                    String className = ("android.net.NetworkUtils");
                    // On SDK levels above 30, protectFromVpn is looked up in
                    // com.android.internal.net.NetworkUtilsInternal instead of
                    // android.net.NetworkUtils.
                    if (Build.VERSION.SDK_INT > 30) {
                        className = "com.android.internal.net.NetworkUtilsInternal";
                    }
                    DmsdpLog.logInfo("P2pChannel", "SDK_INT is " + Build.VERSION.SDK_INT);
                    // protectFromVpn keeps the socket out of VPN routing. A false result is turned
                    // into IllegalAccessException so it reaches the same close-and-null cleanup as
                    // the other failures.
                    boolean protectState = (Boolean) Class.forName(className)
                            .getMethod("protectFromVpn", FileDescriptor.class)
                            .invoke(null, fileDescriptor);
                    if (!protectState) {
                        DmsdpLog.logError("P2pChannel", "invoke protectFromVpn failed.");
                        throw new IllegalAccessException();
                    }

                    // Waits at most 3000 ms for the connection, so one failed attempt in the retry
                    // loop can take that long.
                    newSocket.connect(new InetSocketAddress(ipAddress, port), 3000);

                    state = true;
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                        | InvocationTargetException | IOException e) {
                    DmsdpLog.logError("P2pChannel", "Exception:" + e.getLocalizedMessage());
                }

                // Any failure closes the half-built socket and returns null, which the caller
                // treats as a reason to retry.
                if (!state) {
                    try {
                        newSocket.close();
                    } catch (IOException e) {
                        DmsdpLog.logError("P2pChannel", "close socket exception:" + e.getLocalizedMessage());
                    }

                    newSocket = null;
                }
            }

            return newSocket;
        }

        /**
         * Only acts while a device is pending. disconnect then takes its pending-device path: it
         * reports failure if P2P never came up and calls P2pUtil.disconnectDevice.
         */
        private void resetConnecting() {
            if (connectingDevice != null && listener != null) {
                channelManager.unregisterChannel(connectingDevice, instance);
                disconnect(connectingDevice);
                connecting = false;
            }
        }
    }

    /**
     * Receives P2pUtil's connection callbacks, which connect registers, and updates the channel's
     * shared flags in response.
     */
    final class P2pChannelListener implements P2pConnectionListener {
        @Override
        public void onConnected(WifiP2pInfo info, InnerDMSDPDevice device) {
            DmsdpLog.logDebug("P2pChannelListener", "onDeviceConnected");
            // Set before the flag check, so the early return below still leaves P2P marked as
            // connected.
            p2pConnected = true;
            device.businessId = deviceState;
            // When the property is present and false, the device is left to the AirSharing display
            // path: no localIp is recorded and no socket is attempted.
            if (device.getProperty(5019) != null) {
                boolean isHuaweiTv = (boolean) device.getProperty(5019);
                if (!isHuaweiTv) {
                    DmsdpLog.logDebug("P2pChannelListener", "handle other TV");
                    return;
                }
            }

            // The group owner address becomes the device's localIp, which onError uses as the
            // socket host and write uses as the socketMap key.
            String p2pIpAddress = info.groupOwnerAddress.getHostAddress();
            device.localIp = p2pIpAddress;

            if (connectingDevice != null && connectingDevice.deviceId.equals(device.deviceId)) {
                connectingDevice.localIp = p2pIpAddress;
            }

            // Lets connect accept the same device again and marks the attempt as past the P2P
            // stage.
            connecting = true;

            DmsdpDeviceController.getInstance().stopDiscoverForDevice(device);
        }

        @Override
        public void onConnectTimeout(InnerDMSDPDevice device) {
            DmsdpLog.logDebug("P2pChannelListener", "onDeviceConnectedFail");
            // Timeout: an established P2P link is torn down first, then failure is reported and
            // all pending state is cleared.
            if (p2pConnected) {
                P2pUtil.disconnectDevice(device);
                p2pConnected = false;
            }
            device.businessId = deviceState;

            handleConnectFail(device);

            connecting = false;
            connectingDevice = null;

            // stop discover p2p device
            DmsdpDeviceController.getInstance().stopDiscoverForDevice(device);
        }

        @Override
        public void onDisconnected(InnerDMSDPDevice device) {
            DmsdpLog.logDebug("P2pChannelListener", "onDeviceDisconnected");
            device.businessId = deviceState;
            connecting = false;
            connected = false;
            // A drop during a pending attempt after P2P came up counts as a failed connect and
            // returns early. Otherwise authentication is stopped and the closed and
            // active-disconnect events are sent.
            if (connectingDevice != null
                    && connectingDevice.deviceId.equals(device.deviceId)
                    && p2pConnected) {
                // callback close cause connecting device is p2p
                handleConnectFail(device);
                connectingDevice = null;
                p2pConnected = false;
                return;
            }

            connectingDevice = null;
            p2pConnected = false;
            NormalAuthManager2.getInstance().stopAuth(device.deviceId);

            ChannelManagerProxy.getInstance().sendChannelClosedEvent(device, getType(), 2);
            ChannelManagerProxy.getInstance().sendActiveDisconnectEvent(device, getType());
        }

        @Override
        public void onError(int port) {
            DmsdpLog.logDebug("P2pChannelListener", "onDevicePortUpdate port");
            // Ignored when no attempt is pending, because the ConnectionInfo2 below needs the
            // pending device and its localIp.
            if (connectingDevice == null) {
                DmsdpLog.logDebug("P2pChannelListener", "mConnectingDevice is null");
                return;
            }

            // Message 1 makes ChannelHandler open the socket to the pending device's localIp and
            // this port.
            Message message = handler.obtainMessage(
                    1, new ConnectionInfo2(connectingDevice, connectingDevice.localIp, port));
            handler.sendMessage(message);
        }

        @Override
        public void onLinkSpeedLow(String peerDeviceId) {
            DmsdpLog.logDebug("P2pChannelListener", "onNetworkWeakEvent");
            // A null peer id is dropped before DeviceManager is touched.
            if (peerDeviceId == null) {
                DmsdpLog.logDebug("P2pChannelListener", "deviceId is null");
                return;
            }

            // send message to notify remote device for network weak message
            DeviceManager manager = DeviceManager.getInstance();
            DmsdpLog.logDebug("DMSDP_DM", "sendNetworkWeakMsg");
            if (peerDeviceId == null) {
                DmsdpLog.logError("DMSDP_DM", "sendNetworkWeakMsg device is null");
                return;
            }
            // A one-byte payload {0} is sent to the peer through the session manager with
            // arguments 1 and 20.
            byte[] data = {0};
            manager.sessionManager.sendDeviceData(1, peerDeviceId, 20, data);
        }
    }
}
