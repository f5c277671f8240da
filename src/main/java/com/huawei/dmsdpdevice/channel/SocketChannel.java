/*
 * Carries framed byte data over TCP for channel type 1. The server side, whose device id equals
 * the local id, listens on a port; the client side connects to the peer's address. Connection work
 * is serialized on a HandlerThread through four message codes, while the blocking accept loop runs
 * on TaskExecutor and posts each accepted socket back to that handler. Each live socket is stored
 * in socketsByIp under the peer's IP and gets its own ReceiveThread, which reassembles packets and
 * hands their payloads to ChannelManagerAgent.notifyDataReceived. write looks the socket up under
 * dev.localIp, which holds the peer's address on both sides.
 */
package com.huawei.dmsdpdevice.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ConnectionInfo2;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketChannel implements Channel {
    private ChannelManagerAgent channelManager;
    /**
     * Client-side connection from the latest successful connect; it is set on the handler thread
     * and cleared by a client-side disconnect.
     */
    private ConnectionInfo2 connection;
    /**
     * Listening socket set by startServer. It is cleared on server-side disconnect or when the
     * accept loop fails.
     */
    private ServerSocket serverSocket;
    /**
     * Maps a peer IP to its socket. It is filled on accept and on connect, and each ReceiveThread
     * removes its socket when the stream ends. The map is touched by the handler thread, the
     * receive threads and callers of write and disconnect.
     */
    private ConcurrentHashMap<String, Socket> socketsByIp;
    private SocketMsgHandler handler;
    private static final String TAG = "AGENT_SocketChannel";
    private static final String HANDLER_TAG = "AGENT_SocketMsgHandler";

    /**
     * Message codes handled by SocketMsgHandler; each message's obj carries an Integer port, a
     * ConnectionInfo2 or an accepted Socket.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_SOCKET_ACCEPTED = 2;
    private static final int MSG_CONNECT_SOCKET = 3;
    private static final int MSG_CONNECT_SOCKET_DONE = 4;

    private SocketChannel(ChannelManagerAgent channelManager) {
        connection = null;
        socketsByIp = new ConcurrentHashMap<String, Socket>(0);
        this.channelManager = channelManager;

        // A dedicated looper thread makes connect requests run one at a time, away from the
        // caller's thread.
        HandlerThread thread = new HandlerThread(SocketMsgHandler.class.getSimpleName());
        thread.start();
        handler = new SocketMsgHandler(thread.getLooper());
    }

    private static volatile SocketChannel instance;

    /**
     * Double-checked locking on the volatile field. Only the first call's channelManager is kept,
     * and later arguments are ignored.
     */
    public static SocketChannel getInstance(ChannelManagerAgent channelManager) {
        if (instance == null) {
            synchronized (SocketChannel.class) {
                if (instance == null) {
                    instance = new SocketChannel(channelManager);
                }
            }
        }
        return instance;
    }

    class SocketMsgHandler extends Handler {
        SocketMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo(HANDLER_TAG, "handleMessage: " + msg.what);
            Object obj = msg.obj;
            switch (msg.what) {
                case MSG_INIT:
                    // The accept loop blocks forever, so it runs on TaskExecutor; this keeps the
                    // handler thread free to process the MSG_SOCKET_ACCEPTED messages that the
                    // loop posts.
                    if (obj instanceof Integer) {
                        int port = (Integer) obj;
                        DmsdpLog.logDebug(HANDLER_TAG, "start to init server socket");
                        TaskExecutor.execute(() -> startServer(port));
                    }
                    break;

                case MSG_CONNECT_SOCKET:
                    if (obj instanceof ConnectionInfo2) {
                        ConnectionInfo2 connInfo = (ConnectionInfo2) obj;
                        handleConnectSocket(connInfo);
                    }
                    break;

                case MSG_SOCKET_ACCEPTED:
                    if (obj instanceof Socket) {
                        Socket socket = (Socket) obj;
                        if (socket != null) {
                            handleSocketAccepted(socket);
                        }
                    }
                    break;

                case MSG_CONNECT_SOCKET_DONE:
                    if (obj instanceof ConnectionInfo2) {
                        ConnectionInfo2 connInfo = (ConnectionInfo2) obj;
                        handleConnectSocketDone(connInfo);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Binds to the soft-AP address; a backlog of -1 makes ServerSocket use its default. The
         * loop ends only through an IOException, for example when disconnect closes serverSocket.
         */
        private void startServer(int port) {
            String hostIp = getHostIp();
            ServerSocket server = null;
            try {
                server = new ServerSocket(port, -1, InetAddress.getByName(hostIp));
                serverSocket = server;
                DmsdpLog.logDebug(HANDLER_TAG, "run: server port--> hide ip:"
                    + UtilAgent.maskSensitive(hostIp));
                while (true) {
                    Socket socket = server.accept();
                    if (socket != null) {
                        DmsdpLog.logDebug(HANDLER_TAG, "run: accept one socket .");
                        // sendMessage here is the handler's own method, so each accepted socket is
                        // handled on the handler thread.
                        sendMessage(obtainMessage(MSG_SOCKET_ACCEPTED, socket));
                    }
                }
            } catch (IOException ioException) {
                DmsdpLog.logError(HANDLER_TAG, "server socket closed: "
                    + ioException.getLocalizedMessage());
                // The field is cleared only if it still refers to this server, so a server started
                // by a later MSG_INIT is not lost.
                if (serverSocket == server) {
                    serverSocket = null;
                }
            }
        }
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map params) {
        // Parameter updates are not handled by this channel, so the result is always -7.
        return -7;
    }

    @Override
    public final int connect(InnerDMSDPDevice device) { // 由服务器侧启动server；由client连接server
        // Returns 0 at once; the real outcome arrives later as a channel opened or failed event.
        // The port is device.priority, or 40818 when priority is -1; for example, priority 5000
        // gives port 5000.
        if (ChannelManagerAgent.isServerSide(device)) {
            postMessage(MSG_INIT, device.priority == -1 ? 40818 : device.priority);
        } else {
            postMessage(MSG_CONNECT_SOCKET,
                new ConnectionInfo2(device, device.localIp, device.priority == -1 ? 40818 : device.priority));
        }
        return 0;
    }

    @Override
    public final int disconnect(InnerDMSDPDevice device) {
        // Closing the listening socket ends the accept loop. Then every client socket is closed,
        // and each device in DeviceManager2.connectedDevices gets a closed event and is
        // unregistered from this channel.
        if (ChannelManagerAgent.isServerSide(device)) {
            DmsdpLog.logDebug(TAG, "disconnectDevice. close the server socket");
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
                if (!socketsByIp.isEmpty()) {
                    for (Socket client : socketsByIp.values()) {
                        try {
                            client.close();
                        } catch (IOException exception) {
                            DmsdpLog.logError(TAG, "client socket close exception:" + exception.getLocalizedMessage());
                        } finally {
                            client.close();
                        }
                    }
                }
                socketsByIp.clear();
                for (InnerDMSDPDevice dev : DeviceManager2.getInstance().connectedDevices.values()) {
                    ChannelManagerAgent.sendChannelClosedEvent(dev, getType(), 1);
                    channelManager.unregisterChannel(dev, this);
                }
            } catch (IOException e) {
                DmsdpLog.logError(TAG, "server socket close exception:" + e.getLocalizedMessage());
            }
        } else {
            DmsdpLog.logDebug(TAG, "disconnectDevice. close the client socket");
            // The client side closes only its own connection socket. Its ReceiveThread then sees
            // the stream fail and removes the socket from socketsByIp.
            if (connection != null) {
                Socket clientSocket = connection.socket;
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException ioException) {
                        DmsdpLog.logError(TAG, "close socket exception");
                    }
                }
                connection = null;
            }
            ChannelManagerAgent.sendChannelClosedEvent(device, getType(), 1);
            channelManager.unregisterChannel(device, this);
        }
        // Returns 0 on both sides, even when closing logged an exception.
        return 0;
    }

    @Override
    public final int write(InnerDMSDPDevice dev, int datachannelType, byte[] data) {
        // Returns -2 for null or empty data, -1 when no socket is found or the write fails, and 0
        // on success.
        if (data == null || data.length == 0) {
            DmsdpLog.logError(TAG, "data is invalid. length:" + (data == null ? -1 : data.length));
            return -2;
        }
        // Frames the payload with datachannelType so that the receiver's PacketUtil.unpackData can
        // split the stream back into packets.
        byte[] packetData = PacketUtil.packData(datachannelType, data);
        try {
            DmsdpLog.logDebug(TAG, "device ip:" + UtilAgent.maskSensitive(dev.localIp));
            // dev.localIp holds the peer's address: handleSocketAccepted sets it from the accepted
            // socket, and the client side connects to it.
            Socket socket = socketsByIp.get(dev.localIp);
            if (socket == null) {
                DmsdpLog.logError(TAG, "get socket from socket ip list is null. the device ip is:"
                    + UtilAgent.maskSensitive(dev.localIp));
                return -1;
            }
            DmsdpLog.logDebug(
                TAG, "sendData. ip:" + UtilAgent.maskSensitive(socket.getInetAddress().getHostAddress())
                    + " isConnect:" + socket.isConnected());
            OutputStream out = socket.getOutputStream();
            out.write(packetData);
            out.flush();
            DmsdpLog.logDebug(TAG, "send data successfully. data length:" + packetData.length);
        } catch (IOException ioException) {
            DmsdpLog.logError(TAG, "socket write or flush error.");
            return -1;
        }
        return 0;
    }

    @Override
    public final String getHostIp() {
        // Both the server bind and the client's local bind use the soft-AP address.
        return UtilAgent.getSoftApIpAddress();
    }

    private void postMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * One receive loop per socket; it runs until the stream ends or fails, then drops the socket
     * from socketsByIp and closes it.
     */
    final class ReceiveThread extends Thread {
        private InnerDMSDPDevice device;
        private Socket socket;
        /**
         * Holds bytes not yet consumed across reads, because one read can contain part of a packet
         * or several packets.
         */
        private byte[] pendingBytes;
        private byte[] readBuffer;

        ReceiveThread(InnerDMSDPDevice device, Socket socket) {
            super.setName("DMSDPReceiveThread");
            readBuffer = new byte[1024];
            this.socket = socket;
            this.device = device;
        }

        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "ReceiveThread start running");
            try {
                InputStream in;
                while (true) {
                    in = socket.getInputStream();
                    if (in == null) {
                        break;
                    }
                    // Blocks until data arrives; -1 means the peer closed the stream.
                    int readLength = in.read(readBuffer);
                    if (readLength == -1) {
                        break;
                    }
                    DmsdpLog.logDebug(TAG, "read length " + readLength);
                    // Both branches append the readLength bytes just read; the first branch starts
                    // again from an empty array after the buffer was emptied or discarded.
                    if (pendingBytes == null || pendingBytes.length == 0) {
                        pendingBytes = new byte[0];
                        pendingBytes = PacketUtil.appendBytes(pendingBytes, readBuffer, readLength);
                    } else {
                        pendingBytes = PacketUtil.appendBytes(pendingBytes, readBuffer, readLength);
                    }
                    // A positive result is the byte count of one complete packet; it is removed
                    // from the front and its payload delivered. 0 means the packet is incomplete,
                    // so the loop waits for more input, and -1 or -2 discards the whole buffer.
                    // For example, 1024 bytes holding one 300-byte packet plus a fragment deliver
                    // that packet and keep 724 bytes.
                    while (pendingBytes != null && pendingBytes.length > 0) {
                        final ByteHolder bytes = new ByteHolder();
                        int unPackageLength = PacketUtil.unpackData(pendingBytes, bytes);
                        if (unPackageLength > 0) {
                            pendingBytes = PacketUtil.removeBytes(pendingBytes, unPackageLength);
                        } else if (unPackageLength == 0) {
                            break;
                        } else if (unPackageLength == -1 || unPackageLength == -2) {
                            DmsdpLog.logDebug(TAG, "can not unPackaged");
                            pendingBytes = null;
                            break;
                        }
                        // Only positive unpack results reach this line, so each call delivers
                        // exactly one unpacked payload.
                        channelManager.notifyDataReceived(device, bytes.length, bytes.getBytes());
                    }
                }
                DmsdpLog.logDebug(TAG, "reached the end of inputStream ");
            } catch (IOException ioException) {
                DmsdpLog.logError(TAG, "ReceiveThread Exception, exception: " + ioException.getLocalizedMessage());
            } finally {
                // Removing the socket by value stops write from finding it; this path neither
                // sends a closed event nor unregisters the channel.
                if (socket != null) {
                    socketsByIp.values().remove(socket);
                    DmsdpLog.logDebug(TAG, "close socket");
                    try {
                        socket.close();
                    } catch (IOException exception) {
                        DmsdpLog.logDebug(TAG, "close socket exception");
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler thread. It requires LocalInfoCollector's remoteDevice to be set first;
     * otherwise the socket is closed and nothing is registered.
     */
    private void handleSocketAccepted(Socket socket) {
        DmsdpLog.logDebug(HANDLER_TAG, "handleSocketAccepted");

        /* accept a socket, start receiving */
        String remoteIp = socket.getInetAddress().getHostAddress();
        InnerDMSDPDevice remoteDevice = LocalInfoCollector.Holder.getInstance().remoteDevice;
        if (remoteDevice == null) {
            DmsdpLog.logError(HANDLER_TAG, "remoteDevice is null, please set sessionKey first");
            try {
                socket.close();
            } catch (IOException exception) {
                DmsdpLog.logError(HANDLER_TAG, "close socket exception");
            }
            return;
        }
        socketsByIp.put(remoteIp, socket);
        // The peer's address goes into localIp and this host's address into remoteIp, so write,
        // which looks up by localIp, finds this socket.
        remoteDevice.localIp = socket.getInetAddress().getHostAddress();
        remoteDevice.remoteIp = getHostIp();
        DeviceManager2.getInstance().pendingDevice = remoteDevice;
        Thread receiveThread = new ReceiveThread(remoteDevice, socket);
        receiveThread.start();

        /* add new device connection */
        channelManager.registerChannel(remoteDevice, instance);
        ChannelManagerAgent.sendChannelOpenedEvent(remoteDevice, getType(), 1);
    }

    /**
     * Runs on the handler thread and blocks for up to 2000 ms while connecting. Binding to the
     * soft-AP address with port 0 picks an ephemeral local port on that interface.
     * InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535.
     */
    private void handleConnectSocket(ConnectionInfo2 connInfo) {
        DmsdpLog.logDebug(HANDLER_TAG, "connectSocket. connectionInfo:" + connInfo.toString());
        Socket newSocket = new Socket();
        String remoteIp = connInfo.hostIp;
        DmsdpLog.logDebug(HANDLER_TAG, "connectSocket. remoteIp:" + UtilAgent.maskSensitive(remoteIp));
        int port = connInfo.port;
        try {
            DmsdpLog.logDebug(HANDLER_TAG, "connectSocket. bind ip:"
                + UtilAgent.maskSensitive(UtilAgent.getSoftApIpAddress()));
            newSocket.bind(new InetSocketAddress(UtilAgent.getSoftApIpAddress(), 0));
            newSocket.connect(new InetSocketAddress(remoteIp, port), 2000);
            if (newSocket.isConnected()) {
                try {
                    newSocket.setKeepAlive(true);
                } catch (SocketException e) {
                    DmsdpLog.logError(HANDLER_TAG, "setKeepAlive failed");
                    ChannelManagerAgent.sendChannelFailedEvent(connInfo.device, getType(), -1, 1);
                    return;
                }
                connInfo.socket = newSocket;
                // Keyed by the connected peer's address, which is the hostIp taken from
                // device.localIp in connect.
                socketsByIp.put(newSocket.getInetAddress().getHostAddress(), newSocket);
                connection = connInfo;
                // Registration and the receive thread are left to MSG_CONNECT_SOCKET_DONE, which
                // the same handler processes afterwards.
                handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SOCKET_DONE, connInfo));
            } else {
                DmsdpLog.logError(HANDLER_TAG, "socket connect failed");
                ChannelManagerAgent.sendChannelFailedEvent(connInfo.device, getType(), -1, 1);
            }
        } catch (IOException | IllegalArgumentException exception) {
            DmsdpLog.logError(HANDLER_TAG, "newSocket connect exception");
            try {
                newSocket.close();
            } catch (IOException ioException) {
                DmsdpLog.logError(HANDLER_TAG, "newSocket close exception");
            }
            ChannelManagerAgent.sendChannelFailedEvent(connInfo.device, getType(), -1, 1);
        }
    }

    /**
     * Starts receiving on the client socket and registers the channel, mirroring the tail of
     * handleSocketAccepted.
     */
    private void handleConnectSocketDone(ConnectionInfo2 connInfo) {
        InnerDMSDPDevice device = connInfo.device;
        Socket socket = connInfo.socket;
        if (device == null || socket == null) {
            DmsdpLog.logError(HANDLER_TAG, "handleConnectSocketDone device or socket is null");
            return;
        }
        DmsdpLog.logDebug(HANDLER_TAG, "connectSocket done.");
        Thread receiveThread = new ReceiveThread(device, socket);
        receiveThread.start();

        /* add new device connection */
        channelManager.registerChannel(device, instance);
        ChannelManagerAgent.sendChannelOpenedEvent(device, getType(), 1);
    }

    @Override
    public int getType() {
        // Matches type 1 in ChannelManagerAgent.getChannelByType and in the opened, failed and
        // closed events this class sends.
        return 1;
    }
}
