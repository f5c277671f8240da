/*
 * Keeps the agent's registries of app listeners and routes events to them. It uses three
 * copy-on-write lists, which lets dispatch iterate while registrations change. DMSDP listeners are
 * grouped by business id and get device and service changes. Data listeners are keyed by business
 * id, data type and an optional remote device, and they get received bytes. Car audio receivers
 * are looked up by binder. Registration links each receiver to its binder's death, and the
 * dispatch methods return -4 when no receiver matches, else 0.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.RemoteException;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Agent-side registry of the app listeners (DMSDP, data and car audio) and the dispatch of
 * device, service and data events to them.
 */
public final class ReceiverManager {
    private static final String TAG = "AGENT_DMSDPReceiveManager";

    private static ReceiverManager sInstance;

    /**
     * Public, so other classes can add or remove entries directly; only registerDMSDPListener also
     * checks for duplicates and links the binder's death.
     */
    public final CopyOnWriteArrayList<DMSDPListenerReceiverAgent> listenerReceivers = new CopyOnWriteArrayList<>();

    public final CopyOnWriteArrayList<DMSDPCarAudioListenerReceiver> carAudioReceivers =
        new CopyOnWriteArrayList<>();

    /**
     * Private: data receivers change only through registerDataListener and unregisterDataListener,
     * the second of which is also the binder-death path.
     */
    private final CopyOnWriteArrayList<DataListenerReceiverAgent> dataReceivers = new CopyOnWriteArrayList<>();

    private ReceiverManager() {
    }

