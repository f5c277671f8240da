/*
 * Keeps the phone's virtual modem in step with the native layer. requestNativeService hands the
 * local device info to VirtualModemJni and, if that fails, retries a bounded number of times on a
 * private handler thread. Start and stop send fixed-length requests to native code and record each
 * pair of remote device id and modem id set in a small state list. Native responses and state
 * indications come back through the public callback methods. These report to the listeners of
 * business id 12, and drop the matching ProfileManager service entry when a start fails or a stop
 * succeeds. Starting, stopping and requesting the native service all return early on a rooted
 * device.
 */
package com.huawei.feature.modem;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.securitydiagnose.HwSecurityDiagnoseManager;

import com.huawei.common.controller.DMSDPListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.events.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone-side twin of VirtualModemFullAgent: drives the virtual modem through VirtualModemJni for
 * the phone's services and reports their state to the phone's listeners of business id 12.
 */
public class VirtualModemFull {
    private static final String TAG = "VirtualModemFull";

    private static final int SUCCESS = 0;

    private static final int FAIL = -1;

    private static final int RETRY_INIT_NATIVE_SERVICE = 0;

    private static final int RETRY_INIT_NATIVE_SERVICE_DELAY_TIME = 1500;

    private static final int ROOT_SECURITY_CATEGORY = 8;

    private static final int RISK_DEVICE_VALUE = 1;

    /**
     * Start and stop hold this lock, so that the native request and its state-list update happen
     * as one step; the state list is only changed while it is held.
     */
    private static final Object MODEM_LOCK = new Object();

    private static volatile VirtualModemFull mVirtualModemFull;

    private VirtualModemJni mVirtualModemJni;

    private Handler mHandler;

    /**
     * Set once the native side has taken the local device info. The retry handler does nothing
     * while it is true, and reInitNativeState clears it.
     */
    private boolean isNativeInitDone = false;

    private InnerDMSDPDevice mLocalDeviceInfo;

    /**
     * Holds one entry per pair of remote device id and modem id set, with the last request sent
     * for that pair. Entries are updated in place and never removed.
     */
    private List<VirtualModemStateInfo> mVirModemStateList = new ArrayList<VirtualModemStateInfo>(2);

    public static synchronized VirtualModemFull getInstance() {
        if (mVirtualModemFull == null) {
            mVirtualModemFull = new VirtualModemFull();
        }
        return mVirtualModemFull;
    }

    private VirtualModemFull() {
        // On a rooted device the constructor returns before the JNI object exists, so
        // mVirtualModemJni stays null. The start, stop and request methods check isSystemRoot and
        // return before touching it.
        if (isSystemRoot()) {
            return;
        }
        mVirtualModemJni = VirtualModemJni.getInstance();
        mVirtualModemJni.init(false);
        if (VirtualModemJni.nativeInitVirModemManager() != 1) {
            DmsdpLog.logError(TAG, "nativeInitVirModemManager fail !!");
        }
    }

    private boolean isSystemRoot() {
        // Asks the security diagnose service for the status of the root category. Only
        // RISK_DEVICE_VALUE counts as rooted; any other value lets the feature run.
        int ret = HwSecurityDiagnoseManager.getInstance().getStpStatusByCategory(ROOT_SECURITY_CATEGORY, false,
                false, new HwSecurityDiagnoseManager.StpExtraStatusInfo());
        if (ret == RISK_DEVICE_VALUE) {
            DmsdpLog.logError(TAG, "this device is root, not supported virtual modem");
            return true;
        }
        return false;
    }

