/*
 * Connects a device in stages over a softbus channel. connect opens a softbus channel to the
 * discovered device, group authentication then runs over that channel, the device manager verifies
 * the device, and finally the sub channels connect in a fixed order. Softbus callbacks post
 * messages to the handler, and dispatchMessage carries each step forward on the handler thread.
 * The fields for the attempt in progress (activeRequest, deviceInfos, channelId, authStatus) are
 * read and written under lock. Timeout, auth abort, verify failure, a remote status message and a
 * channel close before auth passes all end in notifyResult, which reports a failed event. A device
 * whose discover-type property is 0 skips softbus, auth and verify and binds directly.
 */
package com.huawei.dmsdp.channel;

import android.content.Context;
import android.os.Message;
import android.os.RemoteException;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.GroupAuthProxy;
import com.huawei.dmsdp.auth.PinAuthView;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.discover.SoftBusDiscoverProxy;
import com.huawei.dmsdp.trust.TrustedDeviceRecorder;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.softbus.AuthMsgAdapter;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.BasicInfo;
import com.huawei.hwddmp.deviceinfo.VerifyCallback;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.DeviceInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Softbus channel that authenticates and verifies a device before connecting its sub channels.
 * err code: -101:softbus timeout; -102:verify fail;
 *           -105: remote device status; -106. remote trust fail or cancel
 */
