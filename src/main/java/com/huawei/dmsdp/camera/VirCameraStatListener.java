/*
 * Tracks how the local and remote cameras face, how each device is rotated, where the remote
 * camera is mounted and whether a remote foldable is expanded, and turns every change into
 * rotation and mirror parameters pushed to virtual camera services through SessionManagerProxy.
 * State arrives from setter calls, the local CameraManager availability callback, a fixed-rate
 * poll of the OSD system property, and data from remote devices, which the data listener posts
 * onto a background Handler thread for parsing. Each change to this state funnels into
 * doDegreeCompute, which holds CAM_LOCK and recomputes every service VirCameraManager lists,
 * through VirCameraStatAdapter. init must run before remote data is handled, because the receive
 * handler exists only between init and destroy. The singleton also receives channel and session
 * events and clears a device's service cache when they report a disconnect.
 */
package com.huawei.dmsdp.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.eventbus.Subscribe;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.role.DeviceRole;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpsdk.camera.CameraLocation;
import com.huawei.dmsdp.camera.util.CameraUtils;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdp.camera.util.PropertyValue;
import com.huawei.dmsdp.camera.util.RemoteDeviceState;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.orientation.DeviceOrientationListener;
import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.util.camera.VirtualCameraCharacteristics;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 使用注册相机的场景，处理主控端和本地摄像头的相关状态变化情况，如：前后置切换，设备切换
 * 主要处理设备角度、设备朝向等事件，用来作为设置注册相机虚拟相机的旋转角度的参数，保证使用相机的方向保持一致
 *
 */
public class VirCameraStatListener {
    private static final String TAG = "VirCameraStatListener";

    /**
     * One worker thread is enough because the executor runs only the OSD property poll.
     */
    private static final int SCHE_THREAD_SIZE = 1;

    /**
     * These codes serve both as the data type numbers sent by remote devices and as the Handler
     * message what values, so sendReceiveDataMessage passes them through unchanged;
     * DEVICE_DISCONNECT is rejected from remote data and is only posted locally from channel and
     * session events.
     */
    private static final int CAMERA_STATE_FACTING = 1;

    private static final int CAMERA_STATE_DEGREE = 2;

    private static final int DEVICE_DISCONNECT = 3;

    private static final int CAMERA_STATE_CAMLOC = 4;

    private static final int FOLDABLE_EXPAND_STATE = 10;

    /**
     * getHwOSDPropertyValue returns this value when the OSD property is unset or empty, so the
     * polled value is never null or empty.
     */
    public static final String HW_COMMON_MODE_VALUE = "-1";

    private static final String UTF8_CHARSET = "UTF-8";

    private static final String HW_OSD_PROPERTY_KEY = "sys.osd_for_camera";

    /**
     * The poll first runs 30 ms after registration and then every 50 ms; both values are in
     * milliseconds, as set in registerOSDForCamProperObserver.
     */
    private static final long PROPERTY_CHANGE_CHECK_DELAY = 30;

    private static final long PROPERTY_CHANGE_CHECK_PERIOD = 50;

    /**
     * The static block reads this comma-separated property, and any entry equal to FOLD_INSIDE_TAG
     * turns adaptation off.
     */
    private static final String HW_FOLD_DISP_PROPERTY_KEY = "ro.config.hw_fold_disp";

    private static final String FOLD_INSIDE_TAG = "0";

    private static final String PRODUCT_MODEL = "ro.product.model";

    /**
     * The model prefix before the '-' is looked up in this set, for the local model in the static
     * block and for the remote model in setRemoteDeviceOutsideFoldable.
     */
    private static Set<String> mCameraIntegrationProducts = new HashSet<>();

    // 是否需要旋转（主要针对折叠屏和强转在旋转角度的需要）
    private static boolean isNeedAdapt = false;

    /**
     * Set once in the static block from the local product model and never changed afterwards.
     */
    private static boolean isLocalCameraIntegration = false;

    /**
     * 锁，保护remoteDevStats
     */
    private static final Object CAM_LOCK = new Object();

    /**
     * 本地相机在注册相机模式之前是前置还是后置
     */
    private DeviceRole locCamFacBefEnable = DeviceRole.FREE;

    /**
     * deviceId 是远程设备的设备ID
     */
    private Map<String, RemoteDeviceState> remoteDevStats = new HashMap<>();

    /**
     * 本地相机可用性回调是否已注册
     */
    private boolean isCamAvaCbEnable = false;

    /**
     * Looper thread and handler on which CameraManager delivers the availability callbacks;
     * created in init and quit in destroy.
     */
    private Handler mCameraManagerCallBackHandler;

    private HandlerThread mCameraManagerCallBackThread;

    /**
     * Background thread whose looper runs CameraDataReceiveHandler, so all remote data parsing and
     * the recomputes it triggers run one at a time on it.
     */
    private HandlerThread mBackgroundThread;

    private Handler mBackgroundHandler;

    private CameraDataReceiveHandler mCameraDataReceiveHandler;

    /**
     * Created on demand in registerOSDForCamProperObserver and shut down and set to null in
     * unRegisterOSDForCamProperObserver.
     */
    private ScheduledExecutorService executor = null;

    /**
     * Volatile because the poll thread reads it while init and destroy write it on other threads;
     * when false, the poll skips writing the property.
     */
    private volatile boolean isConnectSucc = false;

    /**
     * Holds the last polled OSD value; mCameraPropertyObserver is attached to it and recomputes
     * degrees when a change is reported.
     */
    private PropertyValue camPropertyValue = new PropertyValue();

    /**
     * Copy-on-write because the camera callback thread adds and removes ids while the background
     * handler thread reads them; the last entry counts as the most recently opened camera.
     */
    private List<String> mOpenedCameraIdList = new CopyOnWriteArrayList<>();

    /**
     * Holds the device and facing pair last saved by saveLatestCameraFacingInfo; fold display
     * changes and remote expand messages recompute from this pair. The facings stay FREE until the
     * first save.
     */
    private String mDeviceId4FoldableDevice;

    private DeviceRole mLocalFacing4FoldableDevice = DeviceRole.FREE;

    private DeviceRole mRemoteFacing4FoldableDevice = DeviceRole.FREE;

    /**
     * Upper-cased part of the remote model before '-', or empty when the model does not split into
     * exactly two parts.
     */
    private String mRemoteProductModel;

    private DeviceOrientationListener oriListener;

    /**
     * These three remote flags are written by setRemoteDeviceOutsideFoldable; the expand flag is
     * also written by remote FOLDABLE_EXPAND_STATE messages.
     */
    private boolean isRemoteDeviceOutsideFoldable = false;

