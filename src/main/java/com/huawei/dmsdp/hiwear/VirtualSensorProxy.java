package com.huawei.dmsdp.hiwear;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.callback.StringDeviceDataListener;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.Plog;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.sensor.ISensorDataListener;
import com.huawei.dmsdpsdk.sensor.SensorData;
import com.huawei.dmsdpsdk.sensor.VirtualSensor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 手表侧虚拟传感器数据注册反注册代理类
 */
public final class VirtualSensorProxy {
    private static final String TAG = "VirtualSensorProxy";

    private static final int SENSOR_RATE_FAST = 60;
    private static final int SENSOR_RATE_NORMAL = 200;
    private static final int SENSOR_RATE_SLOW = 5000;

    private static final Object LOCK = new Object();

    private final List<SubscribeRecord> listeners = new ArrayList<>(0);
    private final StringDeviceDataListener sessionListener = this::onDataReceived;
    private Timer fastTimer;
    private Timer normalTimer;
    private Timer slowTimer;
    private Map<String, CachedData> dataCache = new ConcurrentHashMap<>(0);
    private int cseq = 20000;

    private VirtualSensorProxy() {
        SessionManagerProxy.getInstance().registerServiceDataListener(7, sessionListener);
        DmsdpUtils.getSharedInstance().register(this);
    }

    /**
     * 会话接收回调
     *
     * @param deviceId   deviceId
     * @param sessionTag string
     * @param data       DataContents
     */
    private void onDataReceived(String deviceId, String sessionTag, byte[] data) {
        if (data == null || data.length < 5) {
            DmsdpLog.logDebug(TAG, "onDataReceived dataContents error");
            return;
        }

        byte sensorId = data[0];
        byte[] payload = new byte[data.length - 1];
        DmsdpUtils.safeArrayCopy(data, 1, payload, 0, data.length - 1);
        for (ServiceInfo service : ProfileManager.getInstance().getServiceList()) {
            if (Objects.equals(service.deviceId, deviceId)
                    && service.serviceType == 2048) {
                Object hiwearInfo = service.getProperty(2017);
                if (!(hiwearInfo instanceof String)) {
                    continue;
                }
                VirtualSensor sensor = JSON.parseObject((String) hiwearInfo, VirtualSensor.class);
                if (sensor == null || sensor.getSensorId() != sensorId) {
                    continue;
                }
                sensor.getSensorType();
                Plog.debug(10035, "firstPackagePlogByRate");
                Plog.debug(10037, "firstPackagePlogByRate");
                Plog.debug(10039, "firstPackagePlogByRate");
                synchronized (LOCK) {
                    boolean isAnyListener = false;
                    for (SubscribeRecord record : listeners) {
                        if (sensorId == record.sensorId && Objects.equals(service.deviceId, record.deviceId) &&
                                ServiceController.InstanceHolder.getInstance().isAppUsing(service, record.clientId, record.callingPid, 0)) {
                            String key = String.valueOf(sensorId);
                            String cachedKey = service.deviceId + key;
                            CachedData cachedData = new CachedData(payload);
                            dataCache.put(cachedKey, cachedData);
                            isAnyListener = true;
                        }
                    }
                    if (isAnyListener) {
                        InnerDMSDPDevice innerDevice = ProfileManager.getInstance().devices.get(service.deviceId);
                        if (innerDevice == null) {
                            DmsdpLog.logError(TAG, "onDataChanged do reply: not find this device");
                            return;
                        }
                        ChannelManagerProxy.getInstance().sendData(innerDevice, 3, new byte[]{sensorId, 0});
                    }
                }
                break;
            }
        }
    }

