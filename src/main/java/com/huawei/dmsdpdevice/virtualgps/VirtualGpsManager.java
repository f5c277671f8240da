/*
 * Bridges a GPS SDK jar, loaded at runtime, to the device session layer. It forwards car location,
 * driving-status and sensor strings from that SDK to the remote device. The private constructor
 * builds the jar path and loads GpsLinkManager through a DexClassLoader, then binds to the GPS
 * service by reflection. ServiceConnectCallback keeps gpsServiceConnected and property 5005 of the
 * local device in step with the service, and schedules rebinds on a HandlerThread after a
 * disconnect. Session events for service "gps1" set deviceId and carDataListening. They also
 * register or remove the SDK data callback and a time-sync responder, and every data callback
 * reads that shared state.
 */
package com.huawei.dmsdpdevice.virtualgps;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;
import com.huawei.gpssdk.GpsDataCallBack;
import com.huawei.gpssdk.ServiceConnectCallback;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

public final class VirtualGpsManager {
    private static final String TAG = "AGENT_VirtualGpsManager";

    /**
     * Fully qualified name loaded from the SDK jar; every call into the GPS service is made by
     * reflection on an instance of this class.
     */
    private static final String GPS_SERVICE_REFLECT_PATH = "com.huawei.gpssdk.GpsLinkManager";

    /**
     * Class of the object returned by getCarDataReportFreq; it is loaded only when a session
     * opens, and the frequency getters use it.
     */
    private static final String GPS_SERVICE_REF_PATH = "com.huawei.gpssdk.CarDataReportFreq";

    /**
     * Delay step in milliseconds between scheduled rebind attempts: attempt i is posted i * 30000
     * ms after the disconnect.
     */
    private static final int RETRY_INTERVAL = 30 * 1000;

    private static final int MAX_RETRY_TIMES = 3;

    private static final String RETRY_HANDLER_THREAD_NAME = "CarVirtualGpsManager";

    private static final String GPS_JAR_FILE = "/jar/gpssdk.jar";

    /**
     * This constant is null, so fields reset to it hold null, and TextUtils.isEmpty treats them as
     * empty.
     */
    public static final String EMPTY_STRING = null;

    /**
     * Remote device id that collected car data is sent to; set when a gps1 session opens (event 8)
     * and cleared on events 3 and 9, so data is dropped outside a session.
     */
    private String deviceId = EMPTY_STRING;

    private VirtualGpsHandler msgHandler;

    private HandlerThread handlerThread;

    private String gpsJarPath = EMPTY_STRING;

    /**
     * Null until initGpsLinkManager succeeds; the reflective helpers below invoke methods on it.
     */
    private Class<?> gpsLinkManagerClass = null;

    private Class<?> carDataClass = null;

    private DexClassLoader dexClassLoader = null;

    private Object gpsLinkManager = null;

    /**
     * Mirrors the SDK connection state; every reflective query and listener call checks it first
     * and returns a default while it is false.
     */
    private boolean gpsServiceConnected = false;

    /**
     * True while a gps1 session is open; after a reconnect it tells onServiceConnected to register
     * the data listener again.
     */
    private boolean carDataListening = false;

    private SessionManagerAgent sessionManager;

    private LocalInfoCollector deviceManager;

    private Context context = UtilAgent.getContext();

