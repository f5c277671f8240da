/*
 * Runs the phone side of a virtual GPS session: it opens and closes the data session, binds the
 * location service, and feeds received bytes to the provider. Start and stop run under lockTag,
 * are guarded by in-flight flags, and return once the request is under way; the outcome arrives
 * later through CapabilityCallback. A successful open moves to a HandlerThread through message 2,
 * which binds the location service and registers dataListener. Incoming data then flows from the
 * listener to message 1, is decoded to a string and goes to provider.writeGpsData. deviceId and
 * serviceId are set when a start or stop begins and are cleared by its failure and close handlers.
 */
package com.huawei.dmsdp.virtualgps;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.callback.StringDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.lbs.LbsServiceManager;

public final class VirtualGpsManager {
    /**
     * Created on the first successful open and quit by stopDataReceiveThread; dataHandler runs on
     * its looper.
     */
    HandlerThread handlerThread;
    VirtualGpsManager.GpsDataReceiveHandler dataHandler;
    /**
     * Ids of the session being opened or in use; dataListener drops data from any other pair.
     */
    String deviceId = null;
    String serviceId = null;
    /**
     * True while a start is in flight, not while GPS is running. The open flow's success and
     * failure handlers set it back to false, and a second start during that window fails.
     */
    boolean virtualGpsStarted = false;
    /**
     * Plays the same in-flight role for stop; the close listener or a failed close clears it.
     */
    boolean virtualGpsStopped = false;
    /**
     * Lock taken by start, stop and the open-completion callbacks. Java monitors are reentrant, so
     * the nested lock from startVirtualGps into openVirtualGpsDataSession does not deadlock.
     */
    final Object lockTag = new Object();

    final StringDeviceDataListener dataListener = new StringDeviceDataListener() {
        public void onDataReceived(String deviceId, String serviceId, byte[] data) {
            if (TextUtils.isEmpty(deviceId)) {
                DmsdpLog.logError("PROXY_VirtualGpsManager", "onDataReceived deviceId is null");
            } else if (TextUtils.isEmpty(serviceId)) {
                DmsdpLog.logError("PROXY_VirtualGpsManager", "onDataReceived serviceId is null");
            } else if (data == null) {
                DmsdpLog.logError("PROXY_VirtualGpsManager", "onDataReceived data is null");
            } else if (deviceId.equals(VirtualGpsManager.this.deviceId) && serviceId.equals(VirtualGpsManager.this.serviceId)) {
                DmsdpLog.logDebug("PROXY_VirtualGpsManager", "onDataReceived receive data from transmission module");
                // Queued as message 1 instead of being processed on the calling thread.
                VirtualGpsManager.this.sendReceiveDataMessage(data);
            }
        }
    };
    final VirtualGpsProvider provider = VirtualGpsProvider.getInstance();
    final GpsDataCollector collector = GpsDataCollector.getInstance();
    final SessionManagerProxy sessionManager = SessionManagerProxy.getInstance();
    /**
     * Shared status object. Its status decides whether start or stop may go ahead, and
     * openListener and closeListener carry the pending outcome handlers.
     */
    final VirtualGpsStatus gpsState = VirtualGpsStatus.InstanceHolder.instance;

