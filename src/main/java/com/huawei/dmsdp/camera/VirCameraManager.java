/*
 * Runs a process-wide controller for virtual cameras backed by the native library loaded at class
 * initialisation. It enables and disables register and switch virtual cameras through a session
 * pre-enable step and a JNI start or finish call, and reports each result to the most recently
 * supplied capability callback. It keeps per device, service and camera-type settings for auto
 * orientation, mirroring, frame strategy and default orientations, and pushes them to the session
 * as rotation updates. It also opens per-app camera streams whose frames are handed to the app
 * through shared memory. Shared maps are guarded by separate static locks or the instance monitor,
 * as noted on each field.
 */
package com.huawei.dmsdp.camera;

import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.system.ErrnoException;

import com.google.common.base.Strings;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.role.DeviceRole;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.dfx.HieventCameraError;
import com.huawei.common.util.dfx.Plog;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.events.ServiceRegistry;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.camera.util.CameraUtils;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdp.camera.util.MaxScreenFillStratgy;
import com.huawei.dmsdp.camera.util.RemoteDeviceState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;
import com.huawei.dmsdp.camera.util.VirCamSvrCfg;
import com.huawei.dmsdp.controller.DmsdpDeviceController;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.events.DeviceConfigChannel;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdp.session.jni.parameter.ServiceKey;
import com.huawei.dmsdp.session.jni.parameter.VirCameraDataResult;
import com.huawei.dmsdp.session.jni.parameter.VirtualCameraPara;
import com.huawei.dmsdp.util.EngineCapabilityModel;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.DMSDPConfig.DeviceOri;
import com.huawei.dmsdpsdk.DMSDPConfig.FrameProcessStratgy;
import com.huawei.dmsdpsdk.DMSDPConfig.VirCameraType;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.ICameraDataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance; the private constructor and
 * SingletonHolder keep callers from creating others.
 */
public class VirCameraManager {
    private static final String CAMERA = "Camera";

    private static final String TAG = "VirCameraManager";

    private static final int VIRTUAL_CAMERA_STREAM_DEFAULT_FPS = 30;

    private static final String PREVIEW = "preview";

    /**
     * Caps the total number of open app streams across all apps, devices and services;
     * openVirtualCameraStream returns -18 once appCameraCallbackMap holds this many keys.
     */
    private static final int MAX_THRESHOLD_FOR_MULSTRM_APP = 5;

    /**
     * getVideoFrameSize uses this for formats 0, 1 and 2.
     */
    private static final int BITS_PER_PIXEL_12 = 12;

    /**
     * getVideoFrameSize uses this for format 4.
     */
    private static final int BITS_PER_PIXEL_16 = 16;

    /**
     * getVideoFrameSize falls back to this for any format other than 0, 1, 2 and 4.
     */
    private static final int BITS_PER_PIXEL_24 = 24;

    private static final int BITS_PER_BYTE = 8;

    /**
     * Window in milliseconds: an enable that arrives less than this long after the last disable
     * reports status 234 for the remote device.
     */
    private static final long MAX_TIME_INTERVAL = 1000;

    /**
     * Set only by the static initializer. enableVirCamera and disableVirCamera return -1 while it
     * is false, because calling the native methods without the library throws
     * UnsatisfiedLinkError.
     */
    private static boolean isJniSoLoaded = false;

    /**
     * Guards devSvrOrienMap, appCameraCallbackMap, appSharedMemoryMap and appIdDoneIdx. Java
     * monitors are reentrant, so helpers that take it again from inside a locked block do not
     * deadlock.
     */
    private static final Object CAMERA_LOCK = new Object();

    /**
     * Guards mCallTime, which disable writes and enable reads and clears.
     */
    private static final Object CAMERA_SWITCH_LOCK = new Object();

    /**
     * Guards currentDevSvrIdList.
     */
    private static final Object CAMERA_DEVSVRID_LOCK = new Object();

    /**
     * Guards isSimpleCal.
     */
    private static final Object SIMPLE_CAL_LOCK = new Object();

    static {
        /* Load virtual camera JNI client library. */
        try {
            // The load is attempted once, when the class is initialised. A failure is only logged,
            // so the class still loads and its entry points report the failure through
            // isJniSoLoaded.
            System.loadLibrary("msdpcamera_jni");
            isJniSoLoaded = true;
        } catch (SecurityException ex) {
            DmsdpLog.logError(TAG, "Load libmsdpcamera_jni.so failed! " + ex);
        } catch (UnsatisfiedLinkError ex) {
            DmsdpLog.logError(TAG, "libmsdpcamera_jni.so is not exists! " + ex);
        }
    }

    private static final String VIRTUAL_CAMERA_ID = "virtualCameraId";

    private static final String DEVICE_ID = "deviceId";

    /**
     * Sentinel for mCallTime meaning that no disable timestamp is pending.
     */
    private static final long INIT_TIME = -1;

    private static final String SERVICE_ID = "serviceId";

    /**
     * Matches plain decimal integers such as "0", "12" or "-7", but not "07" or "+3".
     * parseVirCameraIdJson turns such entries into ids with empty device and service, which
     * refreshVirCameraIds then drops.
     */
    private static final Pattern PATTERN = Pattern.compile("0|([-]?[1-9][0-9]*)");

    /**
     * Per device, service and camera-type settings. The setters below create entries lazily,
     * disable and clearDeviceServiceCache remove them, and the getters return fixed defaults while
     * no entry exists.
     */
    private Map<DevSvrId, VirCamSvrCfg> devSvrOrienMap = new HashMap<>();

    /**
     * Snapshot of the native camera id list, rebuilt by refreshVirCameraIds and read under the
     * instance monitor.
     */
    private List<VirtualCameraId> virtualCameraIdList = new ArrayList<>(0);

    /**
     * bizType of the latest enableVirCamera call, or -1 after a successful switch disable. The
     * value 3 gates changeMaxScreenFill and isNeedTransparent.
     */
    private int tempSwitchBizType = -1;

    private DmsdpDeviceController mDMSDPController = DmsdpDeviceController.getInstance();

    /**
     * One shared callback that each enable or disable overwrites, so a result is reported to
     * whoever called last.
     */
    private CapabilityCallback callback;

    /**
     * Maps a virtual camera id to the device and service that a successful register enable
     * recorded for it. Disable removes the entries for its device and service, and
     * isRegisterCameraId reads it.
     */
    private Map<String, ServiceKey> cameraServiceMap = new HashMap<>();

    /**
     * Appended on every enable attempt before the pre-enable step, so entries from failed attempts
     * and duplicates can occur. Disable removes all entries for a device and service whatever
     * their camera type.
     */
    private List<DevSvrId> currentDevSvrIdList = new ArrayList<>(0);

    /**
     * Callback for each open stream, keyed by app, device and service. Its presence is what marks
     * a stream as open.
     */
    private Map<AppCameraServiceKey, ICameraDataCallback> appCameraCallbackMap = new HashMap<>();

    /**
     * Count of buffers delivered to each app so far; the value before the increment is passed as
     * "index".
     */
    private Map<String, Long> appIdDoneIdx = new HashMap<>();

    /**
     * One shared-memory region per appId, whatever device or service the stream belongs to.
     */
    private Map<String, SharedMemory> appSharedMemoryMap = new HashMap<>();

    /**
     * elapsedRealtime of the last disable, or INIT_TIME. It is consumed and cleared by the next
     * enable.
     */
    private long mCallTime = INIT_TIME;

    /**
     * Set to true by updateOSDCfgParams for device type 4; only setSimpleCal changes it back.
     */
    private boolean isSimpleCal = false;

    /**
     * Returns 0 on success; disableVirCamera passes the camera type's enable-type string as the
     * third argument.
     */
    public native int finishVirtualCamera(String deviceId, String serviceId, String preEnableType);

    /**
     * Each entry is either a bare id string or a JSON object with deviceId, serviceId and
     * virtualCameraId; parseVirCameraIdJson accepts both forms.
     */
    public native String[] getVirtualCameraIdList();

    public native String getVirtualCameraId(String deviceId, String serviceId);

    /**
     * Called with {deviceId, serviceId, enableType}, the merged camera properties, the
     * concatenated metadata from getMetaBufferInfos and its four section lengths. It returns 0 on
     * success.
     */
    public native int startVirtualCamera(String[] srvInfo, String[] camPara, byte[] physicalCamara, int[] handleSize);

    /**
     * Takes an enable-type string; the enable, disable and capability paths check it before any
     * other native call.
     */
    public native boolean isHalSvcRunning(String viCamType);

    private VirCameraManager() {
    }

    public static VirCameraManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Appends the current entries to the caller's list without clearing it, and returns the size
     * of the internal list rather than of the caller's list. For example, a caller list holding 2
     * items and an internal list of 3 ends with 5 items, and the method returns 3.
     */
    public int getCurrentDevSvrIdList(List<DevSvrId> devSvrIdLst) {
        synchronized (CAMERA_DEVSVRID_LOCK) {
            for (DevSvrId devSvrId : currentDevSvrIdList) {
                devSvrIdLst.add(devSvrId);
            }
            return currentDevSvrIdList.size();
        }
    }

    private void addCurrentDevSvrId2List(DevSvrId devSvrId) {
        synchronized (CAMERA_DEVSVRID_LOCK) {
            currentDevSvrIdList.add(devSvrId);
        }
    }