public class SoftbusAuthChannel extends SoftBusChannel {
    private static final String TAG = "SoftbusAuthChannel";
    private static final int MESSAGE_OPEN_RESULT = 103;
    private static final int MESSAGE_RECEIVE_REMOTE = 102;
    private static final int MESSAGE_DISCONNECT = 104;
    /**
     * Time in milliseconds, here 25 s, that channel opening may take. onChannelOpened2 cancels it,
     * so it does not cover the auth or verify steps.
     */
    private static final int OPEN_TIMEOUT = 25 * 1000;
    private static final int ERROR_SOFTBUS_TIMEOUT = -101;
    private static final int ERR_DEVICE_AUTH_FAIL = -102;
    private static final int ERR_REMOTE_STATUS = -105;
    private static final int ERR_DEVICE_AUTH_CANCEL = -106;
    /**
     * Lazily created singleton with double-checked locking. volatile makes the second check see a
     * fully constructed instance.
     */
    private static volatile SoftbusAuthChannel instance2;
    private final Object lock = new Object();
    private Context context;
    private DeviceManager deviceManager;
    private AuthMsgAdapter softbusManager;
    private GroupAuthProxy groupAuthProxy;
    /**
     * Non-null while an attempt is in progress. connect refuses a new device while it is set, and
     * notifyResult or MESSAGE_DISCONNECT clears it.
     */
    private InnerDMSDPDevice activeRequest;
    /**
     * Discovery entries for the active device. onAuthSuccess uses the first entry and, if present,
     * the second one.
     */
    private List<DeviceInfo> deviceInfos;
    private boolean channelOpened;
    /**
     * -1 means no softbus channel is held. Callbacks compare their id against this value to ignore
     * stale channels.
     */
    private long channelId;
    private int verifyStatus = 0;
    private int authStatus = 0; // 0. init, 1.auth,  2.authPass, 3.authFail
    private long connectStartTime;
    /**
     * Softbus callbacks. They may arrive off the handler thread, so state changes happen under
     * lock and further work is posted to the handler.
     */
    private AuthMsgAdapter.Callback openListener = new AuthMsgAdapter.Callback() {
        @Override
        public void onChannelOpened2(String deviceId, long openedId) {
            synchronized (lock) {
                // Drops the open of a channel this object no longer tracks, for example after a
                // timeout has already reset channelId to -1.
                if (channelId != openedId) {
                    DmsdpLog.logError(TAG, "channel id is not active id " + channelId);
                    return;
                }
                channelOpened = true;
                handler.removeCallbacks(timeoutTask);
                DmsdpLog.logInfo(TAG, "connect elapsed time openChannel:"
                    + (System.currentTimeMillis() - connectStartTime));
            }
            // Posted outside the lock. The handler then starts group auth in the
            // MESSAGE_OPEN_RESULT case.
            postMessage(MESSAGE_OPEN_RESULT, 0, deviceId);
        }

        @Override
        public void onMsgReceived2(String deviceId, String clientName, long channelId,
            JSONObject data) {
            // Every received message is forwarded, whatever its channel id. MESSAGE_RECEIVE_REMOTE
            // decides what to do by the message's "type" field.
            postMessage(MESSAGE_RECEIVE_REMOTE, 0, data);
        }

        @Override
        public void onChannelClosed2(long closedId) {
            synchronized (lock) {
                DmsdpLog.logInfo(TAG, "Connecting channel closed. auth status " + authStatus);
                if (channelId != closedId) {
                    return;
                }
                if (!channelOpened) {
                    DmsdpLog.logError(TAG, "softbus openChannel fail.");
                }
                // Resetting the id first means notifyResult's removeTimeout does not try to close
                // this already closed channel.
                channelId = -1;
                channelOpened = false;
                // Once auth has passed (status 2), a channel close does not fail the attempt. In
                // any other state it is reported as -101, even when no timeout occurred.
                if (authStatus != 2) {
                    handler.removeCallbacks(timeoutTask);
                    notifyResult(ERROR_SOFTBUS_TIMEOUT);
                }
            }
        }
    };
    /**
     * Lets GroupAuthProxy send its handshake bytes over the current softbus channel and report the
     * outcome back here.
     */
    private GroupAuthProxy.AuthSender authCallback = new GroupAuthProxy.AuthSender() {
        @Override
        public void sendAuthData(byte[] bytes) {
            softbusManager.sendMsg(channelId, bytes);
        }

        @Override
        public void onAuthSuccess() {
            synchronized (lock) {
                long endConnect = System.currentTimeMillis();
                DmsdpLog.logInfo(TAG, "connect elapsed time handshake:"
                    + (endConnect - connectStartTime));
                // Resets the start time, so the next elapsed log measures only the verify step.
                connectStartTime = endConnect;
                authStatus = 2;
                if (deviceInfos == null || deviceInfos.isEmpty()) {
                    DmsdpLog.logError(TAG, "DeviceInfos is null");
                    return;
                }
                DeviceInfo verifyInfo = deviceInfos.get(0);
                // With two entries, verification uses a clone of the second entry with the first
                // entry's addresses added. For example, entries A with address a1 and B with
                // address b1 give a clone of B carrying b1 and a1.
                if (deviceInfos.size() > 1 && deviceInfos.get(1) != null) {
                    verifyInfo = deviceInfos.get(1).clone();
                    List<ConnectAddr> ipInfos = deviceInfos.get(0).getConnectAddrs();
                    for (ConnectAddr addr : ipInfos) {
                        verifyInfo.addConnectAddr(addr);
                    }
                }
                List<ConnectAddr> connectAddr = verifyInfo.getConnectAddrs();
                DmsdpLog.logInfo(TAG, "verify device connectaddr:" + connectAddr);
                // Addresses are masked before they are logged.
                List<String> ipList = connectAddr.stream()
                    .map(this::toIpString)
                    .collect(Collectors.toList());
                DmsdpLog.logInfo(TAG, "verify device ipList:" + ipList);
                // The verify outcome arrives through verifyCallback, which either starts binding
                // or fails the attempt.
                deviceManager.verifyDevice(context.getPackageName(), verifyInfo, verifyCallback);
            }
        }

        private String toIpString(ConnectAddr addr) {
            return CommonUtil.maskSensitive(addr.getAddress());
        }

        @Override
        public void onAuthAbort() {
            synchronized (lock) {
                DmsdpLog.logError(TAG, "onDeviceAuthFail mVerifyStatus:" + verifyStatus);
                authStatus = 3;
                // An aborted auth is reported as -106 and ends the attempt.
                notifyResult(ERR_DEVICE_AUTH_CANCEL);
            }
        }
    };
    /**
     * A single Runnable instance, so that removeCallbacks can cancel exactly the task that
     * postDelayed scheduled.
     */
    private final Runnable timeoutTask = this::onOpenTimeout;

    private void onOpenTimeout() {
        synchronized (lock) {
            DmsdpLog.logInfo(TAG, "openChannel timeout.");
            // Marks auth as failed before notifyResult closes the channel and reports -101.
            authStatus = 3;
            notifyResult(ERROR_SOFTBUS_TIMEOUT);
        }
    }

    /**
     * Only logs connection changes of the device manager service.
     */
    private DeviceManager.ServiceConnectionListener connectionListener =
        new DeviceManager.ServiceConnectionListener() {
        @Override
        public void onServiceConnected() {
            DmsdpLog.logInfo(TAG, "DeviceManager service connected");
        }

        @Override
        public void onServiceDisconnected() {
            DmsdpLog.logInfo(TAG, "DeviceManager service disconnected");
        }
    };
    /**
     * Binder callback for verifyDevice. It may run on a binder thread, so it takes the lock before
     * touching the attempt's state.
     */
    private VerifyCallback verifyCallback = new VerifyCallback.Stub() {
        @Override
        public void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException {
            synchronized (lock) {
                long endConnect = System.currentTimeMillis();
                DmsdpLog.logInfo(TAG, "connect elapsed time verifyDevice:"
                    + (endConnect - connectStartTime));
                // A null value means the attempt was already ended, for example by a disconnect,
                // before verification answered.
                if (activeRequest == null) {
                    DmsdpLog.logError(TAG, "The active device is null");
                    return;
                }
                startBinding(activeRequest);
            }
        }

        @Override
        public void onDeviceVerifyFail(String errStr) throws RemoteException {
            synchronized (lock) {
                DmsdpLog.logError(TAG, "onDeviceVerifyFail:" + errStr + ", mAuthStatus:"
                    + authStatus);
                notifyResult(ERR_DEVICE_AUTH_FAIL);
            }
        }
    };