    /**
     * 根据deviceId和sensorType查找服务
     *
     * @param deviceId   deviceId
     * @param sensorType sensorType
     * @return ArrayList<ServiceInfo>
     */
    private static ArrayList<ServiceInfo> findServicesBySensorType(String deviceId, int sensorType) {
        ArrayList<ServiceInfo> services = new ArrayList<>(0);
        final List<ServiceInfo> serviceList = ProfileManager.getInstance().getServiceList();
        for (ServiceInfo service : serviceList) {
            DmsdpLog.logInfo(TAG, "getInnerServiceByOuterDeviceId: " + service.serviceType);
            Object state = service.getProperty(1002);
            if (!(state instanceof Integer)) {
                continue;
            }
            if (((Integer) state).intValue() != 2) {
                DmsdpLog.logInfo(TAG, "getInnerServiceByOuterDeviceId: service not enable");
                continue;
            }

            if (Objects.equals(service.deviceId, deviceId)
                    && service.serviceType == 2048) {
                Object hiwearInfo = service.getProperty(2017);
                if (!(hiwearInfo instanceof String)) {
                    continue;
                }
                try {
                    VirtualSensor sensor = JSON.parseObject((String) hiwearInfo, VirtualSensor.class);
                    if (sensor != null && sensor.getSensorType() == sensorType) {
                        services.add(service);
                    }
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, "Invalid json data.");
                }

            }
        }
        return services;
    }

    /**
     * 获取指定类型的传感器列表
     *
     * @param deviceId   deviceId
     * @param sensorType sensorType
     * @param outSensors outSensors
     * @return int
     */
    public static int getSensorList(String deviceId, int sensorType, List<VirtualSensor> outSensors) {
        synchronized (LOCK) {
            DmsdpLog.logDebug(TAG, "getSensorList sensor type: " + sensorType);
            if (deviceId == null || outSensors == null) {
                return -2;
            }
            DMSDPDevice outerDevice = new DMSDPDevice(deviceId, 0);
            DMSDPDevice innerDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(outerDevice);
            if (innerDevice == null) {
                DmsdpLog.logError(TAG, "getSensorList: no such device");
                return -1;
            }
            ArrayList<ServiceInfo> services = findServicesBySensorType(innerDevice.getDeviceId(), sensorType);
            if (services.isEmpty()) {
                DmsdpLog.logError(TAG, "getSensorList: services is empty");
                return -1;
            }
            for (ServiceInfo service : services) {
                Object hiwearInfo = service.getProperty(2017);
                if (!(hiwearInfo instanceof String)) {
                    continue;
                }
                if (ServiceController.InstanceHolder.getInstance().isCurrentAppUsing(service, 0)) {
                    VirtualSensor sensor = JSON.parseObject((String) hiwearInfo, VirtualSensor.class);
                    if (sensor != null) {
                        sensor.setDeviceId(deviceId);
                        outSensors.add(sensor);
                    }
                }
            }
            return 0;
        }
    }

    /**
     * 订阅传感器
     *
     * @param dataListener dataListener
     * @param sensor       sensor
     * @param rate         rate
     * @return int
     */
    public int subscribeSensorDataListener(ISensorDataListener dataListener, VirtualSensor sensor, int rate) {
        synchronized (LOCK) {
            if (dataListener == null || sensor == null) {
                return -2;
            }
            DmsdpLog.logDebug(TAG, "subscribeSensorDataListener");
            String deviceId = sensor.getDeviceId();
            DMSDPDevice outerDevice = new DMSDPDevice(deviceId, 0);
            DMSDPDevice innerDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(outerDevice);
            if (innerDevice == null) {
                DmsdpLog.logError(TAG, "subscribeSensorDataListener: no such device");
                return -1;
            }
            String innerDeviceId = innerDevice.getDeviceId();
            ArrayList<ServiceInfo> services = findServicesBySensorType(innerDeviceId, sensor.getSensorType());
            if (services.isEmpty()) {
                DmsdpLog.logError(TAG, "subscribeSensorDataListener: services is empty");
                return -1;
            }

            for (ServiceInfo service : services) {
                Object hiwearInfo = service.getProperty(2017);
                boolean isAngelog = ServiceController.InstanceHolder.getInstance().isCurrentAppUsing(service, 0);
                if (!(hiwearInfo instanceof String) || !isAngelog) {
                    continue;
                }
                VirtualSensor deviceSensor = JSON.parseObject((String) hiwearInfo, VirtualSensor.class);
                // 比较参数合法性
                if (sensor.getSensorId() != deviceSensor.getSensorId()
                        || sensor.getSensorType() != deviceSensor.getSensorType()) {
                    continue;
                }
                if (!isRateMatchDevice(rate, (String) hiwearInfo)) {
                    DmsdpLog.logError(TAG, "subscribeSensorDataListener: rate is not match sensor accuracy");
                    return -17;
                }
                String clientId = DmsdpUtils.getCallingAppName();
                int callingPid = Binder.getCallingPid();
                SubscribeRecord record = new SubscribeRecord(
                        innerDeviceId, sensor, dataListener, rate, clientId, callingPid);
                int index = listeners.indexOf(record);
                if (index == -1) {
                    listeners.add(record);
                } else {
                    unlinkRecord(listeners.set(index, record));
                    stopUnusedTimers();
                }
                DmsdpLog.logDebug(TAG, "startTimerTask rate:"
                        + Integer.toString(rate));
                if (rate == SENSOR_RATE_FAST) {
                    if (fastTimer != null) {
                        DmsdpLog.logDebug(TAG, "Fast timer already exists");
                    } else {
                        fastTimer = new Timer();
                        fastTimer.schedule(new RateTimerTask(rate), 0, SENSOR_RATE_FAST);
                    }
                } else if (rate == SENSOR_RATE_NORMAL) {
                    if (normalTimer != null) {
                        DmsdpLog.logDebug(TAG, "Normal timer already exists");
                    } else {
                        normalTimer = new Timer();
                        normalTimer.schedule(new RateTimerTask(rate), 0, SENSOR_RATE_NORMAL);
                    }
                } else if (rate == SENSOR_RATE_SLOW) {
                    if (slowTimer != null) {
                        DmsdpLog.logDebug(TAG, "Slow timer already exists");
                    } else {
                        slowTimer = new Timer();
                        slowTimer.schedule(new RateTimerTask(rate), 0, SENSOR_RATE_SLOW);
                    }
                } else {
                    DmsdpLog.logError(TAG, "Rate not match");
                }

                try {
                    dataListener.asBinder().linkToDeath(record, 0);
                } catch (RemoteException e) {
                    DmsdpLog.logError(TAG, "linkToDeath failed");
                    listeners.remove(record);
                    stopUnusedTimers();
                    return -3;
                }
                String dev = (String) hiwearInfo;
                int sensorId = sensor.getSensorId();
                sensor.getSensorType();
                final int adaptiveRate = getAdaptiveRate(rate, dev);
                switch (adaptiveRate) {
                    case SENSOR_RATE_NORMAL:
                        Plog.debug(10036, "subscribePlogByRate");
                        break;
                    case SENSOR_RATE_FAST:
                        Plog.debug(10034, "subscribePlogByRate");
                        break;
                    case SENSOR_RATE_SLOW:
                        Plog.debug(10038, "subscribePlogByRate");
                        break;
                }
                // 下发控制命令
                sendSensorCtrlCmd(innerDeviceId, sensorId, rate, adaptiveRate, true);
                return 0;
            }
        }
        return -10;
    }

    /**
     * isRateMatch
     *
     * @param rate     rate
     * @param hiwearJson hiwearJson
     * @return boolean
     */
    private static boolean isRateMatchDevice(int rate, String hiwearJson) {
        DmsdpLog.logDebug(TAG, "isRateMatchDevice");
        int accuracy;
        try {
            JSONObject jsonObj = JSON.parseObject(hiwearJson);
            if (!jsonObj.containsKey("accuracy")) {
                DmsdpLog.logInfo(TAG, "can't get accuracy info");
                accuracy = SENSOR_RATE_SLOW;
            } else {
                final int realAccuracy = jsonObj.getIntValue("accuracy");
                if (realAccuracy < 0) {
                    DmsdpLog.logError(TAG, "accuracy info invalid");
                    return false;
                }
                accuracy = Math.max(realAccuracy, SENSOR_RATE_FAST);
            }
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "Invalid json data.");
            return false;
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "parse value format exception");
            return false;
        }
        return (rate >= accuracy);
    }

    /**
     * 停止没有订阅者使用的定时器
     */
    private void stopUnusedTimers() {
        boolean needStopFastTimer = true;
        boolean needStopNormalTimer = true;
        boolean needStopSlowTimer = true;
        for (SubscribeRecord mRecord : listeners) {
            if (mRecord.rate == SENSOR_RATE_FAST) {
                needStopFastTimer = false;
            } else if (mRecord.rate == SENSOR_RATE_NORMAL) {
                needStopNormalTimer = false;
            } else if (mRecord.rate == SENSOR_RATE_SLOW) {
                needStopSlowTimer = false;
            } else {
                DmsdpLog.logError(TAG, "Rate not match");
            }
        }

        if (needStopFastTimer && fastTimer != null) {
            DmsdpLog.logDebug(TAG, "Stop fast timer.");
            fastTimer.cancel();
            fastTimer.purge();
            fastTimer = null;
        }
        if (needStopNormalTimer && normalTimer != null) {
            DmsdpLog.logDebug(TAG, "Stop normal timer.");
            normalTimer.cancel();
            normalTimer.purge();
            normalTimer = null;
        }
        if (needStopSlowTimer && slowTimer != null) {
            DmsdpLog.logDebug(TAG, "Stop slow timer.");
            slowTimer.cancel();
            slowTimer.purge();
            slowTimer = null;
        }
    }

    /**
     * 获取适配速率
     *
     * @param rate     rate
     * @param hiwearJson hiwearJson
     * @return int
     */
    private static int getAdaptiveRate(int rate, String hiwearJson) {
        DmsdpLog.logDebug(TAG, "getAdaptiveRate");
        try {
            JSONObject jsonObj = JSON.parseObject(hiwearJson);
            if (!jsonObj.containsKey("accuracy")) {
                DmsdpLog.logInfo(TAG, "can't get accuracy info");
                return rate;
            }
            final int realAccuracy = jsonObj.getIntValue("accuracy");
            if (realAccuracy <= 0) {
                DmsdpLog.logInfo(TAG, "accuracy info invalid");
                return rate;
            }
            if (realAccuracy < SENSOR_RATE_FAST) {
                DmsdpLog.logInfo(TAG, "accuracy lower than min rate");
                return SENSOR_RATE_FAST;
            }
            return realAccuracy;
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "Invalid json data.");
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "parse value format exception");
        }
        return rate;
    }

    /**
     * 反订阅传感器
     *
     * @param dataListener dataListener
     * @return int
     */
    public int unSubscribeSensorDataListener(ISensorDataListener dataListener) {
        synchronized (LOCK) {
            if (dataListener == null) {
                return -2;
            }
            DmsdpLog.logDebug(TAG, "unSubscribeSensorDataListener");
            List<SubscribeRecord> records = new ArrayList<>(0);
            for (SubscribeRecord record : listeners) {
                if (Objects.equals(record.listener.asBinder(), dataListener.asBinder())) {
                    records.add(record);
                }
            }
            if (records.isEmpty()) {
                return -4;
            }
            listeners.removeAll(records);
            stopUnusedTimers();
            // 找到一个记录，该服务已经没有人监听了，可以stop
            for (SubscribeRecord any : records) {
                unlinkRecord(any);
                boolean needsStop = true;
                for (SubscribeRecord newAny : listeners) {
                    if (Objects.equals(newAny.deviceId, any.deviceId) && newAny.sensorId == any.sensorId) {
                        needsStop = false;
                    }
                }
                if (needsStop) {
                    DmsdpLog.logDebug(TAG, "needs stop");
                    sendSensorCtrlCmd(any.deviceId, any.sensorId, any.rate, -1, false);
                    String key = String.valueOf(any.sensorId);
                    String cachedKey = any.deviceId + key;
                    dataCache.remove(cachedKey);
                }
            }
            return 0;
        }
    }

    public void unsubscribeByCaller(ServiceInfo info) {
        ArrayList<SubscribeRecord> records = new ArrayList<>(0);
        synchronized (LOCK) {
            String clientId = DmsdpUtils.getCallingAppName();
            for (SubscribeRecord record : listeners) {
                String sensorIdStr = info.serviceId;
                int sensorId = record.sensorId;
                if (Objects.equals(record.clientId, clientId) && Objects.equals(String.valueOf(sensorId), sensorIdStr)) {
                    records.add(record);
                    break;
                }
            }
        }
        for (SubscribeRecord record : records) {
            unSubscribeSensorDataListener(record.listener);
        }
    }

    /**
     * onChannelEvent
     *
     * @param event event
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        if (event == null) {
            DmsdpLog.logError(TAG, "onChannelEvent. event is null");
            return;
        }
        if (event.type != 2) {
            return;
        }
        InnerDMSDPDevice device = event.device;
        if (device == null) {
            DmsdpLog.logError(TAG, "onChannelEvent. device is null");
            return;
        }
        if (device.deviceType != 9) {
            DmsdpLog.logError(TAG, "onChannelEvent. not a hiwear device");
            return;
        }
        if (event.event != 4) {
            DmsdpLog.logError(TAG, "onChannelEvent. not a closed event");
            return;
        }

        synchronized (LOCK) {
            List<SubscribeRecord> needDeletes = new ArrayList<>(0);
            for (SubscribeRecord record : listeners) {
                if (Objects.equals(record.deviceId, device.deviceId)) {
                    needDeletes.add(record);
                }
            }
            if (needDeletes.isEmpty()) {
                DmsdpLog.logError(TAG, "onChannelEvent. needDeletes is empty");
                return;
            }
            needDeletes.forEach(VirtualSensorProxy::unlinkRecord);
            listeners.removeAll(needDeletes);
            stopUnusedTimers();
        }
    }

    public int stopService(final ServiceInfo service) {
        DmsdpLog.logDebug(TAG, "stopService");
        Object hiwearInfo = service.getProperty(2017);
        if (!(hiwearInfo instanceof String)) {
            DmsdpLog.logError(TAG, "stopService get Hiwear string error");
            return -1;
        }
        VirtualSensor sensor = JSON.parseObject((String) hiwearInfo, VirtualSensor.class);
        if (sensor == null) {
            return -1;
        }
        synchronized (LOCK) {
            List<SubscribeRecord> needDeletes = new ArrayList<>(0);
            for (SubscribeRecord record : listeners) {
                if (Objects.equals(record.deviceId, service.deviceId) &&
                        record.sensorId == sensor.getSensorId()) {
                    needDeletes.add(record);
                }
            }
            needDeletes.forEach(VirtualSensorProxy::unlinkRecord);
            listeners.removeAll(needDeletes);
            stopUnusedTimers();
            if (!needDeletes.isEmpty()) {
                sendSensorCtrlCmd(service.deviceId, sensor.getSensorId(), 1, -1, false);
                String key = String.valueOf(sensor.getSensorId());
                String cachedKey = service.deviceId + key;
                dataCache.remove(cachedKey);
            }
        }
        return 0;
    }

    /**
     * 获取手表侧虚拟传感器实例
     *
     * @return VirtualSensorProxy
     */
    public static VirtualSensorProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取传感器数据描述信息
     *
     * @param sensorId sensorId
     * @param record   record
     * @return Optional<JSONObject>
     */
    private static Optional<JSONObject> getSensorDataProfile(final int sensorId,
                                                      final SubscribeRecord record) {
        for (ServiceInfo service : ProfileManager.getInstance().getServiceList()) {
            if (service.serviceType != 2048) {
                continue;
            }
            Object hiwearInfo = service.getProperty(2017);
            if (!(hiwearInfo instanceof String)) {
                DmsdpLog.logInfo(TAG, "getSensorDataProfile: Hiwear info is not exist.");
                continue;
            }
            try {
                JSONObject sensorProfile = JSON.parseObject((String) hiwearInfo);
                if (sensorProfile == null) {
                    DmsdpLog.logError(TAG, "JSON parse is null");
                    continue;
                }
                if (!Objects.equals(record.deviceId, service.deviceId)) {
                    continue;
                }
                if (sensorId != sensorProfile.getIntValue("sensorId")) {
                    continue;
                }
                return Optional.of(sensorProfile);
            } catch (JSONException e) {
                DmsdpLog.logError(TAG, "Invalid json data.");
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "parse value format exception");
            }
        }
        return Optional.empty();
    }

    /**
     * 发送控制指令
     */
    private void sendSensorCtrlCmd(String deviceId, int sensorId, final int rate, final int adaptiveRate, boolean open) {
        DmsdpLog.logInfo(TAG, "sendSensorCtrlCmd open " + open);
        InnerDMSDPDevice innerDevice = ProfileManager.getInstance().devices.get(deviceId);
        if (innerDevice == null) {
            DmsdpLog.logError(TAG, "sendSensorCtrlCmd: not find this device");
            return;
        }
        final StringBuilder action = new StringBuilder("msdp_trigger_method: ");
        if (open) {
            action.append("ENABLE");
        } else {
            action.append("DISABLE");
        }
        action.append(System.lineSeparator());

        final String newLine = System.lineSeparator();
        final StringBuilder cmd = new StringBuilder("SET_PARAMETER * DMSDP/1.0").append(newLine);
        cmd.append("ServiceType: ").append(2048).append(newLine);
        cmd.append("DataSessionID: ").append(sensorId).append(newLine);
        cmd.append("CSeq: ").append(nextCSeq()).append(newLine);
        cmd.append("PPGType: ").append(rate).append(newLine);
        cmd.append("Rate: ").append(adaptiveRate).append(newLine);
        cmd.append("Content-Type: ").append("text/parameters").append(newLine);
        cmd.append("Content-Length: ").append(action.length()).append(newLine);
        cmd.append(newLine);
        cmd.append(action);

        cmd.append('\u0000');
        final byte[] cmdBytes = cmd.toString().getBytes(StandardCharsets.UTF_8);
        ChannelManagerProxy.getInstance().sendData(innerDevice, 2, cmdBytes);
    }

    private int nextCSeq() {
        if (cseq >= 30000) {
            cseq = 20000;
        }
        return cseq++;
    }

    private static void unlinkRecord(SubscribeRecord record) {
        try {
            record.listener.asBinder().unlinkToDeath(record, 0);
        } catch (NoSuchElementException e) {
            DmsdpLog.logError(TAG, "unlinkToDeath failed");
        }
    }

    /**
     * 当前传感器监听记录
     */
    final class SubscribeRecord implements IBinder.DeathRecipient {
        String deviceId;
        int sensorId;
        int sensorType;
        ISensorDataListener listener;
        int rate;
        VirtualSensor sensor;
        private String clientId;
        private int callingPid;

        SubscribeRecord(String deviceId, VirtualSensor sensor, ISensorDataListener listener,
                        int rate, String clientId, int callingPid) {
            this.deviceId = deviceId;
            this.sensorId = sensor.getSensorId();
            this.sensorType = sensor.getSensorType();
            this.listener = listener;
            this.rate = rate;
            this.sensor = sensor;
            this.clientId = clientId;
            this.callingPid = callingPid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubscribeRecord)) {
                return false;
            }
            SubscribeRecord that = (SubscribeRecord) o;
            return sensorType == that.sensorType
                    && sensorId == that.sensorId
                    && Objects.equals(deviceId, that.deviceId)
                    && Objects.equals(clientId, that.clientId)
                    && Objects.equals(listener.asBinder(), that.listener.asBinder());
        }

        @Override
        public int hashCode() {
            return Objects.hash(sensorType, deviceId, sensorId, clientId, listener.asBinder());
        }

        @Override
        public void binderDied() {
            DmsdpLog.logError(TAG, "binderDied "
                    + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            unSubscribeSensorDataListener(listener);
        }
    }

    final static class CachedData {
        final byte[] data;

        CachedData(byte[] data) {
            this.data = data;
        }
    }

    final class RateTimerTask extends TimerTask {
        private int rate;

        RateTimerTask(int rate) {
            this.rate = rate;
        }

        @Override
        public void run() {
            synchronized (LOCK) {
                for (SubscribeRecord record : listeners) {
                    String dataKey = String.valueOf(record.sensorId);
                    String cacheKey = record.deviceId + dataKey;
                    CachedData data = dataCache.get(cacheKey);
                    if (rate != record.rate) {
                        continue;
                    }
                    if (data == null || data.data == null) {
                        // 无数据返回
                        continue;
                    }
                    Handler handler = DmsdpUtils.getHandler();
                    if (handler != null) {
                        handler.post(() -> dispatchData(record, data));
                    }
                }
            }
        }

        private void dispatchData(SubscribeRecord record, CachedData cachedData) {
            int sensorId = record.sensorId;
            int type = record.sensorType;
            byte[] allData = cachedData.data;
            switch (type) {
                case 1:
                case 5:
                    if (allData.length != Integer.BYTES) {
                        // 数据长度不合法
                        DmsdpLog.logError(TAG, "postDataChangedSingle: error data length");
                        return;
                    }
                    int value = DmsdpUtils.bytesToInt(allData);
                    try {
                        VirtualSensor outSensor = new VirtualSensor();
                        outSensor.setDeviceId(record.deviceId);
                        outSensor.setSensorId(sensorId);
                        VirtualSensor sensor = record.sensor;
                        outSensor.setSensorType(sensor.getSensorType());
                        SensorData mData = new SensorData(new float[]{(float) value});
                        mData.setSensor(outSensor);
                        record.listener.onSensorChanged(mData);
                    } catch (RemoteException e) {
                        DmsdpLog.logError(TAG, "postDataChanged: RemoteException");
                    }
                    break;
                case 3:
                case 4:
                    Optional<JSONObject> sensorProfileData = getSensorDataProfile(sensorId, record);
                    if (!sensorProfileData.isPresent()) {
                        DmsdpLog.logError(TAG, "postDataChangedMutiple: sensor profile data invalid");
                        return;
                    }
                    JSONObject sensorProfile = sensorProfileData.get();
                    try {
                        Float resolution = TypeUtils.castToFloat(sensorProfile.get("resolution"));
                        float res = resolution == null ? 0.0f : resolution.floatValue();
                        int unitSize = sensorProfile.getIntValue("dataSize");
                        if (unitSize != 2 || (allData.length != unitSize * 3)) {
                            DmsdpLog.logError(TAG, "postDataChangedMutiple: error data length");
                            return;
                        }
                        short[] decoded = DmsdpUtils.bytesToShorts(allData);
                        float[] values = new float[decoded.length];
                        for (int i = 0; i < decoded.length; i++) {
                            values[i] = decoded[i] * res;
                        }
                        VirtualSensor outSensor = new VirtualSensor();
                        outSensor.setDeviceId(record.deviceId);
                        outSensor.setSensorId(sensorId);
                        VirtualSensor sensor = record.sensor;
                        outSensor.setSensorType(sensor.getSensorType());
                        SensorData mData = new SensorData(values);
                        mData.setSensor(outSensor);
                        record.listener.onSensorChanged(mData);
                    } catch (NumberFormatException e) {
                        DmsdpLog.logError(TAG, "parse value format exception");
                    } catch (RemoteException e) {
                        DmsdpLog.logError(TAG, "postDataChangedMutiple: RemoteException");
                    }
                    break;
                default:
                    DmsdpLog.logWarning(TAG, "onDataChanged: other type " + type);
                    break;
            }
        }
    }

    static final class SingletonHolder {
        private static final VirtualSensorProxy INSTANCE = new VirtualSensorProxy();
    }
}