    /**
     * Each callback turns the SDK string into UTF-8 bytes and sends it on service "gps1" to
     * deviceId; empty input, no current device or a zero-length encoding returns early with a log.
     */
    private final GpsDataCallBack gpsDataCallback = new GpsDataCallBack() {
        @Override
        public final void onReceiveCarGpsLocation(String location) {
            String gpsLocation = location;
            try {
                if (TextUtils.isEmpty(gpsLocation)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarGpsLocation location is null");
                    return;
                }
                if (TextUtils.isEmpty(deviceId)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarGpsLocation mDeviceId is null");
                    return;
                }
                byte[] data = gpsLocation.getBytes("UTF-8");
                if (data.length == 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarGpsLocation location bytes length is zero");
                    return;
                }
                // deviceId is read once into a local so the send uses the same value that the
                // emptiness check above saw.
                String remoteId = deviceId;
                SessionManagerAgent sessionManagerAgent = sessionManager;
                // A nonzero return from sendServiceData is only logged; the sample is not queued
                // or retried.
                int ret = sessionManagerAgent.sendServiceData(remoteId, "gps1", data);
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarGpsLocation sendServiceData error, ret: "
                            + String.valueOf(ret));
                }
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "controlReceiveCarGpsLocation String don't support encoding charset");
            }
        }

        @Override
        public final void onReceiveCarDrivingStatus(String drivingStat) {
            String drivingStatus = drivingStat;
            try {
                if (TextUtils.isEmpty(drivingStatus)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarDrivingStatus status is null");
                    return;
                }
                if (TextUtils.isEmpty(deviceId)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarDrivingStatus mDeviceId is null");
                    return;
                }
                byte[] data = drivingStatus.getBytes("UTF-8");
                if (data.length == 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarDrivingStatus driving bytes length is zero");
                    return;
                }
                String remoteId = deviceId;
                SessionManagerAgent sessionManagerAgent = sessionManager;
                int ret = sessionManagerAgent.sendServiceData(remoteId, "gps1", data);
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarDrivingStatus sendServiceData error, ret: "
                            + String.valueOf(ret));
                }
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "controlReceiveCarDrivingStatus String don't support encoding charset");
            }
        }

        @Override
        public final void onReceiveCarSensor(String sensor) {
            String sensorData = sensor;
            try {
                if (TextUtils.isEmpty(sensorData)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarSensor sensor is null");
                    return;
                }
                if (TextUtils.isEmpty(deviceId)) {
                    DmsdpLog.logError(TAG, "controlReceiveCarSensor mDeviceId is null");
                    return;
                }
                byte[] data = sensorData.getBytes("UTF-8");
                if (data.length == 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarSensor sensor bytes length is zero");
                    return;
                }
                String remoteId = deviceId;
                SessionManagerAgent sessionManagerAgent = sessionManager;
                int ret = sessionManagerAgent.sendServiceData(remoteId, "gps1", data);
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "controlReceiveCarSensor sendServiceData error, ret: "
                            + String.valueOf(ret));
                }
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "controlReceiveCarSensor String don't support encoding charset");
            }
        }
    };

    /**
     * Passed to the SDK connectGpsService call; its two methods flip gpsServiceConnected and
     * publish the outcome on the local device.
     */
    private final ServiceConnectCallback serviceConnectCallback = new ServiceConnectCallback() {
        @Override
        public final void onServiceConnected() {
            // Duplicate connect notifications are ignored, so the abilities are not queried twice
            // and the listener is not registered twice.
            if (gpsServiceConnected) {
                DmsdpLog.logDebug(TAG, "onServiceConnected aready connect gps service");
                return;
            }
            DmsdpLog.logDebug(TAG, "connect gps service success");
            // Quits the retry thread, which drops any rebind messages that are still pending once
            // a connection exists.
            stopVirtualGpsMsgHandler();
            InnerDMSDPDevice localDeviceInfo = deviceManager.localDevice;
            if (localDeviceInfo == null) {
                DmsdpLog.logError(TAG, "onServiceConnected currentDevice is null");
                return;
            }
            // Must be set before the three ability checks, because each check returns false while
            // gpsServiceConnected is false.
            gpsServiceConnected = true;
            boolean gpsSupported = checkCarGpsAbility();
            boolean drivingSupported = checkCarGpsDrivingAbility();
            boolean sensorSupported = checkCarGpsSensorAbility();
            StringBuilder abilityLog = new StringBuilder("addSupportGpsAbility isSupportGps: ").append(gpsSupported)
                    .append(", isSupportCarGpsDriving: ").append(drivingSupported)
                    .append(", isSupportCarGpsSensor: ").append(sensorSupported);
            DmsdpLog.logDebug(TAG, abilityLog.toString());
            // Property 5005 is true if any one of the three abilities is reported; for example
            // gps=false, driving=true, sensor=false gives true.
            localDeviceInfo.putProperty(5005, gpsSupported || drivingSupported || sensorSupported ? Boolean.TRUE : Boolean.FALSE);
            // Without an open session nothing is registered here; the listener is added later,
            // when event 8 arrives.
            if (!carDataListening) {
                return;
            }
            DmsdpLog.logDebug(TAG, "register car gps data listener when reconnect after disconnection");
            registerCarGpsDataListener();
            // Reports the gps1 service as plugged in again, because a session survived the
            // reconnect.
            LocalInfoCollector.Holder.getInstance().updateServiceInfo(
                    new ServiceInfo(localDeviceInfo.deviceId, localDeviceInfo.deviceName, "gps1", 16),
                    DMSDPServiceStatus.PLUGIN);
        }

        @Override
        public final void onServiceDisconnected() {
            // A second disconnect notification is ignored, so rebinds are not scheduled twice.
            if (!gpsServiceConnected) {
                DmsdpLog.logDebug(TAG, "onServiceDisconnected aready disconnect gps service");
                return;
            }
            InnerDMSDPDevice localDeviceInfo = deviceManager.localDevice;
            // With no local device the flag is cleared, but no property update, rebind or UNPLUG
            // report happens.
            if (localDeviceInfo == null) {
                gpsServiceConnected = false;
                DmsdpLog.logError(TAG, "onServiceDisconnected currentDevice is null");
                return;
            }
            localDeviceInfo.putProperty(5005, Boolean.FALSE);
            DmsdpLog.logDebug(TAG,
                    "onServiceDisconnected isGpsServiceConnected: " + gpsServiceConnected);
            if (!gpsServiceConnected) {
                return;
            }
            // Cleared before the retries start, so a successful rebind passes the duplicate check
            // in onServiceConnected.
            gpsServiceConnected = false;
            DmsdpLog.logDebug(TAG, "sendRetryConnectMsg");
            // Posts three rebind attempts; the first onServiceConnected then stops the thread and
            // cancels those still pending.
            sendRetryConnectMessage();
            LocalInfoCollector.Holder.getInstance().updateServiceInfo(
                    new ServiceInfo(localDeviceInfo.deviceId, localDeviceInfo.deviceName, "gps1", 16),
                    DMSDPServiceStatus.UNPLUG);
        }
    };

    /**
     * Runs on handlerThread's looper, so bindGpsService retries run off the caller's thread.
     */
    final class VirtualGpsHandler extends Handler {
        VirtualGpsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Message 1 is the only code handled; sendRetryConnectMessage posts it, and each one
            // triggers one bind attempt.
            switch (msg.what) {
                case 1:
                    DmsdpLog.logDebug("VirtualGpsHandler", "VirtualGpsHandler retry connect service");
                    VirtualGpsManager.this.bindGpsService();
                    return;
                default:
                    DmsdpLog.logError("VirtualGpsHandler", "invalid message");
                    return;
            }
        }
    }

    /**
     * Runs once, on the first getInstance call; the jar is loaded and the bind is attempted only
     * if the jar path resolves to an existing file.
     */
    private VirtualGpsManager() {
        // Registers this instance with UtilAgent's shared instance; onSessionEvent below carries
        // the Guava @Subscribe annotation.
        UtilAgent.getSharedInstance().register(this);
        // The GPS SDK jar is shipped next to the installed apk
        StringBuilder gpsLoadJarPath = new StringBuilder();
        String path = context.getPackageResourcePath();
        if (TextUtils.isEmpty(path)) {
            DmsdpLog.logError(TAG, "app resource path is null");
            gpsJarPath = EMPTY_STRING;
        } else {
            // Example: "/data/app/pkg/base.apk" is cut at its last separator to "/data/app/pkg"
            // and becomes "/data/app/pkg/jar/gpssdk.jar". A path that is not an apk is used as a
            // directory and gets "/jar/gpssdk.jar" appended.
            if (path.endsWith(".apk")) {
                int last = path.lastIndexOf(File.separator);
                // When there is no separator past index 0, nothing is appended and the result is
                // just "/jar/gpssdk.jar".
                if (last > 0) {
                    if (path.length() > last) {
                        gpsLoadJarPath.append(path.substring(0, last));
                    }
                }
            } else {
                gpsLoadJarPath.append(path);
            }
            gpsLoadJarPath.append(GPS_JAR_FILE);
            gpsJarPath = gpsLoadJarPath.toString();
        }
        sessionManager = SessionManagerAgent.getInstance();
        deviceManager = LocalInfoCollector.Holder.getInstance();
        // Binding needs gpsLinkManagerClass and gpsLinkManager, so it is skipped when loading
        // fails, and the manager then never connects.
        if (initGpsLinkManager()) {
            bindGpsService();
        }
    }

    /**
     * Holder idiom: SingletonHolder is initialised on first access, and JVM class initialisation
     * runs the constructor exactly once, even with concurrent callers.
     */
    public static VirtualGpsManager getInstance() {
        return SingletonHolder.instance;
    }

    static final class SingletonHolder {
        private static final VirtualGpsManager instance = new VirtualGpsManager();
    }

    // Loads GpsLinkManager from the SDK jar and creates its instance
    private boolean initGpsLinkManager() {
        // Any failure here returns false and leaves the reflective fields null, which stops the
        // constructor from binding.
        if (TextUtils.isEmpty(gpsJarPath)) {
            DmsdpLog.logError(TAG, "gps jar path is null");
            return false;
        }
        if (!new File(gpsJarPath).exists()) {
            DmsdpLog.logError(TAG, "gps jar file is not exists,"
                    + " so we don't support gps ability");
            return false;
        }
        try {
            // DexClassLoader needs a writable app-private directory for optimized dex output; the
            // app's "dex" dir is used.
            String optimizedDirectory = context.getDir("dex", Context.MODE_PRIVATE).getCanonicalPath();
            if (TextUtils.isEmpty(optimizedDirectory)) {
                DmsdpLog.logError(TAG, "get GpsLinkManager Class optimizedDirectory is null");
                return false;
            }
            // The app's class loader is the parent, so SDK classes see the shared GpsDataCallBack
            // and ServiceConnectCallback types used in the reflective signatures.
            dexClassLoader = new DexClassLoader(gpsJarPath, optimizedDirectory,
                    null, context.getClassLoader());
            Class<?> loadClass = dexClassLoader.loadClass(GPS_SERVICE_REFLECT_PATH);
            gpsLinkManagerClass = loadClass;
            if (gpsLinkManagerClass == null) {
                DmsdpLog.logError(TAG, "get GpsLinkManager Class mGpsLinkManagerClass is null");
                return false;
            }
            // Class.newInstance needs an accessible no-argument constructor; it throws
            // InstantiationException or IllegalAccessException otherwise.
            gpsLinkManager = gpsLinkManagerClass.newInstance();
            DmsdpLog.logDebug(TAG, "get GpsLinkManager Object and Class successfully");
            return true;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | IOException gpsClassError) {
            DmsdpLog.logError(TAG, "get GpsLinkManager Object and Class error: " + gpsClassError.getMessage());
        }
        return false;
    }

    /**
     * Called from the constructor and from each retry message; the result arrives later through
     * serviceConnectCallback, and reflection errors are only logged.
     */
    private void bindGpsService() {
        DmsdpLog.logDebug(TAG, "connectGpsService start");
        try {
            gpsLinkManagerClass.getMethod("connectGpsService",
                    Context.class, ServiceConnectCallback.class).invoke(
                    gpsLinkManager, context, serviceConnectCallback);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException serviceError) {
            DmsdpLog.logError(TAG, "connectGpsService error: " + String.valueOf(serviceError));
        }
    }

    /**
     * Asks the SDK whether driving status is supported; a null or non-Boolean result, or any
     * reflection error, counts as unsupported.
     */
    private boolean checkCarGpsDrivingAbility() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "isSupportCarGpsDrivingStatusAbility gps service has't connected");
            return false;
        }
        try {
            Object driveAbilityObj = gpsLinkManagerClass.getMethod(
                    "isSupportCarGpsDrivingStatusAbility")
                    .invoke(gpsLinkManager);
            if (driveAbilityObj == null) {
                DmsdpLog.logError(TAG, "get car gps driving status ability driveAbilityObj is null");
                return false;
            }
            if (driveAbilityObj instanceof Boolean) {
                return (Boolean) driveAbilityObj;
            }
            DmsdpLog.logError(TAG,
                    "get car gps driving status ability return value type is not right");
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException carGpsError) {
            DmsdpLog.logError(TAG, "get car gps driving status ability error: " + String.valueOf(carGpsError));
            return false;
        }
    }

    /**
     * Same pattern for basic car GPS support: only a Boolean from the SDK is trusted, and anything
     * else yields false.
     */
    private boolean checkCarGpsAbility() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "isSupportCarGpsAbility gps service has't connected");
            return false;
        }
        try {
            Object gpsAbilityObj = gpsLinkManagerClass.getMethod("isSupportCarGpsAbility")
                    .invoke(gpsLinkManager);
            if (gpsAbilityObj == null) {
                DmsdpLog.logError(TAG,
                        "get car gps ability gpsAbilityObj is null");
                return false;
            }
            if (gpsAbilityObj instanceof Boolean) {
                return (Boolean) gpsAbilityObj;
            }
            DmsdpLog.logError(TAG, "get car gps ability return value type is not right");
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException carGpsError) {
            DmsdpLog.logError(TAG, "get car gps ability error: " + String.valueOf(carGpsError));
            return false;
        }
    }

    /**
     * Same pattern for sensor support; onServiceConnected ORs its result with the other two.
     */
    private boolean checkCarGpsSensorAbility() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "isSupportCarGpsSensorAbility gps service has't connected");
            return false;
        }
        try {
            Object sensorAbilityObj = gpsLinkManagerClass.getMethod("isSupportCarGpsSensorAbility")
                    .invoke(gpsLinkManager);
            if (sensorAbilityObj == null) {
                DmsdpLog.logError(TAG, "get car sensor ability sensorAbilityObj is null");
                return false;
            }
            if (sensorAbilityObj instanceof Boolean) {
                return (Boolean) sensorAbilityObj;
            }
            DmsdpLog.logError(TAG, "get car sensor ability return value type is not right");
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException carSensorError) {
            DmsdpLog.logError(TAG, "get car sensor ability error: " + String.valueOf(carSensorError));
            return false;
        }
    }

    /**
     * Only events with role 1 and serviceId "gps1" reach handleSessionEvent; other services are
     * logged and ignored.
     */
    @Subscribe
    public final void onSessionEvent(SessionEvent sessionEvent) {
        SessionEvent event = sessionEvent;
        if (event == null) {
            DmsdpLog.logError(TAG, "onSessionEvent is null");
            return;
        }
        // Events with any other role are dropped silently, without the error log used for other
        // services.
        if (event.role != 1) {
            return;
        }
        String serviceId = event.serviceId;
        if (!TextUtils.isEmpty(serviceId)) {
            if ("gps1".equals(serviceId)) {
                handleSessionEvent(event);
                return;
            }
        }
        DmsdpLog.logError(TAG,
                "onSessionEvent SessionEvent serviceId is empty or service is not Gps");
    }

    /**
     * Synchronized so that open and close events for the session cannot interleave their updates
     * to deviceId, carDataListening and the listeners.
     */
    private synchronized void handleSessionEvent(SessionEvent event) {
        int eventId = event.event;
        DmsdpLog.logInfo(TAG, "onSessionEvent SessionEvent eventId: " + String.valueOf(eventId));
        switch (eventId) {
            // Event 3 and event 9 run the same teardown: listening stops, the target device is
            // cleared, and both listeners are removed.
            case 3:
                DmsdpLog.logError(TAG,
                        "handleSessionDisconnect gps transport session has disconnected");
                carDataListening = false;
                deviceId = EMPTY_STRING;
                unRegisterCarGpsDataListener();
                unregisterTimeSyncListener();
                break;
            // Event 7 is only logged; the fields and listeners stay as they are.
            case 7:
                DmsdpLog.logError(TAG, "onSessionEvent open gps session error");
                break;
            case 8:
                // Returns null when the service is not connected, and the three getters below then
                // return -1 without reflection.
                Object carDataFreq = fetchCarDataReportFreq();
                loadCarDataReportFreqClass();
                // The three frequencies are only logged; none of them is passed to the SDK or
                // stored.
                int gpsFre = getLocationFreq(carDataFreq);
                int drivingFre = getDrivingFreq(carDataFreq);
                int sensorFre = getSensorFreq(carDataFreq);
                StringBuilder freqLog =
                        new StringBuilder("gpsFre: ").append(gpsFre).append(", drivingFre: ")
                        .append(drivingFre).append(", sensorFre: ").append(sensorFre);
                DmsdpLog.logDebug(TAG, freqLog.toString());
                // Set before registering, so a later reconnect also re-registers the listener.
                carDataListening = true;
                // Data callbacks send to this id until a teardown event clears it.
                deviceId = RemoteDeviceUtil.getRemoteDeviceId();
                registerCarGpsDataListener();
                DmsdpLog.logDebug(TAG, "register time sync listener");
                SessionManagerAgent sessionManagerAgent =
                        sessionManager;
                // Answers "$SYNC" requests from the remote device with "$SYNCRESP,<receive time>,<send time>"
                IntDeviceDataListener timeSyncListener = new IntDeviceDataListener() {
                    // Checks run in this order: non-null bytes, a non-empty sender, a known remote
                    // device, and a sender equal to that remote. Only then is the payload decoded.
                    @Override
                    public final void onDataReceived(String deviceId, int codeType, byte[] bytes) {
                        String sourceDeviceId = deviceId;
                        DmsdpLog.logDebug(TAG, "timeSync type: " + String.valueOf(codeType));
                        try {
                            if (bytes == null) {
                                DmsdpLog.logError(TAG, "time sync data is null");
                                return;
                            }
                            if (TextUtils.isEmpty(sourceDeviceId)) {
                                DmsdpLog.logError(TAG, "time sync deviceId is empty");
                                return;
                            }
                            String remoteDeviceId =
                                    RemoteDeviceUtil.getRemoteDeviceId();
                            if (TextUtils.isEmpty(remoteDeviceId)) {
                                DmsdpLog.logError(TAG, "time sync remoteDeviceId is empty");
                                return;
                            }
                            if (!sourceDeviceId.equals(remoteDeviceId)) {
                                DmsdpLog.logError(TAG, "time sync deviceId is not right");
                                return;
                            }
                            String timeSyncStr = new String(bytes, "UTF-8");
                            // The receive timestamp is taken straight after decoding, before the
                            // remaining checks, so it is the earlier of the two times in the
                            // reply.
                            String receiveTime =
                                    String.valueOf(System.currentTimeMillis());
                            if (TextUtils.isEmpty(timeSyncStr)) {
                                DmsdpLog.logError(TAG, "time sync str is empty");
                                return;
                            }
                            // Only the exact payload "$SYNC" with codeType 1 gets a reply; any
                            // other data on channel 2 is ignored silently.
                            if (!"$SYNC".equals(timeSyncStr)) {
                                return;
                            }
                            if (codeType != 1) {
                                return;
                            }
                            try {
                                // Example: received at 1000 and replied at 1003 gives
                                // "$SYNCRESP,1000,1003".
                                String responseText = "$SYNCRESP," + receiveTime + ","
                                        + String.valueOf(System.currentTimeMillis());
                                byte[] respStr = responseText.getBytes("UTF-8");
                                if (respStr.length == 0) {
                                    DmsdpLog.logError(TAG, "time sync response length is zero");
                                    return;
                                }
                                // The reply goes out on channel 2 with code type 1, the same
                                // values the request was checked against; the send result is only
                                // logged.
                                StringBuilder sendLog = new StringBuilder("time sync sendSuc: ")
                                        .append(SessionManagerAgent.getInstance().sendDeviceData(2, remoteDeviceId,
                                                1, respStr));
                                DmsdpLog.logInfo(TAG, sendLog.toString());
                            } catch (UnsupportedEncodingException e) {
                                DmsdpLog.logError(TAG, "time sync send response failed");
                            }
                        } catch (UnsupportedEncodingException e) {
                            DmsdpLog.logError(TAG, "time sync str don't support encoding charset");
                        }
                    }
                };
                // Registers on device data channel 2; unregisterTimeSyncListener removes it by
                // that same channel number.
                sessionManagerAgent.registerDeviceDataListener(2, timeSyncListener);
                break;
            case 9:
                carDataListening = false;
                deviceId = EMPTY_STRING;
                unRegisterCarGpsDataListener();
                unregisterTimeSyncListener();
                break;
            default:
                DmsdpLog.logError(TAG, "onSessionEvent eventId is invlaid, eventId: "
                        + String.valueOf(eventId));
                break;
        }
    }

    /**
     * Needs dexClassLoader from initGpsLinkManager; on success it stores the class in carDataClass
     * for the frequency getters.
     */
    private boolean loadCarDataReportFreqClass() {
        DexClassLoader loader = dexClassLoader;
        if (loader == null) {
            DmsdpLog.logError(TAG, "get CarDataReportFreq Class mDexClassLoader is null");
            return false;
        }
        try {
            Class<?> loadClass = loader.loadClass(GPS_SERVICE_REF_PATH);
            carDataClass = loadClass;
            if (carDataClass != null) {
                DmsdpLog.logDebug(TAG, "get CarDataReportFreq Class successfully");
                return true;
            }
            DmsdpLog.logError(TAG, "get CarDataReportFreq Class mCarDataClass is null");
            return false;
        } catch (ClassNotFoundException ref) {
            DmsdpLog.logError(TAG, "get CarDataReportFreq Class error: " + String.valueOf(ref));
        }
        return false;
    }

    /**
     * Returns the SDK frequency object, or null when disconnected or on a reflection error.
     */
    private Object fetchCarDataReportFreq() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "getCarDataReportFreq gps service has't connected");
            return EMPTY_STRING;
        }
        try {
            return gpsLinkManagerClass.getMethod("getCarDataReportFreq")
                    .invoke(gpsLinkManager);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException freqError) {
            DmsdpLog.logError(TAG, "get car data report frequency error: " + String.valueOf(freqError));
            return EMPTY_STRING;
        }
    }

    /**
     * Each frequency getter returns -1 for a null object, an unloaded carDataClass, a non-Integer
     * result or a reflection error.
     */
    private int getLocationFreq(Object carDataFreObj) {
        if (carDataFreObj == null) {
            DmsdpLog.logError(TAG, "getLocationFreq carDataFreObj is null");
            return -1;
        }
        if (carDataClass == null) {
            DmsdpLog.logError(TAG, "getLocationFreq mCarDataClass is null");
            return -1;
        }
        try {
            Object locationFreqObj = carDataClass.getMethod("getLocationFreq").invoke(carDataFreObj);
            if (locationFreqObj == null) {
                DmsdpLog.logError(TAG, "get car location report frequency locationFreqObj is null");
                return -1;
            }
            if (locationFreqObj instanceof Integer) {
                return (Integer) locationFreqObj;
            }
            DmsdpLog.logError(TAG,
                    "get car location report frequency return value type is not right");
            return -1;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException locationError) {
            DmsdpLog.logError(TAG,
                    "get car location report frequency error: " + String.valueOf(locationError));
            return -1;
        }
    }

    /**
     * Same contract as getLocationFreq, reading getDrivingFreq.
     */
    private int getDrivingFreq(Object carDataFreObj) {
        if (carDataFreObj == null) {
            DmsdpLog.logError(TAG, "getDrivingFreq carDataFreObj is null");
            return -1;
        }
        if (carDataClass == null) {
            DmsdpLog.logError(TAG, "getDrivingFreq mCarDataClass is null");
            return -1;
        }
        try {
            Object drivingFreqObj = carDataClass.getMethod("getDrivingFreq").invoke(carDataFreObj);
            if (drivingFreqObj == null) {
                DmsdpLog.logError(TAG,
                        "get car driving report frequency drivingFreqObj is null");
                return -1;
            }
            if (drivingFreqObj instanceof Integer) {
                return (Integer) drivingFreqObj;
            }
            DmsdpLog.logError(TAG,
                    "get car driving report frequency return value type is not right");
            return -1;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException drivingError) {
            DmsdpLog.logError(TAG,
                    "get car driving report frequency error: " + String.valueOf(drivingError));
            return -1;
        }
    }

    /**
     * Same contract as getLocationFreq, reading getSensorFreq.
     */
    private int getSensorFreq(Object carDataFreObj) {
        if (carDataFreObj == null) {
            DmsdpLog.logError(TAG, "getSensorFreq carDataFreObj is null");
            return -1;
        }
        if (carDataClass == null) {
            DmsdpLog.logError(TAG, "getSensorFreq mCarDataClass is null");
            return -1;
        }
        try {
            Object sensorFreqObj = carDataClass.getMethod("getSensorFreq").invoke(carDataFreObj);
            if (sensorFreqObj == null) {
                DmsdpLog.logError(TAG, "get car sensor report frequency sensorFreqObj is null");
                return -1;
            }
            if (sensorFreqObj instanceof Integer) {
                return (Integer) sensorFreqObj;
            }
            DmsdpLog.logError(TAG, "get car sensor report frequency return value type is not right");
            return -1;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException sensorError) {
            DmsdpLog.logError(TAG, "get car sensor report frequency error: " + String.valueOf(sensorError));
            return -1;
        }
    }

    /**
     * Hands the one gpsDataCallback instance to the SDK; it does nothing while the service is
     * disconnected.
     */
    private void registerCarGpsDataListener() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "registerCarGpsDataListener gps service has't connected");
            return;
        }
        try {
            gpsLinkManagerClass.getMethod("registerCarDataListener", GpsDataCallBack.class)
                    .invoke(gpsLinkManager, gpsDataCallback);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException registerError) {
            DmsdpLog.logError(TAG, "register car gps data listener error: " + String.valueOf(registerError));
        }
    }

    /**
     * Passes the same callback instance that was registered, so the SDK can match it; it is
     * skipped while disconnected.
     */
    private void unRegisterCarGpsDataListener() {
        if (!gpsServiceConnected) {
            DmsdpLog.logError(TAG, "unRegisterCarGpsDataListener gps service has't connected");
            return;
        }
        try {
            gpsLinkManagerClass
                    .getMethod("unRegisterCarDataListener", GpsDataCallBack.class)
                    .invoke(gpsLinkManager, gpsDataCallback);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unregisterError) {
            DmsdpLog.logError(TAG, "unRegister car gps data listener error: " + String.valueOf(unregisterError));
        }
    }

    private void unregisterTimeSyncListener() {
        DmsdpLog.logDebug(TAG, "unregister time sync listener");
        sessionManager.unregisterDeviceDataListener(2);
    }

    /**
     * Quitting the looper discards its queued messages, and with them all pending rebind attempts.
     */
    private void stopVirtualGpsMsgHandler() {
        DmsdpLog.logDebug(TAG, "stopVirtualGpsMsgHandler");
        msgHandler = null;
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Creates the retry thread lazily and reuses it; HandlerThread.getLooper blocks until the
     * started thread has its looper ready.
     */
    private void startVirtualGpsMsgHandler() {
        DmsdpLog.logDebug(TAG, "startVirtualGpsMsgHandler mHandlerThread: " + (handlerThread == null));
        if (handlerThread == null) {
            handlerThread = new HandlerThread(RETRY_HANDLER_THREAD_NAME);
            handlerThread.start();
            msgHandler = new VirtualGpsHandler(handlerThread.getLooper());
        } else if (msgHandler == null) {
            msgHandler = new VirtualGpsHandler(handlerThread.getLooper());
        }
    }

    // Schedules reconnect attempts to the GPS service, spaced RETRY_INTERVAL apart
    private void sendRetryConnectMessage() {
        // Ensures msgHandler exists before messages are posted to it.
        startVirtualGpsMsgHandler();
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            // With i = 0, 1, 2 the delays are 0, 30000 and 60000 ms, so one attempt is immediate
            // and two follow.
            msgHandler.sendEmptyMessageDelayed(1, i * RETRY_INTERVAL);
        }
    }
}