    /**
     * Runs once for the singleton. It binds the device monitor service and takes the shared
     * AuthMsgAdapter and GroupAuthProxy instances.
     */
    private SoftbusAuthChannel(ChannelManagerProxy managerProxy) {
        super(managerProxy);
        context = DmsdpUtils.getContext();
        deviceManager = new DeviceManager(context , connectionListener);
        deviceManager.bindDevMonitor();
        softbusManager = AuthMsgAdapter.getInstance();
        groupAuthProxy = GroupAuthProxy.getInstance();
    }

    /**
     * get channel instance
     *
     * @param smManager smManager for softbus
     * @return SoftbusAuthChannel instance of SoftbusAuthChannel
     */
    public static SoftbusAuthChannel getInstance(ChannelManagerProxy smManager) {
        // Only the first caller's smManager is used. Later calls return the existing instance and
        // ignore their argument.
        if (instance2 == null) {
            synchronized (SoftbusAuthChannel.class) {
                if (instance2 == null) {
                    instance2 = new SoftbusAuthChannel(smManager);
                }
            }
        }
        return instance2;
    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        // Returns 0 when the attempt has started asynchronously, or -1 when another attempt is
        // active, no discovery entry exists or the channel fails to open.
        synchronized (lock) {
            if (activeRequest != null) {
                DmsdpLog.logError(TAG, "Device is connecting:"
                    + CommonUtil.maskSensitive(device.deviceName));
                return -1;
            }
            connectStartTime = System.currentTimeMillis();
            DisplayProxy2.setLastTouchTime(connectStartTime);
            Object disType = device.getProperty(1013);
            DmsdpLog.logInfo(TAG, "connect with discover type:" + disType);
            // Discover type 0 binds at once, without a softbus channel, auth, verify or timeout.
            // channelId stays -1, so removeTimeout closes nothing for it.
            if ((disType instanceof Integer) && ((int) disType == 0)) {
                activeRequest = device;
                channelId = -1;
                startBinding(device);
                return 0;
            }
            deviceInfos = SoftBusDiscoverProxy.getInstance().findDevices(device.deviceId);
            if (deviceInfos == null || deviceInfos.isEmpty()) {
                DmsdpLog.logError(TAG, "Active device info is null");
                return -1;
            }
            activeRequest = device;
            verifyStatus = 0;
            authStatus = 1;
            channelOpened = false;
            // Resets the per-attempt flags before opening. A return of -1 clears activeRequest so
            // that a later connect is allowed.
            channelId =  softbusManager.openChannel(deviceInfos, openListener, true);
            if (channelId == -1) {
                activeRequest = null;
                return -1;
            }
            // The timeout is armed only once a channel id exists.
            handler.postDelayed(timeoutTask, OPEN_TIMEOUT);
            return 0;
        }
    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        // The teardown runs later on the handler thread and applies to the current activeRequest,
        // not to the device argument.
        postMessage(MESSAGE_DISCONNECT, 0, null);
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice device, int ser, byte[] data) {
        DmsdpLog.logError(TAG, "Not support");
        return -1;
    }

    @Override
    public int getType() {
        // This type value is what notifyResult reports in the failed event.
        return 17;
    }

    @Override
    public String getHostIp() {
        return super.getHostIp();
    }

