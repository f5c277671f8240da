package com.huawei.feature.input;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;

import java.util.Map;

/**
 * DMSDPInputReceiveManager
 */
public class DMSDPInputReceiveManager {
    private static final String TAG = "DMSDPInputReceiveManager";
    private static DMSDPInputReceiveManager receiveManager = null;
    /**
     * Only one receiver of each kind is held. Adding a receiver replaces the previous one.
     */
    private DMSDPInputListenerReceiver receiver;
    private IBinder receiverBinder;
    private DataInputListenerReceiver dataReceiver;
    private IBinder dataReceiverBinder;

    /**
     * get input module listener receiver instance
     *
     * @return  DMSDPInputReceiveManager instance
     */
    public static DMSDPInputReceiveManager getInstance() {
        if (receiveManager == null) {
            receiveManager = new DMSDPInputReceiveManager();
        }
        return receiveManager;
    }

    /**
     * add listener receiver
     *
     * @param businessId  business id
     * @param listener  input module listener object
     * @return add receiver result
     */
    public int addReceiver(int businessId, IDMSDPListener listener) {
        DmsdpLog.logInfo(TAG, "addReceiver, businessId = " + businessId);
        // Overwrites any earlier receiver whatever its businessId; -3, keeping the earlier one,
        // when the listener is already dead.
        DMSDPInputListenerReceiver newReceiver = new DMSDPInputListenerReceiver(businessId, listener);
        int result = linkToDeath(listener.asBinder(), newReceiver);
        if (result == 0) {
            unlinkToDeath(receiverBinder, receiver);
            receiver = newReceiver;
            receiverBinder = listener.asBinder();
        }
        return result;
    }

    /**
     * add data listener receiver
     *
     * @param businessId  business id
     * @param device  device info
     * @param appData  the additional info for the recognition of listener information
     * @param listener   input module listener object
     * @return add data listener receiver result
     */
    public int addReceiver(int businessId, InnerDMSDPDevice device, int appData, IDataListener listener) {
        // Replaces any earlier data receiver; the device and appData are held by that receiver.
        DataInputListenerReceiver newReceiver = new DataInputListenerReceiver(businessId, device, appData, listener);
        int result = linkToDeath(listener.asBinder(), newReceiver);
        if (result == 0) {
            unlinkToDeath(dataReceiverBinder, dataReceiver);
            dataReceiver = newReceiver;
            dataReceiverBinder = listener.asBinder();
        }
        return result;
    }

    private int linkToDeath(IBinder binder, IBinder.DeathRecipient recipient) {
        try {
            binder.linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "linkToDeath failed");
            return -3;
        }
        return 0;
    }

    private void unlinkToDeath(IBinder binder, IBinder.DeathRecipient recipient) {
        if (binder != null) {
            binder.unlinkToDeath(recipient, 0);
        }
    }

    /**
     * remove receiver
     *
     * @return remove receiver result
     */
    public int removeReceiver() {
        DmsdpLog.logInfo(TAG, "removeReceiver");
        // Clears whichever receiver is held, no matter who registered it.
        unlinkToDeath(receiverBinder, receiver);
        receiverBinder = null;
        receiver = null;
        return 0;
    }

    /**
     * remove data listener receiver
     *
     * @return remove data listener receiver result
     */
    public int removeDataReceiver() {
        DmsdpLog.logInfo(TAG, "removeDataReceiver");
        unlinkToDeath(dataReceiverBinder, dataReceiver);
        dataReceiverBinder = null;
        dataReceiver = null;
        return 0;
    }

    /**
     * notify device change
     *
     * @param device   device info
     * @param stateCode  the code of state
     * @param extraData  the extra data
     * @return device change result
     */
    public int notifyDeviceChange(InnerDMSDPDevice device, int stateCode, Map<String, Object> extraData) {
        DmsdpLog.logInfo(TAG, "notifyDeviceChange, state: " + stateCode);
        // The field is read once into a local, so a concurrent removeReceiver cannot null it
        // between the check and the call.
        DMSDPInputListenerReceiver receiver = this.receiver;
        if (receiver == null) {
            DmsdpLog.logError(TAG, "notifyDeviceChange, receiver is null");
            // -4 means no receiver is registered. notifyData uses the same code.
            return -4;
        }
        receiver.onDeviceChange(device, stateCode, extraData);
        return 0;
    }

    /**
     * notify receiving data
     *
     * @param businessId  business id
     * @param device  device info
     * @param appData  the additional info for the recognition of listener information
     * @param data  the return data
     * @return notify receiving data result
     */
    public int notifyData(int businessId, InnerDMSDPDevice device, int appData, byte[] data) {
        // businessId plays no part in the choice: the single data receiver held gets the data.
        DataInputListenerReceiver dataReceiver = this.dataReceiver;
        if (dataReceiver == null) {
            DmsdpLog.logError(TAG, "notifyData, receiver is null");
            return -4;
        }
        dataReceiver.onDataReceive(device, appData, data);
        return 0;
    }
}