    /**
     * Creates the handler thread lazily and only once; synchronized so that two first callers
     * cannot start two threads.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each delayed retry calls updateLocalDeviceInfo only while init is still
                    // pending, so retries still queued after a success pass without work.
                    if (msg.what == RETRY_INIT_NATIVE_SERVICE && !isNativeInitDone && mLocalDeviceInfo != null) {
                        updateLocalDeviceInfo();
                    }
                }
            };
        }
        return mHandler;
    }

    public boolean requestNativeService(InnerDMSDPDevice localDeviceInfo) {
        if (isSystemRoot() || localDeviceInfo == null || VirtualModemJni.isDeviceIdInvalid(localDeviceInfo.deviceId)) {
            return false;
        }
        // If the same device was already accepted, nothing is sent again. A different device id
        // replaces the stored info and is sent anew, even when init was done for the earlier one.
        if (mLocalDeviceInfo != null && mLocalDeviceInfo.deviceId.equals(localDeviceInfo.deviceId)
                && isNativeInitDone) {
            return true;
        }
        mLocalDeviceInfo = localDeviceInfo;
        if (updateLocalDeviceInfo()) {
            return true;
        }
        // Queues RETRY_INIT_NATIVE_MAX_COUNT retries at delays 0, T, 2T and so on, where T is
        // RETRY_INIT_NATIVE_TIME; with a count of 3 they run at 0, T and 2T. The caller still gets
        // false even if a later retry succeeds.
        for (int i = 0; i < VirtualModemConstants.RETRY_INIT_NATIVE_MAX_COUNT; i++) {
            getHandler().sendEmptyMessageDelayed(RETRY_INIT_NATIVE_SERVICE,
                    (long) i * VirtualModemConstants.RETRY_INIT_NATIVE_TIME);
        }
        return false;
    }

    private boolean updateLocalDeviceInfo() {
        byte[] info = VirtualModemJni.convertLocalDeviceInfoToByteArray(mLocalDeviceInfo);
        // An array of any other length is not sent and init stays pending; only a send that went
        // out marks init done.
        if (info.length != VirtualModemConstants.NATIVE_LOCAL_DEVICE_UPT_MSG_LEN) {
            return false;
        }
        mVirtualModemJni.nativeNotifyLocalDeviceInfo(info, info.length);
        isNativeInitDone = true;
        return true;
    }

    public boolean isVirtualModemFullServiceReady() {
        return VirtualModemConstants.IS_IN_FEATURE_VIRTUAL_MODEM_FULL && VirtualModemConstants.IS_BOOSTER_ENABLE
                && isNativeInitDone;
    }

    public void reInitNativeState() {
        if (mLocalDeviceInfo == null) {
            DmsdpLog.logError(TAG, "mLocalDeviceInfo is null");
            return;
        }
        // Clearing the flag first lets the retry handler act again. Only one retry is queued here,
        // after 1500 ms, and it reuses the stored device info.
        isNativeInitDone = false;
        getHandler().sendEmptyMessageDelayed(RETRY_INIT_NATIVE_SERVICE, RETRY_INIT_NATIVE_SERVICE_DELAY_TIME);
    }

    /**
     * Returns 0 for a pair that was never started or stopped. Stop only logs on a value of 0 or
     * less and still sends its request.
     */
    private int getLocalVirtualModemState(String deviceId, int modemIdSet) {
        for (VirtualModemStateInfo info : mVirModemStateList) {
            if (info.getModemIdSet() == modemIdSet && deviceId.equals(info.getRemoteDeviceId())) {
                return info.getState();
            }
        }
        return 0;
    }

    private void setVirtualModemState(String deviceId, int modemIdSet, int modemState) {
        for (VirtualModemStateInfo info : mVirModemStateList) {
            if (info.getModemIdSet() == modemIdSet && deviceId.equals(info.getRemoteDeviceId())) {
                info.setState(modemState);
                return;
            }
        }
        // The first request for a pair adds its entry.
        mVirModemStateList.add(new VirtualModemStateInfo(deviceId, modemIdSet, modemState));
    }

    public int startVirtualModemFullService(ServiceInfo serviceInfo) {
        synchronized (MODEM_LOCK) {
            if (isSystemRoot() || serviceInfo == null || VirtualModemJni.isDeviceIdInvalid(serviceInfo.deviceId)) {
                return FAIL;
            }
            VirtualModemStartServiceReqInfo reqInfo = VirtualModemStartServiceReqInfo.createStartFullServiceReq(
                    serviceInfo);
            DmsdpLog.logInfo(TAG, "startVirtualModemFullService remoteDeviceId "
                    + CommonUtil.maskSensitive(reqInfo.getRemoteDeviceId()) + " IdSet:" + reqInfo.getModemIdSet());
            if (VirtualModemJni.isModemIdSetInvalid(reqInfo.getModemIdSet())) {
                return FAIL;
            }
            byte[] req = VirtualModemJni.convertServiceStartReqInfoToByteArray(reqInfo);
            if (req.length != VirtualModemConstants.NATIVE_SERVICE_START_REQ_MSG_LEN) {
                return FAIL;
            }
            // The service goes into ProfileManager before the native start, so the start response
            // can find it to report to listeners and, on failure, delete it.
            ProfileManager.getInstance().putDeviceService(serviceInfo);
            mVirtualModemJni.nativeStartVirModemService(req, req.length);
            setVirtualModemState(reqInfo.getRemoteDeviceId(), reqInfo.getModemIdSet(),
                    VirtualModemConstants.VM_STATE_START_SEND);
            return SUCCESS;
        }
    }

