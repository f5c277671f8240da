/*
 * Opens, tracks and tears down socket channels to nearby devices for a subclass-chosen channel
 * type, and turns the byte streams on them into framed packets. The side that waits for
 * connections registers a socket listener, and onConnectRequest accepts each incoming socket. The
 * side that connects posts an event to a private handler thread, which opens a BR, P2P or USB
 * socket through the nearby adapter. Every socket that opens goes through onSocketReady: it is
 * stored in socketMap by device id, gets its own SocketThread reader, and is registered with the
 * ChannelManagerProxy callback. Received packets go to the callback, except kit-auth records,
 * which go to KitAuthManager; for BLE camera devices the P2P path runs a two-stage authentication
 * before it reports the channel as opened.
 */
package com.huawei.dmsdp.channel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.R;
import com.huawei.dmsdp.auth.KitAuthManager;
import com.huawei.dmsdp.auth.KitAuthMsg;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.discover.DiscoverManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.util.NearbyDeviceConverter;
import com.huawei.dmsdp.util.NearbyUtilProxy;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.CreateSocketListener;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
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

public abstract class NearbyChannel {
    private static final String TAG = "PROXY_NearbyChannel";

    /**
     * Accepts incoming sockets. It is created in the constructor and registered with the adapter
     * only when openChannel runs on the server side; disconnect unregisters it again.
     */
    protected SocketListener listener;

    /**
     * Receives every outcome of this channel: channel registration, received data and disconnect
     * requests.
     */
    protected ChannelManagerProxy callback;

    /**
     * Open sockets keyed by deviceId. write looks sockets up here, so a device can only send after
     * onSocketReady has stored its socket.
     */
    protected ConcurrentMap<String, NearbySocket> socketMap;

    /**
     * Reader threads keyed by local IP address; onSocketReady reads this map to interrupt any
     * earlier reader for the same address.
     */
    protected ConcurrentMap<String, SocketThread> socketThreads;

    /**
     * Formatted local address of the socket that opened most recently, written by the accept, USB
     * and P2P success paths.
     */
    protected String localIp;

    private MessageHandler handler;

    /**
     * Version byte taken from the last kit-auth packet received, stored before that packet is
     * validated.
     */
    int negVersion;

    /**
     * Reads one socket until its stream ends or fails, reassembling packets that may arrive split
     * or joined across reads.
     */
    final class SocketThread extends Thread {
        private InnerDMSDPDevice device;

        private NearbySocket socket;

        /**
         * Scratch space for one read call, so each read returns at most 1024 bytes.
         */
        private byte[] buffer;

        /**
         * Bytes received but not yet consumed as a complete packet, kept from one read to the
         * next.
         */
        private byte[] data;

        SocketThread(InnerDMSDPDevice device, NearbySocket socket) {
            super.setName("DMSDPSocketThread");
            this.buffer = new byte[1024];
            this.device = device;
            this.socket = socket;
        }

        @Override
        public final void run() {
            InputStream inputStream;
            int len;
            int pos;
            ByteHolder record;
            try {
                while (true) {
                    // The stream is fetched again on every pass, and a null stream ends the thread
                    // quietly, without a disconnect callback.
                    inputStream = socket.getInputStream();
                    if (inputStream == null) {
                        break;
                    }

                    // This call blocks until bytes arrive. A return of -1 means end of stream and
                    // ends the loop with no disconnect notice; only an IOException makes the
                    // thread call disconnectDevice.
                    len = inputStream.read(buffer);
                    if (len == -1) {
                        break;
                    }

                    DmsdpLog.logDebug(TAG, "read length " + len);

                    // After a parse error, data is set to null, so this line restores an empty
                    // array before the append.
                    if (data == null || data.length == 0) {
                        data = new byte[0];
                    }

                    // Worked example: one read brings one and a half packets. The first unpackData
                    // call returns the first packet's size and those bytes are removed. The second
                    // call returns 0, so the half packet stays in data and is joined with the next
                    // read.
                    data = PacketUtil.appendBytes(data, buffer, len);
                    while (data != null && data.length > 0) {
                        record = new ByteHolder();
                        // unpackData returns the bytes consumed for one whole packet when
                        // positive, 0 when the buffer does not yet hold a full packet (wait for
                        // more input), and -1 or -2 when the buffer cannot be parsed, in which
                        // case everything buffered is dropped.
                        pos = PacketUtil.unpackData(data, record);
                        if (pos > 0) {
                            data = PacketUtil.removeBytes(data, pos);
                        } else if (pos == 0) {
                            break;
                        } else if (pos == -1 || pos == -2) {
                            DmsdpLog.logDebug(TAG, "can not unPackaged");
                            data = null;
                            break;
                        } else {
                            // A negative offset other than -1 or -2 is only logged. data is not
                            // trimmed, and the record is still dispatched below.
                            DmsdpLog.logError(TAG, "unknown offset");
                        }

                        // A record whose length value is 5 is handed to the kit-auth parser and
                        // never reaches the callback; the auth request path writes its data with
                        // module 5.
                        if (record.length == 5) {
                            receiveKitAuthData(device, record.getBytes());
                            continue;
                        }
                        callback.notifyDataReceived(device, record.length, record.getBytes());
                    }
                }

                DmsdpLog.logDebug(TAG, "reached the end of inputStream ");
            } catch (IOException e) {
                DmsdpLog.logError(TAG, "SocketThread IOException");
                callback.disconnectDevice(getType(), device);
            }
        }
    }