    /**
     * updateVirCamCfg 更新虚拟摄像头配置参数
     *
     * @param service
     *            目的设备的注册服务
     * @param configParams
     *            配置参数
     * @return ret值为0表示成功，其他表示失败
     */
    public int updateVirCamCfg(int operFlag, DMSDPDeviceService service, int virCamType,
            Map<String, Object> configParams) {
        // Checks run in order: null arguments give -1, a failed permission check gives -11, and a
        // missing VIRCAM_TYPE gives -1.
        if ((configParams == null) || (service == null)) {
            DmsdpLog.logError(TAG, "the update vir camera config param invalid");
            return -1;
        }

        if (!DmsdpUtils.checkNormalPermission()) {
            DmsdpLog.logError(TAG, "No permission update Camera Service Config.");
            return -11;
        }

        if (configParams.get("VIRCAM_TYPE") == null) {
            DmsdpLog.logError(TAG, "Not set virtual camera type, config invalid");
            return -1;
        }
        DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
        // Map the service to the real device id when the service property 5041 asks for it
        DMSDPDeviceService realService = service;
        // When the flag is set but no real id is known for the hashed one, the original service is
        // used unchanged.
        Object needMapRealId = service.getProperties(5041);
        if (needMapRealId instanceof Boolean && (Boolean) needMapRealId) {
            String realDeviceId = idConverter.hashToRealIds.get(service.getDeviceId());
            if (realDeviceId != null) {
                DmsdpLog.logInfo("IdConverter", "Map to realid");
                realService = DeviceIdConverter.cloneServiceWithId(realDeviceId, service);
            }
        }
        Object objType = configParams.get("VIRCAM_TYPE");
        DMSDPConfig.VirCameraType virCameraType = null;

        // A string type goes through the enum's valueOf; an unknown name returns -1.
        if (objType instanceof String) {
            // A String must match an enum constant name exactly; any other name ends the call with
            // -1.
            DmsdpLog.logError(TAG, "vircam_type is string");
            try {
                virCameraType = DMSDPConfig.VirCameraType.valueOf((String) objType);
            } catch (IllegalArgumentException ex) {
                DmsdpLog.logError(TAG, "vircam_type is invalid");
                return -1;
            }
        } else if (objType instanceof VirCameraType) {
            DmsdpLog.logError(TAG, "vircam_type is VirCameraType");

            // Reads the same key again; the outer instanceof check already guarantees the cast, so
            // virCameraType is never left null on this branch.
            Object tempObj = configParams.get("VIRCAM_TYPE");
            if (tempObj instanceof VirCameraType) {
                virCameraType = (VirCameraType) tempObj;
            }
        } else {
            // Any other value type, such as an Integer, is rejected with -1 without a log line.
            return -1;
        }

        // For operFlag 10 with a switch camera, extra entries may be written into the caller's map
        // before dealCfgParams reads it. The lookup uses the service as passed in, not the mapped
        // one.
        if ((operFlag == 10) && virCameraType == VirCameraType.SWITCH_CAMERA) {
            updateOSDCfgParams(service.getDeviceId(), configParams);
        }

        DmsdpLog.logInfo(TAG, "Update virtual camera config, device id: " + DmsdpUtils.maskSensitive(realService.getDeviceId())
                + ", service id: " + DmsdpUtils.maskSensitive(realService.getServiceId()) + ", type: " + virCameraType);

        // Settings are stored under the mapped ids, so later lookups must use the same mapped
        // DevSvrId.
        DevSvrId devSvrId = new DevSvrId(realService.getDeviceId(), realService.getServiceId(), virCameraType);

        return dealCfgParams(configParams, devSvrId, realService);
    }

    /**
     * isNeedAutoChangeOri 是否需要根据自动旋转
     *
     * @return 是否需要根据自动旋转
     */
    public synchronized boolean isNeedAutoChangeOri() {
        // Returns true at the first entry whose auto-orientation flag is set, and false for an
        // empty map. Both the instance monitor and CAMERA_LOCK are held while it runs.
        synchronized (CAMERA_LOCK) {
            boolean isNeedOri = false;
            for (Entry<DevSvrId, VirCamSvrCfg> entry : devSvrOrienMap.entrySet()) {
                DmsdpLog.logInfo(TAG, "isNeedAutoChangeOri deviceid: " + DmsdpUtils.maskSensitive(entry.getKey().getDeviceId()) + ", service id: "
                        + DmsdpUtils.maskSensitive(entry.getKey().getServiceId())
                        + ", type: " + entry.getKey().getVirCameraType().name()
                        + ", need ori: " + entry.getValue().isAutoChangeOri());
                isNeedOri |= entry.getValue().isAutoChangeOri();
                if (isNeedOri) {
                    DmsdpLog.logInfo(TAG, "Need auto ori");
                    return true;
                }
            }
            DmsdpLog.logInfo(TAG, "Do NOT Need auto ori");
            return isNeedOri;
        }
    }

    /**
     * Builds a new list of the keys whose auto-orientation flag is true. The list is taken under
     * the lock and does not follow later changes to the map.
     */
    public List<DevSvrId> getNeedAutoChangeSvr() {
        synchronized (CAMERA_LOCK) {
            return devSvrOrienMap.entrySet().stream()
                    .filter(entry -> Boolean.TRUE.equals(entry.getValue().isAutoChangeOri())).map(Entry::getKey)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Drops every camera type stored for the device. No rotation update is sent and the state
     * listener is left as it is.
     */
    public void clearDeviceServiceCache(String deviceId) {
        synchronized (CAMERA_LOCK) {
            // The explicit iterator lets entries be removed while iterating without a
            // ConcurrentModificationException.
            for (Iterator<Entry<DevSvrId, VirCamSvrCfg>> it = devSvrOrienMap.entrySet().iterator(); it.hasNext();) {
                Entry<DevSvrId, VirCamSvrCfg> entry = it.next();
                if (entry.getKey().getDeviceId().equals(deviceId)) {
                    DmsdpLog.logInfo(TAG,
                            "remove service cache, device id: " + DmsdpUtils.maskSensitive(entry.getKey().getDeviceId()) + ", service id: "
                                    + DmsdpUtils.maskSensitive(entry.getKey().getServiceId()));
                    it.remove();
                }
            }
        }
    }

    /**
     * getPhoneDefOri 获取手机默认方向
     *
     * @param devSvrId
     *            设备服务id
     * @return DeviceOri
     */
    public DeviceOri getPhoneDefOri(DevSvrId devSvrId) {
        // With no stored entry the phone is treated as AUTOROTATION, which makes
        // isTranslateStrategy use the local device degree.
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return DeviceOri.AUTOROTATION;
            } else {
                return devSvrOrienMap.get(devSvrId).getPhoneDefOri();
            }
        }
    }