    private boolean isRemoteDeviceExpand = false;

    private boolean isRemoteCameraIntegration = false;

    static {
        mCameraIntegrationProducts.add("TAH");

        // Adaptation is needed only when the fold property is non-empty and none of its entries is
        // "0"; for example "1,2" gives true and "1,0" gives false.
        String foldScreenModeStr = SystemPropertiesEx.get(HW_FOLD_DISP_PROPERTY_KEY);
        if (foldScreenModeStr != null && !foldScreenModeStr.toString().isEmpty()) {
            String[] foldScreenModes = foldScreenModeStr.toString().split(",");
            isNeedAdapt = true;
            for (String mode : foldScreenModes) {
                if (FOLD_INSIDE_TAG.equals(mode)) {
                    isNeedAdapt = false;
                    break;
                }
            }
        }

        // A model such as "ABC-X00" splits into two parts, and only then is the first part checked
        // against the integration set.
        String model = SystemPropertiesEx.get(PRODUCT_MODEL);
        if (model != null && !model.toString().isEmpty()) {
            String[] productModels = model.toString().split("-");
            if (productModels.length == 2) {
                isLocalCameraIntegration = mCameraIntegrationProducts.contains(productModels[0]);
            }
            // This check runs even when the model does not split into two parts, so a bare model
            // of "PAL" also forces adaptation off, whatever the fold property says.
            if ("PAL".equals(productModels[0])) {
                isNeedAdapt = false;
            }
        }
        DmsdpLog.logInfo(TAG, "isNeedAdapt is: " + isNeedAdapt + ", isLocalCameraIntegration is : "
            + isLocalCameraIntegration);
    }

    /**
     * 本地相机方向
     */
    private DeviceRole mLocalCamFacing = DeviceRole.FREE;

    /**
     * 折叠屏状态变化监听
     */
    private HwFoldScreenManagerEx.FoldDisplayModeListener mFoldDisplayListener =
            new HwFoldScreenManagerEx.FoldDisplayModeListener() {
                /**
                 * Called when the fold displayModeChanged.
                 * @param displayMode display mode
                 */
                @Override
                public void onScreenDisplayModeChange(int displayMode) {
                    // Nothing is pushed until setMirrorType4DistributedCamera has saved a local
                    // and remote facing pair; after that, each display mode change recomputes from
                    // the saved pair and updates that device's active services.
                    DmsdpLog.logDebug(TAG, "onScreenDisplayModeChange displayMode:" + displayMode);
                    if (mLocalFacing4FoldableDevice == DeviceRole.FREE
                        || mRemoteFacing4FoldableDevice == DeviceRole.FREE) {
                        return;
                    }

                    CameraRotationPara para = VirCameraStatAdapter.getInstance().setMirrorTypeAndComputeDegree(
                            mLocalFacing4FoldableDevice, mRemoteFacing4FoldableDevice);

                    updateCameraMirrorType(mDeviceId4FoldableDevice, para);
                }
            };

