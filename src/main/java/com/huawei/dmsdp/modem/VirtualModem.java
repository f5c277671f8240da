/*
 * Tracks whether a call's modem is carried by a remote device or by the local phone, and switches
 * it between them through the session manager proxy. registerListener collects the mic and speaker
 * starts; once both have arrived it adds one combined modem service entry, starts listening to
 * telephony call state and moves the status to PHONE_READY. Off-hook and idle events from
 * PhoneStatusListener then call switchModem, which moves the status between PHONE_READY and
 * PHONE_USING, and each change is broadcast with the service list. unRegisterListener switches
 * back and resets the flags, policy and list. An external VirtualModemCallback, when set, takes
 * over switching and status queries.
 */
package com.huawei.dmsdp.modem;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.securitydiagnose.HwSecurityDiagnoseManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.common.util.DeviceConverter;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPVirtualDevice;

import java.util.ArrayList;
import java.util.List;

public class VirtualModem {
    private static final int FAIL = -1;
    private static final int SUCCESS = 0;

    private static final String MODEM = "modem";
    private static final String TAG = "VirtualModem";

    private static final String AUDIO_MODE_IN_CALL = "2";
    private static final String DMSDP_CALL_TYPE_IS_HICALL = "2";

    /**
     * Values passed to virtualModemControl to move the modem to the phone or to the device.
     */
    private static final int SWITCH_MODEM_TO_PHONE = 0;
    private static final int SWITCH_MODEM_TO_DEVICE = 1;

    private static final int MODEM_POLICY_MODE_VIRTUAL = 0;
    private static final int MODEM_POLICY_MODE_LOCAL = 1;

    private static final int BUSINESSID_DEFAULT = -1;

    /**
     * Values held in virtualModemStatus and sent with each change: INVALID when not registered,
     * READY when registered with the modem on the phone, USING while the device carries it.
     */
    private static final int PHONE_INVALID = 220;
    private static final int PHONE_READY = 221;
    private static final int PHONE_USING = 222;
    private static final int PHONE_BUSY = 223;

    private static final String CALL_MODE = "mode";
    private static final String DMSDP_CALL_TYPE = "dmsdp_call_type";
    private static final int ROOT_SECURITY_CATEGORY = 8;
    private static final int RISK_DEVICE_VALUE = 1;

    /**
     * Guards deviceServiceList and the switching paths; the idle handler calls switchModem while
     * already holding it, which works because Java monitors are reentrant.
     */
    private static final Object MODEM_LOCK = new Object();
    private static volatile VirtualModem mVirtualModem;

    /**
     * Id of the device from the most recent mic or speaker start; switchModem and getModemStatus
     * compare against it.
     */
    private String deviceId;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;
    private AudioManager mAudioManager;
    private int virtualModemStatus = PHONE_INVALID;
    /**
     * Starts as LOCAL, under which an off-hook event switches the modem to the device;
     * setDefaultModemPolicy can set VIRTUAL to keep it on the phone, and unRegisterListener
     * restores LOCAL.
     */
    private int defaultModemPolicy = MODEM_POLICY_MODE_LOCAL;
    private boolean isModemMicSwitch = false;
    private boolean isModemSpeakerSwitch = false;

    /**
     * Set once a call is seen and cleared on idle, on the DMSDP_CALL_TYPE_IS_HICALL path and on
     * unregister; it stops repeated off-hook events from switching twice.
     */
    private boolean isPhoneCallingStatus = false;
    /**
     * True from the first completed registerListener until unRegisterListener; it keeps the modem
     * entry from being added twice and PHONE_READY from being sent again.
     */
    private boolean mIsRegisteredStatus = false;
    private List<ServiceInfo> deviceServiceList = new ArrayList<>();

    /**
     * Volatile so a callback set on one thread is seen by switchModem and getModemStatus on
     * others; when set, they return its result and skip the lock, the root check and the local
     * state.
     */
    private volatile VirtualModemCallback mVirtualModemCallback = null;