    /**
     * Channel type that the subclass reports in channel events and disconnect calls.
     */
    abstract int getType();

    /**
     * Listener that the subclass registers with the callback for each device whose socket opens,
     * and unregisters on disconnect or when an id is replaced.
     */
    abstract Channel getDataListener();

    /**
     * Each instance starts its own HandlerThread, so all connect-side socket opening runs off the
     * caller's thread and one request at a time.
     */
    public NearbyChannel(ChannelManagerProxy callback) {
        this.listener = null;
        this.socketMap = new ConcurrentHashMap<String, NearbySocket>(0);
        this.socketThreads = new ConcurrentHashMap<String, SocketThread>(0);
        this.localIp = null;
        this.negVersion = 0;

        this.callback = callback;

        HandlerThread thread = new HandlerThread(MessageHandler.class.getSimpleName());
        thread.start();
        handler = new MessageHandler(thread.getLooper());

        listener = new SocketListener() {
            public final void onStatusChange(int status) {
                DmsdpLog.logDebug(TAG, "SocketListener onStatusChange:" + status);
            }

            public final void onConnectRequest(ChannelCreateRequest request) {
                try {
                    // The accept call may throw IOException, which is only logged; a null socket
                    // is also only logged, and no event is sent in either case.
                    NearbySocket socket = request.accept();
                    if (socket == null) {
                        DmsdpLog.logDebug(TAG, "accept nearby socket is null");
                        return;
                    }
                    DmsdpLog.logDebug(TAG, "accept socket success");

                    // This overwrites the shared localIp field, which the P2P and USB success
                    // paths also write.
                    localIp = Formatter.formatIpAddress(socket.getLocalSocketIpAddress());
                    DmsdpLog.logDebug(TAG, "current channel ip:" + CommonUtil.maskSensitive(localIp));

                    String macAddr = socket.getRemoteNearbyDevice().getBluetoothMac();
                    DmsdpLog.logDebug(TAG, "nearby device bluetooth mac:" + CommonUtil.maskSensitive(macAddr));

                    // The device is built from the remote Bluetooth MAC. Its localIp gets the
                    // socket's remote address and its remoteIp gets the local one, the same
                    // pairing the USB and P2P paths use.
                    InnerDMSDPDevice device = new InnerDMSDPDevice(macAddr, 0);
                    device.localIp = Formatter.formatIpAddress(socket.getRemoteSocketIpAddress());
                    device.remoteIp = localIp;
                    // Business id 1 marks an accepted device. The P2P handler skips its Wi-Fi
                    // prompt for devices with this id.
                    device.businessId = 1;

                    DmsdpLog.logDebug(TAG, "device is " + device.toString());
                    onSocketReady(device, socket);
                    // Sent after onSocketReady, so the socket and its reader already exist when
                    // listeners see the channel as opened.
                    ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
                } catch (IOException e) {
                    DmsdpLog.logError(TAG, "SocketListener onConnectRequest exception:" + e.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * Only a missing adapter gives -2. Every other path returns 0 at once, including unknown
     * channel types, and the real outcome arrives later as an opened or failed channel event from
     * the handler thread.
     */
    public final int openChannel(int channelType, InnerDMSDPDevice device) {
        NearbyAdapter nAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
        if (nAdapter == null) {
            DmsdpLog.logError(TAG, "nearby adapter is null");
            return -2;
        }

        // The server side registers the accept listener with business id 20, the id the client
        // paths also pass to openNearbySocket. The channelType argument is ignored on this side.
        if (ChannelManagerProxy.isServerSide(device)) {
            DmsdpLog.logDebug(TAG, "register nearby listener: bid=20");
            nAdapter.registerSocketListener(NearbyConfig.BusinessTypeEnum.Data, 20, listener);
        } else if (channelType == 2) {
            // br channel
            postMessage(1, channelType, device);
        } else if (channelType == 3) {
            // p2p channel
            postMessage(2, channelType, device);
        } else if (channelType == 6) {
            // usb channel
            postMessage(3, channelType, device);
        } else {
            DmsdpLog.logDebug(TAG, "do nothing, nearbyChannelType:" + channelType);
        }

        return 0;
    }

    /**
     * Returns -2 for a null device or a missing or empty deviceId, and 0 otherwise, whether or not
     * a socket was open.
     */
    public int disconnect(InnerDMSDPDevice device) {
        if (device != null && device.deviceId != null && !device.deviceId.isEmpty()) {
            NearbyAdapter nAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
            // Unregistering the accept listener means a server-side device stops taking new
            // connections as well.
            if (ChannelManagerProxy.isServerSide(device) && nAdapter != null) {
                nAdapter.unRegisterSocketListener(listener);
            }

            NearbySocket socket = socketMap.get(device.deviceId);
            if (socket != null) {
                DmsdpLog.logDebug(TAG, "disconnect device and close nearby socket");
                socket.close();
                socketMap.remove(device.deviceId);
            }
            // The closed event and the unregister call happen even when no socket was stored for
            // this device.
            ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);

            callback.unregisterChannel(device, getDataListener());
            // Stops the shared KitAuthManager instance whatever device is being disconnected.
            KitAuthManager.InstanceHolder.getInstance().stop();
            return 0;
        } else {
            DmsdpLog.logDebug(TAG, "disconnectDevice device is null");
            return -2;
        }
    }

    /**
     * Returns -2 for empty data or a device without an id, -1 when no socket is stored or the
     * write fails, and 0 once the framed bytes are flushed. Examples: a null rawData logs length
     * -1 and returns -2; an unknown deviceId returns -1.
     */
    public final int write(InnerDMSDPDevice device, int module, byte[] rawData) {
        if (rawData != null && rawData.length != 0) {
            if (device != null && device.deviceId != null && !device.deviceId.isEmpty()) {
                NearbySocket socket = socketMap.get(device.deviceId);
                if (socket == null) {
                    DmsdpLog.logError(TAG, "send data nearby socket is null. device id:" + CommonUtil.maskSensitive(device.deviceId));
                    return -1;
                }

                // Frames the payload with its module so that the peer's SocketThread can split the
                // stream again with unpackData.
                byte[] outData = PacketUtil.packData(module, rawData);
                OutputStream out = socket.getOutputStream();
                if (out == null) {
                    DmsdpLog.logError(TAG, String.format(Locale.ENGLISH, "send module=%d", module));
                    return -1;
                }

                try {
                    out.write(outData);
                    out.flush();
                } catch (IOException e) {
                    DmsdpLog.logError(TAG, "mNearbySocket write or flush error: " + e.getLocalizedMessage());
                    return -1;
                }

                DmsdpLog.logDebug(TAG, "send data successfully. data length:" + outData.length);
                return 0;
            } else {
                DmsdpLog.logError(TAG, "send data but remote device is null");
                return -2;
            }
        } else {
            DmsdpLog.logError(TAG, "data is invalid. length:" + (rawData != null ? rawData.length : -1));
            return -2;
        }
    }

    /**
     * Moves a stored socket to a new device id. Nothing changes if no socket is stored under the
     * old id, the new id is null, or both ids are the same.
     */
    public final void refreshDeviceId(final String oldDeviceId, final String newDeviceId) {
        NearbySocket socket = socketMap.get(oldDeviceId);
        if (socket == null || newDeviceId == null || oldDeviceId.equals(newDeviceId)) {
            return;
        }

        DmsdpLog.logDebug(TAG, "refresh phone nearby deviceId success");
        socketMap.put(newDeviceId, socket);
        socketMap.remove(oldDeviceId);

        // The listener is registered again only if DeviceManager already holds a connected device
        // under the new id.
        InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(newDeviceId);
        if (device != null) {
            callback.registerChannel(device, getDataListener());
        }

        // Any channel-map entry that still carries the old id loses its registration, so the
        // listener is left only under the renamed device.
        for (Map.Entry<InnerDMSDPDevice, List<Channel>> entry : callback.getChannelMap().entrySet()) {
            InnerDMSDPDevice dev = entry.getKey();
            if (oldDeviceId.equals(dev.deviceId)) {
                callback.unregisterChannel(dev, getDataListener());
            }
        }
    }

    /**
     * The order matters. The socket is stored first so that write can find it, then the device is
     * published, then the reader starts, and the channel is registered last.
     */
    private void onSocketReady(InnerDMSDPDevice device, NearbySocket socket) {
        socketMap.put(device.deviceId, socket);

        String localIp = Formatter.formatIpAddress(socket.getLocalSocketIpAddress());
        // If the formatted local address is null, the method stops here: no reader thread starts
        // and the channel is not registered.
        if (localIp == null) {
            DmsdpLog.logError(TAG, "nearby socket local ip is null");
            return;
        }
        String remoteIp = Formatter.formatIpAddress(socket.getRemoteSocketIpAddress());
        DmsdpLog.logDebug(TAG, "nearby socket local ip:" + CommonUtil.maskSensitive(localIp) +
                " remote ip:" + CommonUtil.maskSensitive(remoteIp));

        // A reader already running for the same local address is interrupted before the new one
        // starts.
        SocketThread thread = socketThreads.get(localIp);
        if (thread != null) {
            thread.interrupt();
        }

        ProfileManager.getInstance().putDevice(device);
        DeviceManager.getInstance().connectedDevices.put(device.deviceId, device);

        thread = new SocketThread(device, socket);
        thread.start();

        callback.registerChannel(device, getDataListener());
    }

    /**
     * True only when deviceType is 5 and property 1013 holds an Integer equal to 1; that property
     * must be an Integer for the cast to succeed.
     */
    static boolean isBleCameraDevice(InnerDMSDPDevice device) {
        if (device.deviceType != 5) {
            return false;
        }

        Object protocolType = device.getProperty(1013);
        if (protocolType != null) {
            DmsdpLog.logError(TAG, "device protocol is:" + protocolType);
            return ((Integer) protocolType == 1);
        }
        return false;
    }

    private void postMessage(int event, int channelType, Object object) {
        // Packs the request into one message: what is the event (1 BR, 2 P2P, 3 USB), arg1 is the
        // channel type, and obj is the device.
        handler.sendMessage(handler.obtainMessage(event, channelType, -1, object));
    }

    /**
     * Runs on this channel's own HandlerThread looper, so socket opening and the Wi-Fi prompt are
     * handled in the order requested.
     */
    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("PROXY_NearbyChannelMsgHandler", "handleMessage: " + msg.what);

            InnerDMSDPDevice device;
            Object objectDevice;
            objectDevice = msg.obj;
            // Any object that is not a device becomes null, and that null is passed on to the
            // converter and the events.
            if (objectDevice instanceof InnerDMSDPDevice) {
                device = (InnerDMSDPDevice) objectDevice;
            } else {
                device = null;
            }
            switch (msg.what) {
                case 1: {
                    int channelType = msg.arg1;
                    NearbyAdapter nAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
                    if (nAdapter == null) {
                        DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "nearby adapter is null");
                        return;
                    }

                    DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "handle open nearby socket with br channel");
                    // The arguments are the data business type, the requested channel type,
                    // business id 20, the "DMSDP" tag, the converted target device and 15000 as
                    // the timeout value.
                    nAdapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data,
                            channelType,
                            20,
                            "DMSDP",
                            NearbyDeviceConverter.toNearbyDevice(device),
                            15000,
                            new CreateSocketListener() {
                        public final void onCreateSuccess(NearbySocket socket) {
                            DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "create br nearby socket success");
                            // The success callback uses the same device captured from the message,
                            // so the opened event refers to the device that made the request.
                            onSocketReady(device, socket);
                            ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
                        }

                        public final void onCreateFail(int errorCode) {
                            DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "create socket failed. errorCode:" + errorCode);
                            ChannelManagerProxy.sendChannelFailedEvent(device, getType(), errorCode, 2);
                        }
                    });
                    break;
                }
                case 2: {
                    int channelType = msg.arg1;
                    Object systemService = CommonUtil.getContext().getSystemService("wifi");
                    WifiManager wifiManager;
                    if (systemService instanceof WifiManager) {
                        wifiManager = (WifiManager) systemService;
                        // Only a device whose business id is not 1 and whose Wi-Fi is off sees the
                        // prompt. In every other case the P2P socket opens at once below.
                        if (device.businessId != 1 && !wifiManager.isWifiEnabled()) {
                            DmsdpLog.logInfo("PROXY_NearbyChannelMsgHandler", "wifi is disabled, ask user to open");

                            final AlertDialog dialog = new AlertDialog.Builder(CommonUtil.getContext(),
                                            33947691)
                                    .setTitle(R.string.open_wlan)
                                    .setMessage(R.string.please_open_wlan)
                                    .setPositiveButton(R.string.dmsdp_dialog_ok, (dialogInterface, which) -> onWifiDialogOk(device, channelType, dialogInterface, which))
                                    .setNegativeButton(R.string.dmsdp_dialog_cancel, (dialogInterface, which) -> onWifiDialogCancel(device, dialogInterface, which))
                                    .create();

                            // Outside taps cannot close the dialog. The window flags let it appear
                            // as a system alert over the lock screen, so it can show even though
                            // it is built from a non-activity context.
                            dialog.setCanceledOnTouchOutside(false);
                            if (dialog.getWindow() != null) {
                                // WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                dialog.getWindow().addFlags(524288);
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                dialog.getWindow().setGravity(Gravity.CENTER);
                            }
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                    // Only the first back-key event counts; it closes the dialog
                                    // and reports failure -17, the same code the Cancel button
                                    // sends.
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                        dialog.dismiss();
                                        ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -17, 2);
                                    }
                                    // Returning false lets normal key handling go on after the
                                    // failure is reported.
                                    return false;
                                }
                            });
                            dialog.show();
                            // The positive button can only be looked up after show() has created
                            // the dialog views.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                            return;
                        }

                        openP2pSocket(device, channelType);
                        return;
                    }

                    // If the Wi-Fi service is not a WifiManager, nothing is opened and no failure
                    // event is sent.
                    DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "wifiManager is null or not right type");
                    break;
                }
                case 3: {
                    int channelType = msg.arg1;
                    NearbyAdapter nAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
                    if (nAdapter == null) {
                        DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "nearby adapter is null");
                        return;
                    }

                    DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "handle open nearby socket with usb channel");
                    nAdapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data,
                            channelType,
                            20,
                            "DMSDP",
                            NearbyDeviceConverter.toNearbyDevice(device),
                            15000,
                            new CreateSocketListener() {
                        public final void onCreateSuccess(NearbySocket socket) {
                            DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "create usb nearby socket success");

                            // Unlike the BR path, USB success records the addresses and then
                            // starts air sharing after the opened event.
                            localIp = Formatter.formatIpAddress(socket.getLocalSocketIpAddress());
                            DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "current channel ip:" +
                                    CommonUtil.maskSensitive(localIp));

                            device.localIp = Formatter.formatIpAddress(socket.getRemoteSocketIpAddress());
                            device.remoteIp = localIp;

                            onSocketReady(device, socket);
                            ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);

                            AirSharingUtil.getInstance().initAirSharing();

                            DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "initAirSharing: ok");
                        }

                        public final void onCreateFail(int errorCode) {
                            DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "create socket failed. errorCode:" + errorCode);
                            ChannelManagerProxy.sendChannelFailedEvent(device, getType(), errorCode, 2);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Tapping OK opens the P2P socket whether or not the user has actually turned Wi-Fi on.
         */
        private void onWifiDialogOk(InnerDMSDPDevice device, int channelType, DialogInterface dialog, int which) {
            openP2pSocket(device, channelType);
        }

        private void onWifiDialogCancel(InnerDMSDPDevice device, DialogInterface dialog, int which) {
            // user cancel p2p connection
            ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -17, 2);
        }

        /**
         * Discovery for protocol 4 is stopped before the P2P socket is requested. A missing
         * adapter returns without sending an event.
         */
        private void openP2pSocket(InnerDMSDPDevice device, int channelType) {
            NearbyAdapter nAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
            if (nAdapter == null) {
                DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "nearby adapter is null");
                return;
            }
            DiscoverManagerProxy.getInstance().stopDiscoverByProtocol(4);
            DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "handle open nearby socket with p2p channel");
            nAdapter.openNearbySocket(NearbyConfig.BusinessTypeEnum.Data,
                    channelType,
                    20,
                    "DMSDP",
                    NearbyDeviceConverter.toNearbyDevice(device),
                    15000,
                    new CreateSocketListener() {
                public final void onCreateSuccess(NearbySocket socket) {
                    DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "create p2p nearby socket success");

                    localIp = Formatter.formatIpAddress(socket.getLocalSocketIpAddress());
                    DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "current channel ip:" +
                        CommonUtil.maskSensitive(localIp));

                    device.localIp = Formatter.formatIpAddress(socket.getRemoteSocketIpAddress());
                    device.remoteIp = localIp;

                    onSocketReady(device, socket);
                    DmsdpLog.logDebug(TAG, "handleSocketDoneP2P, device:" + device.toString());
                    // Most devices are reported as opened at once. A BLE camera gets no opened
                    // event until the authentication below succeeds.
                    if (!isBleCameraDevice(device)) {
                        ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
                    } else {
                        DmsdpLog.logDebug(TAG, "start auth");
                        // When the first-stage authentication succeeds, a second-stage kit auth
                        // runs if it is enabled for the device; if it is not, the channel is
                        // reported as opened right away.
                        NormalAuthManager2.getInstance().addAuthDevice(device, new NormalAuthManager2.AuthCallback() {
                            @Override
                            public final void onAuthSuccess(InnerDMSDPDevice authDevice) {
                                if (KitAuthMsg.isAuthEnabled(authDevice)) {
                                    DmsdpLog.logDebug(TAG, "start kit auth");
                                    KitAuthManager.InstanceHolder.getInstance().start(authDevice, new KitAuthManager.AuthResponseCallback() {
                                        @Override
                                        public final void sendAuthMessage(InnerDMSDPDevice authDevice, KitAuthMsg msg) {
                                            // Type 1 asks this side to send an auth request, and
                                            // type 2 carries the peer's verdict. Any other type
                                            // disconnects with failure -18.
                                            if (1 == msg.msgType) {
                                                // cmd, version, 2-byte length, then the request payload
                                                int authDataLen = KitAuthMsg.getRequestLength(0);
                                                byte[] data = new byte[authDataLen + 4];
                                                data[0] = 101;
                                                data[1] = 0;
                                                System.arraycopy(CommonUtil.shortToBytes(authDataLen + 2),
                                                        0, data, 2, 2);

                                                msg.version = 0;
                                                byte[] reqData = KitAuthMsg.buildRequest(authDevice.deviceId, authDevice.businessId, msg);
                                                // A request builder that returns nothing aborts the
                                                // send, and no failure event is raised.
                                                if (reqData.length == 0) {
                                                    DmsdpLog.logError(TAG, "combine kit auth req error");
                                                    return;
                                                }
                                                // Only authDataLen bytes of the built request are
                                                // copied, to fill the buffer exactly.
                                                System.arraycopy(reqData, 0, data, 4, authDataLen);
                                                // Sent with module 5; on the receiving end, records
                                                // with length value 5 are the ones SocketThread
                                                // routes to receiveKitAuthData.
                                                NearbyChannel.this.write(authDevice, 5, data);
                                            } else if (2 == msg.msgType){
                                                // Result 0 opens the channel. Result 1 (refused) and
                                                // any other result both disconnect and report -18.
                                                if (0 == msg.resultCode) {
                                                    DmsdpLog.logInfo(TAG, "kit auth agree");
                                                    ChannelManagerProxy.sendChannelOpenedEvent(authDevice, getType(), 2);
                                                } else if (1 == msg.resultCode) {
                                                    DmsdpLog.logInfo(TAG, "kit auth refused");
                                                    NearbyChannel.this.callback.disconnectDevice(NearbyChannel.this.getType(), authDevice);
                                                    ChannelManagerProxy.sendChannelFailedEvent(authDevice, NearbyChannel.this.getType(),
                                                            -18, 2);
                                                } else {
                                                    DmsdpLog.logError(TAG, "kit auth msg action err" + msg.resultCode);
                                                    NearbyChannel.this.callback.disconnectDevice(NearbyChannel.this.getType(), authDevice);
                                                    ChannelManagerProxy.sendChannelFailedEvent(authDevice, NearbyChannel.this.getType(),
                                                            -18, 2);
                                                }
                                            } else {
                                                DmsdpLog.logError(TAG, "kit auth msg type err" + msg.msgType);
                                                NearbyChannel.this.callback.disconnectDevice(NearbyChannel.this.getType(), authDevice);
                                                ChannelManagerProxy.sendChannelFailedEvent(authDevice, NearbyChannel.this.getType(),
                                                        -18, 2);
                                            }
                                        }
                                    });
                                } else {
                                    ChannelManagerProxy.sendChannelOpenedEvent(authDevice, getType(), 2);
                                }
                            }

                            @Override
                            public void onAuthException(InnerDMSDPDevice authDevice) {
                                NearbyChannel.this.callback.disconnectDevice(NearbyChannel.this.getType(), authDevice);
                            }
                        }, true);
                    }
                    // BLE cameras return before air sharing starts; every other P2P device
                    // initialises it.
                    if (isBleCameraDevice(device)) {
                        DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "ble camera could not need airsharing.");
                        return;
                    }
                    AirSharingUtil.getInstance().initAirSharing();
                    DmsdpLog.logDebug("PROXY_NearbyChannelMsgHandler", "initAirSharing: ok");
                }

                public final void onCreateFail(int errorCode) {
                    DmsdpLog.logError("PROXY_NearbyChannelMsgHandler", "create socket failed. errorCode:" + errorCode);
                    ChannelManagerProxy.sendChannelFailedEvent(device, getType(), errorCode, 2);
                }
            });
        }
    }

    /**
     * Checks a kit-auth packet in this order: at least 4 bytes, command byte 101, version byte 0,
     * total size equal to the response length plus 4, and a two-byte length field equal to the
     * response length. Any check that fails is logged and the packet is dropped.
     */
    private void receiveKitAuthData(InnerDMSDPDevice deviceId, byte[] data) {
        if (data == null || data.length < 4) {
            DmsdpLog.logError(TAG, "receive kit auth data is invalid");
            return;
        }

        if (data[0] != 101) {
            DmsdpLog.logError(TAG, "receive kit auth cmd is invalid " + data[0]);
            return;
        }
        // The version is stored even when the packet fails the checks below.
        negVersion = data[1];

        DmsdpLog.logInfo(TAG, "receiveKitAuthData negVersion: " + this.negVersion);
        int expectLen = KitAuthMsg.getResponseLength(0);
        boolean isValid = true;
        // Worked example: for a response length of 20, only a 24-byte packet with version 0 whose
        // bytes 2 and 3 decode to 20 passes.
        if (negVersion != 0 || (data.length != expectLen + 4)) {
            isValid = false;
        } else {
            byte[] lenData = new byte[2];
            System.arraycopy(data, 2, lenData, 0, 2);
            int len = CommonUtil.bytesToShort(lenData);
            if (len != expectLen) {
                isValid = false;
            }
        }

        if (!isValid) {
            DmsdpLog.logError(TAG, "receive kit auth data len is invalid " + data.length);
            return;
        }
        int authDataLen = KitAuthMsg.getResponseLength(0);
        byte[] authData = new byte[authDataLen];
        // Skips the 4-byte header and copies exactly the response payload.
        System.arraycopy(data, 4, authData, 0, authDataLen);
        if (negVersion >= 0) {
            KitAuthMsg msg = new KitAuthMsg();
            msg.version = 0;

            // A response that fails to parse is dropped, and KitAuthManager is never told about
            // it.
            if (!KitAuthMsg.parseResponse(authData, deviceId, msg)) {
                DmsdpLog.logError(TAG, "parse kit auth response error");
                return;
            }
            // KitAuthManager handles the parsed response and replies through the sendAuthMessage
            // callback that the P2P auth path registered.
            KitAuthManager.InstanceHolder.getInstance().handleResponse(deviceId, msg);
        }
    }
}