    void sendReceiveDataMessage(byte[] content) {
        // Read once into a local, so a concurrent stopDataReceiveThread that nulls the field
        // cannot cause a null dereference between the check and the send.
        VirtualGpsManager.GpsDataReceiveHandler handler = this.dataHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            // Key "data" and what 1 are exactly what handleMessage case 1 reads back.
            bundle.putByteArray("data", content);
            message.setData(bundle);
            handler.sendMessage(message);
        } else {
            DmsdpLog.logError("PROXY_VirtualGpsManager", "sendReceiveDataMessage mGpsDataReceiveHandler is null");
        }

    }

    void stopDataReceiveThread() {
        DmsdpLog.logDebug("PROXY_VirtualGpsManager", "stopDataRevHandlerThread start");
        // The handler is nulled before the looper quits so that no new data is posted; quit drops
        // any messages still queued.
        this.dataHandler = null;
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }

    }

    public int startVirtualGps(final ServiceInfo serviceInfo, final CapabilityCallback callback) {
        synchronized(this.lockTag) {
            DmsdpLog.logInfo("PROXY_VirtualGpsManager", "startVirtualGps start, isVirtualGpsStarted: " + this.virtualGpsStarted);
            if (!this.virtualGpsStarted) {
                this.virtualGpsStarted = true;
                // A session already marked open rejects the new start and clears the in-flight
                // flag that was just set.
                if (this.gpsState.status == VirtualGpsStatus.SessionStatus.OPEN_STATUS) {
                    DmsdpLog.logError("PROXY_VirtualGpsManager", "startVirtualGps failed because gps has opened");
                    this.virtualGpsStarted = false;
                    callback.onFailure();
                    return -1;
                }

                String deviceId = serviceInfo.deviceId;
                String serviceId = serviceInfo.serviceId;
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(serviceId)) {
                    // Ids are stored before opening so that dataListener and the failure cleanup
                    // can match and close this session.
                    this.setDeviceAndService(deviceId, serviceId);
                    final GpsTimeoutDetector timeoutDetector = new GpsTimeoutDetector("StartGpsTimeoutDetection");
                    final VirtualGpsManager inner = this;
                    // Both outcomes stop the timeout first. Success moves on to the handler
                    // thread; failure closes the session and reports onFailure.
                    GpsSessionListener openListener = new GpsSessionListener() {
                        @Override
                        public void onSuccess() {
                            timeoutDetector.requestStop();
                            inner.startDataReceiveHandlerThread(callback);
                        }

                        @Override
                        public void onFailure() {
                            timeoutDetector.requestStop();
                            inner.openDataSessionFail(callback);
                        }
                    };
                    this.gpsState.openListener = openListener;
                    // After its timeout, the detector calls onFailure on this same listener, which
                    // leads to openDataSessionFail.
                    timeoutDetector.callback = openListener;
                    this.openVirtualGpsDataSession(deviceId, serviceId, callback, timeoutDetector);
                    // 0 only means the open was started. If openDataSession failed,
                    // callback.onFailure has already run, and 0 is still returned.
                    return 0;
                } else {
                    DmsdpLog.logError("PROXY_VirtualGpsManager", "startVirtualGps deviceId or serviceId is null");
                    this.virtualGpsStarted = false;
                    callback.onFailure();
                    return -1;
                }
            } else {
                // A second start while one is in flight reports failure and leaves the first one
                // untouched.
                DmsdpLog.logError("PROXY_VirtualGpsManager", "startVirtualGps virtual gps is opening");
                callback.onFailure();
                return -1;
            }
        }
    }

    public int stopVirtualGps(final ServiceInfo serviceInfo, final CapabilityCallback callback) {
        synchronized(this.lockTag) {
            DmsdpLog.logInfo("PROXY_VirtualGpsManager", "stopVirtualGps start, isVirtualGpsStopped: " + this.virtualGpsStopped);
            final VirtualGpsManager inner;
            if (!this.virtualGpsStopped) {
                this.virtualGpsStopped = true;
                // A session already marked closed has nothing to stop, so the flag set just above
                // is cleared again.
                if (this.gpsState.status == VirtualGpsStatus.SessionStatus.CLOSE_STATUS) {
                    DmsdpLog.logError("PROXY_VirtualGpsManager", "stopVirtualGps GPS is closed");
                    this.virtualGpsStopped = false;
                    callback.onFailure();
                    return -1;
                }

                String deviceId = serviceInfo.deviceId;
                String serviceId = serviceInfo.serviceId;
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(serviceId)) {
                    this.setDeviceAndService(deviceId, serviceId);
                    inner = this;
                    // Installed before the close call. Both handlers clear the ids, the listener
                    // and the data thread, and they reset virtualGpsStopped only after notifying
                    // the callback.
                    this.gpsState.closeListener = new GpsSessionListener() {
                        @Override
                        public void onSuccess() {
                            DmsdpLog.logInfo("PROXY_VirtualGpsManager", "close virtual gps session success");
                            inner.setDeviceAndService((String)null, (String)null);
                            inner.gpsState.closeListener = null;
                            inner.stopDataReceiveThread();
                            callback.onReady();
                            inner.virtualGpsStopped = false;
                        }

                        @Override
                        public void onFailure() {
                            DmsdpLog.logError("PROXY_VirtualGpsManager", "stopVirtualGps close virtual gps session error");
                            inner.setDeviceAndService((String)null, (String)null);
                            inner.gpsState.closeListener = null;
                            inner.stopDataReceiveThread();
                            callback.onFailure();
                            inner.virtualGpsStopped = false;
                        }
                    };
                    // A non-zero close result is cleaned up here directly, and the close listener
                    // just installed is discarded.
                    if (!this.closeVirtualGpsDataSession(deviceId, serviceId)) {
                        DmsdpLog.logError("PROXY_VirtualGpsManager", "close virtual gps session error");
                        this.virtualGpsStopped = false;
                        this.setDeviceAndService((String)null, (String)null);
                        this.gpsState.closeListener = null;
                        callback.onFailure();
                        return -1;
                    }

                    DmsdpLog.logDebug("PROXY_VirtualGpsManager", "clear after stop virtual gps");
                    // After a successful close, the status is marked closed and the location
                    // service is unbound right away; the ids, data thread and flag are left for
                    // closeListener.
                    this.gpsState.status = VirtualGpsStatus.SessionStatus.CLOSE_STATUS;
                    this.provider.unbindLbsService();
                    return 0;
                } else {
                    DmsdpLog.logError("PROXY_VirtualGpsManager", "stopVirtualGps deviceId or serviceId is null");
                    this.virtualGpsStopped = false;
                    callback.onFailure();
                    return -1;
                }
            } else {
                // A stop already in flight reports onFailure to this caller but returns 0.
                DmsdpLog.logError("PROXY_VirtualGpsManager", "stopVirtualGps virtual gps is closing");
                callback.onFailure();
                return 0;
            }
        }
    }

    /**
     * Failure end of the open flow, reached through openListener.onFailure, which is also the
     * timeout's path. It closes the data session only if the ids are still set, then clears state
     * so a new start is accepted.
     */
    void openDataSessionFail(CapabilityCallback callback) {
        synchronized(this.lockTag) {
            DmsdpLog.logError("PROXY_VirtualGpsManager", "open virtual gps session error");
            if (!TextUtils.isEmpty(this.deviceId) && !TextUtils.isEmpty(this.serviceId)) {
                DmsdpLog.logDebug("PROXY_VirtualGpsManager", "close gps data session while open gps data session fail");
                this.sessionManager.closeDataSession(this.deviceId, this.serviceId);
            }

            this.setDeviceAndService((String)null, (String)null);
            callback.onFailure();
            this.gpsState.openListener = null;
            this.virtualGpsStarted = false;
        }
    }

    /**
     * Creates the HandlerThread on first use and reuses it later, rebuilding only the handler if
     * that alone was cleared.
     */
    void startDataReceiveHandlerThread(final CapabilityCallback callback) {
        DmsdpLog.logDebug("PROXY_VirtualGpsManager", "startDataRevHandlerThread start");
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("PhoneVirtualGPSManager");
            this.handlerThread.start();
            this.dataHandler = this.new GpsDataReceiveHandler(this.handlerThread.getLooper());
        } else if (this.dataHandler == null) {
            this.dataHandler = this.new GpsDataReceiveHandler(this.handlerThread.getLooper());
        }

        if (this.dataHandler != null) {
            // Message 2 carries the caller's callback as obj so that the location-service binding
            // runs on the handler thread; the empty bundle carries nothing.
            Message message = this.dataHandler.obtainMessage(2, callback);
            Bundle bundle = new Bundle();
            message.setData(bundle);
            this.dataHandler.sendMessage(message);
        }

    }

    void setDeviceAndService(String deviceId, String serviceId) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
    }

    void openVirtualGpsDataSession(String deviceId, String serviceId, CapabilityCallback callback
                                                                         , GpsTimeoutDetector timeoutDetector) {
        final CapabilityCallback capabilityCallbackParam = callback;
        final GpsTimeoutDetector gpsTimeoutDetectorParam = timeoutDetector;
        synchronized(this.lockTag) {
            // Any non-zero result undoes the start state here, and the timeout thread is never
            // started. On 0 the detector starts counting from now.
            if (this.sessionManager.openDataSession(deviceId, serviceId) != 0) {
                DmsdpLog.logError("PROXY_VirtualGpsManager", "openVirtualGpsDataSession openDataSession error");
                this.virtualGpsStarted = false;
                this.setDeviceAndService((String)null, (String)null);
                this.gpsState.openListener = null;
                capabilityCallbackParam.onFailure();
            } else {
                DmsdpLog.logDebug("PROXY_VirtualGpsManager", "startGpsTimeoutDetection");
                gpsTimeoutDetectorParam.start();
            }

        }
    }

    boolean closeVirtualGpsDataSession(String deviceId, String serviceId) {
        // The data listener is detached, using the same key 2 that openDataSessionSuccess
        // registers under, before the session is closed.
        this.sessionManager.serviceDataListeners.remove(2);
        // Only a result of 0 counts as closed.
        return this.sessionManager.closeDataSession(deviceId, serviceId) == 0;
    }

    private VirtualGpsManager() {
    }

    static final class VirtualGpsHolder {
        /**
         * Built on first access of this holder, which the JVM initializes once and thread-safely.
         */
        static final VirtualGpsManager instance = new VirtualGpsManager();
    }

    /**
     * Runs on handlerThread's looper. What 1 is incoming GPS data; what 2 is the open success that
     * triggers location-service binding.
     */
    final class GpsDataReceiveHandler extends Handler {
        private GpsDataReceiveHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            final CapabilityCallback callback;
            switch(message.what) {
                case 1:
                    try {
                        Bundle bundle = message.getData();
                        if (bundle == null) {
                            DmsdpLog.logError("PROXY_VirtualGpsManager", "GpsDataReceiveHandler bundle is null");
                            return;
                        }

                        byte[] data = bundle.getByteArray("data");
                        GpsDataCollector dataCollector = VirtualGpsManager.this.collector;
                        String dataStr = GpsDataCollector.byteArrayToStr(data);
                        // byteArrayToStr gives null for a missing "data" entry or a decode
                        // failure, and such a message is dropped.
                        if (dataStr == null) {
                            DmsdpLog.logError("VirtualGpsDataCollect", " receiveData revDataStr is null");
                            return;
                        }
                        dataCollector.provider.writeGpsData(dataStr);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        DmsdpLog.logError("PROXY_VirtualGpsManager", "GpsDataReceiveHandler bundle getByteArray: " + e);
                    }
                    break;
                case 2:
                    Object payload = message.obj;
                    // instanceof also rejects a null payload.
                    if (!(payload instanceof CapabilityCallback)) {
                        DmsdpLog.logError("PROXY_VirtualGpsManager", "obj is not ServiceControlCallback type");
                        return;
                    }

                    callback = (CapabilityCallback)payload;
                    final VirtualGpsManager inner = VirtualGpsManager.this;
                    this.openDataSessionSuccess(callback, inner);
                    break;
                default:
                    DmsdpLog.logError("PROXY_VirtualGpsManager", "GpsDataReceiveHandler invalid message");
            }

        }

        private void openDataSessionSuccess(final CapabilityCallback callback, final VirtualGpsManager inner) {
            DmsdpLog.logInfo("PROXY_VirtualGpsManager", "open virtual gps session success");
            // The bind outcome finishes the open flow under lockTag. Both branches clear
            // openListener and end by resetting virtualGpsStarted so that another start can begin.
            GpsCallback openCallback = new GpsCallback() {
                @Override
                public void onSuccess() {
                    synchronized(inner.lockTag) {
                        inner.gpsState.openListener = null;
                        // Key 2 must match the one closeVirtualGpsDataSession removes. If
                        // registration fails, the open is rolled back: the location service is
                        // unbound, the session closed, the data thread stopped and the status set
                        // to closed, then onFailure runs.
                        if (!inner.sessionManager.registerServiceDataListener(2, inner.dataListener)) {
                            DmsdpLog.logError("PROXY_VirtualGpsManager", "openDataSessionSuccess registerServiceDataListener failed");
                            inner.provider.unbindLbsService();
                            if (!TextUtils.isEmpty(inner.deviceId) && !TextUtils.isEmpty(inner.serviceId)) {
                                DmsdpLog.logDebug("PROXY_VirtualGpsManager", "close gps data session while register service listener fail");
                                inner.sessionManager.closeDataSession(inner.deviceId, inner.serviceId);
                            }

                            inner.setDeviceAndService((String)null, (String)null);
                            inner.stopDataReceiveThread();
                            inner.gpsState.status = VirtualGpsStatus.SessionStatus.CLOSE_STATUS;
                            callback.onFailure();
                            inner.virtualGpsStarted = false;
                        } else {
                            // On success the ids stay set, so dataListener accepts data for this
                            // session until stop clears them.
                            callback.onReady();
                            inner.virtualGpsStarted = false;
                        }
                    }
                }

                public void onError() {
                    synchronized(inner.lockTag) {
                        inner.gpsState.openListener = null;
                        // The location-service connection failed. The rollback matches a failed
                        // registration, except that unbindLbsService is not called.
                        if (!TextUtils.isEmpty(inner.deviceId) && !TextUtils.isEmpty(inner.serviceId)) {
                            DmsdpLog.logDebug("PROXY_VirtualGpsManager", "close gps data session while connect hwLbs fail");
                            inner.sessionManager.closeDataSession(inner.deviceId, inner.serviceId);
                        }

                        inner.setDeviceAndService((String)null, (String)null);
                        inner.stopDataReceiveThread();
                        inner.gpsState.status = VirtualGpsStatus.SessionStatus.CLOSE_STATUS;
                        callback.onFailure();
                        inner.virtualGpsStarted = false;
                    }
                }
            };
            this.bindLbsService(openCallback);
        }

        private void bindLbsService(GpsCallback callback) {
            VirtualGpsProvider gpsProvider = VirtualGpsManager.this.provider;
            DmsdpLog.logDebug("VirtualGpsProvider", "bindLbsService start");
            // The callback is stored on the provider before connecting. The LbsServiceManager is
            // created once, with the provider's context and lbsCallback, and reused by later
            // binds.
            gpsProvider.syncCallback = callback;
            if (gpsProvider.hwLbsManager == null) {
                DmsdpLog.logDebug("VirtualGpsProvider", "bindLbsService mHwLbsManager is null");
                gpsProvider.hwLbsManager = new LbsServiceManager(gpsProvider.context, gpsProvider.lbsCallback);
            }
            gpsProvider.hwLbsManager.connectService();
            gpsProvider.waitForLbsConnection();
        }
    }
}