    public int stopVirtualModemFullService(String deviceId, int modemIdSet) {
        synchronized (MODEM_LOCK) {
            if (isSystemRoot() || VirtualModemJni.isDeviceIdInvalid(deviceId)) {
                return FAIL;
            }
            if (getLocalVirtualModemState(deviceId, modemIdSet) <= 0) {
                DmsdpLog.logError(TAG, "stopVirtualModemFullService no started modem for modemIdSet " + modemIdSet);
            }
            byte[] req = VirtualModemJni.convertCommReqInfoToByteArray(deviceId, modemIdSet);
            if (req.length != VirtualModemConstants.NATIVE_COMM_REQ_MSG_LEN) {
                return FAIL;
            }
            mVirtualModemJni.nativeStopVirModemService(req, req.length);
            setVirtualModemState(deviceId, modemIdSet, VirtualModemConstants.VM_STATE_STOP_SEND);
            return SUCCESS;
        }
    }

    public void notifyVirtualModemServiceState(VirtualModemServiceStateIndInfo serviceStateInd) {
        if (serviceStateInd == null) {
            return;
        }
        // Packs the type above two state bits for onDeviceServiceChangeCallBack to split again.
        // For example, type 3 and state 1 give 13, which unpacks to newState 3 and state 1. A
        // state above 3 would spill into the type bits.
        int newState = (serviceStateInd.getType() << 2) | serviceStateInd.getState();
        onDeviceServiceChangeCallBack(serviceStateInd.getRemoteDeviceId(), newState, 201);
    }

    public void startVirtualModemServiceRsp(VirtualModemCommRspInfo commRsp) {
        if (commRsp == null) {
            return;
        }
        // Listeners are told before the entry is deleted, because the callback only reports
        // services still in ProfileManager's list.
        onDeviceServiceChangeCallBack(commRsp.getRemoteDeviceId(), commRsp.getResult(), 204);
        if (commRsp.getResult() != VirtualModemConstants.NATIVE_SUCCESS) {
            deleteVirtualModemDeviceService(commRsp.getRemoteDeviceId(), commRsp.getModemIdSet());
        }
    }

    public void stopVirtualModemServiceRsp(VirtualModemCommRspInfo commRsp) {
        if (commRsp == null || VirtualModemJni.isDeviceIdInvalid(commRsp.getRemoteDeviceId())) {
            return;
        }
        // Reported before the delete for the same reason as in the start response: deleting first
        // would leave no service to report.
        onDeviceServiceChangeCallBack(commRsp.getRemoteDeviceId(), commRsp.getResult(), 205);
        if (commRsp.getResult() == VirtualModemConstants.NATIVE_SUCCESS) {
            deleteVirtualModemDeviceService(commRsp.getRemoteDeviceId(), commRsp.getModemIdSet());
        }
    }

    private void deleteVirtualModemDeviceService(String deviceId, int modemIdSet) {
        for (ServiceInfo serviceInfo : ProfileManager.getInstance().getServiceList()) {
            if (serviceInfo.serviceType == 2097152 && serviceInfo.deviceId.equals(deviceId)) {
                Object property = serviceInfo.getProperty(1041);
                // A missing or non-Integer property counts as 255, so such an entry is deleted
                // only for modem id set 255.
                int itemModemIdSet = property instanceof Integer ? (Integer) property : 255;
                if (itemModemIdSet == modemIdSet) {
                    ProfileManager.getInstance().deleteDeviceService(serviceInfo);
                }
            }
        }
    }

    private void onDeviceServiceChangeCallBack(String deviceId, int state, int msgType) {
        int errorCode;
        int newState = 0;
        // For the start and stop responses the state is the native result as is, and newState
        // stays 0. Any other message type carries a value packed by
        // notifyVirtualModemServiceState.
        if (msgType == 204) {
            errorCode = 227;
        } else if (msgType == 205) {
            errorCode = 226;
        } else {
            errorCode = 206;
            newState = state >> 2;
            state = state & 3;
        }
        // Each listener of business id 12 gets at most one callback, for the first service of type
        // 2097152 from that device. If there is no such service, no listener is told.
        for (DMSDPListenerReceiver receiver : ReceiverManager.getInstance().getReceiversByBusinessId(12)) {
            for (ServiceInfo serviceInfo : ProfileManager.getInstance().getServiceList()) {
                if (serviceInfo.serviceType == 2097152 && serviceInfo.deviceId.equals(deviceId)) {
                    // A newState of 0, from type 0 or from a response, leaves property 1044
                    // untouched.
                    if (newState != 0) {
                        serviceInfo.putProperty(1044, Integer.valueOf(newState));
                    }
                    // A state of 1 passes the message type through; any other value reports the
                    // error code chosen above.
                    receiver.onDeviceServiceChange(serviceInfo, state == 1 ? msgType : errorCode, null);
                    break;
                }
            }
        }
    }
}