    /**
     * 本地OSD属性变更监听
     */
    private PropertyChangeListener mCameraPropertyObserver = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            DmsdpLog.logInfo(TAG, "the camera property is changed");
            // OSD属性变化时重新计算角度
            doDegreeCompute();
        }
    };

    /**
     * 获取并判断本地相机可用性回调
     */
    private CameraManager.AvailabilityCallback mCameraAvaiableCb = new CameraManager.AvailabilityCallback() {
        /**
         * Local camera closed callback
         */
        @Override
        public void onCameraAvailable(String cameraId) {
            // Available means the camera was closed.
            super.onCameraAvailable(cameraId);
            DmsdpLog.logDebug(TAG, "Local camera closed, cameraId: " + cameraId);
            // setLocalCameraStat ignores ids missing from mOpenedCameraIdList when closing, so the
            // id is removed only after this call; removing it first would drop the close and leave
            // the local facing set.
            setLocalCameraStat(cameraId, false);
            if (VirCameraManager.getInstance().isRegisterCameraId(cameraId)) {
                DmsdpLog.logInfo(TAG, "Clear register camera rotation set");

                // 注册接口的镜像处理只需要在相机关闭时置为不镜像即可，无需做其他额外操作
                DmsdpUtils.getContext().getSystemService(Context.CAMERA_SERVICE);
            }
            mOpenedCameraIdList.remove(cameraId);
        }

        /**
         * Local camera opened callback
         */
        @Override
        public void onCameraUnavailable(String cameraId) {
            // Unavailable means the camera was opened; setLocalCameraStat adds the id to the
            // opened list.
            super.onCameraUnavailable(cameraId);
            DmsdpLog.logDebug(TAG, "Local camera opened, cameraId: " + cameraId);
            setLocalCameraStat(cameraId, true);
        }

        /**
         * 根据相机特性生成注册相机的设备和服务唯一标识
         */
        private DevSvrId generateDevSvrId(CameraCharacteristics cameraCharacteristics) {
            // The device id is the base id with the optional extension appended and no separator,
            // so base "a" with extension "b" gives "ab". The result is null when the base id or
            // the service id is missing, or when decoding or the key lookup throws.
            String deviceId;
            String extDeviceId;
            String serviceId;
            DevSvrId devSvrId = null;

            try {
                byte[] deviceIds = cameraCharacteristics.get(
                    VirtualCameraCharacteristics.HUAWEI_VIRTUAL_CAMERA_DEVICE_ID);
                if (deviceIds == null) {
                    DmsdpLog.logError(TAG, "HUAWEI_VIRTUAL_CAMERA_DEVICE_ID is null!");
                    return null;
                }
                deviceId = new String(deviceIds, UTF8_CHARSET);

                byte[] extDeviceIds = cameraCharacteristics.get(
                    VirtualCameraCharacteristics.HUAWEI_VIRTUAL_CAMERA_DEVICE_ID_EXT);
                if (extDeviceIds != null) {
                    extDeviceId = new String(extDeviceIds, UTF8_CHARSET);
                    deviceId += extDeviceId;
                }

                byte[] serviceIds = cameraCharacteristics.get(
                    VirtualCameraCharacteristics.HUAWEI_VIRTUAL_CAMERA_SERVICE_ID);
                if (serviceIds == null) {
                    DmsdpLog.logError(TAG, "HUAWEI_VIRTUAL_CAMERA_SERVICE_ID is null!");
                    return null;
                }
                serviceId = new String(serviceIds, UTF8_CHARSET);

                DmsdpLog.logInfo(TAG, "clear rotation set, deviceId: " + DmsdpUtils.maskSensitive(deviceId)
                    + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId));
                devSvrId = new DevSvrId(deviceId, serviceId, DMSDPConfig.VirCameraType.REGISTER_CAMERA);
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "generateDevSvrId has exception:" + e.getMessage());
            }

            return devSvrId;
        }
    };

    /**
     * 数据接收回调实例
     */
    private final IntDeviceDataListener mDataTransListener = new IntDeviceDataListener() {
        @Override
        public void onDataReceived(String deviceId, int type, byte[] data) {
            // Runs on the session layer's calling thread, so it only checks and decodes the
            // payload; parsing and the rotation recompute are handed to the background handler.
            if (TextUtils.isEmpty(deviceId)) {
                DmsdpLog.logError(TAG, "onDataReceived deviceId is null");
                return;
            }
            if (data == null) {
                DmsdpLog.logError(TAG, "onDataReceived data is null");
                return;
            }

            String msgData;
            try {
                msgData = new String(data, UTF8_CHARSET);
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "UTF8 encoding not support");
                return;
            }

            if (TextUtils.isEmpty(msgData)) {
                DmsdpLog.logError(TAG, "can not analyze received data");
                return;
            }
            sendReceiveDataMessage(deviceId, type, msgData);
        }
    };

    /**
     * 本地设备方向
     */
    private Degree localDevDegree = Degree.DEGREE_0;

    private String mCurrentEnableType;

    /**
     * 单例持有类
     */
    static class SingletonHolder {
        /**
         * The holder class creates the instance on the first getInstance call, and the constructor
         * then registers it for events and fold display changes.
         */
        private static final VirCameraStatListener INSTANCE = new VirCameraStatListener();

        private SingletonHolder() {}
    }

    /**
     * 构造函数，私有实现单例
     */
    private VirCameraStatListener() {
        // Registering with the shared dispatcher is what delivers onChannelEvent and
        // onSessionEvent, which are marked @Subscribe.
        DmsdpUtils.getSharedInstance().register(this);
        HwFoldScreenManagerEx.registerFoldDisplayMode(mFoldDisplayListener);
    }

    /**
     * 初始化实例对象
     * @return 虚拟相机监听实例
     */
    public static final VirCameraStatListener getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * get isNeedAdapt value
     * @return isNeedAdapt value
     */
    public boolean isNeedAdapt() {
        return isNeedAdapt;
    }

    /**
     * 获取注册相机开启前的枚举值（前置还是后置）
     * @return 本地开启注册相机前的相机模式
     */
    public DeviceRole getLocCamFacBefEnable() {
        return locCamFacBefEnable;
    }

    /**
     * 设置注册相机开启前的枚举值（前置还是后置）
     * @param locCamFacBefEnable 注册相机开启前的相机模式
     */
    public void setLocCamFacBefEnable(DeviceRole locCamFacBefEnable) {
        this.locCamFacBefEnable = locCamFacBefEnable;
        // doDegreeCompute4Camera uses this field, not mLocalCamFacing, as the local facing, so
        // every change must trigger a recompute.
        doDegreeCompute();
    }

    /**
     * 获取本地当前相机
     * @return local camera facing
     */
    public DeviceRole getLocalCamFacing() {
        return mLocalCamFacing;
    }

    /**
     * 保存注册相机开启到结束过程中的远程摄像头状态，从而计算出适配的远程虚拟相机的角度大小
     * @param localCamFacing 本地相机的方向
     */
    public void setLocalCamFacing(DeviceRole localCamFacing) {
        // The stored facing is only returned by getLocalCamFacing; the degree computation reads
        // locCamFacBefEnable instead.
        mLocalCamFacing = localCamFacing;
        // 远程相机方向为FREE时，用本地相机方向作为远程相机方向
        if (localCamFacing == DeviceRole.FREE) {
            // 本地相机已经关闭，只需要计算角度即可
            doDegreeCompute();
            return;
        }
        // Each connected device whose remote facing is still FREE is seeded with the local facing.
        // For example, with local FRONT, a device with no entry gets a new state, the same FREE
        // check is applied, and the map entry is set to FRONT.
        Map<String, ?> deviceMap = DeviceManager.getInstance().connectedDevices;
        for (String deviceId : deviceMap.keySet()) {
            synchronized (CAM_LOCK) {
                RemoteDeviceState orientation = remoteDevStats.get(deviceId) == null ? new RemoteDeviceState()
                        : remoteDevStats.get(deviceId);
                if (DeviceRole.FREE == orientation.getRemoteCamFacing()) {
                    DmsdpLog.logDebug(TAG, "remote Facing is FREE, using localCamFacing to remoteCamFacing!");
                    setRemoteCamFacing2Map(deviceId, localCamFacing);
                }
            }
        }
        doDegreeCompute();
    }

    /**
     * 将相机方向保存到Map中
     * @param deviceId 设备ID
     * @param remoteCamFacing 摄像头方向
     */
    private void setRemoteCamFacing2Map(String deviceId, DeviceRole remoteCamFacing) {
        // Callers must hold CAM_LOCK; a missing device gets a default state before the facing is
        // set.
        if (!remoteDevStats.containsKey(deviceId)) {
            RemoteDeviceState state = new RemoteDeviceState();
            remoteDevStats.put(deviceId, state);
        }
        if (remoteDevStats.get(deviceId) != null) {
            remoteDevStats.get(deviceId).setRemoteCamFacing(remoteCamFacing);
        }
    }

    /**
     * 保存远程相机的方向，再进行角度计算
     * @param deviceId 设备ID
     * @param remoteCamFacing 远程相机方向
     */
    public void setRemoteCamFacing(String deviceId, DeviceRole remoteCamFacing) {
        // The lock covers only the map write; doDegreeCompute takes CAM_LOCK again on its own, so
        // the recompute sees the stored facing.
        synchronized (CAM_LOCK) {
            setRemoteCamFacing2Map(deviceId, remoteCamFacing);
        }
        doDegreeCompute();
    }

    /**
     * 设置本地设备方向
     * @param localDevDegree 本地设备方向
     */
    public void setLocalDevDegree(Degree localDevDegree) {
        this.localDevDegree = localDevDegree;
        doDegreeCompute();
    }

    /**
     * 保存远程设备摄像头位置，用于角度计算的参照值
     * @param deviceId 设备ID
     * @param camDevLoc 远程设备的摄像头位置
     */
    public void setRemoteDevLoc(String deviceId, CameraLocation camDevLoc) {
        // Same pattern as the facing setter: create the entry if missing, store the location under
        // the lock, then recompute.
        synchronized (CAM_LOCK) {
            if (!remoteDevStats.containsKey(deviceId)) {
                RemoteDeviceState state = new RemoteDeviceState();
                remoteDevStats.put(deviceId, state);
            }
            if (remoteDevStats.get(deviceId) != null) {
                remoteDevStats.get(deviceId).setRemoteCamLoc(camDevLoc);
            }
        }
        doDegreeCompute();
    }

    /**
     * 获取本地设备方向
     * @return 本地设备方向
     */
    public Degree getLocalDevDegree() {
        return localDevDegree;
    }

    /**
     * Stores the rotation reported by a remote device, which getRemoteDeviceOri uses when the
     * service has no fixed remote orientation; then recomputes.
     */
    public void setRemoteDevDegree(String deviceId, Degree remoteDevDegree) {
        synchronized (CAM_LOCK) {
            if (!remoteDevStats.containsKey(deviceId)) {
                RemoteDeviceState state = new RemoteDeviceState();
                remoteDevStats.put(deviceId, state);
            }
            if (remoteDevStats.get(deviceId) != null) {
                remoteDevStats.get(deviceId).setRemoteDevDegree(remoteDevDegree);
            }
        }
        doDegreeCompute();
    }

    /**
     * Returns the same map this class changes under CAM_LOCK.
     */
    public Map<String, RemoteDeviceState> getRemoteDevStats() {
        synchronized (CAM_LOCK) {
            return remoteDevStats;
        }
    }

    /**
     * Maps the configured local orientation to a degree: LANDSCAPE gives 270, PORTRAIT gives 0,
     * LANDSCAPE_90 gives 90, and any other value falls back to the current sensed localDevDegree.
     */
    private Degree getLocalPhoneOri(DevSvrId devSvrId) {
        DMSDPConfig.DeviceOri phoneDefOri = VirCameraManager.getInstance().getPhoneDefOri(devSvrId);
        Degree localPhoneOri = Degree.DEGREE_0;
        if (phoneDefOri == DMSDPConfig.DeviceOri.LANDSCAPE) {
            localPhoneOri = Degree.DEGREE_270;
        } else if (phoneDefOri == DMSDPConfig.DeviceOri.PORTRAIT) {
            localPhoneOri = Degree.DEGREE_0;
        } else if (phoneDefOri == DMSDPConfig.DeviceOri.LANDSCAPE_90) {
            localPhoneOri = Degree.DEGREE_90;
        } else {
            // 其他情况使用当前本地设备方向
            localPhoneOri = localDevDegree;
        }
        return localPhoneOri;
    }

    /**
     * LANDSCAPE gives 270 and PORTRAIT gives 0; any other value, including LANDSCAPE_90, uses the
     * degree last reported by the remote device.
     */
    private Degree getRemoteDeviceOri(DevSvrId devSvrId, RemoteDeviceState orientation) {
        Degree remoteDevDegree;
        DMSDPConfig.DeviceOri deviceDefOri = VirCameraManager.getInstance().getDeviceDefOri(devSvrId);
        if (deviceDefOri == DMSDPConfig.DeviceOri.LANDSCAPE) {
            remoteDevDegree = Degree.DEGREE_270;
        } else if (deviceDefOri == DMSDPConfig.DeviceOri.PORTRAIT) {
            remoteDevDegree = Degree.DEGREE_0;
        } else {
            // 其他情况使用远程设备当前方向
            remoteDevDegree = orientation.getRemoteDevDegree();
        }
        return remoteDevDegree;
    }

    /**
     * 对所有需要自动调整方向的设备服务进行角度计算
     */
    public void doDegreeCompute() {
        // Called from several threads (camera callback, poll, background handler, outside
        // callers); holding CAM_LOCK across the whole loop lets every service see one consistent
        // set of remote states.
        if (!VirCameraManager.getInstance().isNeedAutoChangeOri()) {
            DmsdpLog.logInfo(TAG, "No need init auto change orientation ability");
            return;
        }

        synchronized (CAM_LOCK) {
            List<DevSvrId> affectSet = VirCameraManager.getInstance().getNeedAutoChangeSvr();
            for (DevSvrId devSvrId : affectSet) {
                doDegreeCompute4Camera(devSvrId);
            }
        }
    }

    /**
     * prepare to compute Frame Process
     * @param devSvrId 设备和服务ID唯一标志符
     * @param localFacing 本地相机方向
     * @param orientation 远程设备状态
     * @return 旋转角度与镜像类型的包装类
     */
    public FrameProcess prepareComputeFrameProcess(DevSvrId devSvrId, DeviceRole localFacing,
            RemoteDeviceState orientation) {
        // Resolves both device orientations from the service configuration or live state, then
        // passes them with the facings to VirCameraStatAdapter, which makes the actual
        // FrameProcess.
        Degree localPhoneOri = getLocalPhoneOri(devSvrId);
        Degree remoteDevDegree = getRemoteDeviceOri(devSvrId, orientation);
        DmsdpLog.logInfo(TAG,
                "compute frame, remote facing: " + orientation.getRemoteCamFacing().name()

                        + " local facing: " + localFacing.name() + ", localPhoneOri: "
                        + localPhoneOri.name()

                        + ", remote dev cam ori: " + remoteDevDegree.name() + ", remote dev cam loc: "
                        + orientation.getRemoteCamLoc());

        return VirCameraStatAdapter.getInstance().computeFrameProcess(devSvrId, localFacing,
                localPhoneOri, orientation, remoteDevDegree);
    }

    /**
     * 计算指定设备服务的虚拟相机旋转角度与镜像属性并下发
     * @param devSvrId 设备和服务唯一标识
     * @return 返回储存旋转角度与镜像属性的包装类
     */
    private CameraRotationPara doDegreeCompute4Camera(DevSvrId devSvrId) {
        // Only doDegreeCompute calls this, while holding CAM_LOCK, so reading remoteDevStats here
        // is guarded. A null or ineffective FrameProcess returns a default CameraRotationPara and
        // pushes nothing to the session.
        String deviceId = devSvrId.getDeviceId();
        String serviceId = devSvrId.getServiceId();
        DmsdpLog.logInfo(TAG, "Start compute rotation and mirror for deviceId: " + DmsdpUtils.maskSensitive(deviceId)
                + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId));
        // remoteDevStats中没有该设备时使用新建的默认状态，避免空指针
        RemoteDeviceState orientation;
        if (remoteDevStats.get(deviceId) == null) {
            orientation = new RemoteDeviceState();
        } else {
            orientation = remoteDevStats.get(deviceId);
        }

        // The local facing used here is the value set before enabling, not mLocalCamFacing.
        FrameProcess frameProcess = prepareComputeFrameProcess(devSvrId, locCamFacBefEnable, orientation);
        CameraRotationPara rotationPara = new CameraRotationPara();
        if (frameProcess == null) {
            DmsdpLog.logInfo(TAG, "process is null");
            return rotationPara;
        }

        if (!frameProcess.isEffective()) {
            DmsdpLog.logInfo(TAG, "this compute is not effective, continue");
            return rotationPara;
        }

        rotationPara.setRotation(frameProcess.getRotateDegree());
        rotationPara.setMirrorType(frameProcess.getMirrorType());

        // The crop strategy must be filled in before updateRotation, because the same para object
        // is what gets pushed.
        adjustFrmCropStrategy(rotationPara, orientation, devSvrId);

        SessionManagerProxy.getInstance().updateRotation(deviceId, serviceId, rotationPara);

        DmsdpLog.logInfo(TAG, String.format(Locale.ROOT,
            "Set vir cam with deviceId: %s, serviceId: %s, ratation: %d, do mirror: %d",
            DmsdpUtils.maskSensitive(deviceId), DmsdpUtils.maskSensitive(serviceId),
            frameProcess.getRotateDegree(), frameProcess.getMirrorType()));

        return rotationPara;
    }

    public void adjustFrmCropStrategy(CameraRotationPara rotationPara,
            RemoteDeviceState orientation,
            DevSvrId devSvrId) {
        // The context flag is 11 by default and 15 when the service is configured for
        // FULL_SCREEN_FILL_FRONT_RIGHT; only in that case does the remote facing choose the
        // strategy key.
        rotationPara.setVirCamType(devSvrId.getVirCameraType().getPreEnableType());
        int cropFlg = 11;
        if (VirCameraManager.getInstance().getDeviceFrmStratgy(devSvrId)
                == DMSDPConfig.FrameProcessStratgy.FULL_SCREEN_FILL_FRONT_RIGHT) {
            updateFrmStrategy(orientation.getRemoteCamFacing(), rotationPara);
            cropFlg = 15;
        }
        rotationPara.setCxtFlg(cropFlg);
    }

    /**
     * 根据远程相机方向设置帧裁剪策略
     */
    private void updateFrmStrategy(DeviceRole deviceFacing, CameraRotationPara para) {
        // BACKEND selects plain FULL_SCREEN_FILL; any other facing, FREE included, selects
        // FULL_SCREEN_FILL_FRONT_RIGHT.
        if (deviceFacing == DeviceRole.BACKEND) {
            para.setFrmProcessStrategy(DMSDPConfig.FrameProcessStratgy.FULL_SCREEN_FILL.getKey());
        } else {
            para.setFrmProcessStrategy(DMSDPConfig.FrameProcessStratgy.FULL_SCREEN_FILL_FRONT_RIGHT.getKey());
        }
    }

    private void registerOSDForCamProperObserver() {
        DmsdpLog.logInfo(TAG, "start registerOSDForCamProperObserver");
        // The listener is attached and the flag set before the task is scheduled, so the first
        // poll, 30 ms later, can already report a change.
        camPropertyValue.addPropertyChangeListener(mCameraPropertyObserver);
        isConnectSucc = true;

        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(SCHE_THREAD_SIZE);
        }
        // Each run reads the OSD property and stores it in camPropertyValue;
        // mCameraPropertyObserver then recomputes degrees when a change is reported.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isConnectSucc) {
                    camPropertyValue.setPropertyValue(getHwOSDPropertyValue());
                }
            }
        }, PROPERTY_CHANGE_CHECK_DELAY, PROPERTY_CHANGE_CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void unRegisterOSDForCamProperObserver() {
        DmsdpLog.logInfo(TAG, "start unRegisterOSDForCamProperObserver");
        // Clearing the flag first makes a poll that is already running skip its write; shutdown
        // then stops any further runs, and the null lets the next register create a new executor.
        isConnectSucc = false;

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        camPropertyValue.removePropertyChangeListener(mCameraPropertyObserver);
    }

    /**
     * 读取OSD属性的值
     * @return OSD属性
     */
    public static String getHwOSDPropertyValue() {
        // Returns the property text, or "-1" when the property is null or empty.
        String hwOSDproperty = SystemPropertiesEx.get(HW_OSD_PROPERTY_KEY);
        if (hwOSDproperty != null) {
            String hwOSDPropertyValue = hwOSDproperty.toString();
            if (!hwOSDPropertyValue.isEmpty()) {
                return hwOSDPropertyValue;
            }
        }
        return HW_COMMON_MODE_VALUE;
    }

    /**
     * Init Virtual Camera Stat Listener
     */
    public synchronized void init() {
        DmsdpLog.logInfo(TAG, "Init Virtual Camera Stat Listener");
        // Remote state data arrives through the data listener registered under type 6 and is
        // decoded in mDataTransListener.
        SessionManagerProxy.getInstance().registerDeviceDataListener(6, mDataTransListener);
        if (oriListener == null) {
            oriListener = new DeviceOrientationListener(DmsdpUtils.getContext());
        }
        // The background thread is started here, so remote data can be dispatched only after init;
        // before that, sendReceiveDataMessage drops it.
        registerOSDForCamProperObserver();
        startBackgroundThread();

        // 注册本地相机的开启和关闭监听
        if (!isCamAvaCbEnable) {
            DmsdpLog.logInfo(TAG, "Register camera avaiable callback");
            mCameraManagerCallBackThread = new HandlerThread("CameraManagerCallBack");
            mCameraManagerCallBackThread.start();
            mCameraManagerCallBackHandler = new Handler(mCameraManagerCallBackThread.getLooper());
            Object systemService = DmsdpUtils.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (!(systemService instanceof CameraManager)) {
                return;
            }
            ((CameraManager) systemService)
                    .registerAvailabilityCallback(mCameraAvaiableCb, mCameraManagerCallBackHandler);
            isCamAvaCbEnable = true;
        }
    }

    /**
     * Destroy Virtual Camera Stat Listener
     */
    public synchronized void destroy() {
        DmsdpLog.logInfo(TAG, "Destroy Virtual Camera Stat Listener");
        // Tears down in reverse of init: the data listener, the property poll, the availability
        // callback and its thread, the orientation listener, and last the background thread.
        SessionManagerProxy.getInstance().unregisterDeviceDataListener(6);
        unRegisterOSDForCamProperObserver();
        Object systemService = DmsdpUtils.getContext().getSystemService(Context.CAMERA_SERVICE);
        if (!(systemService instanceof CameraManager)) {
            return;
        }
        CameraManager cameraManager = (CameraManager) systemService;
        if (isCamAvaCbEnable) {
            cameraManager.unregisterAvailabilityCallback(mCameraAvaiableCb);
            isCamAvaCbEnable = false;
        }
        if (mCameraManagerCallBackThread != null) {
            mCameraManagerCallBackThread.quitSafely();
            mCameraManagerCallBackThread = null;
            mCameraManagerCallBackHandler = null;
        }
        // The orientation listener is disabled and released only if it is enabled; otherwise the
        // instance is kept and init reuses it.
        if (oriListener != null && oriListener.enabled.get()) {
            oriListener.disable();
            oriListener = null;
        }
        stopBackgroundThread();
    }

    /**
     * 启动本地设备方向监听
     */
    public synchronized void startDeviceStatListener() {
        DmsdpLog.logInfo(TAG, "Start Device stat listener");
        // The listener exists only after init; the enabled check keeps it from being enabled
        // twice.
        if (oriListener != null && !oriListener.enabled.get()) {
            DmsdpLog.logInfo(TAG, "Start orientation listener");
            oriListener.enable();
        }
    }

    /**
     * 停止本地设备方向监听
     */
    public synchronized void stopDeviceStatListener() {
        DmsdpLog.logInfo(TAG, "Stop Device stat listener");
        if (oriListener != null && oriListener.enabled.get()) {
            DmsdpLog.logInfo(TAG, "Stop orientation listener");
            oriListener.disable();
        }
    }

    /**
     * Tracks opened ids and updates the local facing from legacy camera info. A close for an id
     * never seen open is ignored. Registered virtual camera ids and ids at or beyond the legacy
     * camera count are tracked but skipped. Non-numeric ids are logged and skipped. For example,
     * front camera "1" opening is added to the list, then sets locCamFacBefEnable to FRONT and
     * seeds FREE remote facings with FRONT.
     */
    private void setLocalCameraStat(String cameraId, boolean isCameraOpen) {
        try {
            if (!mOpenedCameraIdList.contains(cameraId)) {
                if (!isCameraOpen) {
                    return;
                }
                mOpenedCameraIdList.add(cameraId);
            }
            if (VirCameraManager.getInstance().isRegisterCameraId(cameraId)) {
                return;
            }
            int cameraIdInt = Integer.parseInt(cameraId);
            if (cameraIdInt >= Camera.getNumberOfCameras()) {
                return;
            }
            // The id is still in the list at this point, because the availability callback removes
            // it only after this method returns.
            if (!isCameraOpen) {
                setLocalCamFacing(DeviceRole.FREE);
                return;
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIdInt, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                DmsdpLog.logInfo(TAG, "Local backend camera busy");
                // locCamFacBefEnable is assigned before setLocalCamFacing, so the recompute inside
                // it already uses the new facing.
                locCamFacBefEnable = DeviceRole.BACKEND;
                setLocalCamFacing(DeviceRole.BACKEND);
                return;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                DmsdpLog.logInfo(TAG, "Local front camera busy");
                locCamFacBefEnable = DeviceRole.FRONT;
                setLocalCamFacing(DeviceRole.FRONT);
                return;
            }
            DmsdpLog.logError(TAG, "unknown camera");
        } catch (NumberFormatException e) {
            DmsdpLog.logWarning(TAG, "Camera Id not integer, id: " + cameraId);
        }
    }


    /**
     * Only facing, degree, location and expand types are accepted. deviceId and data travel in a
     * Bundle under the keys CameraDataReceiveHandler reads, and data is dropped when the handler
     * is null, that is, before init or after destroy.
     */
    private void sendReceiveDataMessage(String deviceId, int type, String msgData) {
        if (mCameraDataReceiveHandler == null) {
            DmsdpLog.logError(TAG, "mCameraDataReceiveHandler is null, return.");
            return;
        }
        Message message;
        if (type == CAMERA_STATE_FACTING) {
            message = mCameraDataReceiveHandler.obtainMessage(CAMERA_STATE_FACTING);
        } else if (type == CAMERA_STATE_DEGREE) {
            message = mCameraDataReceiveHandler.obtainMessage(CAMERA_STATE_DEGREE);
        } else if (type == CAMERA_STATE_CAMLOC) {
            message = mCameraDataReceiveHandler.obtainMessage(CAMERA_STATE_CAMLOC);
        } else if (type == FOLDABLE_EXPAND_STATE) {
            message = mCameraDataReceiveHandler.obtainMessage(FOLDABLE_EXPAND_STATE);
        } else {
            DmsdpLog.logError(TAG, "message type invalid, type: " + type);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("data", msgData);
        message.setData(bundle);
        mCameraDataReceiveHandler.sendMessage(message);
    }

    /**
     * 设备连接状态变化的监听函数
     * @param channelEvent channel event msg
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent channelEvent) {
        if (channelEvent == null) {
            DmsdpLog.logError(TAG, "handleChannelEvent. event is null");
            return;
        }

        // Only channel events of type 2 and event 4 are acted on here.
        if (channelEvent.type != 2) {
            return;
        }
        InnerDMSDPDevice device = channelEvent.device;
        if (device == null) {
            DmsdpLog.logError(TAG, "handleChannelEvent. device is null");
            return;
        }

        // 设备断开时清除该设备的服务缓存
        if (channelEvent.event == 4) {
            DmsdpLog.logInfo(TAG, "receive device disconnect event, device id: "
                + DmsdpUtils.maskSensitive(device.deviceId));
            if (mCameraDataReceiveHandler != null) {
                Message message = mCameraDataReceiveHandler.obtainMessage(DEVICE_DISCONNECT);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", device.deviceId);
                // The device id is also put under "data" because handleMessage rejects messages
                // with empty data, even though the disconnect case uses only the device id.
                bundle.putString("data", device.deviceId);
                message.setData(bundle);
                mCameraDataReceiveHandler.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onSessionEvent(SessionEvent sessionEvent) {
        if (sessionEvent == null) {
            DmsdpLog.logError(TAG, "handleSessionEvent. event is null");
            return;
        }

        // Only role 2 sessions with event 106 post a disconnect; as in onChannelEvent, the device
        // id fills both bundle fields so the handler's empty check passes.
        if (sessionEvent.role != 2) {
            return;
        }

        String deviceId = sessionEvent.deviceId;
        if (CameraUtils.isAnyStringEmpty(deviceId)) {
            DmsdpLog.logError(TAG, "handleSessionEvent. device id is null");
            return;
        }

        // 会话断开时清除该设备的服务缓存
        if (sessionEvent.event == 106) {
            DmsdpLog.logInfo(TAG, "receive device session disconnect event, device id: "
                    + DmsdpUtils.maskSensitive(deviceId));
            if (mCameraDataReceiveHandler != null) {
                Message message = mCameraDataReceiveHandler.obtainMessage(DEVICE_DISCONNECT);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", deviceId);
                bundle.putString("data", deviceId);
                message.setData(bundle);
                mCameraDataReceiveHandler.sendMessage(message);
            }
        }
    }

    private void startBackgroundThread() {
        // Each call creates a new thread and handler; the receive handler shares the background
        // looper, so messages are handled in the order posted.
        mBackgroundThread = new HandlerThread("VirCamBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mCameraDataReceiveHandler = new CameraDataReceiveHandler(mBackgroundHandler.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets messages already queued run before the looper exits, and join waits for
        // them. The fields are cleared only if join completes; an interrupt leaves them set.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
            mCameraDataReceiveHandler = null;
        } catch (InterruptedException e) {
            DmsdpLog.logError(TAG, "stopBackgroundThread failed.");
        }
    }

    /**
     * 处理接收到的远程相机方向数据
     */
    private int dealCamFacingDataReceiveMsg(String msgData, String deviceId) {
        // The payload is a decimal DeviceRole value. It returns 0 on success and -2 for
        // non-numeric or unknown values. The facing is stored and degrees recomputed before the
        // mirror type is pushed.
        int cameraFacing;
        try {
            cameraFacing = Integer.parseInt(msgData);
            DeviceRole role = DeviceRole.fromValue(cameraFacing);
            if (role == null) {
                DmsdpLog.logError(TAG, "Facing invalid, facing: " + cameraFacing);
                return -2;
            }
            DmsdpLog.logInfo(TAG, "Receive device facing: " + role.name());
            setRemoteCamFacing(deviceId, role);
            setMirrorType4DistributedCamera(deviceId, role);
            return 0;
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "The receive facing invalid, data: " + msgData);
            return -2;
        }
    }

    private void setMirrorType4DistributedCamera(String deviceId, DeviceRole remoteFacing) {
        // Nothing is pushed when no local camera is open or when the remote camera reports FREE.
        if (mOpenedCameraIdList.isEmpty()) {
            DmsdpLog.logDebug(TAG, "current opened camera id is empty. ignore");
            return;
        }
        if (remoteFacing.value == DeviceRole.FREE.value) {
            DmsdpLog.logDebug(TAG, "remote camera is closed, no need update rotation.");
            return;
        }

        boolean isRegisterCameraOpened = false;
        DeviceRole locFacing = DeviceRole.BACKEND;

        // A snapshot keeps the scan and the last-element lookup stable while the camera callback
        // thread changes the list.
        List<String> openedCameraIds = new ArrayList<>(mOpenedCameraIdList);
        for (String id : openedCameraIds) {
            if (VirCameraManager.getInstance().isRegisterCameraId(id)) {
                isRegisterCameraOpened = true;
                break;
            }
        }

        // The local side counts as VIRTUAL only when a registered camera is open and the current
        // enable type is the register camera type. Otherwise the lens facing of the most recently
        // opened id decides: FRONT for a front lens, BACKEND for anything else or when the lookup
        // fails.
        if (isRegisterCameraOpened
                && DMSDPConfig.VirCameraType.REGISTER_CAMERA.getEnableType().equals(mCurrentEnableType)) {
            locFacing = DeviceRole.VIRTUAL;
        } else {
            try {
                String cameraId = "0";
                if (openedCameraIds.size() > 0) {
                   cameraId = openedCameraIds.get(openedCameraIds.size() - 1);
                }
                Object systemService = DmsdpUtils.getContext().getSystemService(Context.CAMERA_SERVICE);
                if (!(systemService instanceof CameraManager)) {
                    return;
                }

                CameraManager cameraManager = (CameraManager) systemService;
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                    locFacing = DeviceRole.FRONT;
                }
            } catch (CameraAccessException | IllegalArgumentException e) {
                DmsdpLog.logError(TAG, "get camera characteristics failed : " + e.getLocalizedMessage());
            }
        }

        // The pair is saved before computing, so later fold display and expand changes recompute
        // from the same facings.
        saveLatestCameraFacingInfo(deviceId, locFacing, remoteFacing);

        CameraRotationPara para = VirCameraStatAdapter.getInstance().setMirrorTypeAndComputeDegree(
                locFacing, remoteFacing);

        updateCameraMirrorType(deviceId, para);
    }

    private void saveLatestCameraFacingInfo(String deviceId, DeviceRole localFacing, DeviceRole remoteFacing) {
        mDeviceId4FoldableDevice = deviceId;
        mLocalFacing4FoldableDevice = localFacing;
        mRemoteFacing4FoldableDevice = remoteFacing;
    }

    private void updateCameraMirrorType(String deviceId, CameraRotationPara para) {
        // 更新该设备所有状态为1的服务的旋转与镜像参数
        List<ServiceInfo> serviceInfos = ProfileManager.getInstance().getServiceList();
        // Services are read from ProfileManager each time, so only those present now are updated.
        for (ServiceInfo service : serviceInfos) {
            if (service == null) {
                continue;
            }
            // Only services of this device whose status (property 1002) is 1 get the new rotation
            // and mirror parameters.
            if (service.deviceId.equals(deviceId) && Integer.valueOf(1).equals(service.getProperty(1002))) {
                SessionManagerProxy.getInstance().updateRotation(deviceId, service.serviceId, para);
            }
        }
    }

    /**
     * The payload is a decimal degree converted with Degree.valueFrom; it returns 0 on success and
     * -2 for non-numeric or unmapped values, and success stores the remote rotation and
     * recomputes.
     */
    private int dealCamDegreeDataReceiveMsg(String msgData, String deviceId) {
        int cameraDegree;
        try {
            cameraDegree = Integer.parseInt(msgData);
            Degree degree = Degree.valueFrom(cameraDegree);
            if (degree == null) {
                DmsdpLog.logError(TAG, "degree invalid, degree: " + cameraDegree);
                return -2;
            }
            DmsdpLog.logInfo(TAG, "Receive device degree: " + degree.name());
            setRemoteDevDegree(deviceId, degree);
            return 0;
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "The receive degree invalid, data: " + msgData);
            return -2;
        }
    }

    /**
     * The raw string is converted with CameraLocation.valueFrom; an unknown value returns -2 and
     * is logged masked, and success stores the location and recomputes.
     */
    private int dealCamLocDataReceiveMsg(String msgData, String deviceId) {
        CameraLocation loc = CameraLocation.valueFrom(msgData);
        if (loc == null) {
            DmsdpLog.logError(TAG, "location invalid, location: " + DmsdpUtils.maskSensitive(msgData));
            return -2;
        }
        DmsdpLog.logInfo(TAG, "camera location is: " + loc.name());
        setRemoteDevLoc(deviceId, loc);
        return 0;
    }

    /**
     * 设置当前虚拟相机使能类型
     * @param currentEnableType current virtual camera type
     */
    public void setCurrentEnableType(String currentEnableType) {
        // setMirrorType4DistributedCamera compares this value with the register camera enable type
        // to decide whether the local side is VIRTUAL.
        mCurrentEnableType = currentEnableType;
    }

    public void setRemoteDeviceOutsideFoldable(CameraInfoItem cameraInfo) {
        // The extend items default to "false" or an empty string, and only a case-insensitive
        // "true" sets a flag. The model is upper-cased before splitting, so "abc-x00" gives "ABC".
        // When the model does not split into two parts, isRemoteCameraIntegration keeps its
        // previous value.
        String expandState = VirtualCameraUtil.getExtendItem(cameraInfo,
            "CAMERA_OUTSIDE_FOLDABLE",
            "false");
        isRemoteDeviceOutsideFoldable = "true".equalsIgnoreCase(expandState);

        expandState = VirtualCameraUtil.getExtendItem(cameraInfo,
            "CAMERA_OUTSIDE_FOLDABLE_EXPAND",
            "false");
        isRemoteDeviceExpand = "true".equalsIgnoreCase(expandState);

        String productModel = VirtualCameraUtil.getExtendItem(cameraInfo,
            "CAMERA_PRODUCT_MODEL",
            "");
        String[] productModels = productModel.toUpperCase(Locale.US).split("-");
        if (productModels.length == 2) {
            mRemoteProductModel = productModels[0];
            isRemoteCameraIntegration = mCameraIntegrationProducts.contains(mRemoteProductModel);
        } else {
            mRemoteProductModel = "";
        }
    }

    public boolean isRemoteDeviceOutsideFoldable() {
        return isRemoteDeviceOutsideFoldable;
    }

    public boolean isRemoteDeviceExpand() {
        return isRemoteDeviceExpand;
    }

    public boolean isRemoteCameraIntegration() {
        return isRemoteCameraIntegration;
    }

    public boolean isLocalCameraIntegration() {
        return isLocalCameraIntegration;
    }

    private void updateRemoteDeviceExpand(String expanded) {
        // Sets the expand flag from the remote text ("true" in any case), then recomputes the
        // mirror and degree from the saved facing pair and pushes them to that device's active
        // services.
        isRemoteDeviceExpand = "true".equalsIgnoreCase(expanded);

        CameraRotationPara para = VirCameraStatAdapter.getInstance().setMirrorTypeAndComputeDegree(
                mLocalFacing4FoldableDevice, mRemoteFacing4FoldableDevice);

        updateCameraMirrorType(mDeviceId4FoldableDevice, para);
    }

    public String getCurrentOpenedCameraId() {
        // Returns the most recently opened id from a snapshot, or "0" when none is open.
        String cameraId = "0";
        List<String> openedCameraIds = new ArrayList<>(mOpenedCameraIdList);
        if (openedCameraIds.size() > 0) {
            cameraId = openedCameraIds.get(openedCameraIds.size() - 1);
        }
        return cameraId;
    }

    /**
     * 分布式相机数据接收工作队列
     */
    class CameraDataReceiveHandler extends Handler {
        /**
         * These keys must match those written by sendReceiveDataMessage, onChannelEvent and
         * onSessionEvent.
         */
        private static final String DEVICE_ID = "deviceId";

        private static final String BUNDLE_DATA = "data";

        private CameraDataReceiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle == null) {
                DmsdpLog.logError(TAG, "CameraDataReceiveHandler bundle is null");
                return;
            }
            String deviceId = bundle.getString(DEVICE_ID);
            String msgData = bundle.getString(BUNDLE_DATA);
            // Messages with an empty device id or empty data are dropped for every message type.
            if (CameraUtils.isAnyStringEmpty(deviceId, msgData)) {
                DmsdpLog.logError(TAG, "the deviceId or data is null");
                return;
            }
            switch (msg.what) {
                // 摄像头方向
                case CAMERA_STATE_FACTING:
                    // A non-zero result means the payload was invalid and already logged; the
                    // return only ends handling of this message.
                    if (dealCamFacingDataReceiveMsg(msgData, deviceId) != 0) {
                        return;
                    }
                    break;
                // 摄像头角度
                case CAMERA_STATE_DEGREE:
                    if (dealCamDegreeDataReceiveMsg(msgData, deviceId) != 0) {
                        return;
                    }
                    break;
                // 摄像头安装位置
                case CAMERA_STATE_CAMLOC:
                    if (dealCamLocDataReceiveMsg(msgData, deviceId) != 0) {
                        return;
                    }
                    break;
                case DEVICE_DISCONNECT:
                    VirCameraManager.getInstance().clearDeviceServiceCache(deviceId);
                    break;
                case FOLDABLE_EXPAND_STATE:
                    updateRemoteDeviceExpand(msgData);
                    break;
                default:
                    DmsdpLog.logError(TAG, "CameraDataReceiveHandler invalid message, type: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Result of the adapter's frame computation: rotation, mirror type, and whether
     * doDegreeCompute4Camera should push it. The no-argument form gives rotation 0, mirror 0 and
     * effective true.
     */
    public static class FrameProcess {
        private int rotateDegree;

        private int mirrorType;

        /**
         * When false, doDegreeCompute4Camera skips the update and returns a default
         * CameraRotationPara.
         */
        private boolean isEffective;

        public FrameProcess() {
            this(0, 0, true);
        }

        public FrameProcess(int rotateDegree, int mirrorType, boolean isEffective) {
            this.rotateDegree = rotateDegree;
            this.mirrorType = mirrorType;
            this.isEffective = isEffective;
        }

        public int getRotateDegree() {
            return rotateDegree;
        }

        public void setRotateDegree(int rotateDegree) {
            this.rotateDegree = rotateDegree;
        }

        public int getMirrorType() {
            return mirrorType;
        }

        public void setMirrorType(int mirrorType) {
            this.mirrorType = mirrorType;
        }

        public boolean isEffective() {
            return isEffective;
        }

        public void setEffective(boolean effective) {
            isEffective = effective;
        }
    }
}
