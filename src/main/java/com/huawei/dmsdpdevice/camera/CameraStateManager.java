/*
 * Reports local camera state to a remote device: facing, rotation degree, camera location and fold
 * state each go out as UTF-8 text with a type code through sendCameraState and the session
 * manager. Input comes from several places: an orientation listener and a camera availability
 * callback set up by start, fold display-mode changes handled by StateHandler on its own thread,
 * and direct calls such as sendCameraFacing. start and stop share serviceListenerLocker and the
 * CameraFacingListener singleton, so stop undoes what start registered. Camera locations are read
 * from a system property once per camera id and then cached.
 */
package com.huawei.dmsdpdevice.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.huawei.common.role.DeviceRole;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera.NativeCameraCollector;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;
import com.huawei.dmsdpsdk.camera.CameraExtInfoKey;
import com.huawei.dmsdpsdk.camera.CameraLocation;
import com.json.core.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CameraStateManager {
    /**
     * Private and static; only sendCameraLocation adds entries and nothing in this class removes
     * them.
     */
    private static final Map<String, CameraLocation> CAMLOC_CACHES = new HashMap<>();
    private static final String CAMERA_PROPERTY_LOCKEY = "hw_mc.dmsdp.virtual_camera_location";
    /**
     * The four int constants are the type argument sendCameraState sends with each payload:
     * location 4, degree 2, facing 1, fold state 10.
     */
    private static final int CAMERA_STATE_CAMLOC = 4;
    /**
     * Used both when the property is empty and when its value names no known location.
     */
    private static final String CAMERA_STATE_CAMLOC_DEFAULT = "0";
    private static final int CAMERA_STATE_DEGREE = 2;
    private static final int CAMERA_STATE_FACTING = 1;
    private static final int FOLDABLE_EXPAND_STATE = 10;
    private static final String TAG = "CameraStateManager";
    private DeviceOrientationListener oriListener;
    /**
     * Guards oriListener and the shared CameraFacingListener fields so that start and stop do not
     * interleave.
     */
    private final Object serviceListenerLocker = new Object();

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, so the constructor
     * runs once.
     */
    static final class InstanceHolder {
        private static final CameraStateManager instance = new CameraStateManager();

        private InstanceHolder() {
        }
    }

    private CameraStateManager() {
        HandlerThread handlerThread = new HandlerThread(StateHandler.class.getSimpleName());
        // Started before getLooper is called, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        handlerThread.start();
        // Fold display-mode changes are posted to this handler, so the fold state is read and sent
        // on the handler thread rather than the caller's.
        DeviceFoldHelper.initFoldDisplayMode(new StateHandler(handlerThread.getLooper()));
    }

    public static final CameraStateManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Handles every message the same way and ignores what. It reads the current fold state and
     * sends "true" or "false" as type FOLDABLE_EXPAND_STATE. DeviceFoldHelper posts what 1 here on
     * each display-mode change.
     */
    class StateHandler extends Handler {
        StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraStateManager.this.sendCameraState(Boolean.toString(DeviceFoldHelper.isFolded()), CameraStateManager.FOLDABLE_EXPAND_STATE);
        }
    }

    /**
     * Sends a flag supplied by the caller, without asking DeviceFoldHelper.
     */
    public void sendLocalDeviceFlodStatus(boolean isFold) {
        sendCameraState(Boolean.toString(isFold), FOLDABLE_EXPAND_STATE);
    }

    /**
     * Sends the role's numeric value as decimal text under the facing type.
     */
    public void setFacing(DeviceRole facing) {
        DmsdpLog.logInfo(TAG, "set facting: " + facing.name());
        sendCameraState(String.valueOf(facing.value), CAMERA_STATE_FACTING);
    }

    public void setDegree(Degree degree) {
        DmsdpLog.logInfo(TAG, "set degree: " + degree.name());
        // The value is sent as decimal text, e.g. DEGREE_270 becomes "270".
        sendCameraState(String.valueOf(degree.degreeValue), CAMERA_STATE_DEGREE);
    }

    /**
     * Decides the facing of a native camera from its extended info. No info item sends nothing, a
     * missing location key or CAR_INSIDE sends FRONT, and any other location sends BACKEND.
     */
    private void setNativeCameraFacing(String cameraId) {
        DmsdpLog.logInfo(TAG, "setNativeCameraFacing, camera id: " + String.valueOf(cameraId));
        CameraInfoItem infoItem = NativeCameraCollector.getNativeCameraInfoItem(cameraId);
        DmsdpLog.logInfo(TAG, "camera info, id: " + cameraId + ", info: " + JsonUtil.toJson(infoItem));
        if (infoItem == null) {
            return;
        }
        Map<String, String> extendInfos = infoItem.getExtendInfos();
        if (!extendInfos.containsKey(CameraExtInfoKey.CAMERA_LOCATION.getKey())) {
            DmsdpLog.logInfo(TAG, "native camera has no extendInfos, camera facing is FRONT.");
            getInstance().setFacing(DeviceRole.FRONT);
        } else if (extendInfos.get(CameraExtInfoKey.CAMERA_LOCATION.getKey()).equals(CameraLocation.CAR_INSIDE.getLocation())) {
            DmsdpLog.logInfo(TAG, "set native camera facing FRONT.");
            getInstance().setFacing(DeviceRole.FRONT);
        } else {
            DmsdpLog.logInfo(TAG, "set native camera facing BACKEND.");
            getInstance().setFacing(DeviceRole.BACKEND);
        }
    }

    /**
     * Calls android.os.SystemProperties.get through reflection. Any of the caught reflection
     * failures is logged and leaves the result empty, and a result that is not a String is treated
     * the same way.
     */
    private static String getCameraLocation(String key) {
        String location = "";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            // Method.invoke ignores the receiver argument for a static method, so passing the
            // Class object works.
            if (method.invoke(cls, key) instanceof String) {
                location = (String) method.invoke(cls, key);
            }
        } catch (ClassNotFoundException e) {
            DmsdpLog.logError(TAG, "getCameraLocation failed: ClassNotFoundException");
        } catch (NoSuchMethodException e2) {
            DmsdpLog.logError(TAG, "getCameraLocation failed: NoSuchMethodException");
        } catch (IllegalAccessException e3) {
            DmsdpLog.logError(TAG, "getCameraLocation failed: IllegalAccessException");
        } catch (IllegalArgumentException e4) {
            DmsdpLog.logError(TAG, "getCameraLocation failed: IllegalArgumentException");
        } catch (InvocationTargetException e5) {
            DmsdpLog.logError(TAG, "getCameraLocation failed: InvocationTargetException");
        }
        return location;
    }

    /**
     * A cache hit resends the stored location. On a miss the property is read, an empty value
     * becomes "0", an unparsable value falls back to the default, and the result is cached before
     * sending as type CAMERA_STATE_CAMLOC.
     */
    public void sendCameraLocation(String cameraId) {
        Map<String, CameraLocation> map = CAMLOC_CACHES;
        if (map.containsKey(cameraId)) {
            DmsdpLog.logInfo(TAG, "send camera location from cache, camera id: " + UtilAgent.maskSensitive(cameraId) + ", camera location: " + map.get(cameraId));
            sendCameraState(map.get(cameraId).getLocation(), CAMERA_STATE_CAMLOC);
            return;
        }
        // Every camera id reads this same property, so each id caches the location in effect when
        // it was first requested, even if the property changes later.
        String locStr = getCameraLocation(CAMERA_PROPERTY_LOCKEY);
        if (locStr == null || locStr.isEmpty()) {
            locStr = CAMERA_STATE_CAMLOC_DEFAULT;
        }
        CameraLocation location = CameraLocation.valueFrom(locStr);
        if (location == null) {
            DmsdpLog.logError(TAG, "location invalid, location: " + UtilAgent.maskSensitive(locStr) + ", set the default location.");
            location = CameraLocation.valueFrom(CAMERA_STATE_CAMLOC_DEFAULT);
        }
        map.put(cameraId, location);
        DmsdpLog.logInfo(TAG, "send camera location, camera id: " + UtilAgent.maskSensitive(cameraId) + ", camera location: " + location);
        sendCameraState(map.get(cameraId).getLocation(), CAMERA_STATE_CAMLOC);
    }

    /**
     * Only non-Android sources are handled. UNAVAILABLE takes facing from native camera info,
     * AVAILABLE sends FREE, and any other status sends nothing.
     */
    public void sendCameraFacing(String cameraId, DMSDPServiceStatus status, CameraType sourceType) {
        if (sourceType.equals(CameraType.CAMERA_ANDROID)) {
            return;
        }
        switch (status) {
            case UNAVAILABLE:
                setNativeCameraFacing(cameraId);
                return;
            case AVAILABLE:
                getInstance().setFacing(DeviceRole.FREE);
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty text is dropped without logging. Otherwise the UTF-8 bytes go to the device id
     * from RemoteDeviceUtil with the given type, and the result code is only logged. Example:
     * setDegree(DEGREE_90) sends the bytes of "90" with type 2.
     */
    public void sendCameraState(String cameraState, int type) {
        if (cameraState == null || cameraState.isEmpty()) {
            return;
        }
        try {
            byte[] sendBytes = cameraState.getBytes("UTF-8");
            if (sendBytes.length == 0) {
                DmsdpLog.logError(TAG, "the data length is 0");
                return;
            }
            DmsdpLog.logInfo(TAG, "send device data ret: " + String.valueOf(SessionManagerAgent.getInstance().sendDeviceData(6, RemoteDeviceUtil.getRemoteDeviceId(), type, sendBytes)));
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "send device data failed");
        }
    }

    /**
     * Enables orientation tracking, then sets up the shared CameraFacingListener. cameraId is
     * reset to empty so no availability event matches until a camera has been seen busy, and the
     * availability callback runs on a dedicated thread.
     */
    public void start(Context context) {
        DmsdpLog.logInfo(TAG, "Start orientation listener");
        synchronized (this.serviceListenerLocker) {
            DeviceOrientationListener deviceOrientationListener = new DeviceOrientationListener(context);
            this.oriListener = deviceOrientationListener;
            deviceOrientationListener.enable();
            DmsdpLog.logInfo(TAG, "Start camera facing listener");
            final CameraFacingListener listener = CameraFacingListener.SingletonHolder.getInstance();
            listener.cameraId = "";
            listener.context = context;
            listener.callbackThread = new HandlerThread("cameraStatusCallBackThread");
            listener.callbackThread.start();
            // Camera2 CameraManager and its availability callbacks exist from API level 21, so
            // older releases get only the orientation listener.
            if (Build.VERSION.SDK_INT >= 21) {
                CameraManager cameraManager = null;
                Object cameraManagerService = listener.context.getSystemService("camera");
                if (cameraManagerService instanceof CameraManager) {
                    cameraManager = (CameraManager) cameraManagerService;
                }
                if (cameraManager != null) {
                    final CameraManager manager = cameraManager;
                    listener.availabilityCallback = new CameraManager.AvailabilityCallback() {
                        @Override
                        public final void onCameraAvailable(String cameraId) {
                            super.onCameraAvailable(cameraId);
                            DmsdpLog.logInfo("CameraFacingListener", "Camera free, id: " + String.valueOf(cameraId));
                            // Other cameras becoming free are ignored; only the id recorded by
                            // onCameraUnavailable sends FREE.
                            if (listener.cameraId.equals(cameraId)) {
                                CameraStateManager.getInstance().setFacing(DeviceRole.FREE);
                            }
                        }

                        @Override
                        public final void onCameraUnavailable(String cameraId) {
                            super.onCameraUnavailable(cameraId);
                            DmsdpLog.logInfo("CameraFacingListener", "onCameraUnavailable is called, cameraId: " + String.valueOf(cameraId));
                            try {
                                // Unavailability alone is not acted on; the event counts only
                                // while CameraHandler reports a camera opened.
                                if (!CameraHandler.isCameraOpened()) {
                                    DmsdpLog.logWarning("CameraFacingListener", "camera unavailable but not opened, id: ".concat(String.valueOf(cameraId)));
                                    return;
                                }
                                Integer lenFacting = -1;
                                try {
                                    lenFacting = CameraBaseUtil.get(manager.getCameraCharacteristics(cameraId), CameraCharacteristics.LENS_FACING);
                                } catch (CameraAccessException e) {
                                    DmsdpLog.logInfo("CameraFacingListener", "get camera facing failed, id: ".concat(String.valueOf(cameraId)));
                                    return;
                                }
                                // For each busy event, location is sent first, then degree, then
                                // facing.
                                CameraStateManager.getInstance().sendCameraLocation(cameraId);
                                CameraStateManager stateManager = CameraStateManager.getInstance();
                                // Map the display rotation to the device degree
                                Object windowService = listener.context.getSystemService("window");
                                Degree degree;
                                // Display rotation maps the opposite way round: ROTATION_90 (1)
                                // sends DEGREE_270 and ROTATION_270 (3) sends DEGREE_90, while 0
                                // and 2 map directly. A missing window manager or an unknown value
                                // falls back to DEGREE_0.
                                if (windowService instanceof WindowManager) {
                                    int rotation = ((WindowManager) windowService).getDefaultDisplay().getRotation();
                                    if (rotation == 0) {
                                        degree = Degree.DEGREE_0;
                                    } else if (rotation == 1) {
                                        degree = Degree.DEGREE_270;
                                    } else if (rotation == 2) {
                                        degree = Degree.DEGREE_180;
                                    } else if (rotation == 3) {
                                        degree = Degree.DEGREE_90;
                                    } else {
                                        DmsdpLog.logError("CameraFacingListener", "unKnown rotation");
                                        degree = Degree.DEGREE_0;
                                    }
                                } else {
                                    degree = Degree.DEGREE_0;
                                }
                                stateManager.setDegree(degree);
                                // Recorded before facing is sent, so a later onCameraAvailable for
                                // this id sends FREE.
                                listener.cameraId = cameraId;
                                // In Camera2, LENS_FACING is 0 for front and 1 for back; any other
                                // value, such as external, sends no facing.
                                if (lenFacting.intValue() == 0) {
                                    DmsdpLog.logInfo("CameraFacingListener", "Front camera busy, id: ".concat(String.valueOf(cameraId)));
                                    CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
                                }
                                if (lenFacting.intValue() == 1) {
                                    DmsdpLog.logInfo("CameraFacingListener", "Backend camera busy, id: ".concat(String.valueOf(cameraId)));
                                    CameraStateManager.getInstance().setFacing(DeviceRole.BACKEND);
                                }
                                AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
                                // In the controller sink scene, camera2Manager's camera (back 1,
                                // front 0) is compared with this lens facing. Example:
                                // camera2Manager on the back camera while a front camera (0) opens
                                // gives 1 != 0 and raises state event 228.
                                if (camera2Manager != null && CameraHandler.isCameraOpened() && CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER && (camera2Manager.isBackCamera() ? 1 : 0) != lenFacting.intValue()) {
                                    DmsdpLog.logDebug("CameraFacingListener", "sink front and backend camera open in the same time, disconnect!");
                                    CameraHandler.processCameraStateEvent(228);
                                }
                            } catch (NumberFormatException e2) {
                                DmsdpLog.logWarning("CameraFacingListener", "Camera Id not integer, id: ".concat(String.valueOf(cameraId)));
                            } catch (RuntimeException e3) {
                                DmsdpLog.logWarning("CameraFacingListener", "Failed to obtain the camera info, id: ".concat(String.valueOf(cameraId)));
                            }
                        }
                    };
                    // The callback runs on callbackThread's looper, not on the caller's thread.
                    manager.registerAvailabilityCallback(listener.availabilityCallback, new Handler(listener.callbackThread.getLooper()));
                }
            }
        }
    }

    /**
     * Before any start, context and callbackThread are null, so the unregister and thread steps
     * are skipped.
     */
    public void stop() {
        synchronized (this.serviceListenerLocker) {
            if (this.oriListener != null) {
                DmsdpLog.logInfo(TAG, "Stop orientation listener");
                this.oriListener.disable();
                this.oriListener = null;
            }
            CameraFacingListener listener = CameraFacingListener.SingletonHolder.getInstance();
            DmsdpLog.logInfo("CameraFacingListener", "unInitCameraFacingListener");
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    CameraManager cameraManager = null;
                    if (listener.context != null) {
                        Object cameraManagerService = listener.context.getSystemService("camera");
                        if (cameraManagerService instanceof CameraManager) {
                            cameraManager = (CameraManager) cameraManagerService;
                        }
                        if (cameraManager != null) {
                            cameraManager.unregisterAvailabilityCallback(listener.availabilityCallback);
                        }
                    }
                    if (listener.callbackThread != null) {
                        // quitSafely lets already queued messages run before the looper ends, and
                        // join waits for the thread to finish. An interrupt skips the null
                        // assignment, leaving callbackThread set.
                        listener.callbackThread.quitSafely();
                        listener.callbackThread.join();
                        listener.callbackThread = null;
                    }
                }
            } catch (InterruptedException e) {
                DmsdpLog.logError("CameraFacingListener", "stop cameraStatusCallBackThread interrupt exception!");
            }
        }
    }
}