    @Override
    protected void dispatchMessage(Message msg) {
        DmsdpLog.logInfo(TAG, "process message:" + msg.what);
        // what codes below 101 belong to the parent class. This class handles 102 to 104.
        if (msg.what < 101) {
            super.dispatchMessage(msg);
            return;
        }

        synchronized (lock) {
            Object payload = msg.obj;
            switch (msg.what) {
                case MESSAGE_OPEN_RESULT:
                    if (payload instanceof String) {
                        long oldChannel = channelId;
                        String newId = (String)payload;
                        // With no active request the attempt has already ended, so the late-opened
                        // channel is closed instead of being authenticated.
                        if (activeRequest == null) {
                            DmsdpLog.logError(TAG, "Channel connect timeout:" + oldChannel);
                            removeTimeout();
                            return;
                        }
                        // Softbus may report a different id than the one used to connect, for a
                        // BLE device. The old-to-new mapping is stored, the old id is kept in
                        // extraName, and auth continues with the new id.
                        if (!activeRequest.deviceId.equalsIgnoreCase(newId)) {
                            DmsdpLog.logInfo(TAG, "Refresh device id for ble device");
                            DeviceIdConverter converter = DeviceIdConverter.InstanceHolder.getInstance();
                            converter.hashToRealIds.put(activeRequest.deviceId, newId);
                            activeRequest.extraName = activeRequest.deviceId;
                            activeRequest.deviceId = newId;
                        }
                        // Restarts the timer so onAuthSuccess logs only the handshake time.
                        connectStartTime = System.currentTimeMillis();
                        groupAuthProxy.startAuth(activeRequest, authCallback, handler);
                    }
                    break;
                case MESSAGE_RECEIVE_REMOTE:
                    if (payload instanceof JSONObject) {
                        JSONObject jsonObj = (JSONObject)payload;
                        DmsdpLog.logInfo(TAG, "Receive data from softbus");
                        int type = jsonObj.optInt("type");
                        // Auth reply handling: it cancels the auth timer and stores the peer
                        // action (default 1). If auth already finished, it finishes. If both sides
                        // report trust, it records the peer as trusted and finishes. Otherwise it
                        // starts a PIN takeover view with the proxy as its listener.
                        if (type == 1) {
                            // auth reply from the remote device
                            GroupAuthProxy authProxy = groupAuthProxy;
                            authProxy.handler.removeCallbacks(authProxy.authTimeout);
                            authProxy.peerAction = jsonObj.optInt("action", 1);
                            boolean peerTrust = jsonObj.optBoolean("trust");
                            DmsdpLog.logInfo("GroupAuthProxy", "Receive auth reply local trust:"
                                + authProxy.trusted + ", peer trust:" + peerTrust);
                            if (authProxy.authFinished) {
                                authProxy.notifyAuthFinish();
                            } else if (peerTrust && authProxy.trusted) {
                                TrustedDeviceRecorder.getInstance().recordDevice(authProxy.peerDevice);
                                authProxy.notifyAuthFinish();
                            } else {
                                authProxy.listener = PinAuthView.create(PinAuthView.PinMode.PIN_TAKEOVER,
                                    authProxy.peerDevice.businessId);
                                authProxy.listener.init();
                                DmsdpLog.logInfo("GroupAuthProxy", "startBind active deviceId: "
                                    + CommonUtil.maskSensitive(authProxy.peerDevice.deviceId));
                                authProxy.listener.startAuth(authProxy.peerDevice, authProxy);
                            }
                        } else if (type == 3) {
                            // A status message of type 3 from the remote device ends the attempt
                            // with -105.
                            DmsdpLog.logError(TAG, "Receive remote device status:"
                                + jsonObj.toString());
                            notifyResult(ERR_REMOTE_STATUS);
                        } else {
                            DmsdpLog.logError(TAG, "Invalid type data:" + type);
                        }
                    }
                    break;
                case MESSAGE_DISCONNECT:
                    if (activeRequest == null) {
                        DmsdpLog.logError(TAG, "The active device is null");
                        return;
                    }
                    // Stops auth, cancels the timeout, closes the channel and disconnects the
                    // parent, then clears the attempt without reporting a failed event.
                    groupAuthProxy.stopAuth();
                    removeTimeout();
                    super.disconnect(activeRequest);
                    activeRequest = null;
                    deviceInfos = null;
                    break;
                default:
                    break;
            }
        }
    }

    private void startBinding(InnerDMSDPDevice device) {
        // order of sub channel types to connect
        int[] subChannelTypes = {1, 3, 2};
        // Business 13 connects in the order 1, 3, 2. Every other business first initialises air
        // sharing and uses 3, 1, 2.
        if (13 != device.businessId) {
            subChannelTypes = new int[] {3, 1, 2};
            AirSharingUtil.getInstance().initAirSharing();
        }
        connectWithModules(device, subChannelTypes);
    }

    private void removeTimeout() {
        handler.removeCallbacks(timeoutTask);
        // Resetting to -1 after closing means a repeated call never closes the same channel twice.
        if (channelId != -1) {
            softbusManager.closeChannel(channelId);
            channelId = -1;
        }
    }

    private void notifyResult(int err) {
        removeTimeout();
        // Reports at most once per attempt because activeRequest is cleared afterwards. A second
        // call only cancels the timeout and closes the channel.
        if (activeRequest != null) {
            groupAuthProxy.stopAuth();
            ChannelManagerProxy.sendChannelFailedEvent(activeRequest, getType(),
                err, 2);
            activeRequest = null;
            deviceInfos = null;
        }
    }
}
