/*
 * Keeps two registries of client callback proxies in one lazily created instance: event listeners,
 * picked by business id, and data listeners, picked by business id, data type and remote device.
 * Registration rejects a listener whose binder is already present, adds its proxy and then links
 * the proxy to the binder's death, taking it back out if linking fails. Each dispatch method
 * collects the matching proxies and calls each one, returning -4 when none match and 0 otherwise.
 * Removing an event listener of business 4 first works out which running services its app uses and
 * passes them to ServiceController to be stopped or detached. Both registries are
 * CopyOnWriteArrayList, so a dispatch loop works on a snapshot while other calls add or remove
 * entries.
 */
package com.huawei.dmsdp.controller;

import android.os.RemoteException;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only getInstance creates an instance, because the constructor is private; every caller shares
 * the same two registries.
 */
public final class ReceiverManager {
    private static ReceiverManager sInstance;

    /**
     * Event listener proxies, one per listener binder, found by business id or by binder.
     */
    private CopyOnWriteArrayList<DMSDPListenerReceiverProxy> dmsdpReceivers;

    /**
     * Data listener proxies; one listener binder may appear more than once under different
     * business id, data type or device combinations.
     */
    private CopyOnWriteArrayList<DataListenerReceiverProxy> dataReceivers;

    private ReceiverManager() {
        dmsdpReceivers = new CopyOnWriteArrayList<>();
        dataReceivers = new CopyOnWriteArrayList<>();
    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * an instance with its own empty registries.
     */
    public static synchronized ReceiverManager getInstance() {
        if(sInstance == null){
            sInstance = new ReceiverManager();
        }
        return sInstance;
    }
    /**
     * 获取业务的所有注册监听，允许一个业务有多个监听.
     * 特殊处理:
     *  业务类型为 1、2、3 时，额外加入业务类型为 4 的监听（电话应用的监听除外）.
     * @param businessId 当前需要获取监听的业务类型
     * @return 业务符合要求的监听。
     */
    public final List<DMSDPListenerReceiverProxy> getReceiversByBusinessId(int businessId) {
        // An empty registry yields a new empty list rather than null, so dispatch callers only
        // need to test isEmpty and then return -4.
        if ((dmsdpReceivers == null) || (dmsdpReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "getReceiver receiver list is null");
            return new ArrayList<>(0);
        }

        DmsdpLog.logDebug(TAG, "getReceiver businessId:" + businessId);

        // Exact business id matches are collected first, so they come before any business 4
        // receivers added below.
        List<DMSDPListenerReceiverProxy> list = new ArrayList<>(0);
        for (DMSDPListenerReceiverProxy receiver : dmsdpReceivers) {
            if (receiver.getBusinessId() == businessId) {
                list.add(receiver);
            }
        }

        // Example: with receivers registered as 2, 4 and 4 (the latter from the phone app), a call
        // for business 2 returns the business 2 receiver followed by the one non-phone business 4
        // receiver. A call for 4 gets no extra pass, so nothing is added twice.
        if ((businessId == 1)
            || (businessId == 2)
            || (businessId == 3)) {
            for (DMSDPListenerReceiverProxy receiver : dmsdpReceivers) {
                // The app name comparison ignores case; only the business 4 receivers are affected
                // by this skip.
                if ("android.uid.phone:1001".equalsIgnoreCase(receiver.appName)) {
                    continue;
                }
                if (receiver.getBusinessId() == 4) {
                    list.add(receiver);
                }
            }
        }
        return list;
    }

    /**
     * 获取业务的某一个监听
     *
     * @param listener 业务的监听
     * @return 与listener一致的监听
     */
    public final DMSDPListenerReceiverProxy getReceiver(IDMSDPListener listener) {
        if ((dmsdpReceivers == null) || (dmsdpReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "getReceiver receiver list is null");
            return null;
        }

        if (listener == null) {
            DmsdpLog.logError(TAG, "getReceiver receiver listener is null");
            return null;
        }

        DmsdpLog.logDebug(TAG, "getReceiver listener:" + Integer.toHexString(
                System.identityHashCode(listener.asBinder())));

        // Entries are matched by binder reference and not by the listener object, so two listener
        // objects that wrap the same binder find the same proxy. Entries without a listener are
        // skipped rather than compared.
        for (DMSDPListenerReceiverProxy receiver : dmsdpReceivers) {
            if ((receiver.getListener() == null)) {
                continue;
            }
            if (receiver.getListener().asBinder() == listener.asBinder()) {
                return receiver;
            }

        }
        return null;
    }

    /**
     * getDataReceivers
     *
     * @param businessId businessId
     * @param dataType dataType
     * @param remote remote
     * @return List<DataListenerReceiverProxy>
     */
    private List<DataListenerReceiverProxy> getDataReceivers(int businessId, int dataType, InnerDMSDPDevice remote) {
        if ((dataReceivers == null) || (dataReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "getDataReceiver receiver list is null");
            return new ArrayList<>(0);
        }

        DmsdpLog.logDebug(TAG, "getDataReceiver businessId:" + businessId
                + " dataType:" + dataType);

        List<DataListenerReceiverProxy> list = new ArrayList<>(0);

        // A receiver matches only if both business id and data type are equal; the device then
        // acts as a further filter.
        for (DataListenerReceiverProxy receiver : dataReceivers) {
            InnerDMSDPDevice receivedDevice = receiver.getRemoteDevice();
            if ((receiver.getBusinessId() != businessId) ||
                    (receiver.getDataType() != dataType)) {
                continue;
            }

            // A null device on either side works as a wildcard. A listener registered without a
            // device gets data from every device, and a lookup without a device returns every
            // receiver of that business and type.
            if ((remote == null) || (receivedDevice == null)) {
                list.add(receiver);
            } else {
                String remoteId = remote.deviceId;
                String receiveId = receivedDevice.deviceId;
                // The raw id is tried first, and the converter runs only when that fails. Example:
                // if the remote id converts to "X" and a receiver was stored with id "X", the
                // receiver matches even though the raw ids differ.
                if ((remoteId.equals(receiveId)) || (DeviceIdConverter.InstanceHolder.getInstance().
                        getInnerDeviceId(remoteId).equals(receiveId))) {
                    list.add(receiver);
                }
            }
        }
        return list;
    }

    private void addReceiver(DMSDPListenerReceiverProxy receiverProxy) {
        IDMSDPListener listener = receiverProxy.getListener();
        boolean isContained = false;

        // An empty registry has nothing to compare against, so the proxy is added without the
        // duplicate check.
        if ((dmsdpReceivers == null) || (dmsdpReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "contains receiver list is null");
        } else {
            // Duplicates are found by binder, whatever the business id, so the same listener
            // cannot sit in the list under two business ids.
            if (null != getReceiver(listener)) {
                isContained = true;
            }
        }

        if (!isContained) {
            dmsdpReceivers.add(receiverProxy);
            DmsdpLog.logDebug(TAG, "addReceiver done. current receive list:" + dmsdpReceivers.toString());
        } else {
            DmsdpLog.logWarning(TAG, "addReceiver duplicate receiver, listener="
                + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        }
    }

    private void addDataReceiver(DataListenerReceiverProxy receiverProxy) {
        int businessId = receiverProxy.getBusinessId();
        int dataType = receiverProxy.getDataType();
        InnerDMSDPDevice remote = receiverProxy.getRemoteDevice();

        // Uses the same wildcard device rules as getDataReceivers, so a listener counts as present
        // if a matching entry exists for that device or for a null device.
        boolean isContained = containsDataListener(businessId, dataType, remote,
                receiverProxy.getListener());
        if (!isContained) {
            dataReceivers.add(receiverProxy);
            DmsdpLog.logDebug(TAG, "addDataReceiver done. current receive list:" + dataReceivers.toString());
        } else {
            DmsdpLog.logWarning(TAG,
                    "addDataReceiver duplicate receiver, businessId=" + businessId
                            + " dataType=" + dataType + " device=" + ((remote == null) ? "null" : remote.toString()));
        }
    }

    private void removeDataReceiver(DataListenerReceiverProxy receiverProxy) {
        if ((dataReceivers == null) || (dataReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "removeDataReceiver receiver list is null");
        } else {
            // Removes by the proxy's equals, so callers pass a proxy taken from the registry.
            dataReceivers.remove(receiverProxy);
            DmsdpLog.logDebug(TAG,
                    "removeDataReceiver done. current receive list:" + dataReceivers.toString());
        }
    }

    private boolean containsDataListener(int businessId, int dataType,
                                         InnerDMSDPDevice remote, IDataListener listener) {
        if ((dataReceivers == null) || (dataReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "contains receiver list is null");
            return false;
        }
        // Only the entries that match business id, data type and device are then checked for the
        // same binder.
        List<DataListenerReceiverProxy> list = getDataReceivers(businessId, dataType, remote);
        if (list.isEmpty()) {
            return false;
        }
        for (DataListenerReceiverProxy proxy : list) {
            IDataListener dataListener = proxy.getListener();
            if (dataListener == null) {
                DmsdpLog.logDebug(TAG, "contains dataListener is null, continue");
                continue;
            }
            // The same binder under another business id or data type is not a duplicate, because
            // those entries were already filtered out.
            if (dataListener.asBinder() == listener.asBinder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册数据监听，允许同一个业务，对于不同的设备和数据有不同的数据监听。
     *
     * @param businessId 收包的业务类型
     * @param remote 设备的信息
     * @param dataType 包内的数据类型
     * @param listener 数据的监听
     * @param appName 注册监听对应的应用程序
     * @return 注册之后的结果，如果已经注册了监听，会有特别的错误码
     */
    public final int registerDataListener(int businessId,
                                          InnerDMSDPDevice remote, int dataType, IDataListener listener, String appName) {
        DataListenerReceiverProxy receiverProxy = new DataListenerReceiverProxy(
                businessId, remote, dataType, listener, appName);

        // check if already exist
        boolean isExist = containsDataListener(receiverProxy.getBusinessId(),
                receiverProxy.getDataType(), receiverProxy.getRemoteDevice(),
                receiverProxy.getListener());

        if (isExist) {
            DmsdpLog.logError(TAG, "registerDataListener already done. businessId:" + businessId
                            + " dataType:" + dataType
                            + " device:" + ((remote == null) ? "is null" : remote.toString()));
            return -6;
        }

        // The proxy is added before linking to death, so a binder that is already dead leads to
        // the removal below and -3, and no stale entry is left.
        addDataReceiver(receiverProxy);

        try {
            // The proxy itself is the death recipient passed here.
            listener.asBinder().linkToDeath(receiverProxy, 0);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "linkToDeath failed.");
            removeDataReceiver(receiverProxy);
            return -3;
        }
        return 0;
    }

    /**
     * 移除数据的监听，不移除监听内部实现
     *
     * @param businessId 收包业务类型
     * @param remote 设备信息
     * @param dataType 数据类型
     * @param appName 监听所属应用程序
     */
    public final void unRegisterDataListenerByName(int businessId,
                                                   InnerDMSDPDevice remote, int dataType, String appName) {
        // Matching uses the wildcard device rules, so a null device covers every registered device
        // for that business and data type.
        List<DataListenerReceiverProxy> list = getInstance()
            .getDataReceivers(businessId, dataType, remote);

        for (DataListenerReceiverProxy proxy : list) {
            // Only entries whose app name matches, ignoring case, are removed; entries from other
            // apps stay and are just logged.
            if(proxy.appName.equalsIgnoreCase(appName)){
                removeDataReceiver(proxy);
            }else{
                DmsdpLog.logDebug(TAG,"unRegisterDataListener: this listener is not belong to: " + appName);
            }
        }
    }

    /**
     * 移除数据监听， 不移除监听内部的实现。
     *
     * @param businessId 收包业务类型
     * @param remote 设备信息
     * @param dataType 数据类型
     * @param listener 数据的监听
     */
    public final void unRegisterDataListener(int businessId,
                                             InnerDMSDPDevice remote, int dataType, IDataListener listener) {
        // Goes through getDataReceivers with its wildcard rules and then removes each entry on the
        // given listener's binder, which may be more than one entry.
        List<DataListenerReceiverProxy> list = getInstance()
            .getDataReceivers(businessId, dataType, remote);

        for (DataListenerReceiverProxy proxy : list) {
            if (proxy.getListener().asBinder() == listener.asBinder()) {
                removeDataReceiver(proxy);
            }
        }
    }

    /**
     * 数据接收时分发到各个注册的监听
     *
     * @param businessId 业务类型
     * @param remote 设备信息
     * @param dataType 数据类型
     * @param data 实际数据
     * @return 分发到各个监听之后的结果：没有监听时不分发。
     */
    public final int dispatchDataReceive(int businessId, InnerDMSDPDevice remote, int dataType, byte[] data) {
        // A null remote reaches every receiver of the business id and data type; a given remote
        // reaches receivers stored for that device or for no device.
        List<DataListenerReceiverProxy> list = getDataReceivers(businessId, dataType, remote);

        if (list.isEmpty()) {
            return -4;
        }
        // The value of each callback is not inspected; 0 only means that at least one receiver was
        // found.
        for (DataListenerReceiverProxy proxy : list) {
            proxy.onDataReceive(remote, dataType, data);
        }
        return 0;
    }

    /**
     * 注册业务监听，同一个监听只能注册一次。
     *
     * @param businessId 业务类型
     * @param listener 业务的监听
     * @param appName 监听所属的应用程序
     * @param userId 当前多用户下的userId
     * @return 注册结果的返回值
     */
    public static int registerDMSDPListener(int businessId, IDMSDPListener listener, String appName, int userId) {
        // The duplicate check is by binder across all business ids, so a listener already
        // registered under any id gives -6.
        DMSDPListenerReceiverProxy receiverProxy = getInstance().getReceiver(listener);

        if (receiverProxy != null) {
            DmsdpLog.logError(TAG, "registerDMSDPListener already done. businessId:"
                + receiverProxy.getBusinessId());
            return -6;
        }

        receiverProxy = new DMSDPListenerReceiverProxy(businessId, listener, appName, userId);

        // Before the proxy joins the list, it is sent event 204 for every known service whose
        // property 1002 is the Integer 2. This call reaches only the new receiver and none of the
        // existing ones.
        for (ServiceInfo serviceInfo : ProfileManager.getInstance().getServiceList()) {
            DmsdpLog.logInfo(TAG, "registerDMSDPListener:" + serviceInfo);
            Object property = serviceInfo.getProperty(1002);
            // The instanceof test turns a missing or non-Integer property into a skip and avoids a
            // ClassCastException.
            if (property instanceof Integer && ((Integer) property).intValue() == 2) {
                receiverProxy.onDeviceServiceChange(serviceInfo, 204, null);
            }
        }
        // The proxy is added before the pending event check and the death link, so both work on a
        // receiver that dispatch can already find.
        getInstance().addReceiver(receiverProxy);
        DeviceManager.getInstance().checkRemainEventReport(receiverProxy);
        try {
            // The receiver proxy is the death recipient. Linking happens after it was added, so a
            // RemoteException takes the receiver out of the list again and returns -3.
            listener.asBinder().linkToDeath(receiverProxy, 0);
        } catch (RemoteException e) {
            DmsdpLog.logError(TAG, "linkToDeath failed");
            getInstance().dmsdpReceivers.remove(receiverProxy);
            return -3;
        }
        return 0;
    }

    /**
     * 移除业务监听。
     *
     * @param listener 业务的监听
     * @return 移除的结果
     */
    public static int unRegisterDMSDPListener(IDMSDPListener listener) {
        // Returns -2 when the binder has no proxy; the removal of services below only runs for a
        // known business 4 receiver.
        DMSDPListenerReceiverProxy receiver = getInstance().getReceiver(listener);
        if (receiver == null) {
            DmsdpLog.logInfo(TAG, "unRegisterDMSDPListener listener is not exist.");
            return -2;
        }
        if (receiver.getBusinessId() == 4) {
            ServiceController controller = ServiceController.InstanceHolder.getInstance();
            String appName = receiver.appName;
            int userId = receiver.userId;
            DmsdpLog.logInfo(SERVICE_CONTROLLER_TAG, "stopUsingService.");
            // The key joins the app name and user id, so the same app under two users is tracked
            // as two users of a service.
            String appKey = ServiceController.buildAppName(appName, userId);
            ConcurrentHashMap<String, ServiceInfo> needStopServices = new ConcurrentHashMap<>(1);
            ConcurrentHashMap<String, ServiceInfo> needRemoveServices = new ConcurrentHashMap<>(1);
            // Only services whose list of users contains this app key are looked at; services used
            // only by other apps are left alone.
            for (Map.Entry<String, ArrayList<String>> entry : controller.serviceUsingMap.entrySet()) {
                ArrayList<String> usingApps = entry.getValue();
                if ((usingApps == null) || !usingApps.contains(appKey)) {
                    continue;
                }
                String serviceKey = entry.getKey();
                String[] keyParts = serviceKey.split("#");
                if ((keyParts[0] == null) || (keyParts[1] == null) || (keyParts[2] == null)) {
                    DmsdpLog.logWarning(SERVICE_CONTROLLER_TAG, "stopUsingService: service key invalid");
                    continue;
                }
                for (Map.Entry<String, ServiceInfo> serviceEntry : controller.runningServices.entrySet()) {
                    String key = serviceEntry.getKey();
                    // Running services are matched to the usage key ignoring case.
                    if (!serviceKey.equalsIgnoreCase(key)) {
                        continue;
                    }
                    ServiceInfo serviceInfo = serviceEntry.getValue();
                    // 多个应用在使用时放入待移除列表，否则放入待停止列表
                    if (usingApps.size() > 1) {
                        needRemoveServices.put(key, serviceInfo);
                    } else {
                        needStopServices.put(key, serviceInfo);
                    }
                }
            }
            DmsdpLog.logInfo(SERVICE_CONTROLLER_TAG, "stopUsingService needStopServices size :"
                + needStopServices.size());
            DmsdpLog.logInfo(SERVICE_CONTROLLER_TAG, "stopUsingService needRemoveServices size :"
                + needRemoveServices.size());
            // The two maps are handed over with the app key. Then the app record is dropped and
            // any pending connection for the app name is cancelled.
            controller.removeServicesByAppName(needStopServices, needRemoveServices, appKey);
            ServiceController.InstanceHolder.getInstance().removeAppRecord(receiver.appName, receiver.userId);
            ChannelManagerProxy.getInstance().cancelConnecting(receiver.appName);
        }
        ReceiverManager manager = getInstance();
        if ((manager.dmsdpReceivers == null) || (manager.dmsdpReceivers.size() == 0)) {
            DmsdpLog.logError(TAG, "removeReceiver receiver list is null");
        } else {
            // The receiver leaves the list only after the service cleanup, and 0 is returned even
            // when the list was already empty.
            manager.dmsdpReceivers.remove(receiver);
            DmsdpLog.logDebug(TAG, "removeReceiver done. current receive list:"
                + manager.dmsdpReceivers.toString());
        }
        return 0;
    }

    /**
     * 设备信息改变之后分发到所有的监听。
     *
     * @param businessId 业务类型
     * @param remote 设备信息
     * @param eventId 设备信息互动的时间类型
     * @param extraData 额外的数据，有可能为空
     * @return 分发结果
     */
    public static int dispatchDeviceChange(int businessId, InnerDMSDPDevice remote, int eventId,
                                           Map<String, Object> extraData) {
        // Business ids 1, 2 and 3 also reach business 4 receivers except the phone app's, as set
        // by getReceiversByBusinessId; -4 is returned only when no receiver matches.
        List<DMSDPListenerReceiverProxy> list = getInstance().getReceiversByBusinessId(businessId);

        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverProxy proxy : list) {
            proxy.onDeviceChange(remote, eventId, extraData);
        }
        return 0;
    }

    /**
     * 分发设备的某个业务的状态改变。
     *
     * @param businessId 业务类型
     * @param serviceInfo 设备的业务信息包含了该服务下的所有业务
     * @param eventId 事件的类型：新增或是状态改变
     * @return 分发结果
     */
    public static int dispatchDeviceServiceChange(int businessId, ServiceInfo serviceInfo, int eventId) {
        List<DMSDPListenerReceiverProxy> list = getInstance().getReceiversByBusinessId(businessId);

        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverProxy proxy : list) {
            // The same serviceInfo goes to every receiver with no extra data.
            proxy.onDeviceServiceChange(serviceInfo, eventId, null);
        }
        return 0;
    }

    /**
     * 分发设备的某个业务的状态改变。
     *
     * @param businessId 业务类型
     * @param serviceInfoList 设备的业务信息列表
     * @param targetServiceName 目标服务名
     * @param eventId 事件的类型：新增或是状态改变
     * @return 分发结果
     */
    public static int dispatchDeviceServiceChangeByName(int businessId, List<ServiceInfo> serviceInfoList,
                                                        String targetServiceName, int eventId) {
        // -4 reflects only the lack of receivers; if no list entry has the target id, each
        // receiver gets nothing and 0 is still returned.
        List<DMSDPListenerReceiverProxy> list = getInstance().getReceiversByBusinessId(businessId);

        if (list.isEmpty()) {
            return -4;
        }
        for (DMSDPListenerReceiverProxy proxy : list) {
            for (ServiceInfo serviceInfo : serviceInfoList) {
                // The caller names the entries by their device id, compared exactly, including
                // case. Each receiver gets every matching entry in the list, not only the first.
                if (serviceInfo.deviceId.equals(targetServiceName)) {
                    proxy.onDeviceServiceChange(serviceInfo, eventId, null);
                }
            }
        }
        return 0;
    }

    /**
     * 分发设备的某个类型的业务状态的改变。
     *
     * @param businessId 业务类型
     * @param serviceInfoList 设备业务列表
     * @param serviceType 上报设备的服务类型
     * @param eventId 事件的类型：新增或者是使用状态改变
     * @param extraData 附带的额外信息，有可能为空
     * @return 分发的结果
     */
    public static int dispatchServiceStatusChange(int businessId, List<ServiceInfo> serviceInfoList, int serviceType,
                                                  int eventId, Map<String, Object> extraData) {
        List<DMSDPListenerReceiverProxy> list = getInstance().getReceiversByBusinessId(businessId);
        if (list.isEmpty()) {
            return -4;
        }
        // The event check runs again for each receiver, so every receiver gets the same filtered
        // set of services.
        for (DMSDPListenerReceiverProxy proxy : list) {
            // For events 238 and 239 the serviceType argument is ignored and extraData is not
            // passed on; the receivers get null instead.
            if (eventId == 238
                || eventId == 239) {
                // 隐私状态事件只分发给类型为 1 且正在使用的服务
                for (ServiceInfo serviceInfo : serviceInfoList) {
                    // Integer.valueOf(2).equals gives false for a missing or non-Integer property,
                    // so such services are skipped with no cast.
                    if (serviceInfo.serviceType == 1
                        && Integer.valueOf(2).equals(
                                serviceInfo.getProperty(1002))) {
                        DmsdpLog.logDebug(TAG, "Camera service is used and privacy status changed, service: "
                                + serviceInfo);
                        proxy.onDeviceServiceChange(serviceInfo, eventId, null);
                    }
                }
            } else {
                // For other events each service of the requested type is sent with the caller's
                // extraData, which may be null.
                for (ServiceInfo serviceInfo : serviceInfoList) {
                    if (serviceInfo.serviceType == serviceType) {
                        proxy.onDeviceServiceChange(serviceInfo, eventId, extraData);
                    }
                }
            }
        }
        return 0;
    }

    private static final String TAG = "PROXY_DMSDPReceiveManager";

    /**
     * Log tag for the service stopping steps in unRegisterDMSDPListener, kept apart from the tag
     * used for registry logs.
     */
    private static final String SERVICE_CONTROLLER_TAG = "P_ServiceController";
}
