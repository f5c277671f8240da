package com.huawei.feature.modem;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.securitydiagnose.HwSecurityDiagnoseManager;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.controller.DMSDPListenerReceiverAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class VirtualModemFullAgent {
    private static final String TAG = "VirtualModemFullAgent";

    private static volatile VirtualModemFullAgent mVirtualModemFullAgent;

    private HandlerThread mHandlerThread;

    private VirtualModemFullAgentHandler mVirModemFullAgentHandler;

    private boolean isNativeInitDone = false;

    private InnerDMSDPDevice mLocalDeviceInfo;

    private static final int SUCCESS = 0;

    private static final int FAIL = -1;

    private static VirtualModemJni mVirtualModemJni;

    private static final Object MODEM_LOCK = new Object();

    private static final int RETRY_INIT_NATIVE_SERVICE_DELAY_TIME = 1500;

    private static final int ROOT_SECURITY_CATEGORY = 8;

    private static final int RISK_DEVICE_VALUE = 1;

    private List<VirtualModemStateInfo> mVirModemStateList = new ArrayList<VirtualModemStateInfo>(2);

    class VirtualModemFullAgentHandler extends Handler {
        private static final String HANDLER_TAG = "VirtualModemFullAgentHandler";

        private static final int RETRY_INIT_NATIVE_SERVICE = 0;

        VirtualModemFullAgentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RETRY_INIT_NATIVE_SERVICE:
                    // A retry runs only while init is still pending and a device to report is
                    // known.
                    if (!VirtualModemFullAgent.this.isNativeInitDone
                            && VirtualModemFullAgent.this.mLocalDeviceInfo != null) {
                        VirtualModemFullAgent.this.updateLocalDeviceInfo();
                    }
                    break;
                default:
                    DmsdpLog.logError(HANDLER_TAG, "invalid message");
                    break;
            }
        }
    }

    /**
     * The class is synchronized, so only one instance is created even with concurrent first calls.
     */
    public static synchronized VirtualModemFullAgent getInstance() {
        if (mVirtualModemFullAgent == null) {
            mVirtualModemFullAgent = new VirtualModemFullAgent();
        }
        return mVirtualModemFullAgent;
    }

    private VirtualModemFullAgent() {
        DmsdpLog.logError(TAG, "VirtualModemFullAgent");
        // On a rooted device this returns before mVirtualModemJni is set. Every public entry point
        // therefore repeats the root check before using the native layer.
        if (isSystemRoot()) {
            DmsdpLog.logError(TAG, "VirtualModemFullAgent system has root !!");
            return;
        }

        mVirtualModemJni = VirtualModemJni.getInstance();
        mVirtualModemJni.init(true);

        // A return value other than 1 leaves isNativeInitDone false, so
        // isVirtualModemFullServiceReady stays false until updateLocalDeviceInfo succeeds.
        if (VirtualModemJni.nativeInitVirModemManager() != 1) {
            isNativeInitDone = false;
            DmsdpLog.logError(TAG, "nativeInitVirModemManager fail !!");
        }
    }

    private boolean isSystemRoot() {
        HwSecurityDiagnoseManager.StpExtraStatusInfo hwStpExtraStatusInfo =
                new HwSecurityDiagnoseManager.StpExtraStatusInfo();
        int ret = HwSecurityDiagnoseManager.getInstance()
                .getStpStatusByCategory(ROOT_SECURITY_CATEGORY, false, false, hwStpExtraStatusInfo);
        DmsdpLog.logError(TAG, "this device status:" + String.valueOf(ret));
        // Only a status of exactly 1 for category 8 counts as rooted. Every other return value is
        // treated as not rooted.
        if (ret == RISK_DEVICE_VALUE) {
            DmsdpLog.logError(TAG, "this device is root, not supported virtual modem");
            return true;
        }
        return false;
    }

    private void sendRetryInitNativeMsg() {
        DmsdpLog.logError(TAG, "sendRetryInitMsg");
        startVirtualModemMsgHandler();
        for (int i = 0; i < 5; i++) {
            // Queues five retries at 0, 1000, 2000, 3000 and 4000 ms. The value 0 is
            // RETRY_INIT_NATIVE_SERVICE. Once one retry succeeds, the later ones find
            // isNativeInitDone set and do nothing.
            mVirModemFullAgentHandler.sendEmptyMessageDelayed(0, i * 1000);
        }
    }

    /**
     * The thread is created once. The handler is rebuilt on the existing looper only when it is
     * null.
     */
    private void startVirtualModemMsgHandler() {
        DmsdpLog.logDebug(TAG, "startVirtualModemMsgHandler mHandlerThread: " + (mHandlerThread == null));
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("VirtualModemFullAgent");
            mHandlerThread.start();
            mVirModemFullAgentHandler = new VirtualModemFullAgentHandler(mHandlerThread.getLooper());
        } else if (mVirModemFullAgentHandler == null) {
            mVirModemFullAgentHandler = new VirtualModemFullAgentHandler(mHandlerThread.getLooper());
        }
    }

    public boolean requestNativeService(InnerDMSDPDevice localDeviceInfo) {
        if (isSystemRoot() || localDeviceInfo == null || VirtualModemJni.isDeviceIdInvalid(localDeviceInfo.deviceId)) {
            DmsdpLog.logError(TAG, "native req error !!");
            return false;
        }

        // For the same device after a successful init, this returns at once without notifying
        // native again. A new device id replaces the stored device and repeats the init.
        if (mLocalDeviceInfo != null
                && mLocalDeviceInfo.deviceId.equals(localDeviceInfo.deviceId) && isNativeInitDone) {
            DmsdpLog.logError(TAG, "native service has been ready !!");
            return true;
        }

        // The device is stored before the attempt so that queued retries can reuse it.
        mLocalDeviceInfo = localDeviceInfo;
        DmsdpLog.logError(TAG, "initNativeService !!");
        if (updateLocalDeviceInfo()) {
            DmsdpLog.logError(TAG, "updateLocalDeviceInfo success !!");
            return true;
        } else {
            sendRetryInitNativeMsg();
            return false;
        }
    }

    private boolean updateLocalDeviceInfo() {
        if (mLocalDeviceInfo == null) {
            DmsdpLog.logError(TAG, "updateLocalDeviceInfo get local device fail fail");
            return false;
        }
        DmsdpLog.logError(TAG, "updateLocalDeviceInfo start");
        byte[] localDeviceInfoByteArray = VirtualModemJni.convertLocalDeviceInfoToByteArray(mLocalDeviceInfo);
        // The native side is notified only when the converted buffer is exactly 196 bytes long.
        // The same length is passed on. Any other size leaves init pending.
        if (localDeviceInfoByteArray.length == 196) {
            DmsdpLog.logError(TAG, "updateLocalDeviceInfo begin");
            mVirtualModemJni.nativeNotifyLocalDeviceInfo(localDeviceInfoByteArray, 196);
            isNativeInitDone = true;
            return true;
        }
        return false;
    }

    public boolean isVirtualModemFullServiceReady() {
        // Both feature flags and a completed native init are required.
        return VirtualModemConstants.IS_IN_FEATURE_VIRTUAL_MODEM_FULL && VirtualModemConstants.IS_BOOSTER_ENABLE
                && isNativeInitDone;
    }

    public void reInitNativeState() {
        if (mLocalDeviceInfo == null) {
            DmsdpLog.logError(TAG, "mLocalDeviceInfo is null");
            return;
        }
        // Starts the handler thread if needed, so the message below always has a handler.
        if (mVirModemFullAgentHandler == null) {
            DmsdpLog.logError(TAG, "mVirModemFullAgentHandler is null");
            startVirtualModemMsgHandler();
        }
        DmsdpLog.logError(TAG, "reInitNativeState");
        // The flag is cleared before posting, so the handler retries once after 1500 ms.
        isNativeInitDone = false;
        mVirModemFullAgentHandler.sendEmptyMessageDelayed(
                VirtualModemFullAgentHandler.RETRY_INIT_NATIVE_SERVICE, RETRY_INIT_NATIVE_SERVICE_DELAY_TIME);
    }

    public int getVirtualModemServiceState(String deviceId, int modemIdSet) {
        if (isSystemRoot()) {
            DmsdpLog.logError(TAG, "system has root");
            return FAIL;
        }
        synchronized (MODEM_LOCK) {
            byte[] commReqByteArray = VirtualModemJni.convertCommReqInfoToByteArray(deviceId, modemIdSet);
            // The native request is sent only for a 132-byte buffer. The return value reports
            // whether the request was sent, not the service state.
            if (commReqByteArray.length == 132) {
                mVirtualModemJni.nativeGetVirModemService(commReqByteArray, 132);
                return SUCCESS;
            } else {
                return FAIL;
            }
        }
    }

    /**
     * Returns 0 when no entry matches, or when the list changes during iteration.
     */
    private int getLocalVirtualModemState(String deviceId, int modemIdSet) {
        try {
            for (VirtualModemStateInfo virModemStateInfo : mVirModemStateList) {
                if (virModemStateInfo != null && virModemStateInfo.getModemIdSet() == modemIdSet
                        && deviceId.equals(virModemStateInfo.getRemoteDeviceId())) {
                    DmsdpLog.logError(TAG, "getLocalVirtualModemState for deviceId " + UtilAgent.maskSensitive(
                            deviceId) + " modemIdSet " + modemIdSet + " state " + virModemStateInfo.getState());
                    return virModemStateInfo.getState();
                }
            }
        } catch (ConcurrentModificationException exception) {
            DmsdpLog.logError(TAG, "getLocalVirtualModemState error!");
        }
        return 0;
    }

    /**
     * Changes the entry of the device and modem id set, or adds one when none matches.
     */
    private void setVirtualModemState(String deviceId, int modemIdSet, int modemState) {
        synchronized (MODEM_LOCK) {
            if (mVirModemStateList == null) {
                DmsdpLog.logError(TAG, "mVirModemStateList error!");
                return;
            }
            try {
                for (VirtualModemStateInfo virModemInfo : mVirModemStateList) {
                    if (virModemInfo != null && virModemInfo.getModemIdSet() == modemIdSet
                            && deviceId.equals(virModemInfo.getRemoteDeviceId())) {
                        virModemInfo.setState(modemState);
                        return;
                    }
                }
                mVirModemStateList.add(new VirtualModemStateInfo(deviceId, modemIdSet, modemState));
            } catch (ConcurrentModificationException exception) {
                DmsdpLog.logError(TAG, "saveCurrentList2LocalBeanList error!");
            }
        }
    }

    public int startVirtualModemFullService(ServiceInfo serviceInfo) {
        synchronized (MODEM_LOCK) {
            if (isSystemRoot()) {
                DmsdpLog.logError(TAG, "system has root");
                return FAIL;
            }
            if (serviceInfo == null || VirtualModemJni.isDeviceIdInvalid(serviceInfo.deviceId)) {
                DmsdpLog.logDebug(TAG, "startVirtualModemFullService inner-service is error");
                return FAIL;
            }
            VirtualModemStartServiceReqInfo serviceReqInfo =
                    VirtualModemStartServiceReqInfo.createStartFullServiceReq(serviceInfo);
            DmsdpLog.logError(TAG, "startVirtualModemFullService begin: remoteDeviceId "
                    + UtilAgent.maskSensitive(serviceReqInfo.getRemoteDeviceId())
                    + " IdSet:" + serviceReqInfo.getModemIdSet()
                    + " CfgKey:" + serviceReqInfo.getCfgKey()
                    + " linkState:" + serviceReqInfo.getLinkState()
                    + " type:" + serviceReqInfo.getRemoteDeviceType());

            if (VirtualModemJni.isModemIdSetInvalid(serviceReqInfo.getModemIdSet())) {
                DmsdpLog.logError(TAG, "input modemIdSet error");
                return FAIL;
            }

            DmsdpLog.logInfo(TAG, "convertServiceReqInfoToByteArray");
            byte[] startServiceReqInfoByteArray =
                    VirtualModemJni.convertServiceStartReqInfoToByteArray(serviceReqInfo);
            // The service is registered with ProfileManager before the native start. If the start
            // response reports failure, it is removed again.
            if (startServiceReqInfoByteArray.length == 196) {
                ProfileManager.ProfileManagerHolder.getInstance().putDeviceService(serviceInfo);

                DmsdpLog.logInfo(TAG, "startVirtualModemFullService begin");
                mVirtualModemJni.nativeStartVirModemService(startServiceReqInfoByteArray, 196);
                // MODEM_LOCK is already held here. setVirtualModemState takes it again, which
                // works because Java monitors are reentrant.
                setVirtualModemState(serviceReqInfo.getRemoteDeviceId(), serviceReqInfo.getModemIdSet(), 1);
                return SUCCESS;
            } else {
                DmsdpLog.logError(TAG, "startVirtualModemFullService convert native req error");
                return FAIL;
            }
        }
    }

    public int stopVirtualModemFullService(String deviceId, int modemIdSet) {
        synchronized (MODEM_LOCK) {
            if (isSystemRoot()) {
                DmsdpLog.logError(TAG, "system has root");
                return FAIL;
            }
            if (VirtualModemJni.isDeviceIdInvalid(deviceId)) {
                DmsdpLog.logDebug(TAG, "stopVirtualModemFullService inner-service or deviceId is null");
                return FAIL;
            }
            int state = getLocalVirtualModemState(deviceId, modemIdSet);
            // A missing or non-positive state is only logged. The stop request is still sent.
            if (state <= 0) {
                DmsdpLog.logError(TAG, "stopVirtualModemFullService get state error state =" + state);
            }

            byte[] commReqByteArray = VirtualModemJni.convertCommReqInfoToByteArray(deviceId, modemIdSet);
            if (commReqByteArray.length == 132) {
                mVirtualModemJni.nativeStopVirModemService(commReqByteArray, 132);
                // State 5 is recorded right after the stop request, before any stop response comes
                // back.
                setVirtualModemState(deviceId, modemIdSet, 5);
                DmsdpLog.logInfo(TAG, "stopVirtualModemFullService state is abnormal null");
                return SUCCESS;
            } else {
                DmsdpLog.logError(TAG, "stopVirtualModemFullService convert native req error");
                return FAIL;
            }
        }
    }

    public void notifyVirtualModemServiceState(VirtualModemServiceStateIndInfo serviceStateInd) {
        DmsdpLog.logError(TAG, "notifyVirtualModemServiceState!");
        if (serviceStateInd == null) {
            DmsdpLog.logError(TAG, "notifyVirtualModemServiceState error!");
            return;
        }
        // The type goes above the low two bits and the state fills them, so a state above 3 would
        // spill into the type. For example, type 3 with state 1 packs to (3 << 2) | 1 = 13.
        int newState = (serviceStateInd.getType() << 2) |  serviceStateInd.getState();
        onDeviceServiceChangeAgentCallBack(serviceStateInd.getRemoteDeviceId(), newState, 201);
    }

    public void startVirtualModemServiceRsp(VirtualModemCommRspInfo commRsp) {
        DmsdpLog.logInfo(TAG, "startVirtualModemServiceRsp!");
        if (commRsp == null) {
            DmsdpLog.logError(TAG, "startVirtualModemServiceRsp error!");
            return;
        }
        onDeviceServiceChangeAgentCallBack(commRsp.getRemoteDeviceId(), commRsp.getResult(), 204);

        // Any result other than 1 removes the service added in startVirtualModemFullService.
        if (commRsp.getResult() != 1) {
            DmsdpLog.logInfo(TAG, "stop fail can not do sth for ProfileManagement!");
            deleteVirtualModemDeviceService(commRsp.getRemoteDeviceId(), commRsp.getModemIdSet());
        }
    }

    public void stopVirtualModemServiceRsp(VirtualModemCommRspInfo commRsp) {
        if (commRsp == null || VirtualModemJni.isDeviceIdInvalid(commRsp.getRemoteDeviceId())) {
            DmsdpLog.logError(TAG, "stopVirtualModemServiceRsp error!");
            return;
        }
        onDeviceServiceChangeAgentCallBack(commRsp.getRemoteDeviceId(), commRsp.getResult(), 205);

        // A stop removes the registered service only when the result is 1.
        if (commRsp.getResult() == 1) {
            DmsdpLog.logInfo(TAG, "stop ok so need del service for ProfileManagement!");
            deleteVirtualModemDeviceService(commRsp.getRemoteDeviceId(), commRsp.getModemIdSet());
        }
    }

    private void deleteVirtualModemDeviceService(String deviceId, int modemIdSet) {
        for (ServiceInfo serviceInfo : ProfileManager.ProfileManagerHolder.getInstance().getServiceList()) {
            DmsdpLog.logError(TAG, "deleteVirtualModemDeviceService!");
            if (serviceInfo.serviceType == 2097152 && serviceInfo.deviceId.equals(deviceId)) {
                // When property 1041 is missing or not an Integer, the service counts as modem id
                // set 255. It is then deleted only when the caller passes 255.
                int itemModemIdSet = 255;
                Object property = serviceInfo.getProperty(1041);
                if (property != null && property instanceof Integer) {
                    itemModemIdSet = (Integer) property;
                }
                if (itemModemIdSet == modemIdSet) {
                    ProfileManager.ProfileManagerHolder.getInstance().deleteDeviceService(serviceInfo);
                }
            }
        }
    }

    public void getVirtualModemServiceState(VirtualModemServiceStateIndInfo serviceStateInd) {
        if (isSystemRoot()) {
            DmsdpLog.logError(TAG, "system has root");
            return;
        }
        if (serviceStateInd == null || VirtualModemJni.isDeviceIdInvalid(serviceStateInd.getRemoteDeviceId())) {
            DmsdpLog.logError(TAG, "getVirtualModemServiceState error!");
            return;
        }
        int newState = (serviceStateInd.getType() << 2) |  serviceStateInd.getState();
        onDeviceServiceChangeAgentCallBack(serviceStateInd.getRemoteDeviceId(), newState, 201);
    }

    private void onDeviceServiceChangeAgentCallBack(String deviceId, int state, int msgType) {
        List<DMSDPListenerReceiverAgent> receiverList =
                ReceiverManager.getInstance().getReceiversByBusinessId(12);
        // The call stops here when no receiver is registered for business id 12.
        if (receiverList.isEmpty()) {
            DmsdpLog.logError(TAG, "onDeviceServiceChangeCallBack: receiverList is null");
            return;
        }

        DmsdpLog.logInfo(TAG, "onDeviceServiceChangeAgentCallBack!");

        int errorCode = 0;
        int newState = 0;
        // Result and state messages are each paired with their own error code. Any other message
        // type is rejected.
        if (msgType == 204) {
            errorCode = 227;
        } else if (msgType == 205) {
            errorCode = 226;
        } else if (msgType == 201) {
            errorCode = 206;
            // a state message carries the type in the upper bits and the state in the low two bits
            newState = state >> 2;
            state = state & 3;
        } else {
            DmsdpLog.logError(TAG, "serviceType error !" + msgType);
            return;
        }

        for (DMSDPListenerReceiverAgent receiverAgent : receiverList) {
            for (ServiceInfo serviceInfo : ProfileManager.ProfileManagerHolder.getInstance().getServiceList()) {
                DmsdpLog.logInfo(TAG, "LOOP SERVICE TYPE = !" + serviceInfo.serviceType);
                if (serviceInfo.serviceType == 2097152 && serviceInfo.deviceId.equals(deviceId)) {
                    if (newState != 0) {
                        serviceInfo.putProperty(1044, Integer.valueOf(newState));
                    }
                    // Only a result or state of exactly 1 is passed on with msgType. Any other
                    // value is reported with the error code paired to that message type.
                    if ((state == 1)) {
                        DmsdpLog.logInfo(TAG, "onDeviceServiceChange OK ServiceType = !" + msgType);
                        receiverAgent.onDeviceServiceChange(serviceInfo, msgType, null);
                    } else {
                        DmsdpLog.logError(TAG, "onDeviceServiceChange NOK ServiceType = !" + errorCode);
                        receiverAgent.onDeviceServiceChange(serviceInfo, errorCode, null);
                    }
                    // Each receiver gets the first service of type 2097152 that matches the device.
                    break;
                }
            }
        }
    }
}