    /**
     * getDeviceDefOri
     *
     * @param devSvrId
     *            设备服务id
     * @return DeviceOri
     */
    public DeviceOri getDeviceDefOri(DevSvrId devSvrId) {
        // With no stored entry the device is treated as PORTRAIT.
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return DeviceOri.PORTRAIT;
            } else {
                return devSvrOrienMap.get(devSvrId).getDeviceDefOri();
            }
        }
    }

    public void setSimpleCal(boolean isSimple) {
        synchronized (SIMPLE_CAL_LOCK) {
            isSimpleCal = isSimple;
        }
    }

    public boolean isSimpleCal() {
        synchronized (SIMPLE_CAL_LOCK) {
            return isSimpleCal;
        }
    }

    /**
     * With no stored entry FULL_CONTENT is reported, the same value clearChannelFrameProcess
     * stores.
     */
    public FrameProcessStratgy getDeviceFrmStratgy(DevSvrId devSvrId) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return FrameProcessStratgy.FULL_CONTENT;
            }
            return devSvrOrienMap.get(devSvrId).getFrmProcStratgy();
        }
    }

    /**
     * Device types 3 and 4 both get auto orientation "true" and a LANDSCAPE device orientation.
     * Type 4 also turns simple calculation on and selects the front-right fill strategy, while
     * type 3 selects plain full screen fill. Other types, or a device missing from
     * connectedDevices, leave the map untouched.
     */
    private void updateOSDCfgParams(String deviceId, Map<String, Object> configParams) {
        InnerDMSDPDevice remoteDevice = DeviceManager.getInstance().connectedDevices.get(deviceId);
        if (remoteDevice == null) {
            DmsdpLog.logError(TAG, "Get remote device fail");
        } else {
            int curDevType = remoteDevice.deviceType;
            if (curDevType == 4 || curDevType == 3) {
                configParams.put("VIRCAM_AUTO_ORIENTATION", "true");
                configParams.put("VIRCAM_DEVICE_SCREEN_ORI", DeviceOri.LANDSCAPE);
                if (curDevType == 4) {
                    setSimpleCal(true);
                    configParams.put("VIRCAM_PROCESS_STRATGY", FrameProcessStratgy.FULL_SCREEN_FILL_FRONT_RIGHT);
                } else if (curDevType == 3) {
                    configParams.put("VIRCAM_PROCESS_STRATGY", FrameProcessStratgy.FULL_SCREEN_FILL);
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: auto orientation, mirror, frame strategy, phone orientation,
     * device orientation. Because setMirror does nothing while auto orientation is on, enabling
     * both in one call drops the mirror request. Steps already applied stay applied when a later
     * step returns -1.
     */
    private int dealCfgParams(Map<String, Object> configParams, DevSvrId devSvrId, DMSDPDeviceService service) {
        if (configParams.get("VIRCAM_AUTO_ORIENTATION") != null) {
            // Boolean.valueOf on the string form gives true only for "true" in any letter case;
            // any other value turns auto orientation off.
            boolean isAutoChangeOri =
                    Boolean.valueOf(configParams.get("VIRCAM_AUTO_ORIENTATION").toString());
            DmsdpLog.logInfo(TAG, "update vircam orientation, deviceId: " + DmsdpUtils.maskSensitive(service.getDeviceId())
                    + ", serviceId: " + DmsdpUtils.maskSensitive(service.getServiceId()) + ", ori: " + isAutoChangeOri);
            setAutoChangeOrientation(devSvrId, isAutoChangeOri);
        }

        if (configParams.get("VIRCAM_DO_MIRROR") != null) {
            boolean doMirror = Boolean.valueOf(configParams.get("VIRCAM_DO_MIRROR").toString());
            DmsdpLog.logInfo(TAG, "update vircam domirror, deviceId: " + DmsdpUtils.maskSensitive(service.getDeviceId()) + ", serviceId: "
                    + DmsdpUtils.maskSensitive(service.getServiceId()) + ", doMirror: " + doMirror);
            setMirror(devSvrId, doMirror);
        }

        if (configParams.get("VIRCAM_PROCESS_STRATGY") != null) {
            if (dealFrameStrategyParams(configParams, devSvrId, service) != 0) {
                return -1;
            }
        }

        if (configParams.get("VIRCAM_PHONE_SCREEN_ORI") != null) {
            if (dealPhoneOriParams(configParams, devSvrId, service) != 0) {
                return -1;
            }
        }

        if (configParams.get("VIRCAM_DEVICE_SCREEN_ORI") != null) {
            if (dealDeviceOriParams(configParams, devSvrId, service) != 0) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Accepts a String or the enum itself. An unknown name makes valueOf throw
     * IllegalArgumentException, which is not caught here and leaves updateVirCamCfg.
     */
    private int dealFrameStrategyParams(Map<String, Object> configParams, DevSvrId devSvrId,
            DMSDPDeviceService service) {
        Object objType = configParams.get("VIRCAM_PROCESS_STRATGY");
        FrameProcessStratgy frameStragy;
        if (objType instanceof String) {
            DmsdpLog.logError(TAG, "FrameProcessStratgy is string");
            frameStragy = FrameProcessStratgy.valueOf((String) objType);
        } else if (objType instanceof FrameProcessStratgy) {
            frameStragy = (FrameProcessStratgy) objType;
        } else {
            DmsdpLog.logError(TAG, "FrameProcessStratgy is invilid");
            return -1;
        }
        DmsdpLog.logInfo(TAG, "update vircam frame process stratgy, deviceId: " + DmsdpUtils.maskSensitive(service.getDeviceId())
                + ", serviceId: " + DmsdpUtils.maskSensitive(service.getServiceId()) + ", stratgy: " + frameStragy.name());

        setFrameProcessStratgy(devSvrId, frameStragy);
        return 0;
    }

    /**
     * Stores the phone's default orientation and then asks the state listener to recompute degrees
     * with it. A String is resolved through valueOf, which throws on an unknown name.
     */
    private int dealPhoneOriParams(Map<String, Object> configParams, DevSvrId devSvrId,
            DMSDPDeviceService service) {
        Object objType = configParams.get("VIRCAM_PHONE_SCREEN_ORI");
        DeviceOri defPhoneOri;
        if (objType instanceof String) {
            DmsdpLog.logError(TAG, "phoneOrientation is string");
            defPhoneOri = DeviceOri.valueOf((String) objType);
        } else if (objType instanceof DeviceOri) {
            defPhoneOri = (DeviceOri) objType;
        } else {
            DmsdpLog.logError(TAG, "phoneOrientation is invilid");
            return -1;
        }
        DmsdpLog.logInfo(TAG,
                "update vircam phone default ori, deviceId: " + DmsdpUtils.maskSensitive(service.getDeviceId()) + ", serviceId: "
                        + DmsdpUtils.maskSensitive(service.getServiceId()) + ", phone default ori: "
                        + defPhoneOri.name());
        setPhoneDefOri(devSvrId, defPhoneOri);
        VirCameraStatListener.getInstance().doDegreeCompute();
        return 0;
    }

    /**
     * Stores the device's default orientation and then asks the state listener to recompute
     * degrees. It handles String and enum values the same way dealPhoneOriParams does.
     */
    private int dealDeviceOriParams(Map<String, Object> configParams, DevSvrId devSvrId,
            DMSDPDeviceService service) {
        Object objType = configParams.get("VIRCAM_DEVICE_SCREEN_ORI");
        DeviceOri devDefDiri;
        if (objType instanceof String) {
            DmsdpLog.logError(TAG, "deviceOrientation is string");
            devDefDiri = DeviceOri.valueOf((String) objType);
        } else if (objType instanceof DeviceOri) {
            devDefDiri = (DeviceOri) objType;
        } else {
            DmsdpLog.logError(TAG, "deviceOrientation is invilid");
            return -1;
        }
        DmsdpLog.logInfo(TAG,
                "update vircam device default ori, deviceId: " + DmsdpUtils.maskSensitive(service.getDeviceId()) + ", serviceId: "
                        + DmsdpUtils.maskSensitive(service.getServiceId()) + ", device default ori"
                        + devDefDiri.name());
        setDevDefOri(devSvrId, devDefDiri);
        VirCameraStatListener.getInstance().doDegreeCompute();
        return 0;
    }

    /**
     * The state listener is needed only while at least one stored entry has auto orientation on.
     */
    private boolean needStartStatListener() {
        return isNeedAutoChangeOri();
    }

    /**
     * Turning the flag on starts the state listener and recomputes degrees; right after the flag
     * is stored the check normally finds this entry. Turning it off sends rotation 0 with no
     * mirror under context flag 11, and stops the listener once no entry needs it.
     */
    private void setAutoChangeOrientation(DevSvrId devSvrId, boolean isAutoChangeOri) {
        if (isAutoChangeOri) {
            setNeedChangeOrientation(devSvrId, true);
            if (needStartStatListener()) {
                DmsdpLog.logInfo(TAG, "Need auto orientation, init listener");
                VirCameraStatListener.getInstance().startDeviceStatListener();
            }
            VirCameraStatListener.getInstance().doDegreeCompute();
        } else {
            setNeedChangeOrientation(devSvrId, false);
            CameraRotationPara para = new CameraRotationPara();
            para.setRotation(0);
            para.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            para.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
            para.setCxtFlg(11);
            SessionManagerProxy.getInstance().updateRotation(devSvrId.getDeviceId(), devSvrId.getServiceId(), para);
            DmsdpLog.logInfo(TAG,
                    "update orientation to " + para.getRotation() + ", need mirror: " + para.getMirrorType());
            if (!needStartStatListener()) {
                DmsdpLog.logInfo(TAG, "No one need auto ori, close stat listener");
                VirCameraStatListener.getInstance().stopDeviceStatListener();
            }
        }
    }

    /**
     * Does nothing while auto orientation is on for this key. Otherwise it stores the flag and
     * sends only the mirror type, under context flag 10.
     */
    private void setMirror(DevSvrId devSvrId, boolean isMirror) {
        if (getInstance().isNeedChangeOrientation(devSvrId)) {
            return;
        }
        setNeedMirror(devSvrId, isMirror);
        CameraRotationPara para = new CameraRotationPara();
        para.setMirrorType(isMirror ? VirCamMirrorType.NORMAL_MIRROR.getType() : VirCamMirrorType.NO_MIRROR.getType());
        para.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
        para.setCxtFlg(10);
        SessionManagerProxy.getInstance().updateRotation(devSvrId.getDeviceId(), devSvrId.getServiceId(), para);
        DmsdpLog.logInfo(TAG,
                "update orientation to " + para.getRotation() + ", need mirror: " + para.getMirrorType());
    }

    /**
     * Decides whether a new frame strategy is forwarded to the session. Phone default LANDSCAPE
     * gives 270, PORTRAIT gives 0, LANDSCAPE_90 gives 90, and anything else uses the local device
     * degree. Device default LANDSCAPE gives 270, PORTRAIT gives 0, and anything else uses the
     * remote degree. Missing ids give false.
     */
    private boolean isTranslateStrategy(DevSvrId devSvrId) {
        if (devSvrId == null) {
            DmsdpLog.logInfo(TAG, "the devSvrId is null");
            return false;
        }
        if (CameraUtils.isAnyStringEmpty(devSvrId.getDeviceId(), devSvrId.getServiceId())) {
            DmsdpLog.logInfo(TAG, "The deviceId or the serviceId is null");
            return false;
        }
        DmsdpLog.logInfo(TAG, "is transparent FrameProcessStratgy, the deviceId is: "
                + DmsdpUtils.maskSensitive(devSvrId.getDeviceId()) + ", the serviceId is: " + DmsdpUtils.maskSensitive(devSvrId.getServiceId()));
        DeviceOri phoneDef = getInstance().getPhoneDefOri(devSvrId);
        Degree phoneDefDegree = Degree.DEGREE_0;
        if (phoneDef == DeviceOri.LANDSCAPE) {
            phoneDefDegree = Degree.DEGREE_270;
        } else if (phoneDef == DeviceOri.PORTRAIT) {
            phoneDefDegree = Degree.DEGREE_0;
        } else if (phoneDef == DeviceOri.LANDSCAPE_90) {
            phoneDefDegree = Degree.DEGREE_90;
        } else {
            phoneDefDegree = VirCameraStatListener.getInstance().getLocalDevDegree();
        }

        RemoteDeviceState remoteDeviceState;
        // With no recorded state for the remote device, a freshly constructed RemoteDeviceState
        // supplies its facing and degree.
        if (null == VirCameraStatListener.getInstance().getRemoteDevStats().get(devSvrId.getDeviceId())) {
            remoteDeviceState = new RemoteDeviceState();
        } else {
            remoteDeviceState = VirCameraStatListener.getInstance().getRemoteDevStats().get(devSvrId.getDeviceId());
        }

        // 设备默认方向为自动时，需要把远端设备角度作为deviceConfigDegree
        DeviceOri devDef = getInstance().getDeviceDefOri(devSvrId);
        Degree deviceConfigDegree = Degree.DEGREE_270;
        if (devDef == DeviceOri.LANDSCAPE) {
            deviceConfigDegree = Degree.DEGREE_270;
        } else if (devDef == DeviceOri.PORTRAIT) {
            deviceConfigDegree = Degree.DEGREE_0;
        } else {
            deviceConfigDegree = remoteDeviceState.getRemoteDevDegree();
        }
        // For example, if the local camera was front-facing before enable, the remote camera is
        // front-facing, the device default is LANDSCAPE (270), the phone default is PORTRAIT (0)
        // and bizType is 3, then the strategy is not forwarded.
        if (isNeedTransparent(remoteDeviceState, deviceConfigDegree, phoneDefDegree)) {
            DmsdpLog.logInfo(TAG, "This mode do not need to transparent FrameProcessStratgy.");
            return false;
        }
        return true;
    }

    /**
     * All five conditions must hold. A true result makes isTranslateStrategy return false, so the
     * strategy is stored but not sent.
     */
    private boolean isNeedTransparent(RemoteDeviceState remoteDeviceState, Degree deviceConfigDegree,
            Degree phoneDegree) {
        return (VirCameraStatListener.getInstance().getLocCamFacBefEnable().equals(DeviceRole.FRONT))
                && (remoteDeviceState.getRemoteCamFacing().equals(DeviceRole.FRONT))
                && (deviceConfigDegree == Degree.DEGREE_270)
                && (phoneDegree == Degree.DEGREE_0)
                && (tempSwitchBizType == 3);
    }

    /**
     * The strategy is saved before the forwarding check, so getDeviceFrmStratgy and
     * resetFrameProcessStratgy see it even when nothing is sent.
     */
    private void setFrameProcessStratgy(DevSvrId devSvrId, FrameProcessStratgy stratgy) {
        saveFrameProcessStratgy(devSvrId, stratgy);
        if (!isTranslateStrategy(devSvrId)) {
            DmsdpLog.logInfo(TAG, "Don't transparent FrameProcessStratgy.");
            return;
        }
        CameraRotationPara para = new CameraRotationPara();
        para.setFrmProcessStrategy(stratgy.getKey());
        para.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
        para.setCxtFlg(12);
        SessionManagerProxy.getInstance().updateRotation(devSvrId.getDeviceId(), devSvrId.getServiceId(), para);
    }

    /**
     * clearChannelFrameProcess 清除服务配置，关闭监听
     *
     * @param devSvrId
     *            设备服务ID
     */
    public void clearChannelFrameProcess(DevSvrId devSvrId) {
        // Order matters. Turning auto orientation off first clears the flag, so the following
        // setMirror call is not skipped and sends no-mirror, and then the strategy returns to
        // FULL_CONTENT. These calls create a devSvrOrienMap entry if none exists; the disable path
        // removes it afterwards.
        setAutoChangeOrientation(devSvrId, false);
        setMirror(devSvrId, false);
        setFrameProcessStratgy(devSvrId, FrameProcessStratgy.FULL_CONTENT);

        if (!needStartStatListener()) {
            DmsdpLog.logInfo(TAG, "No one need auto ori, close stat listener");
            VirCameraStatListener.getInstance().stopDeviceStatListener();
        }
    }

    /**
     * Returns -1 before touching any state if the library is missing or the ids fail validation.
     * Every later result, including 0, is also reported through the capability callback.
     */
    public int enableVirCamera(ServiceInfo service, int enableType, int bizType,
            CapabilityCallback capaCallback) {
        if (!isJniSoLoaded) {
            DmsdpLog.logError(TAG, "Load libmsdpcamera_jni.so failed!");
            return -1;
        }

        if (!VirtualCameraUtil.validDeviceServiceId(service.deviceId, service.serviceId)) {
            return -1;
        }
        synchronized (CAMERA_SWITCH_LOCK) {
            // Consumes the timestamp of the previous disable. For example, a disable at 5000 ms
            // followed by an enable at 5600 ms is 600 ms apart and reports status 234; an enable
            // at 6200 ms does not. The timestamp is cleared either way.
            if (mCallTime != INIT_TIME) {
                long startTime = SystemClock.elapsedRealtime();
                InnerDMSDPDevice remoteDevice = ProfileManager.getInstance().devices.get(service.deviceId);
                if (startTime - mCallTime < MAX_TIME_INTERVAL) {
                    DeviceManager.getInstance().handleDeviceChangeStatus(remoteDevice, 234);
                }
                mCallTime = INIT_TIME;
            }
        }
        // JPEG orientation modification is switched on only for bizType 10 or 3, and off for every
        // other bizType.
        if (bizType == 10 || bizType == 3) {
            SessionManagerProxy.getInstance().setNeedModifyJpegOrientation(true);
        } else {
            SessionManagerProxy.getInstance().setNeedModifyJpegOrientation(false);
        }
        // Stored before the enable work starts, so dealVirCameraOperationRet reports to this
        // caller.
        this.callback = capaCallback;
        tempSwitchBizType = bizType;
        int ret;
        // enableType 1 selects the switch camera; every other value takes the register path.
        if (enableType == 1) {
            DmsdpLog.logInfo(TAG, "Switch camera Business id: " + bizType);
            ret = enableVirCamera4Switch(service);
        } else {
            ret = enableVirCamera4Virtual(service);
        }

        if (ret != 0) {
            DmsdpLog.logError(TAG, "Enable virtual camera failed, ret: " + ret);
        }
        enableVirCameraProcessWithRet(ret);
        return ret;
    }

    private void enableVirCameraProcessWithRet(int ret) {
        int operType = 1;
        dealVirCameraOperationRet(ret, operType);
    }

    /**
     * -2 fails without an error report. -3, -4 and -5 report codes 3, 4 and 5 before failing. 0
     * calls onReady, and any other value reports code 1 and fails. Enable passes operType 1 and
     * disable passes 2.
     */
    private void dealVirCameraOperationRet(int ret, int operType) {
        switch (ret) {
            case -2:
                callback.onFailure();
                break;
            case -3:
                HieventCameraError.reportError(Integer.MAX_VALUE, operType, 3);
                callback.onFailure();
                break;
            case -4:
                HieventCameraError.reportError(Integer.MAX_VALUE, operType, 4);
                callback.onFailure();
                break;
            case -5:
                HieventCameraError.reportError(Integer.MAX_VALUE, operType, 5);
                callback.onFailure();
                break;
            case 0:
                callback.onReady();
                break;
            default:
                HieventCameraError.reportError(Integer.MAX_VALUE, operType, 1);
                callback.onFailure();
                break;
        }
    }

    /**
     * Sequence: check the HAL, mark the local facing FREE, record the id, pre-enable, merge
     * properties, set the current enable type, build metadata, then start natively. After a
     * successful start, ids for this device and service are written into property 2026 and
     * republished.
     */
    private int enableVirCamera4Virtual(ServiceInfo service) {
        if (!isHalSvcRunning(VirCameraType.REGISTER_CAMERA.getEnableType())) {
            DmsdpLog.logError(TAG, "Virtual camera service is running abnormally!");
            return -1;
        }

        VirCameraStatListener.getInstance().setLocCamFacBefEnable(DeviceRole.FREE);
        DmsdpLog.logInfo(TAG, "Set local camera facing FREE for register vitual camera");

        final String deviceId = service.deviceId;
        final String serviceId = service.serviceId;
        DevSvrId devSvrId = new DevSvrId(deviceId, serviceId, VirCameraType.REGISTER_CAMERA);
        // Recorded before the pre-enable step, so the entry stays even if a later step fails.
        addCurrentDevSvrId2List(devSvrId);

        DmsdpLog.logInfo(TAG, "Start pre-enable virtual camera, deviceId:" + DmsdpUtils.maskSensitive(deviceId) + ", serviceId:"
                + DmsdpUtils.maskSensitive(serviceId) + ", preEnableType: 1");
        DMSDPConfig.VirCameraType virCameraType = VirCameraType.REGISTER_CAMERA;
        int ret = SessionManagerProxy.getInstance().prepareDeviceService(deviceId, serviceId,
                virCameraType.getPreEnableType());
        if (ret != 0) {
            DmsdpLog.logError(TAG, "Pre-enable virtual camera failed: " + ret);
            return ret;
        }

        String[] camPara = VirtualCameraUtil.checkAndMergeCamProp(service);
        // This return comes after a successful pre-enable; nothing in this method undoes it.
        if (camPara.length == 0) {
            DmsdpLog.logError(TAG, "Enable virtual camera failed, camera properties are invalid!");
            return -1;
        }
        Plog.debug(10025, "enableVirCamera4Virtual");

        String enableType = VirCameraType.REGISTER_CAMERA.getEnableType();
        VirCameraStatListener.getInstance().setCurrentEnableType(enableType);

        String[] srvInfo = {deviceId, serviceId, enableType};
        // getMetaBufferInfos fills the four section lengths; they stay zero when there is no
        // metadata.
        int[] handleSize = new int[4];
        byte[] physicalCamara = getMetaBufferInfos(handleSize, service);
        ret = startVirtualCamera(srvInfo, camPara, physicalCamara, handleSize);
        if (ret != 0) {
            DmsdpLog.logError(TAG, "Enable virtual camera failed:" + ret);
        } else {
            // Uses the same monitor as the synchronized refreshVirCameraIds and
            // getVirtualCameraList, so the list cannot change during the loop.
            synchronized (this) {
                refreshVirCameraIds();
                for (VirtualCameraId virtualCamerId : virtualCameraIdList) {
                    if (deviceId.equals(virtualCamerId.deviceId) && serviceId.equals(virtualCamerId.serviceId)) {
                        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "get virCamera deviceId:%s,serviceId%s,virCameraId%s",
                                CommonUtil.maskSensitive(deviceId), CommonUtil.maskSensitive(serviceId), virtualCamerId.getVirCameraId()));
                        service.putProperty(2026, virtualCamerId.getVirCameraId());
                        ProfileManager.getInstance().putDeviceService(service);
                    }
                    // This check sits outside the device and service match, so every listed id not
                    // yet in the map is recorded against this enable's device and service with
                    // type 1.
                    if (!cameraServiceMap.containsKey(virtualCamerId.virCameraId)) {
                        cameraServiceMap.put(virtualCamerId.virCameraId, new ServiceKey(deviceId, serviceId, 1));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Concatenates four metadata sections in the order characteristics, capture request,
     * translation and the fourth buffer, and writes each length into metaBufferDesc. For example,
     * lengths 100, 20, 30 and 0 give a 150-byte array with the third section starting at offset
     * 120. A non-empty result needs at least four sub-arrays.
     */
    private byte[] getMetaBufferInfos(int[] metaBufferDesc, ServiceInfo service) {
        byte[][] metaBuffer = VirtualCameraUtil.getMetaBuffers(service);
        if (metaBuffer.length == 0) {
            DmsdpLog.logDebug(TAG, "Virtual camera metaBuffer is empty, no need parse metadata, ignore.");
            return new byte[0];
        }
        byte[] charaMetaBuffer = metaBuffer[0];
        byte[] capReqMetaBuffer = metaBuffer[1];
        byte[] transMetaBuffer = metaBuffer[2];
        byte[] localHuaweiMetaBuffer = metaBuffer[3];
        int charaMetaLen = charaMetaBuffer.length;
        int capReqMetaLen = capReqMetaBuffer.length;
        int transMetaLen = transMetaBuffer.length;
        int localHuaweiMetaLen = localHuaweiMetaBuffer.length;
        DmsdpLog.logDebug(TAG, "getMetaBufferInfo: charaMetaLen=" + charaMetaLen + " capRecMetaLen=" + capReqMetaLen
                + " transMetaLen=" + transMetaLen + " localHuaweiMetaLen=" + localHuaweiMetaLen);
        // Holds the first two sections joined together, which are then copied to the front of the
        // final array.
        byte[] capRecMetaBuffer = new byte[charaMetaLen + capReqMetaLen];
        byte[] physicalMetaBuffer = new byte[charaMetaLen + capReqMetaLen + transMetaLen + localHuaweiMetaLen];
        DmsdpUtils.safeArrayCopy(charaMetaBuffer, 0, capRecMetaBuffer, 0, charaMetaLen);
        DmsdpUtils.safeArrayCopy(capReqMetaBuffer, 0, capRecMetaBuffer, charaMetaLen, capReqMetaLen);
        DmsdpUtils.safeArrayCopy(capRecMetaBuffer, 0, physicalMetaBuffer, 0, capRecMetaBuffer.length);
        DmsdpUtils.safeArrayCopy(transMetaBuffer, 0, physicalMetaBuffer, capRecMetaBuffer.length, transMetaLen);
        DmsdpUtils.safeArrayCopy(localHuaweiMetaBuffer, 0, physicalMetaBuffer, capRecMetaBuffer.length + transMetaLen,
                localHuaweiMetaLen);
        metaBufferDesc[0] = charaMetaLen;
        metaBufferDesc[1] = capReqMetaLen;
        metaBufferDesc[2] = transMetaLen;
        metaBufferDesc[3] = localHuaweiMetaLen;
        return physicalMetaBuffer;
    }

    /**
     * Records the local camera facing before enabling; isNeedTransparent compares against it
     * later. Unlike the register path, this path has no empty-property check.
     */
    private int enableVirCamera4Switch(ServiceInfo service) {
        if (!isHalSvcRunning(VirCameraType.SWITCH_CAMERA.getEnableType())) {
            DmsdpLog.logError(TAG, "JNI client abnormal!");
            return -1;
        }

        VirCameraStatListener.getInstance().setLocCamFacBefEnable(VirCameraStatListener.getInstance().getLocalCamFacing());
        DmsdpLog.logInfo(TAG, "Record camera facing before enable switch camera, local cam facing: "
                + VirCameraStatListener.getInstance().getLocCamFacBefEnable().name());

        final String deviceId = service.deviceId;
        final String serviceId = service.serviceId;
        DevSvrId devSvrId = new DevSvrId(deviceId, serviceId, VirCameraType.SWITCH_CAMERA);
        addCurrentDevSvrId2List(devSvrId);

        DmsdpLog.logInfo(TAG, "Start pre-enable virtual camera, deviceId:" + DmsdpUtils.maskSensitive(deviceId) + ", serviceId:"
                + DmsdpUtils.maskSensitive(serviceId) + ", preEnableType: " + DMSDPConfig.VirCameraType.SWITCH_CAMERA.name());
        DMSDPConfig.VirCameraType virCameraType = VirCameraType.SWITCH_CAMERA;
        int ret = SessionManagerProxy.getInstance().prepareDeviceService(deviceId, serviceId,
                virCameraType.getPreEnableType());
        if (ret != 0) {
            DmsdpLog.logError(TAG, "Pre-enable virtual camera failed: " + ret);
            return ret;
        }

        Plog.debug(10025, "enableVirCamera4Switch");

        String enableType = VirCameraType.SWITCH_CAMERA.getEnableType();
        VirCameraStatListener.getInstance().setCurrentEnableType(enableType);

        String[] srvInfo = {deviceId, serviceId, enableType};
        String[] camPara = VirtualCameraUtil.checkAndMergeCamProp(service);
        int[] handleSize = new int[4];
        byte[] physicalCamara = getMetaBufferInfos(handleSize, service);
        ret = startVirtualCamera(srvInfo, camPara, physicalCamara, handleSize);
        if (ret != 0) {
            DmsdpLog.logError(TAG, "Enable virtual camera failed:" + ret);
        }
        return ret;
    }

    /**
     * disableType 1 selects the switch camera and any other value the register camera. The disable
     * timestamp and the removal of registry entries happen before the native finish, so they take
     * effect even when finishing fails.
     */
    public int disableVirCamera(ServiceInfo service, int disableType, CapabilityCallback capaCallback) {
        if (!isJniSoLoaded) {
            DmsdpLog.logError(TAG, "Load libmsdpcamera_jni.so failed!");
            return -1;
        }

        DMSDPConfig.VirCameraType virtualCameraType = VirCameraType.REGISTER_CAMERA;
        if (disableType == 1) {
            virtualCameraType = VirCameraType.SWITCH_CAMERA;
        }
        if (!isHalSvcRunning(virtualCameraType.getEnableType())) {
            DmsdpLog.logError(TAG, "Virtual camera HAL service is running abnormally!");
            return -1;
        }
        // The callback is replaced before id validation, so even an early -1 leaves this caller as
        // the one that receives later results.
        this.callback = capaCallback;
        final String srvDevice = service.deviceId;
        final String srvSrvice = service.serviceId;

        if (!VirtualCameraUtil.validDeviceServiceId(srvDevice, srvSrvice)) {
            return -1;
        }
        synchronized (CAMERA_SWITCH_LOCK) {
            mCallTime = SystemClock.elapsedRealtime();
        }
        // Removes every virtual camera id recorded for this device and service, with an explicit
        // iterator so entries can be removed mid-loop.
        for (Iterator<Map.Entry<String, ServiceKey>> it = cameraServiceMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ServiceKey> entry = it.next();
            if (entry.getValue().getDeviceId().equals(srvDevice)
                    && (entry.getValue()).getServiceId().equals(srvSrvice)) {
                it.remove();
            }
        }

        synchronized (CAMERA_DEVSVRID_LOCK) {
            currentDevSvrIdList
                    .removeIf(devSvrId -> devSvrId.getDeviceId().equals(srvDevice) && devSvrId.getServiceId().equals(srvSrvice));
        }
        DmsdpLog.logInfo(TAG,
                "Start disable virtual camera, deviceId:" + DmsdpUtils.maskSensitive(srvDevice) + ", serviceId:" + DmsdpUtils.maskSensitive(srvSrvice) + ", stopType:"
                        + virtualCameraType);

        // Receives the enable-type string of the selected camera type.
        int ret = finishVirtualCamera(srvDevice, srvSrvice, virtualCameraType.getEnableType());
        if (ret != 0) {
            DmsdpLog.logError(TAG, "Disable virtual camera failed, ret: " + ret);
        }
        disableVirCameraProcessWithRet(virtualCameraType, srvDevice, srvSrvice, ret);
        return ret;
    }

    /**
     * On failure the result goes through dealVirCameraOperationRet with operType 2. On success
     * onReady is called first. Then the register ids are refreshed, or for a switch camera the
     * bizType is reset, the rotation and strategy settings are reset, app streams are closed, and
     * the session pre-disable runs last.
     */
    private void disableVirCameraProcessWithRet(DMSDPConfig.VirCameraType virtualCameraType, String srvDevice,
            String srvSrvice, int ret) {
        int operType = 2;
        if (ret != 0) {
            dealVirCameraOperationRet(ret, operType);
        } else {
            callback.onReady();
            // Compares enable-type strings rather than enum identity to pick the register branch.
            if(virtualCameraType.getEnableType().equals(VirCameraType.REGISTER_CAMERA.getEnableType())) {
                refreshVirCameraIds();
            } else {
                tempSwitchBizType = -1;
            }
            DevSvrId devSvrId = new DevSvrId(srvDevice, srvSrvice, virtualCameraType);
            clearChannelFrameProcess(devSvrId);
            dealCloseVirtualCameraStream(devSvrId, srvDevice, srvSrvice);
            SessionManagerProxy.getInstance().preDisableDeviceService(srvDevice, srvSrvice,
                    virtualCameraType.getPreEnableType());
            return;
        }
    }

    /**
     * Drops the stored settings and closes every app stream bound to this device and service. The
     * key set is copied because closeVirtualCameraStream removes entries from the map during the
     * loop.
     */
    private void dealCloseVirtualCameraStream(DevSvrId devSvrId, String srvDevice, String srvSrvice) {
        synchronized (CAMERA_LOCK) {
            devSvrOrienMap.remove(devSvrId);
            Set<AppCameraServiceKey> appCameraServiceIdSet = new HashSet<>(appCameraCallbackMap.keySet());
            for (AppCameraServiceKey appCameraServiceId : appCameraServiceIdSet) {
                if (appCameraServiceId.getDeviceId().equals(srvDevice)
                        && appCameraServiceId.getServiceId().equals(srvSrvice)) {
                    DmsdpLog.logInfo(TAG,
                            "Virtual camera was disable then close the camera stream, appId:"
                                    + DmsdpUtils.maskSensitive(appCameraServiceId.getAppId()) + ", deviceId:"
                                    + DmsdpUtils.maskSensitive(srvDevice) + ", serviceId:"
                                    + DmsdpUtils.maskSensitive(srvSrvice));
                    closeVirtualCameraStream(appCameraServiceId.getAppId(), srvDevice, srvSrvice);
                }
            }
        }
    }

    /**
     * This and the following setters create a default VirCamSvrCfg when no entry exists, then
     * change a single field under CAMERA_LOCK.
     */
    private void setPhoneDefOri(DevSvrId devSvrId, DeviceOri phoneDefOri) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                VirCamSvrCfg virCamSvrCfg = new VirCamSvrCfg();
                devSvrOrienMap.put(devSvrId, virCamSvrCfg);
            }
            devSvrOrienMap.get(devSvrId).setPhoneDefOri(phoneDefOri);
        }
    }

    private void setDevDefOri(DevSvrId devSvrId, DeviceOri devDefOri) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                VirCamSvrCfg virCamSvrCfg = new VirCamSvrCfg();
                devSvrOrienMap.put(devSvrId, virCamSvrCfg);
            }
            devSvrOrienMap.get(devSvrId).setDeviceDefOri(devDefOri);
        }
    }

    private void setNeedChangeOrientation(DevSvrId devSvrId, boolean isNeedOri) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                VirCamSvrCfg virCamSvrCfg = new VirCamSvrCfg();
                devSvrOrienMap.put(devSvrId, virCamSvrCfg);
            }
            devSvrOrienMap.get(devSvrId).setAutoChangeOri(isNeedOri);
        }
    }

    private void setNeedMirror(DevSvrId devSvrId, boolean isNeedMirror) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                VirCamSvrCfg virCamSvrCfg = new VirCamSvrCfg();
                devSvrOrienMap.put(devSvrId, virCamSvrCfg);
            }
            devSvrOrienMap.get(devSvrId).setMirror(isNeedMirror);
        }
    }

    private void saveFrameProcessStratgy(DevSvrId devSvrId, FrameProcessStratgy frmProcStratgy) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                VirCamSvrCfg virCamSvrCfg = new VirCamSvrCfg();
                devSvrOrienMap.put(devSvrId, virCamSvrCfg);
            }
            devSvrOrienMap.get(devSvrId).setFrmProcStratgy(frmProcStratgy);
        }
    }

    /**
     * Reports false while no entry exists, which lets setMirror proceed.
     */
    private boolean isNeedChangeOrientation(DevSvrId devSvrId) {
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return false;
            }
            return devSvrOrienMap.get(devSvrId).isAutoChangeOri();
        }
    }

    /**
     * resetFrameProcessStratgy 重置帧处理策略
     *
     * @param devSvrId
     *            支持的设备服务ID
     */
    public void resetFrameProcessStratgy(DevSvrId devSvrId) {
        // Resends the stored strategy under context flag 12 without the isTranslateStrategy check.
        // It does nothing when no entry exists.
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return;
            }
            CameraRotationPara para = new CameraRotationPara();
            para.setFrmProcessStrategy(devSvrOrienMap.get(devSvrId).getFrmProcStratgy().getKey());
            para.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
            para.setCxtFlg(12);
            SessionManagerProxy.getInstance().updateRotation(devSvrId.getDeviceId(), devSvrId.getServiceId(), para);
        }
    }

    /**
     * Acts only when the last bizType was 3 and the stored strategy is MAX_SCREEN_FILL. It sends
     * the given fill strategy's key but does not store it, so getDeviceFrmStratgy still returns
     * MAX_SCREEN_FILL.
     */
    public void changeMaxScreenFill(DevSvrId devSvrId, MaxScreenFillStratgy stratgy) {
        if (tempSwitchBizType != 3) {
            DmsdpLog.logInfo(TAG,
                    "Not PAD business, no need change max screen fill stratgy, businessId: " + tempSwitchBizType);
            return;
        }
        synchronized (CAMERA_LOCK) {
            if (!devSvrOrienMap.containsKey(devSvrId)) {
                return;
            }
            if (!FrameProcessStratgy.MAX_SCREEN_FILL.equals(devSvrOrienMap.get(devSvrId).getFrmProcStratgy())) {
                return;
            }
            DmsdpLog.logInfo(TAG, "Update max screen fill stratgy to: " + stratgy.name());
            CameraRotationPara para = new CameraRotationPara();
            para.setFrmProcessStrategy(stratgy.getKey());
            para.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
            para.setCxtFlg(12);
            SessionManagerProxy.getInstance().updateRotation(devSvrId.getDeviceId(), devSvrId.getServiceId(), para);
        }
    }

    /**
     * Get virtual camera Id list.
     *
     * @param enableType
     *            Enable type for virtual camera
     * @param cameraIdList
     *            Camera idLlist support by server
     * @return 0 is success, other is failed
     */
    public int getVirtualCameraList(int enableType, List<String> cameraIdList) {
        // Every exit reports its result code (-2, -11 or 0) together with the caller's wall-clock
        // and elapsed start times. Ids are appended without clearing the caller's list.
        int uid = Binder.getCallingUid();
        long startTimeStamp = System.currentTimeMillis();
        long startTimerStamp = SystemClock.elapsedRealtime();
        CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(uid);
        if (cameraIdList == null) {
            DmsdpLog.logError(TAG, "Input parameter cameraIdList is null.");
            ServiceNotifier.getInstance().reportForData(callerInfo, "getData", startTimeStamp, startTimerStamp,
                    -2);
            return -2;
        }
        if (!DmsdpUtils.checkNormalPermission()) {
            DmsdpLog.logError(TAG, "No permission get virtual cameraId list.");
            ServiceNotifier.getInstance().reportForData(callerInfo, "getData", startTimeStamp, startTimerStamp,
                    -11);
            return -11;
        }
        synchronized (this) {
            DmsdpLog.logInfo(TAG, "virtual camera list size is: " + virtualCameraIdList.size());
            for (VirtualCameraId virtualCameraId : virtualCameraIdList) {
                cameraIdList.add(virtualCameraId.getVirCameraId());
            }
        }
        ServiceNotifier.getInstance().reportForData(callerInfo, "getData", startTimeStamp, startTimerStamp, 0);
        return 0;
    }

    /**
     * Whether cameraId is a virtual camera that a register camera start created and no disable
     * has removed yet.
     */
    public boolean isRegisterCameraId(String cameraId) {
        return cameraServiceMap.containsKey(cameraId);
    }

    /**
     * Refresh virtual camera id list.
     */
    private synchronized void refreshVirCameraIds() {
        // The list is emptied before the native query, so it stays empty if that query returns
        // nothing usable.
        virtualCameraIdList.clear();
        String[] jsonIds = getVirtualCameraIdList();
        for (int i = 0; i < jsonIds.length; i++) {
            VirtualCameraId vcid = parseVirCameraIdJson(jsonIds[i]);
            // Entries parsed without a device or service id are discarded, so bare numeric ids and
            // malformed JSON never reach the list.
            if (!vcid.deviceId.isEmpty() && !vcid.serviceId.isEmpty()) {
                virtualCameraIdList.add(vcid);
            }
        }
    }

    /**
     * Parse virtual camera id json.
     *
     * @param connInfo
     *            connection info
     * @return VirtualCameraId
     */
    private VirtualCameraId parseVirCameraIdJson(String connInfo) {
        // Every fallback returns empty device and service ids with the raw string as the id. For
        // example, "3" is returned as a bare id and later dropped, while
        // {"deviceId":"a","serviceId":"b","virtualCameraId":"3"} is kept.
        if (PATTERN.matcher(connInfo).matches()) {
            return new VirtualCameraId("", "", connInfo);
        }
        try {
            JSONObject jsonObject = new JSONObject(connInfo);
            if (!jsonObject.has(DEVICE_ID) || !jsonObject.has(SERVICE_ID) || !jsonObject.has(VIRTUAL_CAMERA_ID)) {
                return new VirtualCameraId("", "", connInfo);
            }

            String device = jsonObject.getString(DEVICE_ID);
            String service = jsonObject.getString(SERVICE_ID);
            String virCameraId = jsonObject.getString(VIRTUAL_CAMERA_ID);
            // Keys that are present but hold empty strings are treated the same as missing keys.
            if (device.isEmpty() || service.isEmpty() || virCameraId.isEmpty()) {
                DmsdpLog.logWarning(TAG, "Incomplete information for virtual camera id");
                return new VirtualCameraId("", "", connInfo);
            }
            return new VirtualCameraId(device, service, virCameraId);
        } catch (JSONException ex) {
            DmsdpLog.logError(TAG, "Parse conn json failed");
            return new VirtualCameraId("", "", connInfo);
        }
    }

    /**
     * Empty ids or an empty config return -2. Under the lock the order is: the stream limit (-18),
     * then an already-open stream (-1), parameter parsing (-2) and shared-memory creation (-1). At
     * the limit, even a duplicate request gets -18.
     */
    public int openVirtualCameraStream(String appId, String deviceId, String serviceId, Map<String, Object> config,
            ICameraDataCallback callback) {
        if (DmsdpUtils.anyEmpty(appId, deviceId, serviceId)) {
            DmsdpLog.logError(TAG, "openVirtualCameraStream invalid appId: " + DmsdpUtils.maskSensitive(appId) + ", deviceId: "
                    + CommonUtil.maskSensitive(deviceId) + ", service Id: " + DmsdpUtils.maskSensitive(serviceId));
            return -2;
        }
        if (config == null || config.isEmpty()) {
            DmsdpLog.logError(TAG, "openVirtualCameraStream empty camera parameters.");
            return -2;
        }
        synchronized (CAMERA_LOCK) {
            AppCameraServiceKey key = new AppCameraServiceKey(appId, deviceId, serviceId);
            if (MAX_THRESHOLD_FOR_MULSTRM_APP <= appCameraCallbackMap.size()) {
                DmsdpLog.logError(TAG, "reached the max mul stream threshold");
                return -18;
            }

            if (appCameraCallbackMap.containsKey(key)) {
                DmsdpLog.logDebug(TAG,
                        "camera stream for app: " + appId + " already opened, please close it first");
                return -1;
            }

            VirtualCameraPara para = new VirtualCameraPara();
            para.setAppId(appId);
            try {
                // Width and height must be Integer values; a Long or a String makes the cast throw
                // ClassCastException, which is turned into -2 here.
                mapCameraParameters(config, para);
            } catch (ClassCastException | IllegalArgumentException ex) {
                DmsdpLog.logError(TAG, "parse camera parameters exception, ex: " + ex.getLocalizedMessage());
                return -2;
            }
            SharedMemory sharedMemory = createShareMemory(appId, para);
            if (sharedMemory == null) {
                DmsdpLog.logError(TAG, "openVirtualCamera but create shared memory failed");
                return -1;
            }
            // The callback is registered before the session is asked to open, and the session
            // call's outcome does not change the 0 returned.
            appCameraCallbackMap.put(key, callback);
            SessionManagerProxy.getInstance().openVirtualCamera(appId, deviceId, serviceId, para, sharedMemory);
            return 0;
        }
    }

    /**
     * Any existing region for the appId is closed and replaced, even if it belongs to a stream for
     * another device.
     */
    private SharedMemory createShareMemory(String appId, VirtualCameraPara cameraPara) {
        if (appSharedMemoryMap.containsKey(appId)) {
            DmsdpLog.logWarning(TAG, "shared memory for appId: " + DmsdpUtils.maskSensitive(appId) + " exist, clear it");
            SharedMemory existShm = appSharedMemoryMap.get(appId);
            if (existShm != null) {
                existShm.close();
            }
            appSharedMemoryMap.remove(appId);
        }

        SharedMemory shm = null;
        try {
            // For example, 1280x720 in format 2 is 1280*720*12/8 = 1382400 bytes per frame, and
            // the multiplication by BITS_PER_BYTE makes the region 11059200 bytes. A zero width
            // gives size 0, SharedMemory.create rejects it with IllegalArgumentException, and null
            // is returned.
            int size = getVideoFrameSize(cameraPara.getWidth(), cameraPara.getHeight(),
                    cameraPara.getPixFormat()) * BITS_PER_BYTE;
            DmsdpLog.logDebug(TAG, "create shared memory, appId: " + DmsdpUtils.maskSensitive(appId) + ", size: " + size);
            shm = SharedMemory.create(appId, size);
            appSharedMemoryMap.put(appId, shm);
        } catch (ErrnoException | IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "openVirtualCamera but create shared memory failed");
        }
        return shm;
    }

    /**
     * Empty ids return -2 and a stream that is not open returns -1. Otherwise the callback, the
     * app's shared memory and its index counter are released before the session close. The region
     * and counter are keyed by appId alone, so they go even if the app has another open stream.
     */
    public int closeVirtualCameraStream(String appId, String deviceId, String serviceId) {
        if (DmsdpUtils.anyEmpty(appId, deviceId, serviceId)) {
            DmsdpLog.logError(TAG, "closeVirtualCameraStream invalid appId: " + DmsdpUtils.maskSensitive(appId)
                    + ", deviceId: " + DmsdpUtils.maskSensitive(deviceId) + ", service Id: " + DmsdpUtils.maskSensitive(serviceId));
            return -2;
        }
        synchronized (CAMERA_LOCK) {
            AppCameraServiceKey key = new AppCameraServiceKey(appId, deviceId, serviceId);
            if (!appCameraCallbackMap.containsKey(key)) {
                DmsdpLog.logDebug(TAG,
                        "camera stream for app: " + DmsdpUtils.maskSensitive(appId) + " already closed");
                return -1;
            }
            appCameraCallbackMap.remove(key);
            DmsdpLog.logInfo(TAG, "Clear shared memory with appId: " + DmsdpUtils.maskSensitive(appId));
            SharedMemory sharedMemory = appSharedMemoryMap.get(appId);
            if (sharedMemory != null) {
                DmsdpLog.logInfo(TAG, "close shared memory with appId: " + DmsdpUtils.maskSensitive(appId));
                sharedMemory.close();
            }
            appSharedMemoryMap.remove(appId);
            appIdDoneIdx.remove(appId);
            SessionManagerProxy.getInstance().closeVirtualCamera(appId, deviceId, serviceId);
            return 0;
        }
    }

    /**
     * Every early exit except the Strings.isNullOrEmpty check closes the app's stream. A
     * RemoteException or IllegalArgumentException from the callback closes it as well.
     */
    public void onVirImageBufferDone(VirCameraDataResult virCameraDataResult) {
        synchronized (CAMERA_LOCK) {
            String appId = virCameraDataResult.getAppId();
            String deviceId = virCameraDataResult.getDeviceId();
            String serviceId = virCameraDataResult.getServiceId();
            DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
                    "onVirImageBufferDone appId %s deviceId %s serviceId %s bufferId %s", DmsdpUtils.maskSensitive(appId),
                    DmsdpUtils.maskSensitive(deviceId), DmsdpUtils.maskSensitive(serviceId), virCameraDataResult.getBufferId()));
            if (Strings.isNullOrEmpty(deviceId) || Strings.isNullOrEmpty(serviceId)) {
                DmsdpLog.logError(TAG, "onVirImageBufferDone but deviceId or serviceId is invalid");
                return;
            }

            // Buffers are delivered only on API level 27 (O_MR1) or later; on older levels the
            // stream is closed instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                DmsdpLog.logError(TAG, "onVirImageBufferDone but sdk version is invalid");
                closeVirtualCameraStream(appId, deviceId, serviceId);
                return;
            }

            SharedMemory sharedMemory = appSharedMemoryMap.get(appId);
            if (sharedMemory == null) {
                DmsdpLog.logError(TAG, "onVirImageBufferDone but shared memory is invalid");
                closeVirtualCameraStream(appId, deviceId, serviceId);
                return;
            }

            AppCameraServiceKey key = new AppCameraServiceKey(appId, deviceId, serviceId);
            ICameraDataCallback dataCallback = appCameraCallbackMap.get(key);
            if (dataCallback == null) {
                DmsdpLog.logError(TAG, "onVirImageBufferDone but callback is invalid");
                closeVirtualCameraStream(appId, deviceId, serviceId);
                return;
            }
            try {
                // The counter starts at 0 on the first buffer and is incremented before the
                // callback runs. The first delivery therefore carries index 0, the next 1, and a
                // failing callback still consumes an index.
                if (!appIdDoneIdx.containsKey(appId)) {
                    appIdDoneIdx.put(appId, 0L);
                }
                long index = appIdDoneIdx.get(appId);
                Map<String, Object> params = initParams(virCameraDataResult, index);
                DmsdpLog.logInfo(TAG, "callback appId: " + DmsdpUtils.maskSensitive(appId) + ", addr: "
                        + System.identityHashCode(dataCallback) + ", shared memory addr: "
                        + System.identityHashCode(sharedMemory) + ", index: " + index);
                appIdDoneIdx.put(appId, appIdDoneIdx.get(appId) + 1);
                // The app callback runs while CAMERA_LOCK is held, so other stream and settings
                // operations wait until it returns.
                dataCallback.onVirCameraBufferDone(sharedMemory, params);
            } catch (RemoteException ex) {
                DmsdpLog.logErrorWithException(TAG, "onVirImageBufferDone callback remote exception, close app virtual camera", ex);
                closeVirtualCameraStream(appId, deviceId, serviceId);
            } catch (IllegalArgumentException ex) {
                DmsdpLog.logErrorWithException(TAG, "onVirImageBufferDone callback IllegalArgumentException, close app virtual camera", ex);
                closeVirtualCameraStream(appId, deviceId, serviceId);
            }
        }
    }

    /**
     * Builds the extra-info map sent with each buffer: deviceId, serviceId, bufferId, appId and
     * the per-app delivery index.
     */
    private Map<String, Object> initParams(VirCameraDataResult virCameraDataResult, long index) {
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put(DEVICE_ID, virCameraDataResult.getDeviceId());
        extraInfo.put(SERVICE_ID, virCameraDataResult.getServiceId());
        extraInfo.put("bufferId", virCameraDataResult.getBufferId());
        extraInfo.put("appId", virCameraDataResult.getAppId());
        extraInfo.put("index", index);
        return extraInfo;
    }

    /**
     * Send local jpeg parameter to remote device after negotiation finish
     *
     * @param localJpegWidth
     *            local send jpeg width
     * @param localJpegHeight
     *            local send jpeg height
     */
    public void onJpegResolutionNegotiateResult(String deviceId, int localJpegWidth, int localJpegHeight,
            int remoteJpegWidth, int remoteJpegHeight) {
        // The remote resolution is only logged. The local width and height update the parameters
        // of the currently opened camera, and the resulting bytes are sent to the device over the
        // config channel.
        DmsdpLog.logInfo(TAG,
                String.format(Locale.ENGLISH,
                        "onJpegResolutionNegotiateResult, deviceId:(%s),"
                                + "config resolution:(%d,%d), negotiate resolution:(%d,%d)",
                        DmsdpUtils.maskSensitive(deviceId), localJpegWidth, localJpegHeight, remoteJpegWidth, remoteJpegHeight));
        String currentCameraId = VirCameraStatListener.getInstance().getCurrentOpenedCameraId();
        byte[] jpegCap = VirtualCameraUtil.updateAndGetLocalJpegParameters(currentCameraId, localJpegWidth,
                localJpegHeight);
        DeviceConfigChannel.sendConfigData(deviceId, jpegCap);
    }

    /**
     * Width and height are mandatory. A missing value or a negative one throws
     * IllegalArgumentException and a non-Integer value throws ClassCastException; zero passes
     * here. The optional fields are filled afterwards.
     */
    private void mapCameraParameters(Map<String, Object> config, VirtualCameraPara para)
            throws IllegalArgumentException {
        int cameraWidth = getVirtualCameraPara(config, "virtual_camera_stream_width");
        if (cameraWidth < 0) {
            throw new IllegalArgumentException("camera width is not valid");
        } else {
            para.setWidth(cameraWidth);
        }

        int cameraHeight = getVirtualCameraPara(config, "virtual_camera_stream_height");
        if (cameraHeight < 0) {
            throw new IllegalArgumentException("camera height is not valid");
        } else {
            para.setHeight(cameraHeight);
        }
        stuffVirCameraPara(config, para);
    }

    /**
     * Each optional field falls back on its own when missing, wrongly typed or out of range: fps
     * to 30, pixel format to 2, mirror to 0, rotation to 0. For example, fps -5 becomes 30 and
     * rotation 45 becomes 0, while fps 0 is kept.
     */
    private void stuffVirCameraPara(Map<String, Object> config, VirtualCameraPara para) {
        try {
            int cameraFps = getVirtualCameraPara(config, "virtual_camera_stream_fps");
            if (cameraFps < 0) {
                throw new IllegalArgumentException("camera fps is not valid");
            } else {
                para.setFps(cameraFps);
            }
        } catch (ClassCastException | IllegalArgumentException ex) {
            para.setFps(VIRTUAL_CAMERA_STREAM_DEFAULT_FPS);
        }

        try {
            int cameraPixFormat = getVirtualCameraPara(config, "virtual_camera_stream_pix_format");
            // validPixFormat returns true for values outside 0 to 4, so this branch throws for
            // those values and the catch sets format 2.
            if (validPixFormat(cameraPixFormat)) {
                throw new IllegalArgumentException("camera pix format is not valid");
            } else {
                para.setPixFormat(cameraPixFormat);
            }
        } catch (ClassCastException | IllegalArgumentException ex) {
            para.setPixFormat(2);
        }

        try {
            int cameraMirror = getVirtualCameraPara(config, "virtual_camera_stream_mirror");
            if (cameraMirror != 0 && cameraMirror != 1 && cameraMirror != 2) {
                throw new IllegalArgumentException("camera mirror is not valid");
            } else {
                para.setMirror(cameraMirror);
            }
        } catch (ClassCastException | IllegalArgumentException ex) {
            para.setMirror(0);
        }

        try {
            int cameraRotation = getVirtualCameraPara(config, "virtual_camera_stream_rotation");
            // validRotation returns true for values other than 0, 90, 180 and 270, so those values
            // end up as rotation 0.
            if (validRotation(cameraRotation)) {
                throw new IllegalArgumentException("camera rotation is not valid");
            } else {
                para.setRotation(cameraRotation);
            }
        } catch (ClassCastException | IllegalArgumentException ex) {
            para.setRotation(0);
        }
    }

    /**
     * The (int) cast unboxes and therefore accepts only Integer; other boxed types throw
     * ClassCastException.
     */
    private int getVirtualCameraPara(Map<String, Object> config, String key) {
        Object value = config.get(key);
        if (value == null) {
            throw new IllegalArgumentException("camera para is not set:" + key);
        }
        return (int) value;
    }

    /**
     * Frame size in bytes; integer division truncates. For example, 3x3 at 12 bits per pixel is
     * 108 bits, giving 13 bytes.
     */
    private int getVideoFrameSize(int width, int height, int format) {
        int bpp;
        switch (format) {
            case 0:
            case 1:
            case 2:
                bpp = BITS_PER_PIXEL_12;
                break;
            case 4:
                bpp = BITS_PER_PIXEL_16;
                break;
            default:
                DmsdpLog.logWarning(TAG, "unknown color format, set it with default value");
                bpp = BITS_PER_PIXEL_24;
                break;
        }
        return width * height * bpp / BITS_PER_BYTE;
    }

    /**
     * Empty while the register-camera HAL is not running; otherwise it reports the "Camera"
     * capability with the single sub-capability "preview".
     */
    public Optional<EngineCapabilityModel> getEngineCapability() {
        DmsdpLog.logDebug(TAG, "getenginecapability, start");
        if (!getInstance().isHalSvcRunning(VirCameraType.REGISTER_CAMERA.getEnableType())) {
            return Optional.empty();
        }

        EngineCapabilityModel engineCapability = new EngineCapabilityModel();
        List<String> subCapabilities = new ArrayList<>(0);

        subCapabilities.add(PREVIEW);
        engineCapability.setCapability(CAMERA);
        engineCapability.setSubCapability(subCapabilities);

        return Optional.of(engineCapability);
    }

    /**
     * Clears any pending disable timestamp so the next enable reports no status change.
     */
    public void resetCallTime() {
        synchronized (CAMERA_SWITCH_LOCK) {
            mCallTime = INIT_TIME;
        }
    }

    /**
     * True exactly when the value is none of 0, 1, 2, 3 or 4.
     */
    private boolean validPixFormat(int cameraPixFormat) {
        return cameraPixFormat != 0
                && cameraPixFormat != 1
                && cameraPixFormat != 2
                && cameraPixFormat != 3
                && cameraPixFormat != 4;
    }

    /**
     * True exactly when the value is none of 0, 90, 180 or 270.
     */
    private boolean validRotation(int cameraRotation) {
        return cameraRotation != 0 && cameraRotation != 90 && cameraRotation != 180 && cameraRotation != 270;
    }

    /**
     * The holder is initialised on the first getInstance call, which creates the single instance.
     */
    static class SingletonHolder {
        private static final VirCameraManager INSTANCE = new VirCameraManager();

        private SingletonHolder() {
        }
    }

    /**
     * One parsed native entry; empty device and service ids mark an entry that refreshVirCameraIds
     * discards.
     */
    static class VirtualCameraId {
        private String deviceId;

        private String serviceId;

        private String virCameraId;

        public VirtualCameraId(String devId, String svrId, String cameraId) {
            this.deviceId = devId;
            this.serviceId = svrId;
            this.virCameraId = cameraId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getVirCameraId() {
            return virCameraId;
        }
    }
}
