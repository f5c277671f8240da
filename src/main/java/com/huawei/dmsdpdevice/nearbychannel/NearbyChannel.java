/*
 * Opens, tracks and reads nearby sockets for DMSDP devices on behalf of BrChannel, P2pChannel and
 * UsbChannel. A server-side connect registers socketListener, whose onConnectRequest accepts
 * incoming sockets. A client-side connect posts a message to ChannelHandler, which opens a socket
 * on its own thread. Both success paths store the socket by device id, replace any reader on the
 * same local address, start a SocketReader, register the device and channel, and send a
 * channel-opened event. write frames data with PacketUtil, SocketReader unframes incoming bytes to
 * channelManager, and disconnect closes the socket and unregisters the channel.
 */
package com.huawei.dmsdpdevice.nearbychannel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.airsharing.NoOpDisplayListener;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.CreateSocketListener;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;
import com.huawei.nearbysdk.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Subclasses supply getChannel, getType and setLocalIp. Each constructed instance owns its own
 * handler thread and listener. connectedSockets and socketReaders are touched from the handler
 * thread, the reader threads and the SDK callbacks, hence the concurrent maps.
 */
public abstract class NearbyChannel {
    private static final String TAG = "AGENT_NearbyChannel";

    /**
     * Registered with the adapter by a server-side connectByType and unregistered by a server-side
     * disconnect; this one listener serves every device of the instance.
     */
    protected SocketListener socketListener = null;
    /**
     * Holds one socket per device id. It is filled by the accept and open callbacks, read by write
     * and disconnect, and re-keyed by refreshDeviceId. Entries are cleared by disconnect or by a
     * reader's closeSocket, which removes an entry only while it still maps to that reader's
     * socket.
     */
    protected ConcurrentMap<String, NearbySocket> connectedSockets = new ConcurrentHashMap<>(0);
    /**
     * Reader threads are keyed by the dotted local socket address, not by device id. A new socket
     * on the same local address therefore finds and stops the previous reader before its own
     * reader takes over the entry.
     */
    protected ConcurrentMap<String, SocketReader> socketReaders = new ConcurrentHashMap<>(0);
    protected ChannelManagerAgent channelManager;
    /**
     * Dotted local address of the latest socket accepted by socketListener or opened by
     * ChannelHandler cases 2 and 3; case 1 leaves it unchanged. P2pChannel and UsbChannel return
     * it from getHostIp.
     */
    protected String localIp = null;
    /**
     * Runs the open requests that postMessage queues, one at a time in posting order, on this
     * instance's own thread.
     */
    private ChannelHandler handler;