    /**
     * Creates the single instance lazily; synchronized so that concurrent first calls cannot build
     * two.
     */
    public static synchronized ReceiverManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReceiverManager();
        }
        return sInstance;
    }

    /**
     * Compares binder objects by identity, because each IPC call may bring a new interface proxy
     * while asBinder stays the same for one remote object. Receivers without a listener are
     * skipped, and null means no match.
     */
    public DMSDPListenerReceiverAgent findListenerReceiver(IDMSDPListener listener) {
        for (DMSDPListenerReceiverAgent receiver : listenerReceivers) {
            if (receiver.getListener() != null && receiver.getListener().asBinder() == listener.asBinder()) {
                return receiver;
            }
        }
        return null;
    }

    public DMSDPCarAudioListenerReceiver findCarAudioReceiver(IDMSDPCarAudioListener listener) {
        for (DMSDPCarAudioListenerReceiver receiver : carAudioReceivers) {
            if (receiver.listener.asBinder() == listener.asBinder()) {
                return receiver;
            }
        }
        return null;
    }

    public List<DMSDPCarAudioListenerReceiver> getCarAudioReceivers() {
        // Returns a snapshot copy, so callers can iterate or change it without touching the
        // registry.
        return new ArrayList<>(carAudioReceivers);
    }

    public List<DMSDPListenerReceiverAgent> getReceiversByBusinessId(int businessId) {
        // Several listeners may share a business id. An empty list, never null, comes back when
        // none has it, and the notify methods turn that into -4.
        List<DMSDPListenerReceiverAgent> list = new ArrayList<>(0);
        for (DMSDPListenerReceiverAgent receiver : listenerReceivers) {
            if (receiver.getBusinessId() == businessId) {
                list.add(receiver);
            }
        }
        return list;
    }

    /**
     * One listener binder holds one registration: a second one gives -6, a failed link -3.
     */
    public int registerDMSDPListener(int businessId, IDMSDPListener listener) {
        // The duplicate check looks at the binder only, so the same listener under a different
        // business id is also refused with -6.
        if (findListenerReceiver(listener) != null) {
            DmsdpLog.logError(TAG, "registerDMSDPListener already done. businessId:" + businessId);
            return -6;
        }
        DMSDPListenerReceiverAgent receiver = new DMSDPListenerReceiverAgent(businessId, listener);
        // Added before linkToDeath. If linking throws (for example because the binder is already
        // dead), the entry is removed again, so the list never keeps a receiver whose death would
        // go unseen.
        listenerReceivers.add(receiver);
        try {
            listener.asBinder().linkToDeath(receiver, 0);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "linkToDeath failed");
            listenerReceivers.remove(receiver);
            return -3;
        }
        return 0;
    }

    private List<DataListenerReceiverAgent> getDataReceivers(int businessId, InnerDMSDPDevice remote, int dataType) {
        // Example: a receiver for business 1, device A, type 5 matches a call with (1, A, 5) and
        // one with (1, null, 5). It does not match (1, B, 5) or (1, A, 6).
        List<DataListenerReceiverAgent> list = new ArrayList<>(0);
        for (DataListenerReceiverAgent receiver : dataReceivers) {
            // Business id and data type must match exactly; only the device side acts as a
            // wildcard.
            if (receiver.getBusinessId() != businessId || receiver.getDataType() != dataType) {
                continue;
            }
            // a null device on either side matches every device
            InnerDMSDPDevice device = receiver.getRemoteDevice();
            if (remote == null || device == null || remote.deviceId.equals(device.deviceId)) {
                list.add(receiver);
            }
        }
        return list;
    }

    public int registerDataListener(int businessId, InnerDMSDPDevice remote, int dataType, IDataListener listener) {
        // The duplicate check runs only among receivers the key matches, so one binder may hold
        // several data types or businesses. Example: after (1, A, 5), registering the same
        // listener for (1, null, 5) gives -6, since null matches A.
        for (DataListenerReceiverAgent receiver : getDataReceivers(businessId, remote, dataType)) {
            if (receiver.getListener().asBinder() == listener.asBinder()) {
                DmsdpLog.logError(TAG, "registerDataListener already done. businessId:" + businessId
                    + " dataType:" + dataType);
                return -6;
            }
        }
        DataListenerReceiverAgent receiver = new DataListenerReceiverAgent(businessId, remote, dataType, listener);
        // Uses the same add-then-link order as registerDMSDPListener, so a -3 leaves nothing
        // registered.
        dataReceivers.add(receiver);
        try {
            listener.asBinder().linkToDeath(receiver, 0);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "linkToDeath failed.");
            dataReceivers.remove(receiver);
            return -3;
        }
        return 0;
    }

    public void unregisterDataListener(int businessId, InnerDMSDPDevice remote, int dataType) {
        List<DataListenerReceiverAgent> list = getDataReceivers(businessId, remote, dataType);
        // Removes every receiver matching the key, whatever its listener, then unlinks each one so
        // a later binder death no longer calls back for it. A null remote removes the business's
        // receivers of that type for all devices.
        dataReceivers.removeAll(list);
        for (DataListenerReceiverAgent receiver : list) {
            receiver.getListener().asBinder().unlinkToDeath(receiver, 0);
        }
    }

    /**
     * @return -4 when no listener takes the data, else 0
     */
    public int dispatchDataReceive(int businessId, InnerDMSDPDevice remote, int dataType, byte[] data) {
        // A null remote reaches every receiver of the business and type, whichever device it
        // registered for.
        List<DataListenerReceiverAgent> list = getDataReceivers(businessId, remote, dataType);
        if (list.isEmpty()) {
            return -4;
        }
        for (DataListenerReceiverAgent receiver : list) {
            receiver.onDataReceive(remote, dataType, data);
        }
        return 0;
    }

    public int notifyDeviceChange(int businessId, InnerDMSDPDevice remote, int eventId,
        Map<String, Object> extraData) {
        // Every listener of the business id gets the same event and extras.
        List<DMSDPListenerReceiverAgent> list = getReceiversByBusinessId(businessId);
        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverAgent receiver : list) {
            receiver.onDeviceChange(remote, eventId, extraData);
        }
        return 0;
    }

    public int notifyDeviceServiceChange(int businessId, ServiceInfo serviceInfo, int eventId) {
        List<DMSDPListenerReceiverAgent> list = getReceiversByBusinessId(businessId);
        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverAgent receiver : list) {
            // This single-service form sends no extras: listeners get null.
            receiver.onDeviceServiceChange(serviceInfo, eventId, null);
        }
        return 0;
    }

    /**
     * Reports each service of the given type in the list to the business's listeners.
     */
    public int notifyDeviceServiceChanges(int businessId, List<ServiceInfo> serviceInfoList, int serviceType,
        int eventId, Map<String, Object> extraData) {
        List<DMSDPListenerReceiverAgent> list = getReceiversByBusinessId(businessId);
        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverAgent receiver : list) {
            // The outer loop runs over listeners and the inner one over services, so each listener
            // sees the matching services in list order. Services of other types are skipped, and
            // if none match the result is still 0.
            for (ServiceInfo serviceInfo : serviceInfoList) {
                if (serviceInfo.serviceType == serviceType) {
                    receiver.onDeviceServiceChange(serviceInfo, eventId, extraData);
                }
            }
        }
        return 0;
    }
}
