/*
 * Keeps the shared registry of remote devices and turns discovery, channel and session bus events,
 * plus control packets from peers, into listener callbacks and outgoing control packets. The three
 * @Subscribe methods and the public request methods only post Messages to DeviceMsgHandler, so map
 * updates and receiver dispatch for those paths run one at a time on its own thread.
 * onDataReceived is the data listener registered for type 3; it parses the packet header and
 * either acts at once or posts work to the same handler. Devices and services that arrive before
 * any receiver exists for their business id are parked in remainDevices and remainServices and
 * replayed by checkRemainEventReport. reportedDevices decides whether later service changes are
 * forwarded. Outgoing packets are a PacketUtil header followed by a payload, sent through
 * sessionManager on type 3 or through channelManager for some device types.
 */
package com.huawei.dmsdp.manage;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.eventbus.Subscribe;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.connect.DataPackager;
import com.huawei.common.connect.DeviceConnectManager;
import com.huawei.common.connect.MessageParser;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.domain.DeviceExtra;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.system.DeviceNameUtils;
import com.huawei.common.util.dfx.HieventDeviceError;
import com.huawei.common.util.dfx.Plog;
import com.huawei.common.util.osd.OsdParser;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.common.version.VersionManager;
import com.huawei.dmsdp.auth.GroupAuthProxy;
import com.huawei.dmsdp.camera.DVCameraProxy;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.channel.HilinkChannel;
import com.huawei.dmsdp.controller.DMSDPListenerReceiverProxy;
import com.huawei.dmsdp.controller.DiscoverListenerReceiverProxy;
import com.huawei.dmsdp.controller.DmsdpDeviceController;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.projection.ProjectionDeviceHolder;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.DeviceInitPara;
import com.huawei.dmsdp.util.AccountUtil;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.ble.BleUtil;
import com.huawei.dmsdp.util.hilink.HilinkUtil;
import com.huawei.nearbysdk.NearbyDevice;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceManager implements IntDeviceDataListener {
    /**
     * Devices of deviceType 6, added by a discovery found event and removed by a lost event;
     * getVoiceboxDevice reads it.
     */
    private ConcurrentHashMap<String, InnerDMSDPDevice> voiceboxDevices = new ConcurrentHashMap(1);
    private ConcurrentHashMap<String, NearbyDevice> nearbyDevices = new ConcurrentHashMap(1);
    /**
     * Filled only for deviceType 3 found events that carry no Integer property 1013 and whose
     * deviceExtra is a ProjectionDeviceHolder; lost events of type 3 remove the id whether or not
     * it was added.
     */
    private ConcurrentHashMap<String, ProjectionDevice> projectionDevices = new ConcurrentHashMap(1);
    /**
     * Keyed by device id. Channel events 1 and 12 add entries, disconnect paths remove them, and a
     * peer that reports a new id gets its entry moved to that id. Session events are resolved
     * through this map, so an event for an id missing here is dropped.
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> connectedDevices = new ConcurrentHashMap(1);
    /**
     * Channel type per device id, taken from the param of channel event 1 only; channel event 12
     * adds a device without an entry here, and getChannelType then yields 0.
     */
    private ConcurrentHashMap<String, Integer> channelTypes = new ConcurrentHashMap(1);
    /**
     * Devices kept so a receiver registered later can still be told about them.
     * handleDeviceServiceUpdate ignores services whose device is not here, and both disconnect
     * handlers clear the whole map, not only the one device.
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> remainDevices = new ConcurrentHashMap(1);
    /**
     * Services waiting to be replayed together with their device. Entries are appended without a
     * duplicate check; handleDeviceServiceLost removes only the first match.
     */
    public CopyOnWriteArrayList<ServiceInfo> remainServices = new CopyOnWriteArrayList();
    /**
     * Devices already announced to at least one receiver. Service added, changed and lost notices
     * are forwarded only while the service's device id is here, otherwise the service just stays
     * parked.
     */
    private ConcurrentHashMap<String, InnerDMSDPDevice> reportedDevices = new ConcurrentHashMap(1);
    private BleUtil bluetoothHelper;
    private ChannelManagerProxy channelManager;
    /**
     * This device's own description; handleDeviceConnected overwrites its business id, addresses
     * and several properties before each send, so it always reflects the last connection handled.
     */
    public InnerDMSDPDevice localDevice;
    public DeviceMsgHandler msgHandler;
    public SessionManagerProxy sessionManager;

    /**
     * Runs on the HandlerThread started in the constructor; because every message is handled on
     * that one thread, the maps above change in the order the messages were posted. msg.what
     * selects the work: 1 discovery, 2 channel and 3 session events, 4 to 8 outgoing service and
     * disconnect packets and peer notices, 11 confirm reply, 12 to 14 the capability request, its
     * timeout and its result.
     */
    public class DeviceMsgHandler extends Handler {
        DeviceMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleMessage: " + msg.what);
            switch (msg.what) {
                case 1:
                    handleDiscoverEvent(msg);
                    return;
                case 2:
                    handleChannelEvent(msg);
                    return;
                case 3:
                    handleSessionEvent(msg);
                    return;
                case 4:
                    // A non-ServiceInfo obj becomes null, which handleSendUpdateServiceInfo logs
                    // and drops.
                    handleSendUpdateServiceInfo(msg.arg1, msg.obj instanceof ServiceInfo ? (ServiceInfo) msg.obj : null);
                    return;
                case 5:
                    // Posted by onDataReceived for command 102 as {device, service}; any other
                    // length is rejected before indexing.
                    Object[] contents = (Object[]) msg.obj;
                    if (contents == null) {
                        DmsdpLog.logError("PROXY_DeviceMsgHandler", "obj is null");
                        return;
                    } else if (contents.length != 2) {
                        DmsdpLog.logError("PROXY_DeviceMsgHandler", "obj length invalid");
                        return;
                    } else {
                        handleDeviceServiceUpdate(contents[0] instanceof InnerDMSDPDevice ? (InnerDMSDPDevice) contents[0] : null, contents[1] instanceof ServiceInfo ? (ServiceInfo) contents[1] : null);
                        return;
                    }
                // Two payload forms share this code: Object[]{device, params map} goes to
                // handleSyncServiceInfo, a bare device goes to handleSendReqServiceInfo. In both,
                // arg1 is the business id used to find the connected device and arg2 the business
                // id written into the packet. requestDeviceService posts the bare form.
                case 6:
                    if (msg.obj instanceof Object[]) {
                        Object[] syncArgs = (Object[]) msg.obj;
                        if (syncArgs[0] instanceof InnerDMSDPDevice) {
                            handleSyncServiceInfo(msg.arg1, (InnerDMSDPDevice) syncArgs[0], msg.arg2, (Map<Integer, String>) syncArgs[1]);
                        }
                    }
                    if (msg.obj instanceof InnerDMSDPDevice) {
                        handleSendReqServiceInfo(msg.arg1, (InnerDMSDPDevice) msg.obj, msg.arg2);
                    }
                    return;
                case 7:
                    if (msg.obj instanceof InnerDMSDPDevice) {
                        handleSendDisconnect(msg.arg1, (InnerDMSDPDevice) msg.obj);
                    }
                    return;
                case 8:
                    if (msg.obj instanceof InnerDMSDPDevice) {
                        handleDeviceNotifyUserReject((InnerDMSDPDevice) msg.obj);
                    }
                    return;
                // Posted by onDataReceived for command 107 as {deviceId, 4 confirm bytes}. The
                // reply is a 106 header followed by those bytes, sent back to that device id; with
                // a header of h bytes and 4 confirm bytes, sendData is h + 4 bytes with the
                // confirm bytes at offset h.
                case 11:
                    Object confirmPayload = msg.obj;
                    if (!(confirmPayload instanceof Object[])) {
                        break;
                    }
                    Object[] contentList = (Object[]) confirmPayload;
                    if (contentList.length <= 1) {
                        return;
                    }
                    Object objBefore = contentList[0];
                    if (!(objBefore instanceof String)) {
                        return;
                    }
                    byte[] confirmInfo = (byte[]) contentList[1];
                    DmsdpLog.logInfo("DMSDP_DM", "sendConfirmInfo");
                    byte[] cmdConfirmInfo = PacketUtil.buildPacket(106);
                    // Written as a subtraction so the sum of the two lengths is never computed
                    // when it would overflow int.
                    if (cmdConfirmInfo.length > Integer.MAX_VALUE - confirmInfo.length) {
                        DmsdpLog.logError("DMSDP_DM", "invalid array length");
                        return;
                    }
                    byte[] sendData = new byte[(cmdConfirmInfo.length + confirmInfo.length)];
                    DmsdpUtils.safeArrayCopy(cmdConfirmInfo, 0, sendData, 0, cmdConfirmInfo.length);
                    DmsdpUtils.safeArrayCopy(confirmInfo, 0, sendData, 0 + cmdConfirmInfo.length, confirmInfo.length);
                    DeviceManager.this.sessionManager.sendDeviceData(3, (String) objBefore, -1, sendData);
                    return;
                // Posted by channel event 3 for business id 10 with arg1 = 1. Layout is
                // header(120) | start id (4) | name length (4) | serviceId as UTF-8. For serviceId
                // "cam" the name is 3 bytes, so the array is header + 4 + 4 + 3 bytes. When no
                // matching service was found the obj is null, so nothing is sent and the delayed
                // message 13 also returns early.
                case 12:
                    Object requestPayload = msg.obj;
                    if (!(requestPayload instanceof ServiceInfo)) {
                        return;
                    }
                    ServiceInfo dserv = (ServiceInfo) requestPayload;
                    int startId = msg.arg1;
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "handleRequestOSDCapability");
                    byte[] cmdheOsdCapa = PacketUtil.buildPacket(120);
                    byte[] startIdByteArray = DmsdpUtils.intToBytes(startId);
                    byte[] dServiceNameArray = dserv.serviceId.getBytes(Charset.forName("UTF-8"));
                    byte[] byteCount = DmsdpUtils.intToBytes(dServiceNameArray.length);
                    byte[] osdRequest = new byte[((cmdheOsdCapa.length + 4) + byteCount.length + dServiceNameArray.length)];
                    DmsdpUtils.safeArrayCopy(cmdheOsdCapa, 0, osdRequest, 0, cmdheOsdCapa.length);
                    int index = cmdheOsdCapa.length + 0;
                    DmsdpUtils.safeArrayCopy(startIdByteArray, 0, osdRequest, index, 4);
                    int byteCountIndex = index + 4;
                    DmsdpUtils.safeArrayCopy(byteCount, 0, osdRequest, byteCountIndex, 4);
                    DmsdpUtils.safeArrayCopy(dServiceNameArray, 0, osdRequest, byteCountIndex + 4, dServiceNameArray.length);
                    DeviceManager.this.sessionManager.sendDeviceData(3, dserv.deviceId, -1, osdRequest);
                    return;
                // Scheduled 3000 ms after message 12. It reports result -1 for the service unless
                // onDataReceived handles a command 121 reply first, which removes every pending
                // message 13.
                case 13:
                    Object failurePayload = msg.obj;
                    if (!(failurePayload instanceof ServiceInfo)) {
                        return;
                    }
                    ServiceInfo failedService = (ServiceInfo) failurePayload;
                    DVCameraProxy.getInstance().notifyReqOSDCapabilityResult(-1, failedService.deviceId, failedService.serviceId, msg.arg1, "");
                    return;
                // Posted by onDataReceived for command 121; passes the parsed connection fields on
                // with result 0.
                case 14:
                    Object resultPayload = msg.obj;
                    if (!(resultPayload instanceof OsdParser.ConnectionInfo2)) {
                        return;
                    }
                    OsdParser.ConnectionInfo2 connectionInfo = (OsdParser.ConnectionInfo2) resultPayload;
                    DVCameraProxy.getInstance().notifyReqOSDCapabilityResult(0, connectionInfo.name, connectionInfo.address, connectionInfo.port, connectionInfo.type);
                    return;
                default:
                    return;
            }
        }

        /**
         * Builds header(103) | action (4) | packaged service, then sends it to the service's
         * device only if that device is in connectedDevices. The packet is built before the
         * lookup, so an unknown device just wastes the build and logs at debug level.
         */
        private void handleSendUpdateServiceInfo(int action, ServiceInfo dserv) {
            if (dserv == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "sendUpdateServiceInfo device service is null");
                return;
            }
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sendUpdateServiceInfo. device service:" + dserv.toString());
            byte[] actionByteArray = DmsdpUtils.intToBytes(action);
            byte[] serviceData = DataPackager.packageServiceData(dserv);
            int payloadLength = serviceData.length + 4;
            byte[] payload = new byte[payloadLength];
            DmsdpUtils.safeArrayCopy(actionByteArray, 0, payload, 0, 4);
            DmsdpUtils.safeArrayCopy(serviceData, 0, payload, 4, serviceData.length);
            byte[] cmdServiceUpdate = PacketUtil.buildPacket(103);
            byte[] sendData = new byte[cmdServiceUpdate.length + payloadLength];
            DmsdpUtils.safeArrayCopy(cmdServiceUpdate, 0, sendData, 0, cmdServiceUpdate.length);
            DmsdpUtils.safeArrayCopy(payload, 0, sendData, cmdServiceUpdate.length + 0, payloadLength);
            InnerDMSDPDevice remoteDevice = DeviceManager.this.connectedDevices.get(dserv.deviceId);
            if (remoteDevice == null) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "update service remote device is null");
                return;
            }
            DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendData);
        }

        /**
         * The device is always parked in remainDevices; it is marked reported and announced with
         * change 106 only when receivers exist for its business id, otherwise
         * checkRemainEventReport announces it later as 101.
         */
        private void handleDeviceOnline(InnerDMSDPDevice device) {
            List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
            if (receivers.isEmpty()) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "add device to remain list because receiver null: " + device.toString());
                DeviceManager.this.remainDevices.put(device.deviceId, device);
                return;
            }
            DeviceManager.this.remainDevices.put(device.deviceId, device);
            DeviceManager.this.reportedDevices.put(device.deviceId, device);
            for (DMSDPListenerReceiverProxy receiver : receivers) {
                receiver.onDeviceChange(device, 106, null);
            }
        }

        /**
         * Same parking rule as handleDeviceOnline, but announces change 101.
         */
        private void handleDeviceConnectEvent(InnerDMSDPDevice device) {
            List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
            if (!receivers.isEmpty()) {
                DeviceManager.this.remainDevices.put(device.deviceId, device);
                DeviceManager.this.reportedDevices.put(device.deviceId, device);
                for (DMSDPListenerReceiverProxy receiver : receivers) {
                    receiver.onDeviceChange(device, 101, null);
                }
                // Both holder calls only fetch the instance; the logs record that the legacy
                // register and notify calls are not made here.
                DeviceConnectManager.Holder.getInstance();
                DmsdpLog.logDebug("EMUI_DeviceConnectManager", "in regConnectManager, the old interface is discarded.");
                DeviceConnectManager.Holder.getInstance();
                DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in notifyConnectManager, the old interface is discarded.");
                return;
            }
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "add device to remain list because receiver is null: " + device.toString());
            DeviceManager.this.remainDevices.put(device.deviceId, device);
        }

        /**
         * The event payload must be the DiscoverListenerReceiverProxy that should hear the result;
         * without it the event is dropped. Event type 1 caches and forwards a found device, type 2
         * uncaches and forwards a lost device, other types are ignored.
         */
        private void handleDiscoverEvent(Message msg) {
            DiscoverEvent event;
            DiscoverListenerReceiverProxy receiver;
            if (msg.obj instanceof DiscoverEvent) {
                event = (DiscoverEvent) msg.obj;
            } else {
                event = null;
            }
            if (event == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDiscoverEvent. event is null");
                return;
            }
            Object objBefore = event.payload;
            if (objBefore instanceof DiscoverListenerReceiverProxy) {
                receiver = (DiscoverListenerReceiverProxy) objBefore;
            } else {
                receiver = null;
            }
            if (receiver == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDiscoverEvent. receiver is null");
                return;
            }
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleDiscoverEvent event:" + event.eventType);
            switch (event.eventType) {
                case 1:
                    InnerDMSDPDevice found = event.device;
                    if (found.deviceType == 6) {
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "EVENT_DEVICE_FOUND DEVICE_TYPE_VOICEBOX");
                        DeviceManager.this.voiceboxDevices.put(found.deviceId, found);
                    }
                    // For deviceType 3 an Integer property 1013 means the projection object is not
                    // cached; otherwise the holder's device is cached for getProjectionDevice.
                    // Either way the found device is still forwarded below.
                    if (found.deviceType == 3) {
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "processTvDevice EVENT_DEVICE_FOUND DEVICE_TYPE_TV");
                        Object protocolObject = found.getProperty(1013);
                        Integer protocol = null;
                        if (protocolObject instanceof Integer) {
                            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "processTvDevice protocolObject is Integer");
                            protocol = (Integer) protocolObject;
                        }
                        if (protocol != null) {
                            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "processTvDevice protocol is CoAP");
                        } else {
                            DeviceExtra wapper = found.deviceExtra;
                            if (!(wapper instanceof ProjectionDeviceHolder)) {
                                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "wapper type is not ProjectionDeviceWapperProxy");
                            } else {
                                DeviceManager.this.projectionDevices.put(found.deviceId, ((ProjectionDeviceHolder) wapper).device);
                            }
                        }
                    }
                    receiver.onDeviceFound(found);
                    return;
                case 2:
                    InnerDMSDPDevice lost = event.device;
                    if (lost.deviceType == 6) {
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "EVENT_DEVICE_LOST DEVICE_TYPE_VOICEBOX");
                        DeviceManager.this.voiceboxDevices.remove(lost.deviceId);
                    }
                    if (lost.deviceType == 3) {
                        DeviceManager.this.projectionDevices.remove(lost.deviceId);
                    }
                    receiver.onDeviceLost(lost);
                    return;
                default:
                    return;
            }
        }

        /**
         * Events without a device are dropped before the switch. Each case updates the maps and
         * then reports through ReceiverManager or starts a session; cases 1 and 12 lead into
         * handleChannelOpen, and the failure cases lead into handleChannelConnectFailed.
         */
        private void handleChannelEvent(Message msg) {
            ChannelEvent event;
            if (msg.obj instanceof ChannelEvent) {
                event = (ChannelEvent) msg.obj;
            } else {
                event = null;
            }
            if (event == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleChannelEvent. event is null");
                return;
            }
            InnerDMSDPDevice device = event.device;
            if (device == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleChannelEvent. device is null");
                return;
            }
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleChannelEvent event:" + event.event);
            switch (event.event) {
                // Records the device and its channel type first, so later session events and
                // getChannelType can find them, then starts the session setup.
                case 1:
                    DeviceManager.this.connectedDevices.put(device.deviceId, device);
                    DeviceManager.this.channelTypes.put(device.deviceId, event.param);
                    ProfileManager.getInstance().putDevice(device);
                    handleChannelOpen(event.param, device);
                    return;
                case 2: {
                    // Error -5 is passed on as its own event code, every other error becomes event
                    // 103. Example: data -3 gives event 103 with errorCode -3; errorInfo is 0, so
                    // handleChannelConnectFailed dispatches at once without a radar report.
                    int error = (Integer) event.data;
                    int failEvent = error == -5 ? error : 103;
                    handleChannelConnectFailed(event.param, device, failEvent, error, RadarUtils.ModuleType.MODULE_CONNECT, 0);
                    return;
                }
                // data is {service, action}; handleServiceStatusEvent checks the length before
                // use.
                case 5:
                    handleServiceStatusEvent(device, (Object[]) event.data);
                    return;
                // Unlike case 1 this records no channel type, so getChannelType returns 0 for the
                // device and channel event 3 sends null extras. The device is written straight
                // into ProfileManager's map under ProfileManager.LOCK instead of through
                // putDevice.
                case 12: {
                    DeviceManager.this.connectedDevices.put(device.deviceId, device);
                    ProfileManager profileManager = ProfileManager.getInstance();
                    DmsdpLog.logDebug("ProfileManagement", "putDeviceToMemory: " + device.toString());
                    synchronized (ProfileManager.LOCK) {
                        profileManager.devices.put(device.deviceId, device);
                    }
                    handleChannelOpen(event.param, device);
                    return;
                }
                // Same park-or-notify rule as handleDeviceServiceUpdate, but without its
                // remainDevices check and without copying the alias label property 5041.
                case 15: {
                    ServiceInfo dserv = event.deviceService;
                    if (device != null && dserv != null) {
                        List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
                        if (!receivers.isEmpty()) {
                            ProfileManager.getInstance().putDeviceService(dserv);
                            DeviceManager.this.remainServices.add(dserv);
                            if (DeviceManager.this.reportedDevices.get(dserv.deviceId) == null) {
                                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "add device service to remain list wait for device report. " + dserv.toString());
                                return;
                            }
                            notifyServiceAdded(dserv, receivers);
                            return;
                        }
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "add device service to remain list because receiver is empty. " + dserv.toString());
                        ProfileManager.getInstance().putDeviceService(dserv);
                        DeviceManager.this.remainServices.add(dserv);
                        return;
                    }
                    DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceServiceUpdate: device or service is null");
                    return;
                }
                // The event code to report comes from data; error and errorInfo are 0, so no radar
                // report is made.
                case 18:
                    handleChannelConnectFailed(event.param, device, ((Integer) event.data).intValue(), 0, RadarUtils.ModuleType.MODULE_CONNECT, 0);
                    return;
                // extras carry CONNECT_TYPE only when channel event 1 recorded a type; otherwise
                // the receivers get null extras. Types 13 and 14 also log the current time.
                case 3: {
                    Map<String, Object> extras = new HashMap<>(0);
                    Integer channelType = DeviceManager.this.channelTypes.get(device.deviceId);
                    if (channelType != null) {
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handle device connected with channelType: " + channelType);
                        extras.put("CONNECT_TYPE", channelType);
                        if (channelType.intValue() == 13 || channelType.intValue() == 14) {
                            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", String.format(Locale.ENGLISH, "handle device connected, currentTime: %d", Long.valueOf(System.currentTimeMillis())));
                        }
                    } else {
                        extras = null;
                    }
                    List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
                    ServiceInfo osdService;
                    if (!receivers.isEmpty()) {
                        osdService = notifyDeviceConnected(device, extras, receivers);
                    } else {
                        DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "add device to remain list because receiver is null: " + device.toString());
                        DeviceManager.this.remainDevices.put(device.deviceId, device);
                        osdService = null;
                    }
                    // For business id 10 the capability request goes out at once and a failure
                    // notice is scheduled 3000 ms later; a command 121 reply in onDataReceived
                    // cancels that notice.
                    if (device.businessId == 10) {
                        DeviceManager manager = DeviceManager.this;
                        manager.msgHandler.sendMessage(manager.msgHandler.obtainMessage(12, 1, -1, osdService));
                        manager.msgHandler.sendMessageDelayed(manager.msgHandler.obtainMessage(13, 1, -1, osdService), 3000L);
                    }
                    return;
                }
                case 4:
                    handleDeviceDisconnect(device);
                    return;
                case 11:
                    handleDeviceOnline(device);
                    return;
                case 13:
                    handleDeviceConnectEvent(device);
                    return;
                // Reports change 110 to all receivers of the business id, then calls
                // notifyConnectManager; no map is changed here.
                case 17:
                    if (device == null) {
                        DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleActiveDisconnect. device is null");
                        return;
                    }
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleActiveDisconnect : device:" + device.toString());
                    ReceiverManager.getInstance();
                    ReceiverManager.dispatchDeviceChange(device.businessId, device, 110, (Map) null);
                    DeviceManager.notifyConnectManager();
                    return;
                // errorInfo comes from data; when data is 0 the radar report is skipped and only
                // errorCode -103 is sent.
                case 19:
                    handleChannelConnectFailed(event.param, device, 103, -103, RadarUtils.ModuleType.MODULE_SOFTBUS, ((Integer) event.data).intValue());
                    return;
                // Sends status 237 for every known service, with data as extras only when it is a
                // Map.
                case 33: {
                    Object extra = event.data;
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleSubWindowProjectConnect");
                    List<ServiceInfo> serviceList = ProfileManager.getInstance().getServiceList();
                    Map subWindowInfos;
                    if (extra instanceof Map) {
                        subWindowInfos = (Map) extra;
                    } else {
                        subWindowInfos = null;
                    }
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "subWindowInfos:" + (subWindowInfos != null ? subWindowInfos.toString() : ""));
                    ReceiverManager.getInstance();
                    ReceiverManager.dispatchServiceStatusChange(device.businessId, serviceList, 8, 237, subWindowInfos);
                    return;
                }
                // Always reports errorCode -201 with status 206; hisightError is added only when
                // data is a String.
                case 34: {
                    String hisightError;
                    if (event.data instanceof String) {
                        hisightError = (String) event.data;
                    } else {
                        hisightError = null;
                    }
                    if (device == null) {
                        DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleHiSightStateConnectFailed, device is null");
                        return;
                    }
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleHiSightStateConnectFailed, event:206, errorCode:-201, device:" + device);
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("errorCode", -201);
                    if (hisightError != null) {
                        extras.put("hisightError", hisightError);
                    }
                    List<ServiceInfo> serviceList = ProfileManager.getInstance().getServiceList();
                    ReceiverManager.getInstance();
                    ReceiverManager.dispatchServiceStatusChange(device.businessId, serviceList, 8, 206, extras);
                    return;
                }
                // Cases 16, 31, 36, 37, 7, 8, 9 and 10 map to statuses 202, 403, 405, 406, 204,
                // 206, 205 and 203; each sends the full service list through notifyProjectStatus.
                case 16:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectPause");
                    notifyProjectStatus(device, 202);
                    return;
                case 31:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectNotSupSoftBus");
                    notifyProjectStatus(device, 403);
                    return;
                case 36:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handlerProjectThermalWarning");
                    notifyProjectStatus(device, 405);
                    return;
                case 37:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectMacroBlockNotEnough");
                    notifyProjectStatus(device, 406);
                    return;
                case 7:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectConnect");
                    notifyProjectStatus(device, 204);
                    return;
                case 8:
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "handleProjectConnectFailed");
                    notifyProjectStatus(device, 206);
                    return;
                case 9:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectDisconnect");
                    notifyProjectStatus(device, 205);
                    return;
                case 10:
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleProjectPlaying");
                    notifyProjectStatus(device, 203);
                    return;
                default:
                    return;
            }
        }

        /**
         * Uses type 8 and no extras, and sends every service in ProfileManager, not only those of
         * this device.
         */
        private void notifyProjectStatus(InnerDMSDPDevice device, int status) {
            List<ServiceInfo> serviceList = ProfileManager.getInstance().getServiceList();
            ReceiverManager.getInstance();
            ReceiverManager.dispatchServiceStatusChange(device.businessId, serviceList, 8, status, null);
        }

        // contents holds the service and its status action
        private void handleServiceStatusEvent(InnerDMSDPDevice device, Object[] contents) {
            boolean isValid;
            if (contents == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "object is null");
                isValid = false;
            } else if (contents.length == 2) {
                isValid = true;
            } else {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "obj length invalid, length = " + contents.length);
                isValid = false;
            }
            if (!isValid) {
                return;
            }
            ServiceInfo dserv;
            if (contents[0] instanceof ServiceInfo) {
                dserv = (ServiceInfo) contents[0];
            } else {
                dserv = null;
            }
            int action = (Integer) contents[1];
            if (dserv == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "service is invalid");
                return;
            }
            // Mode 2 for serviceType 1 and 0 for all others; start and stop both receive it.
            int serviceMode = 2;
            if (dserv.serviceType != 1) {
                serviceMode = 0;
            }
            // Action 204 starts and 205 stops the service, 201 adds it, 208 removes it, 202 and
            // 203 store it and forward the change only for reported devices, 210 stops that single
            // service, and any other value is only logged.
            if (action == 204) {
                ServiceController.InstanceHolder.getInstance().startService(dserv, serviceMode, device.businessId, null);
                return;
            }
            if (action == 205) {
                ServiceController.InstanceHolder.getInstance().stopService(dserv, serviceMode, device.businessId);
                return;
            }
            if (action == 201) {
                handleDeviceServiceUpdate(device, dserv);
                return;
            }
            if (action == 208) {
                handleDeviceServiceLost(device, dserv);
                return;
            }
            if (action != 203 && action != 202) {
                if (action == 210) {
                    DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceCameraError: An error occurs on the remote camera.");
                    ServiceController.InstanceHolder.getInstance().stopSingleService(dserv);
                    return;
                }
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "update nothing service!");
            } else {
                // The service is stored even when its device is not reported yet, so
                // ProfileManager holds its latest state when the device is announced.
                if (device != null && dserv != null) {
                    ProfileManager.getInstance().putDeviceService(dserv);
                    if (DeviceManager.this.reportedDevices.get(dserv.deviceId) != null) {
                        if (action == 202) {
                            ReceiverManager.getInstance();
                            ReceiverManager.dispatchDeviceServiceChange(device.businessId, dserv, 202);
                            return;
                        }
                        if (action == 203) {
                            ReceiverManager.getInstance();
                            ReceiverManager.dispatchDeviceServiceChange(device.businessId, dserv, 203);
                        }
                    }
                    return;
                }
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceServiceLost: device or service is null");
            }
        }

        /**
         * Order: the session drops the service, the service is stopped, ProfileManager forgets it,
         * the first parked copy is removed by case-insensitive id match, and receivers hear 208
         * only if the device was reported. The loop walks a snapshot of the copy-on-write list, so
         * removing inside it does not disturb the iteration.
         */
        private void handleDeviceServiceLost(InnerDMSDPDevice device, ServiceInfo dserv) {
            if (device == null || dserv == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceServiceLost: device or service is null");
                return;
            }
            DeviceManager.this.sessionManager.handleLostService(device.deviceId, dserv.serviceId);
            ServiceController.InstanceHolder.getInstance().stopSingleService(dserv);
            ProfileManager.getInstance().deleteDeviceService(dserv);
            for (ServiceInfo remainService : DeviceManager.this.remainServices) {
                if (remainService.deviceId.equalsIgnoreCase(dserv.deviceId) && remainService.serviceId.equalsIgnoreCase(dserv.serviceId)) {
                    DeviceManager.this.remainServices.remove(remainService);
                    break;
                }
            }
            if (DeviceManager.this.reportedDevices.get(dserv.deviceId) != null) {
                ReceiverManager.getInstance();
                ReceiverManager.dispatchDeviceServiceChange(device.businessId, dserv, 208);
            }
        }

        /**
         * Decides whether the session manager starts a session. Type 6 continues only on channel
         * 9. Type 3 on channel 14, 17 or 18 starts with business id 11; otherwise a true property
         * 5019 sets business id 11, a property 1013 equal to 64 starts at once, and without the
         * 5019 flag nothing starts. Other types start unless they are 9 or 11. Example: type 3 on
         * channel 2 with neither property starts nothing.
         */
        private void handleChannelOpen(int channelType, InnerDMSDPDevice device) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleChannelOpenEvent : channelType: " + channelType + " device:" + device.toString());
            // Done before the type checks, so the device leaves channelManager even when no
            // session is started.
            DeviceManager.this.channelManager.removeDevice(device);
            DeviceInitPara deviceInitPara = new DeviceInitPara();
            fillDeviceInitPara(deviceInitPara, channelType, device);
            if (device.deviceType == 6 && channelType != 9) {
                return;
            }
            if (device.deviceType == 3) {
                if (channelType == 14 || channelType == 17 || channelType == 18) {
                    deviceInitPara.setBusinessId(11);
                    SessionManagerProxy.getInstance().handleFoundDevice(device.deviceId, deviceInitPara);
                    return;
                }
                boolean nfcFlag = false;
                Object nfcProperty = device.getProperty(5019);
                if (nfcProperty instanceof Boolean) {
                    nfcFlag = ((Boolean) nfcProperty).booleanValue();
                    if (nfcFlag) {
                        deviceInitPara.setBusinessId(11);
                    }
                }
                Object protocolObject = device.getProperty(1013);
                if (protocolObject instanceof Integer && ((Integer) protocolObject).intValue() == 64) {
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "handleChannelOpen protocol is CoAP");
                    SessionManagerProxy.getInstance().handleFoundDevice(device.deviceId, deviceInitPara);
                    return;
                }
                if (!nfcFlag) {
                    return;
                }
            }
            if (device.deviceType != 9 && device.deviceType != 11) {
                SessionManagerProxy.getInstance().handleFoundDevice(device.deviceId, deviceInitPara);
            }
        }

        /**
         * Removes the device from channelManager and, for channel 17, the pending group peer. With
         * errorInfo 0 only errorCode is sent. Otherwise a key chosen by moduleType holds
         * errorInfo, a radar failure is reported, then the change is dispatched. Example:
         * moduleType MODULE_SOCKET with errorInfo 7 gives extras {errorCode, socketError 7}.
         */
        private void handleChannelConnectFailed(int channelType, InnerDMSDPDevice device, int event, int error, RadarUtils.ModuleType moduleType, int errorInfo) {
            if (device == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleChannelConnectFailed. device is null");
                return;
            }
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleChannelConnectFailed : channelType: " + channelType + " event:" + event + " error:" + error + " errorInfo:" + errorInfo + " device:" + device.toString());
            DeviceManager.this.channelManager.removeDevice(device);
            if (channelType == 17) {
                GroupAuthProxy.getInstance().deletePendingPeer();
            }
            Map<String, Object> extras = new HashMap<>();
            extras.put("errorCode", Integer.valueOf(error));
            if (errorInfo == 0) {
                ReceiverManager.getInstance();
                ReceiverManager.dispatchDeviceChange(device.businessId, device, event, extras);
                return;
            }
            switch (moduleType) {
                case MODULE_SOFTBUS:
                    extras.put("softbusError", Integer.valueOf(errorInfo));
                    break;
                case MODULE_SOCKET:
                    extras.put("socketError", Integer.valueOf(errorInfo));
                    break;
                case MODULE_CONNECT:
                    extras.put("connectError", Integer.valueOf(errorInfo));
                    break;
                default:
                    break;
            }
            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE, RadarUtils.BizStage.DMSDP_CONNECT_DEVICE, RadarUtils.RadarStage.DMSDP_CONNECT_DEVICE_END, RadarUtils.StageResult.RES_FAIL, false);
            radarInfo.setChUsage(RadarUtils.ChannelUsage.DMSDP_CONTROL);
            radarInfo.setErrorCode(errorInfo);
            // True only when the device is both soft-bus and LAN.
            radarInfo.setNearbyCallPkg(!device.isSoftBus() || !device.isLanDevice() ? false : true);
            radarInfo.report(device.businessId);
            ReceiverManager.getInstance();
            ReceiverManager.dispatchDeviceChange(device.businessId, device, event, extras);
        }

        /**
         * Mode is 1 for channels 2, 9, 14, 16, 17 and 18, 2 for channel 8, and 0 otherwise. A
         * soft-bus device of type 3 or business id 13 then has its channel type changed to 18 and
         * feature 2 added, but mode, feature 1 and the port are still chosen from the channelType
         * argument. Example: a soft-bus type 3 device on channel 2 gets mode 1, channel type 18,
         * feature 2, and port = priority, but not feature 1.
         */
        private void fillDeviceInitPara(DeviceInitPara deviceInitPara, int channelType, InnerDMSDPDevice device) {
            if (channelType == 2 || channelType == 14) {
                deviceInitPara.setMode(1);
            } else if (channelType == 8) {
                deviceInitPara.setMode(2);
            } else if (channelType == 9) {
                deviceInitPara.setMode(1);
            } else if (channelType == 16 || channelType == 17 || channelType == 18) {
                deviceInitPara.setMode(1);
            } else {
                deviceInitPara.setMode(0);
            }
            deviceInitPara.setLocalIp(DeviceManager.this.channelManager.getChannelHost(channelType));
            deviceInitPara.setRemoteIp(device.localIp);
            deviceInitPara.setChannelType(channelType);
            if (device.softBusEnabled && (device.deviceType == 3 || 13 == device.businessId)) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "tv support softbus channel, set channel type OSD");
                deviceInitPara.addFeature(2);
                deviceInitPara.setChannelType(18);
            }
            // Type 15 always uses business id 15, whatever business id the device carries.
            if (device.deviceType == 15) {
                deviceInitPara.setBusinessId(15);
            } else {
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "Device Init Para Set BusinessId: " + device.businessId);
                deviceInitPara.setBusinessId(device.businessId);
            }
            if (isSoftbusTvChannel(channelType, device)) {
                deviceInitPara.addFeature(1);
            }
            // Only channels 2, 9, 14, 17 and 18 take a port, and its value is the device's
            // priority field.
            Set<Integer> portSet = new HashSet<>();
            portSet.add(2);
            portSet.add(14);
            portSet.add(9);
            portSet.add(17);
            portSet.add(18);
            if (portSet.contains(channelType)) {
                deviceInitPara.setPort(device.priority);
            }
            // handleDeviceConnected may have refreshed this id for session types 14 and 17.
            deviceInitPara.setSelfDeviceId(DeviceManager.this.localDevice.deviceId);
            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "setdeviceInitParaMode: " + deviceInitPara.getMode());
        }

        /**
         * Only devices found in connectedDevices are handled; for an unknown id only event 106
         * reaches the session manager as a lost device. Event 6 drops and stops one service and
         * reports 201, 11 reports 233, 101 sends the local device info, 106 and 109 run the
         * abnormal disconnect, 103 and 104 act only on channel type 18, and 110 to 114 are connect
         * failures.
         */
        private void handleSessionEvent(Message msg) {
            SessionEvent event;
            if (msg.obj instanceof SessionEvent) {
                event = (SessionEvent) msg.obj;
            } else {
                event = null;
            }
            if (event == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleSessionEvent. event is null");
                return;
            }
            if (event.deviceId != null && !event.deviceId.isEmpty()) {
                InnerDMSDPDevice device = DeviceManager.this.connectedDevices.get(event.deviceId);
                if (device == null) {
                    DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleSessionEvent. device is null");
                    if (event.event == 106) {
                        SessionManagerProxy.getInstance().handleLostDevice(event.deviceId);
                    }
                } else {
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "handleSessionEvent event:" + event.event);
                    int eventCode = event.event;
                    // The service is looked up by the event's serviceId; if ProfileManager does
                    // not know it, only the error report is made.
                    if (eventCode == 6) {
                        HieventDeviceError.reportSessionAbDisconnect(device.deviceType);
                        String serviceId = event.serviceId;
                        ServiceInfo serviceInfo = findService(device, serviceId);
                        if (serviceInfo != null) {
                            DeviceManager.this.sessionManager.handleLostService(device.deviceId, serviceId);
                            ServiceController.InstanceHolder.getInstance().stopSingleService(serviceInfo);
                            ReceiverManager.getInstance();
                            ReceiverManager.dispatchDeviceServiceChange(device.businessId, serviceInfo, 201);
                        }
                    } else if (eventCode == 11) {
                        ServiceInfo serviceInfo = findService(device, event.serviceId);
                        if (serviceInfo != null) {
                            ReceiverManager.getInstance();
                            ReceiverManager.dispatchDeviceServiceChange(device.businessId, serviceInfo, 233);
                        }
                    } else if (eventCode != 101) {
                        if (eventCode != 106) {
                            if (eventCode != 103) {
                                if (eventCode != 104) {
                                    switch (eventCode) {
                                        case 109:
                                            handleDeviceAbnormalDisconnect(device);
                                            return;
                                        case 110:
                                        case 111:
                                        case 112:
                                        case 113:
                                        case 114:
                                            // For 110 and 112 the device's own channel type is
                                            // used and event.channelType is passed as the error
                                            // detail; for 111, 113 and 114 event.channelType is
                                            // the channel and the detail is a fixed offset code.
                                            // The error code is minus the event less 2, for
                                            // example 112 gives -110 with MODULE_SOCKET.
                                            int result = event.event;
                                            int typePara = event.channelType;
                                            switch (result) {
                                                case 110:
                                                    handleChannelConnectFailed(device.channelType, device, 103, -108, RadarUtils.ModuleType.MODULE_SOFTBUS, typePara);
                                                    return;
                                                case 111:
                                                    handleChannelConnectFailed(typePara, device, 103, -109, RadarUtils.ModuleType.MODULE_SOFTBUS, RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP", RadarUtils.ModuleType.MODULE_SOFTBUS, 109));
                                                    return;
                                                case 112:
                                                    handleChannelConnectFailed(device.channelType, device, 103, -110, RadarUtils.ModuleType.MODULE_SOCKET, typePara);
                                                    return;
                                                case 113:
                                                    handleChannelConnectFailed(typePara, device, 103, -111, RadarUtils.ModuleType.MODULE_SOCKET, RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP", RadarUtils.ModuleType.MODULE_SOCKET, 111));
                                                    return;
                                                case 114:
                                                    handleChannelConnectFailed(typePara, device, 103, -112, RadarUtils.ModuleType.MODULE_CONNECT, RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP", RadarUtils.ModuleType.MODULE_CONNECT, 112));
                                                    return;
                                                default:
                                                    return;
                                            }
                                        default:
                                            return;
                                    }
                                } else if (event.channelType == 18) {
                                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "proxy handleDeviceDisconnecting");
                                    Map<String, Object> extras = new HashMap<>(0);
                                    extras.put("DISCONNECT_TYPE", Integer.valueOf(DeviceManager.this.channelManager.disconnectState));
                                    ReceiverManager.getInstance();
                                    ReceiverManager.dispatchDeviceChange(device.businessId, device, 143, extras);
                                }
                            } else if (event.channelType == 18) {
                                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleDeviceDisconnected");
                                AirSharingUtil.getInstance().deInitAirSharing();
                                DeviceManager.this.connectedDevices.remove(device.deviceId);
                                DeviceManager.this.channelTypes.remove(device.deviceId);
                                Map<String, Object> extras = new HashMap<>(0);
                                extras.put("DISCONNECT_TYPE", Integer.valueOf(DeviceManager.this.channelManager.disconnectState));
                                ReceiverManager.getInstance();
                                ReceiverManager.dispatchDeviceChange(device.businessId, device, 102, extras);
                                DeviceManager.notifyConnectManager();
                            }
                        } else {
                            HieventDeviceError.reportDeviceAbDisconnect(device.deviceType);
                            handleDeviceAbnormalDisconnect(device);
                        }
                    } else {
                        handleDeviceConnected(device, event.channelType);
                    }
                }
            } else {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleSessionEvent. deviceId is null");
            }
        }

        /**
         * ProfileManager keys services as deviceId + "#" + serviceId; device "d1" and service "s2"
         * look up "d1#s2".
         */
        private ServiceInfo findService(InnerDMSDPDevice device, String serviceId) {
            if (device.deviceId == null || serviceId == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "deviceId or serviceId is null");
                return null;
            }
            ServiceInfo serviceInfo = ProfileManager.getInstance().getServices().get(device.deviceId + "#" + serviceId);
            if (serviceInfo != null) {
                return serviceInfo;
            }
            DmsdpLog.logError("PROXY_DeviceMsgHandler", "can't find service");
            return null;
        }

        /**
         * Clears the parked and reported maps for all devices, then stops the session, the
         * services and the profile of this one. Business id 1 also closes its channel, and devices
         * accepted by HilinkUtil are removed from the channel of type 9. disconnectState is set to
         * 1 before reporting, so DISCONNECT_TYPE is always 1 here. Business id 10 returns before
         * connectedDevices is touched.
         */
        private void handleDeviceAbnormalDisconnect(InnerDMSDPDevice device) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleDeviceAbnormalDisconnect");
            DeviceManager.this.remainDevices.clear();
            DeviceManager.this.remainServices.clear();
            DeviceManager.this.reportedDevices.clear();
            DeviceManager.this.channelManager.removeDevice(device);
            InnerDMSDPDevice remoteDevice = ProfileManager.getInstance().devices.get(device.deviceId);
            if (remoteDevice == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "can't find remote device");
                // Returning here leaves the device in connectedDevices and channelTypes.
                return;
            }
            SessionKeyStore.getInstance().deleteSessionKey(remoteDevice.deviceId, remoteDevice.businessId);
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "stop the device service when abnormal disconnect. device:" + remoteDevice.toString());
            DmsdpDeviceController.getInstance().registerDevice(remoteDevice, false);
            if (!SessionManagerProxy.getInstance().handleLostDevice(remoteDevice.deviceId)) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "session handleLostDevice failed");
            }
            DmsdpDeviceController.getInstance().registerDevice(remoteDevice, true);
            ServiceController.InstanceHolder.getInstance().stopServicesOfDevice(remoteDevice);
            ProfileManager.getInstance().deleteDevice(remoteDevice);
            Integer channelType = DeviceManager.this.channelTypes.get(device.deviceId);
            if (device.businessId == 1) {
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "disconnect device with channel:" + channelType);
                if (channelType != null) {
                    ChannelManagerProxy.getInstance().disconnectDevice(channelType.intValue(), device);
                }
            }
            if (HilinkUtil.isHilinkDevice(device)) {
                ChannelManagerProxy channelManagerProxy = DeviceManager.this.channelManager;
                int deviceType = device.deviceType;
                String deviceId = device.deviceId;
                Channel channel = channelManagerProxy.getChannelByType(9);
                if (channel == null) {
                    DmsdpLog.logError("ChannelManagerProxy", "remove hilink device error, hilink interface is null");
                } else {
                    HilinkChannel hilinkChannel = null;
                    if (channel instanceof HilinkChannel) {
                        hilinkChannel = (HilinkChannel) channel;
                    }
                    hilinkChannel.connectedDevices.remove(deviceId);
                    hilinkChannel.stopDeviceCheck(deviceType, deviceId);
                }
            }
            DeviceManager.this.channelManager.disconnectState = 1;
            if (device.businessId == 10) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "channel type is osd, do not report state so early");
                return;
            }
            DeviceManager.this.connectedDevices.remove(device.deviceId);
            DeviceManager.this.channelTypes.remove(device.deviceId);
            List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
            if (!receivers.isEmpty()) {
                AirSharingUtil.getInstance().deInitAirSharing();
                for (DMSDPListenerReceiverProxy receiver : receivers) {
                    Map<String, Object> extras = new HashMap<>(0);
                    extras.put("DISCONNECT_TYPE", Integer.valueOf(DeviceManager.this.channelManager.disconnectState));
                    receiver.onDeviceChange(device, 102, extras);
                }
                DeviceManager.notifyConnectManager();
                return;
            }
            DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceDisconnectEvent: receiverList is null");
        }

        /**
         * Session type 8 skips the info packet and only reports radar success. Otherwise
         * localDevice is updated from the remote device and sent as header(101) | packaged device;
         * session type 11 goes through channelManager, all others through the session. Types 14
         * and 17 first refresh the local device id.
         */
        private void handleDeviceConnected(InnerDMSDPDevice device, int sessionType) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "handleDeviceConnected");
            if (sessionType != 8) {
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sendDeviceInfo. remoteDevice:" + device.toString());
                InnerDMSDPDevice localDevice = DeviceManager.getInstance().localDevice;
                if (sessionType == 14 || sessionType == 17) {
                    String deviceId = DmsdpUtils.getDeviceId();
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "refresh local device id");
                    localDevice.deviceId = deviceId;
                }
                localDevice.businessId = device.businessId;
                localDevice.localIp = DeviceManager.this.channelManager.getChannelHost(sessionType);
                localDevice.remoteIp = device.localIp;
                VersionManager.InstanceHolder.getInstance();
                // Keys are the decimal strings of the values passed to resolveServiceVersion; the
                // map is stored as JSON under property 2016.
                Map<String, Integer> supportVersion = new HashMap<>();
                supportVersion.put("1", VersionManager.resolveServiceVersion(1));
                supportVersion.put("4", VersionManager.resolveServiceVersion(4));
                supportVersion.put("2", VersionManager.resolveServiceVersion(2));
                supportVersion.put("8", VersionManager.resolveServiceVersion(8));
                supportVersion.put("16", VersionManager.resolveServiceVersion(16));
                supportVersion.put("256", VersionManager.resolveServiceVersion(256));
                supportVersion.put("512", VersionManager.resolveServiceVersion(512));
                supportVersion.put("2048", VersionManager.resolveServiceVersion(2048));
                supportVersion.put("4096", VersionManager.resolveServiceVersion(4096));
                String targetJson = JsonUtil.toJson(supportVersion);
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sendDeviceInfo support_version:" + targetJson);
                localDevice.properties.put(2016, targetJson);
                localDevice.putProperty(1060, device.getProperty(1060));
                localDevice.putProperty(5050, device.getProperty(5050));
                localDevice.putProperty(1070, device.getProperty(1070));
                if (device.deviceType == 15 && device.properties.containsKey(Integer.valueOf(2018))) {
                    localDevice.putProperty(2018, device.properties.get(Integer.valueOf(2018)));
                }
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sendDeviceInfo local device:" + localDevice.toString());
                byte[] info = DataPackager.packageDeviceData(localDevice);
                byte[] cmdDevice = PacketUtil.buildPacket(101);
                byte[] sendData = new byte[(cmdDevice.length + info.length)];
                DmsdpUtils.safeArrayCopy(cmdDevice, 0, sendData, 0, cmdDevice.length);
                DmsdpUtils.safeArrayCopy(info, 0, sendData, 0 + cmdDevice.length, info.length);
                if (sessionType == 11) {
                    DeviceManager.this.channelManager.sendData(device, 1, sendData);
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "sendDeviceInfo:  hiwear channel type send data without session");
                } else {
                    DeviceManager.this.sessionManager.sendDeviceData(3, device.deviceId, -1, sendData);
                }
            }
            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE, RadarUtils.BizStage.DMSDP_CONNECT_DEVICE, RadarUtils.RadarStage.DMSDP_CONNECT_DEVICE_END, RadarUtils.StageResult.RES_SUCCESS, false);
            radarInfo.setChUsage(RadarUtils.ChannelUsage.DMSDP_CONTROL);
            radarInfo.setChPort(device.priority);
            radarInfo.setNearbyCallPkg(!device.isSoftBus() || !device.isLanDevice() ? false : true);
            radarInfo.report(device.businessId);
        }

        /**
         * Same teardown as the abnormal path, but it reports DISCONNECT_TYPE with whatever
         * handleSendDisconnect or command 105 last stored, and only then resets disconnectState to
         * 1. For business id 10 it returns early, which also skips that reset.
         */
        private void handleDeviceDisconnect(InnerDMSDPDevice device) {
            DeviceManager.this.remainDevices.clear();
            DeviceManager.this.remainServices.clear();
            DeviceManager.this.reportedDevices.clear();
            DeviceManager.this.channelManager.removeDevice(device);
            InnerDMSDPDevice remoteDevice = ProfileManager.getInstance().devices.get(device.deviceId);
            if (remoteDevice == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "can't find remote device");
                return;
            }
            SessionKeyStore.getInstance().deleteSessionKey(remoteDevice.deviceId, remoteDevice.businessId);
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "stop the device service when disconnect. device:" + remoteDevice.toString());
            DmsdpDeviceController.getInstance().registerDevice(remoteDevice, false);
            if (!SessionManagerProxy.getInstance().handleLostDevice(remoteDevice.deviceId)) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "session handleLostDevice failed");
            }
            DmsdpDeviceController.getInstance().registerDevice(remoteDevice, true);
            ServiceController.InstanceHolder.getInstance().stopServicesOfDevice(remoteDevice);
            ProfileManager.getInstance().deleteDevice(remoteDevice);
            if (device.businessId == 10) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "channel type is osd, no need notify");
                return;
            }
            DeviceManager.this.connectedDevices.remove(device.deviceId);
            DeviceManager.this.channelTypes.remove(device.deviceId);
            List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
            if (!receivers.isEmpty()) {
                AirSharingUtil.getInstance().deInitAirSharing();
                for (DMSDPListenerReceiverProxy receiver : receivers) {
                    Map<String, Object> extras = new HashMap<>(0);
                    extras.put("DISCONNECT_TYPE", Integer.valueOf(DeviceManager.this.channelManager.disconnectState));
                    receiver.onDeviceChange(device, 102, extras);
                }
                DeviceManager.notifyConnectManager();
            }
            DeviceManager.this.channelManager.disconnectState = 1;
        }

        /**
         * The device must still be in remainDevices, which the online and connect paths fill and
         * both disconnect handlers clear. The alias label 5041 is copied onto the service, which
         * is then stored, parked, and announced only when receivers exist and the device has been
         * reported.
         */
        private void handleDeviceServiceUpdate(InnerDMSDPDevice device, ServiceInfo dserv) {
            if (device == null || dserv == null) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceServiceUpdate: device or service is null");
            } else if (!DeviceManager.this.remainDevices.containsKey(device.deviceId)) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "handleDeviceServiceUpdate: device is disconnected or has not been connected");
            } else {
                Object deviceAliasLabel = device.getProperty(5041);
                if (deviceAliasLabel != null) {
                    dserv.putProperty(5041, deviceAliasLabel);
                }
                List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
                if (!receivers.isEmpty()) {
                    ProfileManager.getInstance().putDeviceService(dserv);
                    DeviceManager.this.remainServices.add(dserv);
                    if (DeviceManager.this.reportedDevices.get(dserv.deviceId) == null) {
                        DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "add device service to remain list wait for device report. " + dserv.toString());
                    } else {
                        notifyServiceAdded(dserv, receivers);
                    }
                } else {
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "add device service to remain list because receiver is empty. " + dserv.toString());
                    ProfileManager.getInstance().putDeviceService(dserv);
                    DeviceManager.this.remainServices.add(dserv);
                }
            }
        }

        /**
         * Sends change 201 to each receiver with no extras.
         */
        static void notifyServiceAdded(ServiceInfo dserv, List<DMSDPListenerReceiverProxy> receivers) {
            for (DMSDPListenerReceiverProxy receiver : receivers) {
                receiver.onDeviceServiceChange(dserv, 201, null);
            }
        }

        /**
         * Posted for command 109; each receiver of the device's business id gets change 103.
         */
        static void handleDeviceNotifyUserReject(InnerDMSDPDevice device) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "hanldeUserRejectSensitiveRes");
            List<DMSDPListenerReceiverProxy> receivers = ReceiverManager.getInstance().getReceiversByBusinessId(device.businessId);
            if (!receivers.isEmpty()) {
                for (DMSDPListenerReceiverProxy receiver : receivers) {
                    receiver.onDeviceChange(device, 103, null);
                }
            }
        }

        // returns the reported service whose type is 1, used for the OSD capability request
        private ServiceInfo notifyDeviceConnected(InnerDMSDPDevice device, Map<String, Object> extras, List<DMSDPListenerReceiverProxy> receivers) {
            DeviceManager.this.remainDevices.put(device.deviceId, device);
            DeviceManager.this.reportedDevices.put(device.deviceId, device);
            ServiceInfo osdService = null;
            for (DMSDPListenerReceiverProxy receiver : receivers) {
                receiver.onDeviceChange(device, 101, extras);
                for (ServiceInfo dserv : DeviceManager.this.remainServices) {
                    if (dserv.deviceId != null && dserv.deviceId.equals(device.deviceId)) {
                        receiver.onDeviceServiceChange(dserv, 201, null);
                    }
                    if (dserv.serviceType == 1 && dserv.deviceId != null && dserv.deviceId.equals(device.deviceId)) {
                        osdService = dserv;
                    }
                }
            }
            InnerDMSDPDevice connectedDevice = DeviceManager.this.connectedDevices.get(device.deviceId);
            if (connectedDevice.deviceName == null || "".equals(connectedDevice.deviceName)) {
                connectedDevice.deviceName = device.deviceName;
            }
            DeviceConnectManager.Holder.getInstance();
            DmsdpLog.logDebug("EMUI_DeviceConnectManager", "in regConnectManager, the old interface is discarded.");
            DeviceConnectManager.Holder.getInstance();
            DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in notifyConnectManager, the old interface is discarded.");
            return osdService;
        }

        /**
         * Packet is header(105) | type (4). The type is also stored in disconnectState, which the
         * next disconnect report sends as DISCONNECT_TYPE.
         */
        private void handleSendDisconnect(int disConId, InnerDMSDPDevice device) {
            InnerDMSDPDevice remoteDevice = device;
            int disconnectType = disConId;
            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "sendDisconnectType. remoteDevice:" + remoteDevice.toString() + " disconnectType:" + disconnectType);
            byte[] cmdDisConnect = PacketUtil.buildPacket(105);
            byte[] disconnectTypeByteArray = DmsdpUtils.intToBytes(disconnectType);
            byte[] sendData = new byte[(cmdDisConnect.length + 4)];
            DmsdpUtils.safeArrayCopy(cmdDisConnect, 0, sendData, 0, cmdDisConnect.length);
            DmsdpUtils.safeArrayCopy(disconnectTypeByteArray, 0, sendData, cmdDisConnect.length, 4);
            DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendData);
            DeviceManager.this.channelManager.disconnectState = disconnectType;
        }

        /**
         * Packet is header(104) | businessId (4). Type 9 or business id 32768 goes through
         * channelManager without a session. Type 1 gets the device info JSON appended without a
         * length field and is sent with 42; type 2 gets a length-prefixed JSON from
         * addReqServiceInfoData; other types get the bare packet.
         */
        private void handleSendReqServiceInfo(int cmd, InnerDMSDPDevice device, int businessId) {
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "start sendReqServiceInfo");
            List<InnerDMSDPDevice> findDevicesByBusinessId = findDevicesByBusinessId(cmd, device);
            if (findDevicesByBusinessId.isEmpty()) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "can't find device with given business id");
                return;
            }
            for (InnerDMSDPDevice remoteDevice : findDevicesByBusinessId) {
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sync service info. remoteDevice:" + remoteDevice.toString());
                byte[] cmdSyncServiceInfo = PacketUtil.buildPacket(104);
                byte[] businessIdByteArray = DmsdpUtils.intToBytes(businessId);
                byte[] sendData = new byte[(cmdSyncServiceInfo.length + 4)];
                DmsdpUtils.safeArrayCopy(cmdSyncServiceInfo, 0, sendData, 0, cmdSyncServiceInfo.length);
                DmsdpUtils.safeArrayCopy(businessIdByteArray, 0, sendData, 0 + cmdSyncServiceInfo.length, 4);
                if (remoteDevice.deviceType == 9 || businessId == 32768) {
                    DeviceManager.this.channelManager.sendData(remoteDevice, 1, sendData);
                    Plog.debug(10030, "sendReqServiceInfo");
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "sendReqServiceInfo:  hiwear channel type send data without session");
                } else if (remoteDevice.deviceType == 1) {
                    DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "sendReqServiceInfo need send displayname");
                    String sourceDisplayName = AccountUtil.getInstance().displayName;
                    if (sourceDisplayName == null || sourceDisplayName.equals("")) {
                        DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "source sendReqServiceInfo displayname is empty!");
                    }
                    String shortDeviceId = DmsdpUtils.buildDeviceInfoJson(sourceDisplayName, remoteDevice.deviceId);
                    byte[] displayNameByteArray = shortDeviceId.getBytes(Charset.forName("UTF-8"));
                    byte[] sendDataWithName = new byte[(displayNameByteArray.length + sendData.length)];
                    DmsdpUtils.safeArrayCopy(sendData, 0, sendDataWithName, 0, sendData.length);
                    DmsdpUtils.safeArrayCopy(displayNameByteArray, 0, sendDataWithName, 0 + sendData.length, displayNameByteArray.length);
                    DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, 42, sendDataWithName);
                } else if (remoteDevice.deviceType == 1 || remoteDevice.deviceType == 2) {
                    byte[] sendDataWithName = addReqServiceInfoData(remoteDevice, sendData);
                    DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendDataWithName);
                } else {
                    DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendData);
                }
            }
        }

        /**
         * Matches both business id and device id; since connectedDevices is keyed by device id the
         * list holds at most one device, and it is empty when none matches.
         */
        private List<InnerDMSDPDevice> findDevicesByBusinessId(int businessId, InnerDMSDPDevice device) {
            List<InnerDMSDPDevice> connectedDevices = new ArrayList<>(1);
            DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "businessId: " + businessId + ", device info: " + device.toString());
            for (Map.Entry<String, InnerDMSDPDevice> devicePair : DeviceManager.this.connectedDevices.entrySet()) {
                InnerDMSDPDevice connectedDevice = devicePair.getValue();
                DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "connectedDevice info: " + connectedDevice.toString());
                if (connectedDevice.businessId == businessId && connectedDevice.deviceId.equals(device.deviceId)) {
                    connectedDevices.add(devicePair.getValue());
                }
            }
            if (connectedDevices.isEmpty()) {
                DmsdpLog.logError("PROXY_DeviceMsgHandler", "can't find device with given business id");
                return Collections.emptyList();
            }
            return connectedDevices;
        }

        /**
         * Same routing as handleSendReqServiceInfo, except that types 1 and 2 on channel 16 send
         * only when params key 1 equals "distribute_camera_controller". That packet is sendData |
         * name length (4) | JSON, plus int 3 when params has key 3, sent with 2021. Example: 20
         * JSON bytes with key 3 gives sendData.length + 4 + 20 + 4 bytes.
         */
        private void handleSyncServiceInfo(int cmd, InnerDMSDPDevice device, int businessId, Map<Integer, String> params) {
            List<InnerDMSDPDevice> findDevicesByBusinessId = findDevicesByBusinessId(cmd, device);
            if (!findDevicesByBusinessId.isEmpty()) {
                for (InnerDMSDPDevice remoteDevice : findDevicesByBusinessId) {
                    DmsdpLog.logInfo("PROXY_DeviceMsgHandler", "sync service info. remoteDevice:" + remoteDevice.toString());
                    byte[] cmdSyncServiceInfo = PacketUtil.buildPacket(104);
                    byte[] businessIdByteArray = DmsdpUtils.intToBytes(businessId);
                    byte[] sendData = new byte[(cmdSyncServiceInfo.length + 4)];
                    DmsdpUtils.safeArrayCopy(cmdSyncServiceInfo, 0, sendData, 0, cmdSyncServiceInfo.length);
                    DmsdpUtils.safeArrayCopy(businessIdByteArray, 0, sendData, 0 + cmdSyncServiceInfo.length, 4);
                    if (remoteDevice.deviceType == 9 || businessId == 32768) {
                        DeviceManager.this.channelManager.sendData(remoteDevice, 1, sendData);
                        Plog.debug(10030, "sendReqServiceInfo");
                        DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "sendReqServiceInfo:  hiwear channel type send data without session");
                    } else if ((remoteDevice.deviceType == 1 || remoteDevice.deviceType == 2) && DeviceManager.this.getChannelType(remoteDevice.deviceId) == 16) {
                        if (params.containsKey(1) && params.get(1).equals("distribute_camera_controller")) {
                            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "distribute_camera_controller");
                            String sourceDisplayName = AccountUtil.getInstance().displayName;
                            if (sourceDisplayName == null || sourceDisplayName.equals("")) {
                                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "source sendReqServiceInfo displayname is empty!");
                            }
                            String shortDeviceId = DmsdpUtils.buildDeviceInfoJson(sourceDisplayName, remoteDevice.deviceId);
                            byte[] displayNameByteArray = shortDeviceId.getBytes(Charset.forName("UTF-8"));
                            byte[] firstConnectByteArray = new byte[0];
                            if (params.containsKey(3)) {
                                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "DIFFERENT_ACCOUNT_FIRST_CONNECT_KEY");
                                firstConnectByteArray = DmsdpUtils.intToBytes(3);
                            }
                            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "appInfo length is " + displayNameByteArray.length + " firstConnectType.length " + firstConnectByteArray.length);
                            byte[] displayNameLengthArray = DmsdpUtils.intToBytes(displayNameByteArray.length);
                            byte[] sendDataWithName = new byte[(displayNameByteArray.length + sendData.length + firstConnectByteArray.length + 4)];
                            DmsdpUtils.safeArrayCopy(sendData, 0, sendDataWithName, 0, sendData.length);
                            DmsdpUtils.safeArrayCopy(displayNameLengthArray, 0, sendDataWithName, 0 + sendData.length, 4);
                            DmsdpUtils.safeArrayCopy(displayNameByteArray, 0, sendDataWithName, 0 + sendData.length + 4, displayNameByteArray.length);
                            DmsdpUtils.safeArrayCopy(firstConnectByteArray, 0, sendDataWithName, 0 + sendData.length + 4 + displayNameByteArray.length, firstConnectByteArray.length);
                            DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, 2021, sendDataWithName);
                        }
                    } else if (remoteDevice.deviceType == 1 || remoteDevice.deviceType == 2) {
                        byte[] sendDataWithName = addReqServiceInfoData(remoteDevice, sendData);
                        DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendDataWithName);
                    } else {
                        DeviceManager.this.sessionManager.sendDeviceData(3, remoteDevice.deviceId, -1, sendData);
                    }
                }
                return;
            }
            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "can't find device with given business id");
        }

        /**
         * True only for channel 18 with business id 2 or 3.
         */
        private static boolean isSoftbusTvChannel(int channelType, InnerDMSDPDevice device) {
            if (channelType != 18 || (device.businessId != 3 && device.businessId != 2)) {
                return false;
            }
            return true;
        }

        /**
         * Returns sendData | JSON length (4) | JSON as UTF-8; the JSON is built from the account
         * display name even when that name is empty.
         */
        private static byte[] addReqServiceInfoData(InnerDMSDPDevice remoteDevice, byte[] sendData) {
            DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "reqServiceInfoAddData");
            String sourceDisplayName = AccountUtil.getInstance().displayName;
            if (sourceDisplayName == null || sourceDisplayName.isEmpty()) {
                DmsdpLog.logDebug("PROXY_DeviceMsgHandler", "source sendReqServiceInfo displayname is empty!");
            }
            byte[] displayNameByteArray = DmsdpUtils.buildDeviceInfoJson(sourceDisplayName, remoteDevice.deviceId).getBytes(Charset.forName("UTF-8"));
            byte[] displayNameLengthArray = DmsdpUtils.intToBytes(displayNameByteArray.length);
            byte[] sendDataWithName = new byte[(sendData.length + displayNameByteArray.length + 4)];
            DmsdpUtils.safeArrayCopy(sendData, 0, sendDataWithName, 0, sendData.length);
            DmsdpUtils.safeArrayCopy(displayNameLengthArray, 0, sendDataWithName, sendData.length, 4);
            DmsdpUtils.safeArrayCopy(displayNameByteArray, 0, sendDataWithName, sendData.length + 4, displayNameByteArray.length);
            return sendDataWithName;
        }
    }

    /**
     * JVM class initialization runs the constructor once, on the first getInstance or
     * requestDeviceService call.
     */
    private static final class SingletonHolder {
        private static final DeviceManager INSTANCE = new DeviceManager();

        private SingletonHolder() {
        }
    }

    /**
     * Starts the handler thread, fetches the channel and session proxies and registers as the data
     * listener for type 3, then builds localDevice with the device UDID and type 1. The Bluetooth
     * name falls back to an empty string, the address is resolved once and cached in
     * bluetoothHelper, and the OS build id is stored as property 2031.
     */
    private DeviceManager() {
        DmsdpLog.logDebug("DMSDP_DM", "init");
        DmsdpUtils.getSharedInstance().register(this);
        HandlerThread handlerThread = new HandlerThread(DeviceMsgHandler.class.getSimpleName());
        handlerThread.start();
        this.msgHandler = new DeviceMsgHandler(handlerThread.getLooper());
        this.channelManager = ChannelManagerProxy.getInstance();
        this.sessionManager = SessionManagerProxy.getInstance();
        this.sessionManager.registerDeviceDataListener(3, this);
        this.bluetoothHelper = BleUtil.getInstance();
        this.localDevice = new InnerDMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);
        this.localDevice.deviceName = DeviceNameUtils.getDeviceName();
        String btName = this.bluetoothHelper.adapter != null ? this.bluetoothHelper.adapter.getName() : null;
        if (btName == null) {
            DmsdpLog.logError("BleUtil", "Cannot get Bluetooth Name!");
            btName = "";
        }
        this.localDevice.btName = btName;
        // Only resolved while bluetoothHelper has no address yet, so a later instance reuses the
        // cached value.
        if (this.bluetoothHelper.address == null) {
            String address = null;
            if (this.bluetoothHelper.adapter != null) {
                address = this.bluetoothHelper.adapter.getAddress();
            }
            // the placeholder address means the real one is hidden, so the stored one is used
            this.bluetoothHelper.address = address == null || address.isEmpty() || address.equals("02:00:00:00:00:00") ? BleUtil.loadStoredAddress() : address;
        }
        this.localDevice.bluetoothMac = this.bluetoothHelper.address;
        String osVersion = CommonUtil.getSystemProperty("ro.build.display.id");
        this.localDevice.putProperty(2031, osVersion);
        DmsdpLog.logInfo("DMSDP_DM", "OS version is " + osVersion);
    }

    public static DeviceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public int getChannelType(String deviceId) {
        // A connected device may have no channel type yet; it then matches no channel type.
        Integer channelType = this.channelTypes.get(deviceId);
        return channelType == null ? 0 : channelType.intValue();
    }

    /**
     * Returns null for an unknown id; the empty check only skips the lookup.
     */
    public InnerDMSDPDevice getVoiceboxDevice(String deviceId) {
        if (this.voiceboxDevices.isEmpty()) {
            return null;
        }
        return this.voiceboxDevices.get(deviceId);
    }

    public ProjectionDevice getProjectionDevice(String deviceId) {
        if (this.projectionDevices.isEmpty()) {
            return null;
        }
        return this.projectionDevices.get(deviceId);
    }

    public NearbyDevice getNearbyDevice(String deviceId) {
        if (this.nearbyDevices.isEmpty()) {
            return null;
        }
        return this.nearbyDevices.get(deviceId);
    }

    /**
     * Only unregisterLegacyConnectManager acts on the instance; the first holder call just fetches
     * it before the log.
     */
    public static void notifyConnectManager() {
        DeviceConnectManager.Holder.getInstance();
        DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in notifyConnectManager, the old interface is discarded.");
        DeviceConnectManager.Holder.getInstance();
        DeviceConnectManager.unregisterLegacyConnectManager();
    }

    /**
     * Needs non-null data and a device that ProfileManager already knows under deviceId. The
     * header gives the command and its own length, and everything after the header is the payload.
     * Example: 20 bytes of data with an 8-byte header leave a 12-byte payload. Commands 101, 103,
     * 105, 107 and 121 parse the payload here; 102, 107, 109 and 121 hand work to msgHandler.
     */
    @Override
    public void onDataReceived(String deviceId, int businessId, byte[] data) {
        if (data == null) {
            DmsdpLog.logError("DMSDP_DM", "onDataReceived error : data is null");
            return;
        }
        DmsdpLog.logInfo("DMSDP_DM", "onDataReceived. device id:" + DmsdpUtils.maskSensitive(deviceId));
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(deviceId);
        if (device == null) {
            DmsdpLog.logError("DMSDP_DM", "onDataReceived error : device is null");
            return;
        }
        PacketUtil.PacketHeader dataLengthtoParse = PacketUtil.parseHeader(data, 0);
        if (data.length < dataLengthtoParse.length) {
            DmsdpLog.logError("DMSDP_DM", "onDataReceived error : data length invalid");
            return;
        }
        byte[] result = new byte[(data.length - dataLengthtoParse.length)];
        DmsdpUtils.safeArrayCopy(data, dataLengthtoParse.length, result, 0, data.length - dataLengthtoParse.length);
        DmsdpLog.logInfo("DMSDP_DM", "onDataReceived. cmd:" + dataLengthtoParse.cmd);
        if (dataLengthtoParse.cmd == 101) {
            InnerDMSDPDevice remoteDevice = MessageParser.parseDeviceInfo(result);
            if (remoteDevice == null) {
                DmsdpLog.logError("DMSDP_DM", "dealDeviceSync: device is empty");
                return;
            }
            // Business id 4107 means the sent info has no usable id, so the session's id is used
            // instead.
            if (businessId == 4107) {
                DmsdpLog.logInfo("DMSDP_DM", "dealDeviceSync: device NO_DEVICE_ID_TYPE");
                remoteDevice.deviceId = deviceId;
            }
            DmsdpLog.logInfo("DMSDP_DM", "Received remote device:" + remoteDevice.toString());
            // With the same id, business id 1 merges the received properties into the stored
            // device, and business id 4 merges them for stored types 6 and 3. With a new id, every
            // record moves to it: ProfileManager, connectedDevices, the inner-to-outer id map,
            // channelTypes with channelManager, the session, and the session key.
            if (!(deviceId == null || remoteDevice == null)) {
                if (deviceId.equals(remoteDevice.deviceId)) {
                    int remoteBusinessId = remoteDevice.businessId;
                    if (remoteBusinessId == 1) {
                        InnerDMSDPDevice deviceBefore = ProfileManager.getInstance().devices.get(deviceId);
                        deviceBefore.putProperties(remoteDevice.properties);
                        ProfileManager.getInstance().deleteDevice(deviceBefore);
                        ProfileManager.getInstance().putDevice(deviceBefore);
                        this.connectedDevices.remove(deviceId);
                        this.connectedDevices.put(deviceId, deviceBefore);
                    }
                    if (remoteBusinessId == 4 && ProfileManager.getInstance().devices.get(deviceId) != null && (ProfileManager.getInstance().devices.get(deviceId).deviceType == 6 || ProfileManager.getInstance().devices.get(deviceId).deviceType == 3)) {
                        addVoiceboxProperties(deviceId, remoteDevice);
                    }
                } else {
                    DmsdpLog.logInfo("DMSDP_DM", "this device need to refresh id");
                    InnerDMSDPDevice oldDevice = ProfileManager.getInstance().devices.get(deviceId);
                    ProfileManager.getInstance().deleteDevice(oldDevice);
                    ProfileManager.getInstance().putDevice(remoteDevice);
                    this.connectedDevices.remove(deviceId);
                    this.connectedDevices.put(remoteDevice.deviceId, remoteDevice);
                    DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
                    String newDeviceId = remoteDevice.deviceId;
                    DmsdpLog.logDebug("IdConverter", "updateInnerIdByOuterId, newInnerDeviceId:" + CommonUtil.maskSensitive(newDeviceId) + ", oldInnerDeviceId" + CommonUtil.maskSensitive(deviceId));
                    // The old inner id's outer id moves to the new inner id; any entry already
                    // under the new id is removed first so putIfAbsent always stores it.
                    if (idConverter.innerToOuterIds.containsKey(deviceId)) {
                        String outerId = idConverter.innerToOuterIds.get(deviceId);
                        idConverter.innerToOuterIds.remove(deviceId);
                        if (idConverter.innerToOuterIds.containsKey(newDeviceId)) {
                            idConverter.innerToOuterIds.remove(newDeviceId);
                        }
                        idConverter.innerToOuterIds.putIfAbsent(newDeviceId, outerId);
                        DmsdpLog.logDebug("IdConverter", "updateInnerIdByOuterId, outerId:" + CommonUtil.maskSensitive(outerId));
                    } else {
                        DmsdpLog.logError("IdConverter", "can't find inner device id in updateInnerIdByOuterId:" + CommonUtil.maskSensitive(deviceId));
                    }
                    Integer channelType = this.channelTypes.get(deviceId);
                    if (channelType != null) {
                        this.channelTypes.remove(deviceId);
                        this.channelTypes.put(remoteDevice.deviceId, channelType);
                        ChannelManagerProxy.getInstance().refreshNearbyDeviceId(channelType.intValue(), deviceId, remoteDevice.deviceId);
                    }
                    this.sessionManager.refreshDeviceId(deviceId, remoteDevice.deviceId);
                    // The key is copied to the new id before the old entry is deleted, so it is
                    // never missing under both ids.
                    byte[] sesionKeyBytes = SessionKeyStore.getInstance().getSessionKey(deviceId, remoteDevice.businessId);
                    if (sesionKeyBytes != null && sesionKeyBytes.length > 0) {
                        SessionKeyStore.getInstance().saveSessionKey(remoteDevice.deviceId, remoteDevice.businessId, sesionKeyBytes.clone());
                        SessionKeyStore.getInstance().deleteSessionKey(deviceId, remoteDevice.businessId);
                    }
                }
            }
            // Type 51 is stored and announced as type 5.
            if (remoteDevice.deviceType == 51) {
                remoteDevice.deviceType = 5;
            }
            VersionManager.InstanceHolder.getInstance().storeVersion(remoteDevice);
            // Only type 15 with an Integer property 1203 sends {version 1, event 22, playTaskId}
            // as data type 45 with business id 4; the task id is written as a string, so 7 becomes
            // "7".
            if (remoteDevice.deviceType != 15) {
                DmsdpLog.logError("DMSDP_DM", "syncTaskId the devicetype:" + remoteDevice.deviceType + " no care");
            } else if (remoteDevice.properties.containsKey(1203)) {
                Object taskIdObj = remoteDevice.getProperty(1203);
                if (taskIdObj instanceof Integer) {
                    int taskId = ((Integer) taskIdObj).intValue();
                    JsonObject statusJson = new JsonObject();
                    statusJson.put("version", 1);
                    statusJson.put("event", 22);
                    statusJson.put("playTaskId", String.valueOf(taskId));
                    byte[] jsondata = statusJson.toString().getBytes(StandardCharsets.UTF_8);
                    DmsdpLog.logDebug("DMSDP_DM", "device status msg sync");
                    if (jsondata == null || jsondata.length == 0) {
                        DmsdpLog.logWarning("DMSDP_DM", "data is empty");
                    } else {
                        ReceiverManager.getInstance().dispatchDataReceive(4, remoteDevice, 45, jsondata);
                    }
                }
            }
            // Sent for every device info packet that parsed, whichever id branch ran.
            ChannelManagerProxy.sendChannelReadyEvent(remoteDevice, -1, 2);
        } else if (dataLengthtoParse.cmd == 102) {
            ServiceInfo serviceInfo = MessageParser.parseServiceInfo(result);
            if (serviceInfo == null) {
                DmsdpLog.logError("DMSDP_DM", "dealDeviceServiceSync: service is null");
                return;
            }
            // Business id 4107 on the session, or business id 8 on the stored device, makes the
            // service take the session's device id.
            if (businessId == 4107 || device.businessId == 8) {
                DmsdpLog.logInfo("DMSDP_DM", "dealDeviceServiceSync: device service NO_DEVICE_ID_TYPE");
                serviceInfo.deviceId = deviceId;
            }
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(5, new Object[]{device, serviceInfo}));
        } else if (dataLengthtoParse.cmd == 103) {
            // Payload is action (4) | service bytes. Example: a 30-byte payload gives action from
            // bytes 0 to 3 and 26 service bytes from offset 4; a payload under 4 bytes is
            // rejected.
            byte[] actionByteArray = new byte[4];
            int index = result.length - 4;
            if (index >= 0) {
                byte[] deviceServiceByteArray = new byte[index];
                DmsdpUtils.safeArrayCopy(result, 0, actionByteArray, 0, 4);
                DmsdpUtils.safeArrayCopy(result, 4, deviceServiceByteArray, 0, deviceServiceByteArray.length);
                int action = DmsdpUtils.bytesToInt(actionByteArray);
                ServiceInfo serviceUpdate = MessageParser.parseServiceInfo(deviceServiceByteArray);
                if (serviceUpdate != null) {
                    ChannelManagerProxy.sendDeviceServiceUpdateEvent(device, serviceUpdate, action, 2);
                }
            } else {
                DmsdpLog.logError("DMSDP_DM", "array length invalid");
            }
        } else if (dataLengthtoParse.cmd == 105) {
            // Only stores the type; the next disconnect report sends it as DISCONNECT_TYPE.
            byte[] disconnectTypeByteArray = new byte[4];
            if (result.length - 4 < 0) {
                DmsdpLog.logError("DMSDP_DM", "array length invalid");
                return;
            }
            DmsdpUtils.safeArrayCopy(result, 0, disconnectTypeByteArray, 0, 4);
            int disconnectType = DmsdpUtils.bytesToInt(disconnectTypeByteArray);
            DmsdpLog.logInfo("DMSDP_DM", "received disconnect type:" + disconnectType);
            this.channelManager.disconnectState = disconnectType;
        } else if (dataLengthtoParse.cmd == 108) {
            ChannelManagerProxy.sendActiveDisconnectEvent(device, -1);
        } else if (dataLengthtoParse.cmd == 107) {
            // Payload is confirm info (4) | action (4) | service bytes. The confirm bytes go to
            // message 11, which sends them back as command 106. Parsing the service needs at least
            // 8 bytes; a 40-byte payload gives 32 service bytes from offset 8.
            byte[] dStatusAction = new byte[4];
            DmsdpUtils.safeArrayCopy(data, dataLengthtoParse.length, dStatusAction, 0, 4);
            if (data.length < dataLengthtoParse.length + 4) {
                DmsdpLog.logError("DMSDP_DM", "onDataReceived error : data length invalid");
                return;
            }
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(11, new Object[]{deviceId, dStatusAction}));
            byte[] actionByteArray = new byte[4];
            int index = result.length - 4;
            if (index < 4) {
                DmsdpLog.logError("DMSDP_DM", "array length invalid");
                return;
            }
            byte[] deviceServiceByteArray = new byte[(index - 4)];
            DmsdpUtils.safeArrayCopy(result, 4, actionByteArray, 0, 4);
            DmsdpUtils.safeArrayCopy(result, 8, deviceServiceByteArray, 0, deviceServiceByteArray.length);
            int action = DmsdpUtils.bytesToInt(actionByteArray);
            ServiceInfo dserv = MessageParser.parseServiceInfo(deviceServiceByteArray);
            if (dserv != null) {
                ChannelManagerProxy.sendDeviceServiceUpdateEvent(device, dserv, action, 2);
                DmsdpLog.logInfo("DMSDP_DM", "status report. id: " + DmsdpUtils.maskSensitive(dserv.serviceId) + "action: " + action);
            }
        } else if (dataLengthtoParse.cmd == 109) {
            // Handled as message 8, which tells receivers change 103.
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(8, device));
        } else if (dataLengthtoParse.cmd == 112) {
            // The businessId argument is reused as the change status, dispatched with business id
            // 4.
            notifyDeviceChange(device, businessId);
        } else if (dataLengthtoParse.cmd == 113) {
            // Here businessId is reused as the status value in a type 1 change for all services.
            DmsdpLog.logDebug("DMSDP_DM", "notifyDeviceServiceChange deviceServiceChangeType = " + businessId);
            List<ServiceInfo> serviceList = ProfileManager.getInstance().getServiceList();
            ReceiverManager.getInstance();
            ReceiverManager.dispatchServiceStatusChange(4, serviceList, 1, businessId, null);
        } else if (dataLengthtoParse.cmd == 121) {
            // Payload is channel id (4) | name length (4) | name | JSON. Example: 50 bytes with a
            // length of 10 leave 42 after the two ints, so the name is bytes 8 to 17 and the JSON
            // the 32 bytes from 18. A length outside 0 to remaining, or an empty JSON, returns
            // before the pending timeout is removed, so message 13 still reports failure.
            DmsdpLog.logDebug("DMSDP_DM", "dealResponseOSDCapability resultLen=" + result.length);
            byte[] channelIdByteArray = new byte[4];
            byte[] resultByteArray = new byte[4];
            int remainingLength = result.length - 4 - 4;
            if (remainingLength < 0) {
                DmsdpLog.logError("DMSDP_DM", "array length invalid");
                return;
            }
            DmsdpUtils.safeArrayCopy(result, 0, channelIdByteArray, 0, 4);
            DmsdpUtils.safeArrayCopy(result, 4, resultByteArray, 0, 4);
            int byteCount = DmsdpUtils.bytesToInt(resultByteArray);
            if (byteCount < 0 || byteCount > remainingLength) {
                DmsdpLog.logError("DMSDP_DM", "array length invalid");
                return;
            }
            byte[] byteStream = new byte[byteCount];
            DmsdpUtils.safeArrayCopy(result, 8, byteStream, 0, byteCount);
            String dserialID = new String(byteStream, Charset.forName("UTF-8"));
            byte[] byteResultStream = new byte[((result.length - 8) - byteCount)];
            DmsdpUtils.safeArrayCopy(result, 8 + byteCount, byteResultStream, 0, byteResultStream.length);
            String deviceInfoJson = new String(byteResultStream, Charset.forName("UTF-8"));
            if (deviceInfoJson.isEmpty()) {
                DmsdpLog.logError("DMSDP_DM", "parse capability json string failed");
                return;
            }
            // Cancels the 3000 ms failure notice scheduled with message 12 before the success is
            // posted.
            this.msgHandler.removeMessages(13);
            int channelId = DmsdpUtils.bytesToInt(channelIdByteArray);
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(14, new OsdParser.ConnectionInfo2(device.deviceId, dserialID, channelId, deviceInfoJson)));
        } else {
            DmsdpLog.logError("DMSDP_DM", "do nothing");
        }
    }

    /**
     * Always uses business id 4 and no extras.
     */
    public static void notifyDeviceChange(InnerDMSDPDevice device, int status) {
        DmsdpLog.logError("DMSDP_DM", "notifyDeviceChange deviceChangeType = " + status);
        ReceiverManager.getInstance();
        ReceiverManager.dispatchDeviceChange(4, device, status, (Map) null);
    }

    /**
     * Every discovery event is posted; filtering happens in handleDiscoverEvent.
     */
    @Subscribe
    public void onDiscoverEvent(DiscoverEvent event) {
        DmsdpLog.logDebug("DMSDP_DM", String.format(Locale.ENGLISH, "onDiscoverEvent event=%d", Integer.valueOf(event.eventType)));
        Handler handler = this.msgHandler;
        handler.sendMessage(handler.obtainMessage(1, event));
    }

    /**
     * Only events of type 2 are handled; other types return silently.
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        if (event == null) {
            DmsdpLog.logDebug("DMSDP_DM", "onChannelEvent event is null");
        } else if (event.type != 2) {
        } else {
            DmsdpLog.logDebug("DMSDP_DM", String.format(Locale.ENGLISH, "onChannelEvent event=%d", Integer.valueOf(event.event)));
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(2, event));
        }
    }

    /**
     * Only events with role 2 are handled; other roles return silently.
     */
    @Subscribe
    public void onSessionEvent(SessionEvent event) {
        if (event == null) {
            DmsdpLog.logError("DMSDP_DM", "onSessionEvent event is null");
        } else if (event.role != 2) {
        } else {
            DmsdpLog.logInfo("DMSDP_DM", String.format(Locale.ENGLISH, "onSessionEvent event=%d", Integer.valueOf(event.event)));
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(3, event));
        }
    }

    /**
     * The empty check covers all connected devices, not this one; a device that is not connected
     * still gets its packet queued.
     */
    public void sendDisconnectType(InnerDMSDPDevice device, int disconnectType) {
        if (device == null) {
            DmsdpLog.logError("DMSDP_DM", "sendDisconnectType device is null");
        } else if (this.connectedDevices.isEmpty()) {
            DmsdpLog.logDebug("DMSDP_DM", "sendDisconnectType but no device connect");
        } else {
            Handler handler = this.msgHandler;
            handler.sendMessage(handler.obtainMessage(7, disconnectType, -1, device));
        }
    }

    /**
     * Replays parked state to one receiver: each parked device with the receiver's business id
     * gets 101, followed by 201 for each parked service with the same device id. Services whose
     * device is not parked are not sent, and reportedDevices is not changed.
     */
    public void checkRemainEventReport(DMSDPListenerReceiverProxy receiver) {
        if (this.remainDevices.size() != 0 || this.remainServices.size() != 0) {
            for (Map.Entry<String, InnerDMSDPDevice> deviceEntry : this.remainDevices.entrySet()) {
                DmsdpLog.logDebug("DMSDP_DM", "checkRemainEventReport device:" + deviceEntry.getValue().toString());
                if (deviceEntry.getValue() instanceof InnerDMSDPDevice) {
                    InnerDMSDPDevice deviceBefore = deviceEntry.getValue();
                    if (receiver.getBusinessId() == deviceBefore.businessId) {
                        receiver.onDeviceChange(deviceBefore, 101, null);
                    } else {
                        continue;
                    }
                }
                for (ServiceInfo dserv : this.remainServices) {
                    if (dserv.deviceId != null && dserv.deviceId.equals(deviceEntry.getKey())) {
                        receiver.onDeviceServiceChange(dserv, 201, null);
                    }
                }
            }
        }
    }

    /**
     * Queues message 6 in its bare-device form and always returns 0 at once; finding the device
     * and sending happen later on the handler thread.
     */
    public static int requestDeviceService(int type, InnerDMSDPDevice device, int businessId) {
        DmsdpLog.logInfo("DMSDP_DM", "requestDeviceService");
        DeviceMsgHandler deviceMsgHandler = SingletonHolder.INSTANCE.msgHandler;
        deviceMsgHandler.sendMessage(deviceMsgHandler.obtainMessage(6, type, businessId, device));
        return 0;
    }

    /**
     * Copies properties 1035, 1013 and 5041 and extraName from the stored device onto the received
     * one, then adds to the stored device only the keys it lacks. Example: stored {1013: a},
     * received {1013: b, 7: c} leaves stored {1013: a, 7: c}. The stored object is then put again
     * into ProfileManager and connectedDevices.
     */
    private void addVoiceboxProperties(String deviceId, InnerDMSDPDevice device) {
        DmsdpLog.logInfo("DMSDP_DM", "Find voicebox device, add properties");
        InnerDMSDPDevice deviceBefore = ProfileManager.getInstance().devices.get(deviceId);
        copyProperty(deviceBefore, device, 1035);
        copyProperty(deviceBefore, device, 1013);
        copyProperty(deviceBefore, device, 5041);
        device.extraName = deviceBefore.extraName;
        for (Map.Entry<Integer, Object> entry : device.properties.entrySet()) {
            if (!deviceBefore.properties.containsKey(entry.getKey())) {
                deviceBefore.properties.put(entry.getKey(), entry.getValue());
                DmsdpLog.logInfo("DMSDP_DM", "Add key: " + entry.getKey());
            }
        }
        ProfileManager.getInstance().deleteDevice(deviceBefore);
        ProfileManager.getInstance().putDevice(deviceBefore);
        this.connectedDevices.remove(deviceId);
        this.connectedDevices.put(deviceId, deviceBefore);
    }

    /**
     * A null stored value leaves the received device's own value in place.
     */
    private static void copyProperty(InnerDMSDPDevice deviceBefore, InnerDMSDPDevice device, int propertyKey) {
        Object castType = deviceBefore.getProperty(propertyKey);
        DmsdpLog.logDebug("DMSDP_DM", "castType = " + castType);
        if (castType != null) {
            device.putProperty(propertyKey, castType);
        }
    }

    /**
     * The packet is only the 114 header; the change type travels as the third argument of
     * sendDeviceData, not in the payload.
     */
    public void handleDeviceChangeStatus(InnerDMSDPDevice device, int deviceChangeType) {
        DmsdpLog.logInfo("DMSDP_DM", "handleDeviceChangeStatus deviceChangeType " + deviceChangeType);
        if (device == null) {
            DmsdpLog.logError("DMSDP_DM", "handleSourceStatusChange device is null");
            return;
        }
        byte[] cmdDeviceChangeStatus = PacketUtil.buildPacket(114);
        byte[] sendData = new byte[cmdDeviceChangeStatus.length];
        DmsdpUtils.safeArrayCopy(cmdDeviceChangeStatus, 0, sendData, 0, cmdDeviceChangeStatus.length);
        this.sessionManager.sendDeviceData(3, device.deviceId, deviceChangeType, sendData);
    }
}