    public NearbyChannel(ChannelManagerAgent channelManager) {
        this.channelManager = channelManager;
        // The thread is started before getLooper because getLooper returns null for a thread that
        // is not alive; for a started thread it waits until the looper is prepared.
        HandlerThread channelMsgThread = new HandlerThread(ChannelHandler.class.getSimpleName());
        channelMsgThread.start();
        handler = new ChannelHandler(channelMsgThread.getLooper());

        socketListener = new SocketListener() {

            @Override
            public final void onStatusChange(int statusCode) {
                DmsdpLog.logDebug(TAG, "SocketListener onStatusChange:" + statusCode);
                // 2004: the nearby device was lost
                if (statusCode == 2004) {
                    DmsdpLog.logDebug(TAG, "receive nearby device lost event");
                    // Sends a closed event for every device in DeviceManager2's connected map, not
                    // only those using this channel; no socket or map entry is removed here.
                    for (InnerDMSDPDevice device : DeviceManager2.getInstance().connectedDevices.values()) {
                        ChannelManagerAgent.sendChannelClosedEvent(device, 4, 1);
                    }
                }
            }

            @Override
            public final void onConnectRequest(ChannelCreateRequest channelCreateRequest) {
                // Stays -1 when the socket's channel number has no mapping.
                int channelType = -1;
                try {
                    // Waits on the request with an argument of 5000. A null socket returns before
                    // any map, manager or event is touched, so there is nothing to undo.
                    NearbySocket nearbySocket = channelCreateRequest.acceptTimer(5000);
                    if (nearbySocket == null) {
                        DmsdpLog.logDebug(TAG, "accept nearby socket is null");
                        return;
                    }

                    DmsdpLog.logDebug(TAG, "accept socket success");
                    // The accepted socket's local address becomes localIp, which is later pushed
                    // into the channel that matches the socket's type.
                    localIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                    DmsdpLog.logDebug(TAG, "current channel ip:" + UtilAgent.maskSensitive(localIp));
                    String btMac = nearbySocket.getRemoteNearbyDevice().getBluetoothMac();
                    DmsdpLog.logDebug(TAG, "nearby device bluetooth mac:" + UtilAgent.maskSensitive(btMac));
                    // The device is built from the remote's Bluetooth MAC with the addresses seen
                    // from its side: its localIp is the remote socket address and its remoteIp is
                    // ours. ChannelHandler cases 2 and 3 do the same swap.
                    InnerDMSDPDevice innerDMSDPDevice = new InnerDMSDPDevice(btMac, 0);
                    innerDMSDPDevice.localIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                    innerDMSDPDevice.remoteIp = localIp;
                    innerDMSDPDevice.businessId = 1;
                    DmsdpLog.logDebug(TAG, "device is " + innerDMSDPDevice.toString());

                    // The socket is stored before the reader starts and before the opened event,
                    // so write can reach the device as soon as it is announced. An earlier socket
                    // under the same id is replaced in the map.
                    connectedSockets.put(innerDMSDPDevice.deviceId, nearbySocket);

                    String socketLocalIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                    String socketRemoteIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                    DmsdpLog.logDebug(TAG, "nearby socket local ip:" + UtilAgent.maskSensitive(socketLocalIp)
                            + " remote ip:" + UtilAgent.maskSensitive(socketRemoteIp));
                    // Order matters here. The new socket is already in connectedSockets, and the
                    // old reader's closeSocket uses remove(key, value), so it drops only its own
                    // stale mapping. Example: id X held socket A, and the put above set X to B;
                    // closing A's reader calls remove(X, A), which leaves X mapped to B.
                    stopSocketReader(socketLocalIp);

                    // The device is registered with the profile manager and the connected-devices
                    // map under its device id before its reader starts delivering data.
                    ProfileManager.ProfileManagerHolder.getInstance().putDevice(innerDMSDPDevice);
                    DeviceManager2.getInstance().connectedDevices.put(innerDMSDPDevice.deviceId, innerDMSDPDevice);

                    SocketReader mReaderThread = new SocketReader(innerDMSDPDevice, nearbySocket);
                    mReaderThread.start();
                    // Takes the place of the stopped reader's entry, if there was one, under the
                    // same local address.
                    socketReaders.put(socketLocalIp, mReaderThread);

                    // Map the nearby socket channel to the DMSDP channel type
                    switch (nearbySocket.getChannel()) {
                        // Nearby types 2, 3 and 6 become 3, 4 and 5. These are the getType values
                        // of BrChannel, P2pChannel and UsbChannel, and 2, 3 and 6 are the nearby
                        // numbers those classes pass to connectByType.
                        case 2:
                            channelType = 3;
                            break;
                        case 3:
                            channelType = 4;
                            break;
                        case 6:
                            channelType = 5;
                            break;
                        default:
                            channelType = -1;
                            break;
                    }
                    // The audio focus manager is given the type of the newest channel, including
                    // -1 for an unmapped one.
                    AudioFocusManager.getInstance().setChannelType(channelType);
                    // The channel for the mapped type receives localIp; BrChannel ignores it,
                    // while P2pChannel and UsbChannel keep it for getHostIp. With type -1, or a
                    // result that is not a NearbyChannel, nothing is pushed.
                    Channel channel = channelManager.getChannelByType(channelType);
                    if (channel instanceof NearbyChannel) {
                        ((NearbyChannel) channel).setLocalIp(localIp);
                    }
                    // Registers this instance's singleton, returned by getChannel, for the device;
                    // the opened event that follows carries the mapped type.
                    channelManager.registerChannel(innerDMSDPDevice, getChannel());

                    // Sent last, once the socket, reader and registration are all in place.
                    ChannelManagerAgent.sendChannelOpenedEvent(innerDMSDPDevice, channelType, 1);
                } catch (IOException e) {
                    DmsdpLog.logError(TAG, "SocketListener onConnectRequest exception:" + e.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * Starts a connection and returns before the connection exists: 0 means the listener was
     * registered or the request was queued, and -2 means there is no nearby adapter. The outcome
     * arrives later as a channel-opened or channel-failed event.
     */
    public final int connectByType(int channelType, InnerDMSDPDevice device) {
        NearbyAdapter adapter = NoOpDisplayListener.InstanceHolder.getInstance().getAdapter();
        if (adapter == null) {
            DmsdpLog.logError(TAG, "nearby adapter is null");
            return -2;
        }
        // On the server side nothing is opened here; the device waits for incoming requests with
        // business type Data and id 20, the same pair that toNearbyDevice puts on outgoing
        // requests.
        if (ChannelManagerAgent.isServerSide(device)) {
            DmsdpLog.logDebug(TAG, "register nearby listener: bid=20");
            adapter.registerSocketListener(NearbyConfig.BusinessTypeEnum.Data, 20,
                    socketListener);
        } else {
            // On the client side, nearby types 2, 3 and 6 become messages 1, 2 and 3, with the
            // type carried in arg1 for openNearbySocket. Any other type is only logged, and the
            // method still returns 0.
            if (channelType == 2) {
                postMessage(1, channelType, device);
            } else if (channelType == 3) {
                postMessage(2, channelType, device);
            } else if (channelType == 6) {
                postMessage(3, channelType, device);
            } else {
                DmsdpLog.logError(TAG, "unknown nearbyChannelType");
            }
        }
        return 0;
    }

    /**
     * Returns -2 for a missing device or an empty id, and 0 otherwise. On the server side it also
     * unregisters socketListener from the adapter.
     */
    public final int disconnect(InnerDMSDPDevice device) {
        if (device == null || device.deviceId == null || device.deviceId.isEmpty()) {
            DmsdpLog.logDebug(TAG, "disconnectDevice device is null");
            return -2;
        }
        NearbyAdapter adapter = NoOpDisplayListener.InstanceHolder.getInstance().getAdapter();
        if (ChannelManagerAgent.isServerSide(device) && adapter != null) {
            adapter.unRegisterSocketListener(socketListener);
        }
        // A missing socket is not an error: the closed event and the unregistration still happen,
        // so repeated calls for one device send repeated events.
        NearbySocket nearbySocket = connectedSockets.get(device.deviceId);
        if (nearbySocket != null) {
            DmsdpLog.logDebug(TAG, "disconnect device and close nearby socket");
            // The reader thread is not stopped directly; it ends when its read throws, returns -1
            // or its stream comes back null.
            nearbySocket.close();
            connectedSockets.remove(device.deviceId);
        }

        ChannelManagerAgent.sendChannelClosedEvent(device, getType(), 1);
        channelManager.unregisterChannel(device, getChannel());

        return 0;
    }

    /**
     * Returns -2 for empty data or a missing device id, -1 when no socket or output stream is
     * available or the write fails, and 0 after a flushed write.
     */
    public final int write(InnerDMSDPDevice device, int moduleId, byte[] data) {
        if (data == null || data.length == 0) {
            DmsdpLog.logError(TAG, "data is invalid. length:" + (data != null ? data.length : -1));
            return -2;
        }
        if (device == null || device.deviceId == null || device.deviceId.isEmpty()) {
            DmsdpLog.logError(TAG, "send data but remote device is null");
            return -2;
        }
        NearbySocket nearbySocket = connectedSockets.get(device.deviceId);
        if (nearbySocket == null) {
            DmsdpLog.logError(TAG, "send data nearby socket is null. device id:" + UtilAgent.maskSensitive(device.deviceId));
            return -1;
        }
        // packData adds the moduleId framing that PacketUtil.unpackData parses in SocketReader;
        // the logged length is the framed length.
        byte[] tmpData = PacketUtil.packData(moduleId, data);
        OutputStream outputStream = nearbySocket.getOutputStream();
        if (outputStream == null) {
            DmsdpLog.logError(TAG, String.format(Locale.ENGLISH, "send module=%d", moduleId));
            return -1;
        }
        try {
            outputStream.write(tmpData);
            outputStream.flush();
            DmsdpLog.logDebug(TAG, "send data successfully. data length:" + tmpData.length);
        } catch (IOException e) {
            DmsdpLog.logError(TAG, "mNearbySocket write or flush error: " + e.getLocalizedMessage());
            // A failed write ends the output side; a good one keeps it open for the next packet.
            nearbySocket.shutdownOutput();
            return -1;
        }
        return 0;
    }

    /**
     * Moves a socket to a new device id. Nothing happens when no socket is stored under the old
     * id, when the new id is null, or when the two ids match.
     */
    public final void refreshDeviceId(String oldDeviceId, String newDeviceId) {
        NearbySocket nearbySocket = connectedSockets.get(oldDeviceId);
        if (nearbySocket == null || newDeviceId == null || oldDeviceId.equals(newDeviceId)) {
            return;
        }
        DmsdpLog.logDebug(TAG, "refresh nearby deviceId success");
        // The put comes before the remove, so a write looking up either id finds the socket under
        // at least one of them throughout the move.
        connectedSockets.put(newDeviceId, nearbySocket);
        connectedSockets.remove(oldDeviceId);

        // The channel is registered for the new id only when DeviceManager2 already knows a device
        // under that id.
        InnerDMSDPDevice newDevice = DeviceManager2.getInstance().connectedDevices.get(newDeviceId);
        if (newDevice != null) {
            channelManager.registerChannel(newDevice, getChannel());
        }
        // Registrations whose device still carries the old id are removed. The reader threads need
        // no change because they are keyed by local address.
        for (Map.Entry<InnerDMSDPDevice, List<Channel>> entry : channelManager.getChannelMap().entrySet()) {
            InnerDMSDPDevice device = entry.getKey();
            if (oldDeviceId.equals(device.deviceId)) {
                channelManager.unregisterChannel(device, getChannel());
            }
        }
    }

    private void postMessage(int what, int connectionType, Object obj) {
        // what selects the ChannelHandler case, arg1 carries the nearby channel type, arg2 is
        // unused at -1, and obj is the device.
        handler.sendMessage(handler.obtainMessage(what, connectionType, -1, obj));
    }

    public static NearbyDevice toNearbyDevice(InnerDMSDPDevice device) {
        // Returns null for a null device. Otherwise the request is tagged with business type Data
        // and id 20, matching the listener registered in connectByType, and carries the device id
        // as summary plus its BR MAC and Bluetooth name.
        if (device == null) {
            return null;
        }

        return new NearbyDevice.Builder().withSummary(device.deviceId)
                .withBrMac(device.bluetoothMac)
                .withBtName(device.btName)
                .withBusinessId(20)
                .withBusinessType(NearbyConfig.BusinessTypeEnum.Data)
                .build();
    }

    /**
     * Hooks the subclasses implement: setLocalIp receives the address pushed after a socket opens,
     * getChannel returns the singleton that gets registered, and getType gives the type used in
     * closed and failed events.
     */
    abstract void setLocalIp(String ip);

    abstract Channel getChannel();

    abstract int getType();

    /**
     * Stops the reader of an earlier socket on this local address and closes that socket.
     */
    private void stopSocketReader(String socketLocalIp) {
        // The entry stays in socketReaders until the caller's put replaces it. run() never checks
        // the interrupt flag; its loop ends through a read returning -1, a null stream or an
        // IOException.
        SocketReader socketReader = socketReaders.get(socketLocalIp);
        if (socketReader != null) {
            socketReader.interrupt();
            socketReader.closeSocket();
        }
    }

    /**
     * One thread per socket. Each read takes up to 1024 bytes and appends them to pendingBytes,
     * which carries partial packets across reads and can hold several packets from one read.
     */
    final class SocketReader extends Thread {
        private NearbySocket socket;
        private InnerDMSDPDevice device;
        private byte[] readBuffer = new byte[1024];
        private byte[] pendingBytes;

        SocketReader(InnerDMSDPDevice device, NearbySocket socket) {
            super.setName("DMSDPSocketThread");
            this.device = device;
            this.socket = socket;
        }

        @Override
        public final void run() {
            super.setName("SocketThread");
            InputStream inputStream = null;
            try {
                while (true) {
                    // The stream is fetched again on every pass, and a null stream ends the loop
                    // just as end of stream does.
                    inputStream = socket.getInputStream();
                    if (inputStream == null) {
                        break;
                    }
                    int readLength = inputStream.read(readBuffer);
                    if (readLength == -1) {
                        break;
                    }
                    DmsdpLog.logDebug(TAG, "read length " + readLength);
                    // Restores an empty buffer after a discard has set it to null, so appendBytes
                    // gets an array.
                    if (pendingBytes == null || pendingBytes.length == 0) {
                        pendingBytes = new byte[0];
                    }

                    // Only the readLength bytes actually read are appended, not the whole
                    // 1024-byte buffer.
                    pendingBytes = PacketUtil.appendBytes(pendingBytes, readBuffer, readLength);
                    while (pendingBytes != null && pendingBytes.length > 0) {
                        ByteHolder holder = new ByteHolder();
                        // A positive code is the number of bytes one packet used, which are
                        // removed from the front. A code of 0 means the packet is incomplete, and
                        // the rest waits for the next read. A code of -1 or -2 discards everything
                        // pending. Example: 10 pending bytes holding a 6-byte packet and 4 bytes
                        // of the next one give 6, leaving 4 bytes, and then 0.
                        int unpackCode = PacketUtil.unpackData(pendingBytes, holder);
                        if (unpackCode > 0) {
                            pendingBytes = PacketUtil.removeBytes(pendingBytes, unpackCode);
                        } else if (unpackCode == 0) {
                            break;
                        } else if (unpackCode == -1 || unpackCode == -2) {
                            DmsdpLog.logDebug(TAG, "can not unPackaged");
                            pendingBytes = null;
                            break;
                        }
                        // Reached after a positive code; passes the unpacked payload length and
                        // bytes on, together with this reader's device.
                        channelManager.notifyDataReceived(device, holder.length, holder.getBytes());
                    }
                }
                DmsdpLog.logDebug(TAG, "reached the end of inputStream ");
            } catch (IOException e) {
                DmsdpLog.logError(TAG, "SocketThread IOException");
            } finally {
                // Runs however the loop ended: it closes the socket, drops its connectedSockets
                // entry if that entry still points to it, and then closes the stream.
                closeSocket();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        DmsdpLog.logError(TAG, "close IOException");
                    }
                }
            }
        }

        /**
         * Can run twice for one socket: once from stopSocketReader on the thread that replaces
         * this reader, and again in run's finally after the loop ends.
         */
        private void closeSocket() {
            if (socket != null) {
                removeConnectedSocket();
                DmsdpLog.logDebug(TAG, "close nearby socket");
                socket.shutdownInput();
                socket.close();
            }
        }

        private void removeConnectedSocket() {
            if (device != null) {
                // The two-argument remove leaves a newer socket stored under the same device id
                // untouched.
                connectedSockets.remove(device.deviceId, socket);
            }
        }
    }

    /**
     * Opens client-side sockets on the channel's handler thread. Cases 1, 2 and 3 handle nearby
     * types 2, 3 and 6 and repeat the success steps of onConnectRequest. Case 1 leaves localIp and
     * the device's addresses unchanged.
     */
    class ChannelHandler extends Handler {
        private final String tag = "AGENT_NearbyChannelMsgHandler";

        ChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo(tag, "handleMessage: " + msg.what);
            InnerDMSDPDevice device = null;
            int channelType;
            // An obj that is not a device leaves device null.
            if (msg.obj instanceof InnerDMSDPDevice) {
                device = (InnerDMSDPDevice) msg.obj;
            }
            switch (msg.what) {
                case 1:
                    channelType = msg.arg1;
                    NearbyAdapter adapter = NoOpDisplayListener.InstanceHolder.getInstance().getAdapter();
                    if (adapter == null) {
                        DmsdpLog.logError(tag, "nearby adapter is null");
                        return;
                    }
                    DmsdpLog.logDebug(tag, "handle open nearby socket with br channel");
                    // Copied into a final local because device is assigned more than once, so the
                    // anonymous listener cannot capture it directly.
                    final InnerDMSDPDevice device2 = device;
                    // Requests a socket of business type Data and id 20 on the nearby type taken
                    // from arg1, with an argument of 30000; success or failure arrives through the
                    // listener.
                    adapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data, channelType,
                            20,
                            "DMSDP", toNearbyDevice(device), 30000,
                            new CreateSocketListener() {
                                @Override
                                public final void onCreateSuccess(final NearbySocket nearbySocket) {
                                    DmsdpLog.logDebug(tag, "create br nearby socket success");
                                    // Stored under the device id before the reader starts, as in
                                    // the accepted path.
                                    connectedSockets.put(device2.deviceId, nearbySocket);
                                    String socketLocalIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                                    String socketRemoteIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                                    DmsdpLog.logDebug(TAG, "nearby socket local ip:" + UtilAgent.maskSensitive(socketLocalIp)
                                            + " remote ip:" + UtilAgent.maskSensitive(socketRemoteIp));
                                    // Stops any earlier reader on this local address before the
                                    // new reader is stored.
                                    stopSocketReader(socketLocalIp);

                                    ProfileManager.ProfileManagerHolder.getInstance().putDevice(device2);
                                    DeviceManager2.getInstance().connectedDevices.put(device2.deviceId, device2);

                                    SocketReader mReaderThread = new SocketReader(device2, nearbySocket);
                                    mReaderThread.start();
                                    socketReaders.put(socketLocalIp, mReaderThread);

                                    // Same mapping as in onConnectRequest; an unmapped number
                                    // stays -1.
                                    int type = -1;
                                    switch (nearbySocket.getChannel()) {
                                        case 2:
                                            type = 3;
                                            break;
                                        case 3:
                                            type = 4;
                                            break;
                                        case 6:
                                            type = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    AudioFocusManager.getInstance().setChannelType(type);
                                    Channel channel = channelManager.getChannelByType(type);
                                    if (channel instanceof NearbyChannel) {
                                        ((NearbyChannel) channel).setLocalIp(localIp);
                                    }
                                    channelManager.registerChannel(device2, getChannel());

                                    ChannelManagerAgent.sendChannelOpenedEvent(device2, type, 1);
                                }

                                @Override
                                public final void onCreateFail(int errorCode) {
                                    DmsdpLog.logError(tag, "create socket failed. errorCode:" + errorCode);
                                    // The failed event carries this instance's getType, because no
                                    // socket exists whose type could be mapped.
                                    ChannelManagerAgent.sendChannelFailedEvent(device2, getType(), errorCode, 1);
                                }
                            });
                    break;
                case 2:
                    channelType = msg.arg1;
                    final InnerDMSDPDevice device3 = device;
                    NearbyAdapter nearbyAdapter = NoOpDisplayListener.InstanceHolder.getInstance().getAdapter();
                    if (nearbyAdapter == null) {
                        DmsdpLog.logError(tag, "nearby adapter is null");
                        return;
                    }
                    DmsdpLog.logDebug(tag, "handle open nearby socket with p2p channel");
                    nearbyAdapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data, channelType,
                            20, "DMSDP", toNearbyDevice(device),
                            30000, new CreateSocketListener() {

                                @Override
                                public final void onCreateSuccess(final NearbySocket nearbySocket) {
                                    DmsdpLog.logDebug(tag, "create p2p nearby socket success");
                                    // Unlike case 1, the new local address becomes localIp first,
                                    // so the channel for the mapped type receives it below.
                                    localIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                                    DmsdpLog.logDebug(tag, "current channel ip:" + UtilAgent.maskSensitive(localIp));
                                    // The addresses are swapped as in onConnectRequest: the
                                    // device's localIp is the remote end of the socket.
                                    device3.localIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                                    device3.remoteIp = localIp;

                                    connectedSockets.put(device3.deviceId, nearbySocket);

                                    String socketLocalIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                                    String socketRemoteIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                                    DmsdpLog.logDebug(TAG, "nearby socket local ip:" + UtilAgent.maskSensitive(socketLocalIp)
                                            + " remote ip:" + UtilAgent.maskSensitive(socketRemoteIp));
                                    // The new socket is already stored under the device id, so the
                                    // old reader's keyed removal leaves it in place.
                                    stopSocketReader(socketLocalIp);

                                    ProfileManager.ProfileManagerHolder.getInstance().putDevice(device3);
                                    DeviceManager2.getInstance().connectedDevices.put(device3.deviceId, device3);

                                    SocketReader mReaderThread = new SocketReader(device3, nearbySocket);
                                    mReaderThread.start();
                                    socketReaders.put(socketLocalIp, mReaderThread);

                                    int type = -1;
                                    // Nearby types 2, 3 and 6 give 3, 4 and 5; any other number
                                    // stays -1.
                                    switch (nearbySocket.getChannel()) {
                                        case 2:
                                            type = 3;
                                            break;
                                        case 3:
                                            type = 4;
                                            break;
                                        case 6:
                                            type = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    AudioFocusManager.getInstance().setChannelType(type);
                                    Channel channel = channelManager.getChannelByType(type);
                                    if (channel instanceof NearbyChannel) {
                                        ((NearbyChannel) channel).setLocalIp(localIp);
                                    }
                                    channelManager.registerChannel(device3, getChannel());

                                    ChannelManagerAgent.sendChannelOpenedEvent(device3, type, 1);
                                }

                                @Override
                                public final void onCreateFail(int errorCode) {
                                    DmsdpLog.logError(tag, "create socket failed. errorCode:" + errorCode);
                                    // Reports the failure with P2P or USB's own type, depending on
                                    // which instance posted the request.
                                    ChannelManagerAgent.sendChannelFailedEvent(device3, getType(), errorCode, 1);
                                }
                            });
                    break;
                case 3:
                    channelType = msg.arg1;
                    final InnerDMSDPDevice device4 = device;
                    NearbyAdapter usbAdapter = NoOpDisplayListener.InstanceHolder.getInstance().getAdapter();
                    if (usbAdapter == null) {
                        DmsdpLog.logError(tag, "nearby adapter is null");
                        return;
                    }
                    DmsdpLog.logDebug(tag, "handle open nearby socket with usb channel");
                    usbAdapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data, channelType,
                            20, "DMSDP", toNearbyDevice(device),
                            30000, new CreateSocketListener() {
                                @Override
                                public final void onCreateSuccess(final NearbySocket nearbySocket) {
                                    DmsdpLog.logDebug(tag, "create usb nearby socket success");
                                    // As in case 2, localIp is updated before it is pushed to the
                                    // matching channel.
                                    localIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                                    DmsdpLog.logDebug(tag, "current channel ip:" + UtilAgent.maskSensitive(localIp));
                                    device4.localIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                                    device4.remoteIp = localIp;

                                    connectedSockets.put(device4.deviceId, nearbySocket);

                                    String socketLocalIp = UtilAgent.intToIp(nearbySocket.getLocalSocketIpAddress());
                                    String socketRemoteIp = UtilAgent.intToIp(nearbySocket.getRemoteSocketIpAddress());
                                    DmsdpLog.logDebug(TAG, "nearby socket local ip:" + UtilAgent.maskSensitive(socketLocalIp)
                                            + " remote ip:" + UtilAgent.maskSensitive(socketRemoteIp));
                                    // Stops the reader of any earlier socket on the same local
                                    // address and closes that socket.
                                    stopSocketReader(socketLocalIp);

                                    ProfileManager.ProfileManagerHolder.getInstance().putDevice(device4);
                                    DeviceManager2.getInstance().connectedDevices.put(device4.deviceId, device4);

                                    SocketReader mReaderThread = new SocketReader(device4, nearbySocket);
                                    mReaderThread.start();
                                    socketReaders.put(socketLocalIp, mReaderThread);

                                    int type = -1;
                                    switch (nearbySocket.getChannel()) {
                                        case 2:
                                            type = 3;
                                            break;
                                        case 3:
                                            type = 4;
                                            break;
                                        case 6:
                                            type = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    AudioFocusManager.getInstance().setChannelType(type);
                                    Channel channel = channelManager.getChannelByType(type);
                                    if (channel instanceof NearbyChannel) {
                                        ((NearbyChannel) channel).setLocalIp(localIp);
                                    }
                                    // Registers this instance's singleton for the device before
                                    // the opened event is sent.
                                    channelManager.registerChannel(device4, getChannel());

                                    ChannelManagerAgent.sendChannelOpenedEvent(device4, type, 1);
                                }

                                @Override
                                public final void onCreateFail(int errorCode) {
                                    DmsdpLog.logError(tag, "create socket failed. errorCode:" + errorCode);
                                    // No socket, reader or map entry was created, so only the
                                    // failed event is sent.
                                    ChannelManagerAgent.sendChannelFailedEvent(device4, getType(), errorCode, 1);
                                }
                            });
                    break;
            }
        }
    }
}
