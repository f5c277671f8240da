/*
 * Keeps one TCP socket per device for a channel type set by a subclass. connect either binds a
 * ServerSocket and treats each accepted peer as a device keyed by its IP, or dials the device's
 * localIp. In both cases startReceiving stores the socket, registers the channel, starts a reader
 * thread and calls onSocketReady. The reader unframes bytes with PacketUtil for the manager, and
 * write frames outgoing data the same way. disconnect, or the end of the stream, tears the link
 * down.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP channel between the source and a device. The local device listens on the port in the
 * device's priority (40818 when none is given); a remote device is connected at its localIp (the
 * peer's address, as the other channels fill it) and that port. Data is
 * framed with PacketUtil, the frame type being the module id. Once a socket is up the channel is
 * registered for the device and the subclass decides when it counts as opened.
 */
abstract class AuthChannelHost implements Channel {
    private static final String TAG = "PROXY_AuthChannelHost";

    /**
     * Chosen when priority is -1, so priority 5000 gives port 5000 and -1 gives 40818.
     */
    private static final int DEFAULT_PORT = 40818;

    /**
     * After 2000 ms without an answer, connect throws and connectSocket sends the failed event.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;

    /**
     * A frame longer than this spans several reads and is rebuilt in receive's pending array.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    final ChannelManagerProxy manager;

    /**
     * True while this side listens for the device instead of connecting to it.
     */
    volatile boolean serverSide;

    /**
     * Written by the listen and connect threads, removed by reader threads and disconnect, and
     * read by write.
     */
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();

    private volatile ServerSocket serverSocket;

    AuthChannelHost(ChannelManagerProxy manager) {
        this.manager = manager;
    }

    /**
     * Hands an auth result back to the channel that started the auth.
     */
    static final class ChannelAuthListener {
        final AuthChannelHost host;

        ChannelAuthListener(AuthChannelHost host) {
            this.host = host;
        }
    }

    /**
     * Called once a socket to the device is up and the channel is registered for it.
     */
    abstract void onSocketReady(InnerDMSDPDevice device);

    /**
     * Returns 0 at once; the result comes later through the events sent from the worker thread.
     */
    @Override
    public int connect(InnerDMSDPDevice device) {
        serverSide = ChannelManagerProxy.isServerSide(device);
        int port = device.priority == -1 ? DEFAULT_PORT : device.priority;
        if (serverSide) {
            TaskExecutor.execute(() -> listen(device, port));
        } else {
            TaskExecutor.execute(() -> connectSocket(device, port));
        }
        return 0;
    }

    private void listen(InnerDMSDPDevice device, int port) {
        ServerSocket current = null;
        // A failed bind throws before current is set, so current stays null.
        try (ServerSocket server = new ServerSocket(port)) {
            current = server;
            serverSocket = server;
            while (!server.isClosed()) {
                Socket socket = server.accept();
                // The peer's IP serves as both deviceId and localIp, and remoteIp gets this
                // device's soft AP address.
                InnerDMSDPDevice remote = new InnerDMSDPDevice(socket.getInetAddress().getHostAddress(),
                    device.deviceType);
                remote.businessId = device.businessId;
                remote.localIp = remote.deviceId;
                remote.remoteIp = DmsdpUtils.getSoftApIpAddress();
                startReceiving(remote, socket);
            }
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "server socket closed: " + e.getLocalizedMessage());
        }
        // A listen whose bind failed leaves the running server's socket in place.
        if (serverSocket == current) {
            serverSocket = null;
        }
    }

    private void connectSocket(InnerDMSDPDevice device, int port) {
        Socket socket = new Socket();
        try {
            // InetSocketAddress throws IllegalArgumentException for a null host or a port outside
            // 0 to 65535, so those cases end in the same failed event as an unreachable peer.
            socket.connect(new InetSocketAddress(device.localIp, port), CONNECT_TIMEOUT_MS);
            socket.setKeepAlive(true);
            startReceiving(device, socket);
        } catch (IOException | IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "connect socket failed: " + e.getLocalizedMessage());
            closeQuietly(socket);
            ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -1, 2);
        }
    }

    /**
     * Storing the socket first lets write use it as soon as the channel is registered.
     * onSocketReady runs last and on the calling thread, so in listen the next accept waits for it
     * to return.
     */
    private void startReceiving(InnerDMSDPDevice device, Socket socket) {
        sockets.put(device.deviceId, socket);
        manager.registerChannel(device, this);
        new Thread(() -> receive(device, socket), "DMSDPReceiveThread").start();
        onSocketReady(device);
    }

    private void receive(InnerDMSDPDevice device, Socket socket) {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        byte[] pending = new byte[0];
        try {
            InputStream in = socket.getInputStream();
            int readLength;
            while ((readLength = in.read(buffer)) != -1) {
                pending = PacketUtil.appendBytes(pending, buffer, readLength);
                while (pending.length > 0) {
                    ByteHolder holder = new ByteHolder();
                    // A positive result is the number of bytes consumed for the frame now in
                    // holder. 0 keeps pending until more data arrives, and a negative result drops
                    // all pending bytes. Example: 1024 pending and 600 used leave 424 for the next
                    // pass.
                    int used = PacketUtil.unpackData(pending, holder);
                    if (used <= 0) {
                        if (used < 0) {
                            pending = new byte[0];
                        }
                        break;
                    }
                    pending = PacketUtil.removeBytes(pending, used);
                    manager.notifyDataReceived(device, holder.length, holder.getBytes());
                }
            }
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "receive failed: " + e.getLocalizedMessage());
        }
        // Succeeds only while this socket is still the device's entry, so once disconnect has
        // removed it no second close event is sent.
        if (sockets.remove(device.deviceId, socket)) {
            closeQuietly(socket);
            manager.unregisterChannel(device, this);
            ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);
        }
    }

    /**
     * Closing the socket makes its reader's read throw. On the listening side, closing the
     * ServerSocket also ends listen's accept loop.
     */
    @Override
    public int disconnect(InnerDMSDPDevice device) {
        Socket socket = sockets.remove(device.deviceId);
        closeQuietly(socket);
        ServerSocket server = serverSocket;
        if (serverSide && server != null) {
            try {
                server.close();
            } catch (IOException e) {
                DmsdpLog.logError(TAG, "close server socket failed");
            }
        }
        manager.unregisterChannel(device, this);
        ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);
        return 0;
    }

    /**
     * Returns -2 for null or empty data, -1 when there is no socket or the write fails, and 0 once
     * the packet is flushed.
     */
    @Override
    public int write(InnerDMSDPDevice device, int module, byte[] data) {
        if (data == null || data.length == 0) {
            return -2;
        }
        Socket socket = sockets.get(device.deviceId);
        if (socket == null) {
            DmsdpLog.logError(TAG, "no socket for device");
            return -1;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(PacketUtil.packData(module, data));
            out.flush();
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "socket write failed");
            return -1;
        }
        return 0;
    }

    @Override
    public String getHostIp() {
        return DmsdpUtils.getSoftApIpAddress();
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }

    /**
     * Null is ignored and a close failure is only logged, so failure paths carry on.
     */
    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "close socket failed");
        }
    }
}