    /**
     * External handler: onSwitchVirtualAudio receives the same deviceId and operate as
     * switchModem, and onGetVirtualAudioState receives the list passed to getModemStatus.
     */
    public interface VirtualModemCallback {
        int onSwitchVirtualAudio(String deviceId, int operate);

        int onGetVirtualAudioState(List<DMSDPVirtualDevice> deviceList);
    }

    private Context mContext = DmsdpUtils.getContext();

    private VirtualModem() {
        // PhoneStateListener's no-argument constructor binds to the current thread's Looper, so
        // one is prepared when the calling thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
            DmsdpLog.logInfo(TAG, "init VirtualModem myLooper is null");
        }
        // A service of an unexpected type leaves the manager null; later code checks for null and
        // then skips call-state listening or reports no call.
        Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (service instanceof TelephonyManager) {
            mTelephonyManager = (TelephonyManager) service;
        }
        service = mContext.getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            mAudioManager = (AudioManager) service;
        }
        mPhoneStateListener = new PhoneStatusListener();
    }

    /**
     * Synchronized lazy creation, so the constructor, with its Looper setup, runs on whichever
     * thread calls first.
     */
    public static final synchronized VirtualModem getInstance() {
        if (mVirtualModem == null) {
            mVirtualModem = new VirtualModem();
        }
        return mVirtualModem;
    }

    class PhoneStatusListener extends PhoneStateListener {
        private PhoneStatusListener() {
        }

        /**
         * Only idle and off-hook are handled; any other state, such as ringing, is ignored.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    handleCallStateIdle();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    handleCallStateOffhook();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mic (256) and speaker (512) arrive as separate starts. True is returned only once both flags
     * are set. The flags persist until unRegisterListener, and the combined modem entry is added
     * to the list only once per register/unregister cycle.
     */
    private boolean getServiceInner(ServiceInfo service, int extra) {
        // Each start overwrites deviceId, so the device from the latest start is the one
        // switchModem accepts.
        deviceId = service.deviceId;
        if (service.serviceType == 256) {
            isModemMicSwitch = true;
        } else if (service.serviceType == 512) {
            isModemSpeakerSwitch = true;
        }
        if (isModemMicSwitch && isModemSpeakerSwitch) {
            if (deviceServiceList != null && !mIsRegisteredStatus) {
                ServiceInfo modemService = new ServiceInfo(deviceId, service.deviceName, MODEM, 1024);
                Object businessIdObj = service.getProperty(5041);
                if (businessIdObj != null) {
                    modemService.putProperty(5041, businessIdObj);
                }
                synchronized (MODEM_LOCK) {
                    deviceServiceList.add(modemService);
                }
            }
            return true;
        }
        return false;
    }

    public void registerListener(ServiceInfo service, int extra) {
        DmsdpLog.logInfo(TAG, "registerListener service : " + service.toString());
        // On a device flagged as rooted nothing is recorded, so a later unRegisterListener returns
        // early because both flags are still false.
        if (isSystemRoot()) {
            return;
        }
        boolean isVirtualSuccess = getServiceInner(service, extra);
        if (!isVirtualSuccess) {
            return;
        }
        // This runs on every start once both flags are set, so later starts call listen again with
        // the same listener.
        if (mTelephonyManager != null && mPhoneStateListener != null) {
            DmsdpLog.logInfo(TAG, "register phone status listener");
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // getServiceInner has already added the modem entry at this point, so the PHONE_READY
        // broadcast carries it.
        if (!mIsRegisteredStatus) {
            updateModemStatus(PHONE_READY);
            mIsRegisteredStatus = true;
        }
    }

    public void unRegisterListener(ServiceInfo service) {
        DmsdpLog.logInfo(TAG, "unRegisterListener service : " + service.toString());
        // If neither flag is set, nothing was registered; otherwise the modem is moved back with
        // operate 1 before listening stops and state is reset.
        if (!isModemMicSwitch && !isModemSpeakerSwitch) {
            return;
        }
        // A failure is only logged; stopVirtualModem returns FAIL whenever the status is not
        // PHONE_USING, so this also logs on a normal stop with the modem already on the phone.
        int ret = switchModem(deviceId, 1);
        if (ret != SUCCESS) {
            DmsdpLog.logInfo(TAG, "stop virtual modem fail");
        }
        if (mTelephonyManager != null && mPhoneStateListener != null) {
            DmsdpLog.logInfo(TAG, "unRegister phone status listener");
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        isModemMicSwitch = false;
        isModemSpeakerSwitch = false;
        isPhoneCallingStatus = false;
        defaultModemPolicy = MODEM_POLICY_MODE_LOCAL;
        // Broadcast while the list still holds the modem entry; the list is emptied only
        // afterwards.
        updateModemStatus(PHONE_INVALID);
        mIsRegisteredStatus = false;
        synchronized (MODEM_LOCK) {
            deviceServiceList.clear();
        }
    }

    private int startVirtualModem(String deviceId) {
        DmsdpLog.logInfo(TAG, "start virtual modem, switch modem to virtual device");
        // Proceeds only when the audio mode is in-call or a call is already tracked; an off-hook
        // event sets the flag first, so the check passes even if the audio mode has not changed
        // yet.
        if (!getCallStatus() && !isPhoneCallingStatus) {
            DmsdpLog.logInfo(TAG, "now phone is not calling");
            return FAIL;
        }
        isPhoneCallingStatus = true;
        // A second start is refused: it returns FAIL without another session request.
        if (virtualModemStatus == PHONE_USING) {
            DmsdpLog.logInfo(TAG, "now modem using virtual device");
            return FAIL;
        }
        int ret = SessionManagerProxy.getInstance().virtualModemControl(deviceId, MODEM, SWITCH_MODEM_TO_DEVICE);
        if (ret != SUCCESS) {
            DmsdpLog.logError(TAG, "switch modem to device fail");
            return ret;
        }
        // If the calling flag is false at this point, the modem is sent back and PHONE_READY kept;
        // if that switch back fails, the code falls through, records PHONE_USING and returns the
        // first switch's success.
        if (!isPhoneCallingStatus) {
            int stopRet = SessionManagerProxy.getInstance().
                    virtualModemControl(deviceId, MODEM, SWITCH_MODEM_TO_PHONE);
            if (stopRet == SUCCESS) {
                DmsdpLog.logInfo(TAG, "switch modem to phone, because phone is idle");
                updateModemStatus(PHONE_READY);
                return FAIL;
            }
        }
        updateModemStatus(PHONE_USING);
        return ret;
    }

    private int stopVirtualModem(String deviceId) {
        DmsdpLog.logInfo(TAG, "stop virtual modem, switch modem to phone");
        // Only a modem currently on the device can be stopped; any other status returns FAIL.
        if (virtualModemStatus != PHONE_USING) {
            DmsdpLog.logInfo(TAG, "now modem not using virtual device");
            return FAIL;
        }
        int ret = SessionManagerProxy.getInstance().
                virtualModemControl(deviceId, MODEM, SWITCH_MODEM_TO_PHONE);
        if (ret != SUCCESS) {
            DmsdpLog.logError(TAG, "switch modem to phone fail");
            return ret;
        }
        // Status drops to PHONE_READY only after the session switch succeeds; on failure it stays
        // PHONE_USING.
        updateModemStatus(PHONE_READY);
        return ret;
    }

    /**
     * operate 0 starts the virtual modem, operate 1 stops it.
     */
    public int switchModem(String deviceId, int operate) {
        // With a callback set, it alone decides the result, and none of the checks below run.
        if (mVirtualModemCallback != null) {
            return mVirtualModemCallback.onSwitchVirtualAudio(deviceId, operate);
        }
        synchronized (MODEM_LOCK) {
            if (isSystemRoot()) {
                return -1;
            }
            int virtualAudioSwitchState = FAIL;
            // The argument may be the stored id or the real id that DeviceIdConverter maps the
            // stored hash to, compared ignoring case; any other id, or an operate other than 0 or
            // 1, yields -1. The argument must be non-null because equalsIgnoreCase is called on
            // it.
            if (deviceId.equalsIgnoreCase(this.deviceId) ||
                    deviceId.equalsIgnoreCase(DeviceIdConverter.InstanceHolder.getInstance().
                            getRealIdByHash(this.deviceId))) {
                if (operate == 0) {
                    virtualAudioSwitchState = startVirtualModem(this.deviceId);
                } else if (operate == 1) {
                    virtualAudioSwitchState = stopVirtualModem(this.deviceId);
                }
                return virtualAudioSwitchState;
            } else {
                return -1;
            }
        }
    }

    public int getModemStatus(List<DMSDPVirtualDevice> deviceList) {
        if (mVirtualModemCallback != null) {
            return mVirtualModemCallback.onGetVirtualAudioState(deviceList);
        }
        synchronized (MODEM_LOCK) {
            // Adds one virtual device for each list entry whose deviceId equals the stored id,
            // each stamped with the current status; the combined modem entry was built with that
            // id, so it matches. With an empty list nothing is added and 0 is still returned.
            for (ServiceInfo service : deviceServiceList) {
                if (service.deviceId.equals(deviceId)) {
                    DMSDPDeviceService device = DeviceConverter.toSdkService(service);
                    DMSDPVirtualDevice virtualDevice = new DMSDPVirtualDevice(device.getDeviceId(),
                            device.getDeviceName(), device.getServiceId(), device.getServiceType());
                    DmsdpLog.logInfo(TAG, "get modem status, status:" + virtualModemStatus);
                    virtualDevice.setModemStatus(virtualModemStatus);
                    deviceList.add(virtualDevice);
                } else {
                    DmsdpLog.logInfo(TAG, "not find device");
                }
            }
            return 0;
        }
    }

    private void updateModemStatus(int status) {
        DmsdpLog.logInfo(TAG, "update modem status status:" + status);
        // A repeated status is dropped, so each change is broadcast once.
        if (virtualModemStatus == status) {
            return;
        }
        this.virtualModemStatus = status;
        ReceiverManager.getInstance();
        // Every change is sent under 5; when the local device's businessId is 2 it is also sent
        // under 2.
        ReceiverManager.dispatchDeviceServiceChangeByName(5, deviceServiceList, deviceId,
                this.virtualModemStatus);
        if (DeviceManager.getInstance().localDevice.businessId == 2) {
            ReceiverManager.getInstance();
            ReceiverManager.dispatchDeviceServiceChangeByName(2, deviceServiceList, deviceId,
                    this.virtualModemStatus);
        }
    }

    /**
     * The policy takes effect on the next off-hook event and lasts until unRegisterListener resets
     * it to LOCAL.
     */
    public int setDefaultModemPolicy(int phoneId, int defaultModemPolicy) {
        synchronized (MODEM_LOCK) {
            this.defaultModemPolicy = defaultModemPolicy;
            DmsdpLog.logInfo(TAG, "set default modem policy defaultModemPolicy:" + this.defaultModemPolicy);
            return 0;
        }
    }

    private boolean getHiCallStatus() {
        if (mAudioManager != null) {
            // The returned string is compared with DMSDP_CALL_TYPE_IS_HICALL; a null manager or a
            // null value yields false.
            String callType = mAudioManager.getParameters(DMSDP_CALL_TYPE);
            DmsdpLog.logInfo(TAG, "getHiCallStatus callType:" + callType);
            if (callType != null && callType.equals(DMSDP_CALL_TYPE_IS_HICALL)) {
                return true;
            }
        }
        return false;
    }

    private boolean getCallStatus() {
        if (mAudioManager != null) {
            int callMode = mAudioManager.getMode();
            DmsdpLog.logInfo(TAG, "call status is: " + callMode);
            // 2 is AudioManager.MODE_IN_CALL, the same value as AUDIO_MODE_IN_CALL.
            if (callMode == 2) {
                return true;
            }
        }
        return false;
    }

    private void handleCallStateIdle() {
        DmsdpLog.logInfo(TAG, "now phone status is idle");
        // Runs under MODEM_LOCK so it does not interleave with a switchModem request. Status ends
        // at PHONE_READY even if the switch back failed.
        synchronized (MODEM_LOCK) {
            isPhoneCallingStatus = false;
            if (virtualModemStatus == PHONE_USING) {
                int switchResult = switchModem(deviceId, 1);
                if (switchResult != SUCCESS) {
                    DmsdpLog.logError(TAG, "switch modem to phone fail");
                }
            }
            updateModemStatus(PHONE_READY);
        }
    }

    private void handleCallStateOffhook() {
        DmsdpLog.logInfo(TAG, "phone status is offhook");
        // A call whose type matches DMSDP_CALL_TYPE_IS_HICALL ends a tracked call: the modem
        // returns to the phone if the device holds it, and status goes to PHONE_READY. With no
        // tracked call, nothing happens.
        if (getHiCallStatus()) {
            DmsdpLog.logDebug(TAG, "now is hicall");
            if (!isPhoneCallingStatus) {
                DmsdpLog.logInfo(TAG, "now is not call");
                return;
            }
            isPhoneCallingStatus = false;
            if (virtualModemStatus == PHONE_USING) {
                DmsdpLog.logDebug(TAG, "now is hicall, before is virtual modem call");
                int switchResult = switchModem(deviceId, 1);
                if (switchResult != SUCCESS) {
                    DmsdpLog.logError(TAG, "switch modem to phone fail");
                }
            }
            updateModemStatus(PHONE_READY);
            return;
        }
        // Repeated off-hook events while a call is tracked do nothing.
        if (isPhoneCallingStatus) {
            DmsdpLog.logInfo(TAG, "now is calling");
            return;
        }
        isPhoneCallingStatus = true;
        // Under MODEM_POLICY_MODE_VIRTUAL the call is only tracked; under the default LOCAL policy
        // the modem is switched to the device right away.
        if (defaultModemPolicy == MODEM_POLICY_MODE_VIRTUAL) {
            DmsdpLog.logInfo(TAG, "choose default modem policy 0, now modem default in phone");
            return;
        }
        // This handler does not hold MODEM_LOCK itself; switchModem takes it.
        int switchResult = switchModem(deviceId, 0);
        if (switchResult != SUCCESS) {
            DmsdpLog.logError(TAG, "switch modem to device fail");
        }
    }

    private boolean isSystemRoot() {
        // Queries the security diagnose manager for the root category; only a status equal to
        // RISK_DEVICE_VALUE counts as rooted and blocks the virtual modem.
        HwSecurityDiagnoseManager.StpExtraStatusInfo info = new HwSecurityDiagnoseManager.StpExtraStatusInfo();
        int deviceStatus = HwSecurityDiagnoseManager.getInstance().getStpStatusByCategory(ROOT_SECURITY_CATEGORY,
                false, false, info);
        DmsdpLog.logInfo(TAG, "this device status:" + deviceStatus);
        if (deviceStatus == RISK_DEVICE_VALUE) {
            DmsdpLog.logInfo(TAG, "this device is root, not supported virtual modem");
            return true;
        }
        return false;
    }

    public void registerVirtualModemCallback(VirtualModemCallback callback) {
        DmsdpLog.logInfo(TAG, "registerVirtualModemCallback enter");
        // A null callback is rejected and any earlier one is kept; unregisterVirtualModemCallback
        // is the way to clear it.
        if (callback == null) {
            DmsdpLog.logError(TAG, "registerVirtualModemCallback, callback is null");
            return;
        }
        mVirtualModemCallback = callback;
    }

    public void unregisterVirtualModemCallback() {
        DmsdpLog.logInfo(TAG, "unregisterVirtualModemCallback enter");
        // Once cleared, switchModem and getModemStatus go back to handling switches and status
        // locally.
        mVirtualModemCallback = null;
    }
}
