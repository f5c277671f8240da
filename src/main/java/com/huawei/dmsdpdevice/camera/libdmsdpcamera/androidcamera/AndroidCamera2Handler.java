/*
 * Drives the local Android camera on the sink side of a remote camera session. It checks open and
 * close requests, runs them one at a time through a small operation queue guarded by CAM_LOCK, and
 * creates or destroys a single AndroidCamera2Manager to match. An open either goes straight to the
 * manager or, in distributed scenes, first launches a preview activity. A close may be deferred
 * for 2000 ms so that a quick reopen becomes a lens switch. Status changes go back through the
 * IUpdateCameraHandler, which must be set before openCamera or closeCamera run, and a main-looper
 * Handler carries deferred closes, manager teardown, toasts and status-bar capsule broadcasts.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.BaseCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.CameraPermissionDialog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.FloatingPreviewService;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.SinkCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.SinkCameraEventListener;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraStatus;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidCamera2Handler {
    /**
     * Sixty seconds in milliseconds (60 * 1000 = 60000).
     */
    public static final long DEFAULT_DIALOG_DISPLAY_TIME = 60 * 1000;
    private static final String TAG = AndroidCamera2Handler.class.getSimpleName();
    private static final String CAMERA_ID = "cameraId";
    private static final String DEVICE_CAMERA_PERMISSION_ALL_SWITCH = "device_camera_permission_add_switch";
    private static final String CAMERA_STATE = "camera_state";
    private static final String IS_ACCUSED = "is_accused";
    private static final int CAMERA_SWITCH_CLOSE = 0;
    private static final int CAMERA_SWITCH_OPEN = 1;
    /**
     * What codes for CameraMsgHandler; each message kind has its own value so that hasMessages and
     * removeMessages can target one kind.
     */
    private static final int CAMERA_CLOSED_TOAST_MSG = 0x3E7;
    private static final int DESTROY_CAMERA_MANAGER_MSG = 0x3E8;
    /**
     * Grace period before a deferred close tears the camera down; an open that arrives within it
     * becomes a reopen or a lens switch instead.
     */
    private static final int CLOSE_CAMERA_DELAY_TIME = 2000;
    private static final int CLOSE_CAMERA_DELAY_MSG = 0x3E3;
    /**
     * Delay before a deferred capsule broadcast is sent by the handler.
     */
    private static final int HIDE_CAPSULE_DIALOG_DELAY_TIME = 2000;
    private static final int SHOW_CAPSULE_DIALOG_MSG = 0x3E6;
    private static final int SHOW_SOURCE_ACTIVE_DIALOG_MSG = 0x3E5;
    /**
     * Default used when reading the secure setting, so that "never written" can be told apart from
     * a stored 0 or 1.
     */
    private static final int INIT_VALUE_FOR_SETTINGS = -1;
    private static final int SINK_P2P_LINK_ABNORMAL_MSG = 0x3E4;
    private static final int P2P_LINK_ABNORMAL_MSG_DELAY_TIME = 100;
    /**
     * Compared against running service class names in isServiceAlive.
     */
    private static final String CLASS_NAME = FloatingPreviewService.class.getCanonicalName();
    private static final String PERMISSION_BROADCAST_CAMERA_CAPSULE_STATUS_BAR = "com.huawei.permission" +
            ".BackgroundCameraModeLayout";
    private static final String PRODUCT_MODEL = "ro.product.name";
    private static final String ACTION_NOTIFY_CAMERA_TYPE_CAMERA_ACCUSED_SHOW = "com.android.server.action" +
            ".CAMERA_TYPE_CAMERA_ACCUSED_SHOW";
    private static final String ACTION_NOTIFY_CAMERA_TYPE_CAMERA_ACCUSED_HIDE = "com.android.server.action" +
            ".CAMERA_TYPE_CAMERA_ACCUSED_HIDE";
    private static final int CAPSULE_DISABLE = 0;
    /**
     * Static lock shared by the queue, mOpenCameraParam and the conflict flag. Java monitors are
     * reentrant, so dequeueBottomTask can call startCameraManager while it already holds this
     * lock.
     */
    private static final Object CAM_LOCK = new Object();
    /**
     * Parameters of the camera that is open or being opened. openCamera sets it before the screen
     * check, and only destroyCameraManager clears it.
     */
    private static CameraParam mOpenCameraParam = null;
    /**
     * Pending open and close tasks, oldest at index 0; enqueueNewTask appends to the end and
     * dequeueBottomTask removes from the front.
     */
    private static List<CameraStatus> mCameraOperateQueue = new ArrayList<>();
    /**
     * When true, openCamera reports REQUEST and waits for confirmCamera instead of starting the
     * manager.
     */
    private static boolean isNeedAppHandleConflict = false;
    /**
     * Gates the distributed preview launch in startCameraManager, the screen check in openCamera
     * and both closed-toast helpers; onSinkSessionClosed resets it to false.
     */
    private static boolean isSupportDistributeCamera = false;
    /**
     * Scene that picks the preview path in startCameraManager and drives the capsule behavior;
     * defaults to OTHER_SCENE.
     */
    private static SinkUsingScene mSinkUsingScene = SinkUsingScene.OTHER_SCENE;
    private static String mCameraVersion = "11.0.0";
    private IUpdateCameraHandler mCameraHandler;
    private AndroidCamera2Manager mCamera2Manager;
    private CameraMsgHandler mMsgHandler = new CameraMsgHandler(Looper.getMainLooper());
    /**
     * Last task removed from the queue; enqueueNewTask uses it to drop a repeat of the same
     * operation when the queue is empty.
     */
    private CameraStatus mLatestCameraStatus;
    private BaseCameraPreviewActivity mPreviewActivityStorage;
    private FloatingPreviewService mPreviewServiceStorage;
    private String deviceName;
    /**
     * elapsedRealtime of the last SinkCameraPreviewActivity launch, so it counts time since boot
     * and is not affected by wall-clock changes.
     */
    private long startSinkCameraPreviewTime = 0;
    private SinkCameraEventListener mCameraEventListener = null;
    /**
     * Metadata updates that arrived while no manager could take them, keyed by tag so that a later
     * value for the same tag replaces the earlier one.
     */
    private Map<Integer, byte[]> mCachedMetaConfigMap = new ConcurrentHashMap<>();
    /**
     * Id passed to the latest closeCamera; the deferred close and checkDelayMessage read it later.
     */
    private String mCloseCameraId = "0";
    private Context mContext;
    /**
     * Mirrors the last state passed to sendCapsuleBroadcast; true means the capsule was requested
     * shown.
     */
    private boolean isCapsuleShow;
    private boolean isSystemLevelTrust;
    private boolean isFirstConnect;
    private boolean isScreenOff = false;
    /**
     * False only while openCamera runs reopenCamera; during that window updatePreviewSession
     * caches metadata in the controller scene.
     */
    private boolean isReOpenCameraFinish = true;

    /**
     * 是否需要在sink端处理图像
     */
    private boolean isNeedSinkImageProcess = false;

    /**
     * Holds 205 from the time notifyCameraCloseType sees that type until finishActivityInner
     * consumes it and resets it. It is volatile so that a write on one thread is seen by a reader
     * on another.
     */
    private volatile int changeTypeCache = 0;

    /**
     * Private so that the only instance is the one built by SingletonHolder.
     */
    private AndroidCamera2Handler() {

    }

    /**
     * The JVM initializes SingletonHolder on its first use here, so the instance is created lazily
     * and exactly once.
     */
    public static AndroidCamera2Handler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void setNeedAppHandleConflict(boolean isNeed) {
        // Written under CAM_LOCK because openCamera reads this flag inside the same lock.
        synchronized (CAM_LOCK) {
            isNeedAppHandleConflict = isNeed;
        }
    }

    public static void setSupportDistributeCamera(final boolean isSupport) {
        isSupportDistributeCamera = isSupport;
    }

    public static void setSinkUsingScene(final SinkUsingScene scene) {
        mSinkUsingScene = scene;
    }

    public static boolean isSupportDistributeCamera() {
        return isSupportDistributeCamera;
    }

    public static SinkUsingScene getSinkUsingScene() {
        return mSinkUsingScene;
    }

    public static void setSinkAndroidCameraVersion(String version) {
        mCameraVersion = version;
    }

    public static String getCameraVersion() {
        return mCameraVersion;
    }

    public boolean needSinkProcessImage() {
        return isNeedSinkImageProcess;
    }

    /**
     * True only when the screen is on and the keyguard is not restricting input. A missing context
     * or system service counts as not usable, so openCamera then returns -2 in distributed mode.
     */
    public static boolean isScreenOnAndUnlocked() {
        final Context context = CameraHandler.getContext();
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context or open camera parameter is null");
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (powerManager == null || keyguardManager == null) {
            HwLog.e(TAG, "Get powerManager or keyguardManager service failed");
            return false;
        }

        return powerManager.isScreenOn() && !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Serializes the collector's camera list to JSON with fastjson. It returns an empty string,
     * not null, when there is no camera or the list is null or empty, so callers must check for an
     * empty result.
     */
    public String getAndroidCameraAbility() {
        if (!AndroidCamera2Collector.hasAndroidCamera()) {
            HwLog.e(TAG, "has no android camera");
            return "";
        }

        List<CameraInfoItem> cameraInfoItems = AndroidCamera2Collector.getAndroidCameraList();
        if (cameraInfoItems == null || cameraInfoItems.isEmpty()) {
            HwLog.e(TAG, "android camera ability is null or empty");
            return "";
        }

        String cameraAbilityJson = JSON.toJSONString(cameraInfoItems);
        HwLog.i(TAG, "android camera abilities is: " + cameraAbilityJson);

        return cameraAbilityJson;
    }

    /**
     * Returns -1 for an invalid parameter or for an id not cached for the Android camera type, and
     * -2 when distributed mode is on and the screen is off or locked. It returns 0 otherwise,
     * including when the request is merged into a reopen, dropped as a duplicate or handed to the
     * app for conflict handling. The sensor listener is started before any check, so it runs even
     * when this returns -1.
     */
    public int openCamera(CameraParam cameraParam) {
        updateCamSensorListener(true);
        synchronized (CAM_LOCK) {
            HwLog.i(TAG, "Start open camera with param: " + (cameraParam == null ? "" : cameraParam.toString()));

            // Cancels a pending camera-closed toast, because the camera is being opened again.
            removeCameraClosedToast();

            if (!CameraBaseUtil.validCameraParam(cameraParam)) {
                HwLog.e(TAG, "Camera param is invalid");
                return -1;
            }

            if (!CameraHandler.isCachedCameraId(CameraType.CAMERA_ANDROID, cameraParam.getId())) {
                HwLog.e(TAG, "Not cached android camera id: " + cameraParam.getId());
                return -1;
            }

            // A missing picture size falls back to the preview size; for example, a 1280x720
            // preview with a 0x0 picture size gets a 1280x720 picture size.
            if (cameraParam.getPictureWidth() <= 0 || cameraParam.getPictureHeight() <= 0) {
                cameraParam.setPictureWidth(cameraParam.getWidth());
                cameraParam.setPictureHeight(cameraParam.getHeight());
            }

            // Only the value 1 turns sink-side image processing on; any other value turns it off
            // for this open.
            isNeedSinkImageProcess = cameraParam.getIsNeedSinkImageProcess() == 1;

            // Must run before resetOnErrorSize and before mOpenCameraParam is replaced. It may
            // close the previous camera or mark this request as a lens switch, and the size
            // comparison that follows needs the old parameters.
            checkDelayMessage(cameraParam);

            //分布式远摄大小变化需要reset
            resetOnErrorSize(cameraParam);

            // Stored before the screen check, so a -2 return still leaves this request as the open
            // parameter.
            mOpenCameraParam = cameraParam;
            if (isSupportDistributeCamera() && !isScreenOnAndUnlocked()) {
                HwLog.e(TAG, "Device screen is off or in lock states.");
                return -2;
            }

            // 1：重新打开，2：切换镜头
            boolean isReopen = cameraParam.getResetCamera() == 1
                    || cameraParam.getResetCamera() == 2;
            if (mCamera2Manager != null && isReopen) {
                // The flag is lowered around the synchronous reopen so that updatePreviewSession,
                // which takes no lock, caches metadata in the meantime.
                isReOpenCameraFinish = false;
                reopenCamera(mOpenCameraParam);
                isReOpenCameraFinish = true;
                return 0;
            }
            // Advances the shared state machine with event 1 before a normal open is queued.
            SinkCameraStateMachine.getInstance().execute(1);

            // False means the open either repeats the last finished or trailing task, or was
            // queued behind a running task that dequeueBottomTask will start it after.
            if (!enqueueNewTask(new CameraStatus(cameraParam, CameraStatus.CameraOperateType.OPEN))) {
                HwLog.d(TAG, "no need enqueue this camera operation task.");
                return 0;
            }

            // In conflict mode the app is asked with REQUEST, and the manager starts only after
            // confirmCamera is called with isUserAllow true.
            if (isNeedAppHandleConflict) {
                HwLog.i(TAG, "Notify app to handle conflict before open camera.");
                mCameraHandler.updateCameraStatus(cameraParam.getId(), DMSDPServiceStatus.REQUEST,
                        CameraType.CAMERA_ANDROID);
                return 0;
            }

            // UNAVAILABLE is reported right after the start, marking the camera as busy.
            startCameraManager(false);
            mCameraHandler.updateCameraStatus(cameraParam.getId(),
                    DMSDPServiceStatus.UNAVAILABLE,
                    CameraType.CAMERA_ANDROID);
            return 0;
        }
    }

    /**
     * Forces a full reopen (resetCamera 1) when there is no previous parameter or the preview size
     * changed, for example 1920x1080 after 1280x720. On a first open the manager is null, so
     * openCamera still takes the normal path.
     */
    private void resetOnErrorSize(CameraParam camera) {
        if (mOpenCameraParam == null ||
            mOpenCameraParam.getWidth() != camera.getWidth() ||
            mOpenCameraParam.getHeight() != camera.getHeight()) {
            camera.setResetCamera(1);
        }
    }

    /**
     * Acts only while a deferred close is still pending. A different camera id closes the old
     * camera at once with isReopen true. The same id cancels the close, clears the lens-switch
     * flag through CameraHandler and marks the request as resetCamera 2. After a close,
     * mOpenCameraParam is null, so resetOnErrorSize sets 1, but with no manager left the open
     * proceeds normally.
     */
    private void checkDelayMessage(CameraParam camera) {
        if (mMsgHandler != null && mMsgHandler.hasMessages(CLOSE_CAMERA_DELAY_MSG)) {
            mMsgHandler.removeMessages(CLOSE_CAMERA_DELAY_MSG);
            if (!camera.getId().equals(mCloseCameraId)) {
                closeCameraById(true);
            } else {
                CameraHandler.setCameraLenSwitch(false);
                camera.setResetCamera(2);
            }
        }
    }

    /**
     * Returns 0 in every case, including when nothing was opened. In the controller scene with
     * caching on, only the preview session closes now and the full close runs 2000 ms later from
     * CameraMsgHandler. Until then mOpenCameraParam and the manager stay alive, so openCamera can
     * reuse them.
     */
    public int closeCamera(final String cameraId) {
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        if (cameraParam == null) {
            HwLog.d(TAG, "Have not opened any camera, no need to close.");
            return 0;
        }
        // Recorded before either path so that the deferred message and checkDelayMessage know
        // which id is being closed.
        mCloseCameraId = cameraId;
        //如果是分布式远摄场景，延时关闭
        if (isNeedCacheCamera()) {
            HwLog.i(TAG, "Send delay message to close camera, id: " + cameraId);
            mMsgHandler.sendEmptyMessageDelayed(CLOSE_CAMERA_DELAY_MSG, CLOSE_CAMERA_DELAY_TIME);
            mCamera2Manager.closePreviewSession();
        } else {
            closeCameraById(false);
        }

        // The sensor listener is stopped even when the actual close is deferred.
        updateCamSensorListener(false);

        return 0;
    }

    /**
     * 是否需要延时删除资源
     *
     * @return 是否需要开关延时机制
     */
    private boolean isNeedCacheCamera() {
        // All conditions must hold. A manager already in DISCONNECT_DEVICE_BY_SOURCE is closed
        // immediately, not deferred.
        return CameraHandler.isNeedCacheCamera() &&
                CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER &&
                mMsgHandler != null && mCamera2Manager != null &&
                mCamera2Manager.getCurrentState() != SinkCameraState.DISCONNECT_DEVICE_BY_SOURCE;
    }

    /**
     * isReopen is true only when checkDelayMessage closes the old camera for a new id, and it is
     * passed on to AndroidCamera2Manager.destroyCamera. AVAILABLE is reported for the closed id
     * once the manager is gone.
     */
    private void closeCameraById(boolean isReopen) {
        synchronized (CAM_LOCK) {
            HwLog.i(TAG, "Start close camera immediately, id: " + mCloseCameraId);
            // When the close is queued behind a running open it stops here, and dequeueBottomTask
            // later posts DESTROY_CAMERA_MANAGER_MSG for it.
            if (!enqueueNewTask(new CameraStatus(mCloseCameraId, CameraStatus.CameraOperateType.CLOSE))) {
                HwLog.d(TAG, "no need enqueue this camera operation task.");
                return;
            }
            // An opened camera is moved to STOP_SERVICE_BY_SOURCE before teardown, so its state
            // during destruction is no longer OPENED.
            if (mCamera2Manager != null && mCamera2Manager.getCurrentState() == SinkCameraState.OPENED) {
                mCamera2Manager.setCurrentState(SinkCameraState.STOP_SERVICE_BY_SOURCE);
            }
            destroyCameraManager(isReopen);
            mCameraHandler.updateCameraStatus(mCloseCameraId, DMSDPServiceStatus.AVAILABLE, CameraType.CAMERA_ANDROID);
        }
    }

    /**
     * 更新安卓camera相关配置
     *
     * @param cameraId camera id
     * @param configs  要更新的配置
     * @return 接口调用状态
     */
    public int updateConfig(final String cameraId, HashMap<Integer, String> configs) {
        // Returns -1 for an empty id, an empty map, a missing manager, or an id that differs from
        // the open parameter; otherwise it returns 0. Values become bytes through String.getBytes
        // with the platform default charset.
        HwLog.i(TAG, "Start update android camera configs");
        if (cameraId == null || cameraId.isEmpty() || configs.isEmpty() || mCamera2Manager == null) {
            HwLog.e(TAG, "Camera id or configs is null or empty");
            return -1;
        }

        CameraParam cameraParams = getOpenCameraParam();
        if (cameraParams == null || !cameraParams.getId().equals(cameraId)) {
            HwLog.e(TAG, "Can not find camera status by camera id: " + cameraId);
            return -1;
        }

        // While a deferred close is pending, each entry is cached rather than applied. It stays
        // readable through getCachedMetadataMap until clearCachedMetadataMap runs.
        for (Map.Entry<Integer, String> entry : configs.entrySet()) {
            if (mCamera2Manager == null || (mMsgHandler != null && mMsgHandler.hasMessages(CLOSE_CAMERA_DELAY_MSG))) {
                //如果调用updatePreviewSession时handler正在处理关闭消息，属于正常情况，固缓存起来
                addCachedMetadata(entry.getKey(), entry.getValue().getBytes());
            } else {
                mCamera2Manager.updatePreviewSession(entry.getKey(), entry.getValue().getBytes());
            }
        }

        return 0;
    }

    /**
     * Reopens the preview session on the existing manager and then emits state event 232 through
     * processCameraStateEvent; without a manager it does nothing.
     */
    private void reopenCamera(CameraParam cameraParam) {
        if (mCamera2Manager != null) {
            mCamera2Manager.reopenPreviewSession(cameraParam);
            processCameraStateEvent(232);
        }
    }

    /**
     * Ignores confirmations for any id other than the current open parameter or the first queued
     * open. A denial does nothing here and leaves the task in the queue.
     */
    public void confirmCamera(final String cameraId, boolean isUserAllow) {
        if (cameraId == null) {
            HwLog.e(TAG, "Camera id is null.");
            return;
        }

        synchronized (CAM_LOCK) {
            CameraParam requestingCameraParam = getOpenCameraParam();
            if (requestingCameraParam == null || !cameraId.equals(requestingCameraParam.getId())) {
                HwLog.e(TAG, "Camera id " + cameraId + " is not requesting id "
                        + (requestingCameraParam == null ? "null" : requestingCameraParam.getId()));
                return;
            }
            if (isUserAllow) {
                startCameraManager(false);
            }
        }
    }

    /**
     * 打开camera方法
     *
     * @param isConfirm 是否确认打开相机
     */
    public void startCameraManager(boolean isConfirm) {
        // With isConfirm true the distributed launch is skipped and the camera opens directly. The
        // manager is created once and then reused, and once a context and parameter are present
        // the capsule is hidden at the end, even when only an activity was launched.
        HwLog.d(TAG, "startCameraManager");
        synchronized (CAM_LOCK) {
            Context context = CameraHandler.getContext();
            if (context == null) {
                HwLog.e(TAG, "Camera handler has not init or context or open camera parameter is null");
                return;
            }

            CameraParam cameraParam = getOpenCameraParam();
            if (cameraParam == null) {
                HwLog.e(TAG, "Open camera parameter is null, return.");
                return;
            }

            if (mCamera2Manager == null) {
                mCamera2Manager = new AndroidCamera2Manager(context, cameraParam);
            }

            // The distributed path needs all three conditions: support on, no explicit confirm,
            // and caching required. Anything else opens the camera directly, passing false and
            // null as the extra arguments.
            if (isSupportDistributeCamera() && !isConfirm && CameraHandler.isNeedCacheCamera()) {
                if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA) {
                    HwLog.d(TAG, "DISTRIBUTE_CAMERA");
                    // This branch only launches CameraPreviewActivity; the camera is not opened
                    // here.
                    distributeCameraProcess(context);
                } else if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    HwLog.d(TAG, "DISTRIBUTE_CAMERA_CONTROLLER");
                    distributeCameraCtrlProcess(context, cameraParam);
                } else {
                    HwLog.d(TAG, "other sink using scene");
                }
            } else {
                mCamera2Manager.openCamera(cameraParam.getId(), false, null);
            }
            CameraHandler.sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
        }
    }

    /**
     * With no live preview activity it launches SinkCameraPreviewActivity and records the launch
     * time. Otherwise it opens the camera, telling the manager whether the floating preview
     * service is alive, and then binds the texture views.
     */
    private void distributeCameraCtrlProcess(Context context, CameraParam cameraParam) {
        if (!CameraHandler.isActivityAlive()) {
            HwLog.d(TAG, "start SinkCameraPreviewActivity");
            Intent intent = new Intent(context, SinkCameraPreviewActivity.class);
            initCameraIntent(intent);
            CameraHandler.startActivity(context, intent);
            startSinkCameraPreviewTime = SystemClock.elapsedRealtime();
        } else {
            boolean isAlive = CameraHandler.isServiceAlive();
            mCamera2Manager.openCamera(cameraParam.getId(), isAlive, null);
            setTextureView();
        }
    }

    /**
     * Tells each stored preview holder whether the back camera is in use; it needs a non-null
     * manager.
     */
    public void setTextureView() {
        final BaseCameraPreviewActivity activity = getPreviewActivityStorage();
        if (activity instanceof SinkCameraPreviewActivity) {
            ((SinkCameraPreviewActivity) activity).setActivityTextureView(mCamera2Manager.isBackCamera());
        }
        if (getPreviewServiceStorage() != null) {
            getPreviewServiceStorage().setPreviewTextureView(mCamera2Manager.isBackCamera());
        }
    }

    /**
     * ActivityOptions.makeBasic exists only from API 23, so on older versions null options are
     * passed to DeviceFoldHelper and the activity starts without an options bundle. Window mode
     * 102 is passed along unchanged.
     */
    private void distributeCameraProcess(Context context) {
        ActivityOptions option = null;
        Intent intent = new Intent(context, CameraPreviewActivity.class);

        initCameraIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            option = ActivityOptions.makeBasic();
        }

        int windowMode = 102;
        DeviceFoldHelper.setLaunchWindowingMode(option, windowMode, context);
        Bundle optsBundle = (option != null) ? option.toBundle() : null;
        try {
            context.startActivity(intent, optsBundle);
        } catch (ActivityNotFoundException e) {
            HwLog.e(TAG, "not found activity.");
        }
    }

    /**
     *  管控端发送胶囊状态栏广播
     * @param state：0，表示不展示远程分享状态栏，1：表示展示远摄分享胶囊状态栏
     * @param isAccused: 随广播发送的is_accused值
     * @param isNeedDelay：是否需要延时
     */
    public void sendCapsuleBroadcast(final int state, final boolean isAccused, final boolean isNeedDelay) {
        HwLog.d(TAG, "sendCapsuleBroadcast new Action:" + state);
        Intent intent = new Intent();
        intent.putExtra(CAMERA_STATE, state);
        intent.putExtra(IS_ACCUSED, isAccused);
        // State 1 selects the show action; any other value, including 0, selects the hide action.
        String action = state == CAMERA_SWITCH_OPEN ? ACTION_NOTIFY_CAMERA_TYPE_CAMERA_ACCUSED_SHOW :
                ACTION_NOTIFY_CAMERA_TYPE_CAMERA_ACCUSED_HIDE;
        intent.setAction(action);

        // Refreshed on every call because CameraMsgHandler later sends delayed broadcasts through
        // this field.
        mContext = CameraHandler.getContext();

        // Delayed sends go through the handler after 2000 ms, whatever the state. Immediate sends
        // need a context and carry the broadcast permission, so only receivers holding it get
        // them.
        if (isNeedDelay) {
            mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(SHOW_CAPSULE_DIALOG_MSG, intent), HIDE_CAPSULE_DIALOG_DELAY_TIME);
        } else {
            if (mContext != null) {
                // A hide first cancels any queued delayed broadcast, so a show scheduled by
                // stopService or finishActivityInner cannot fire after this hide.
                if (state == CAPSULE_DISABLE) {
                    HwLog.d(TAG, "removeMessages SHOW_CAPSULE_DIALOG_MSG");
                    mMsgHandler.removeMessages(SHOW_CAPSULE_DIALOG_MSG);
                }
                mContext.sendBroadcast(intent, PERMISSION_BROADCAST_CAMERA_CAPSULE_STATUS_BAR);
            } else {
                HwLog.d(TAG, "sendCapsuleBroadcast other case");
            }
        }

        // The capsule flag follows the requested state at once, even when the broadcast itself is
        // delayed.
        setCapsuleShow(state == 0 ? false : true);
    }

    public long getStartSinkCameraPreviewTime() {
        return startSinkCameraPreviewTime;
    }

    /**
     * Fills in width, height and, when an open parameter exists, the camera id. Without one it
     * reads the manager's preview size and adds no id, so in that case the manager must not be
     * null. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
     */
    private void initCameraIntent(Intent intent) {
        int previewWidth = 0;
        int previewHeight = 0;
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        if (cameraParam != null) {
            previewWidth = cameraParam.getWidth();
            previewHeight = cameraParam.getHeight();
            intent.putExtra(CAMERA_ID, cameraParam.getId());
        } else {
            previewWidth = mCamera2Manager.getPreviewSize().getWidth();
            previewHeight = mCamera2Manager.getPreviewSize().getHeight();
        }

        HwLog.d(TAG, "initCameraIntent getOpenCameraParam:" + cameraParam + " ====" + previewWidth
                + "x" + previewHeight);
        intent.putExtra("WIDTH", previewWidth);
        intent.putExtra("HEIGHT", previewHeight);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Clears the manager and the open parameter, then completes the bottom CLOSE task, which may
     * immediately start a queued OPEN through startCameraManager.
     */
    private void destroyCameraManager(boolean isReopen) {
        if (mCamera2Manager != null) {
            mCamera2Manager.destroyCamera(isReopen);
        }
        mCamera2Manager = null;
        mOpenCameraParam = null;

        dequeueBottomTask(CameraStatus.CameraOperateType.CLOSE);
    }

    /**
     * Returns true when the caller should run the task now. Empty queue, last finished OPEN, new
     * CLOSE: the queue becomes [CLOSE] and it returns true. Empty queue, last finished OPEN, new
     * OPEN: dropped, false. [OPEN] plus CLOSE: the queue becomes [OPEN, CLOSE] and it returns
     * false, so the close waits. [OPEN, CLOSE] plus OPEN: the queue becomes [OPEN] and it returns
     * true. [OPEN, CLOSE] plus CLOSE: dropped.
     */
    private boolean enqueueNewTask(CameraStatus task) {
        synchronized (CAM_LOCK) {
            if (mCameraOperateQueue.isEmpty()) {
                if (mLatestCameraStatus != null && mLatestCameraStatus.getOperateType() == task.getOperateType()) {
                    // 最近一次执行的任务和当前任务的类型相同，则忽略当前任务
                    HwLog.d(TAG, "new camera operation type (" + task.getOperateType().name()
                            + ") is same with the last finished task, ignore.");
                    return false;
                }
                HwLog.d(TAG, "camera operation queue is empty, allow enqueue new task.");
                mCameraOperateQueue.add(task);
                return true;
            }

            CameraStatus cameraStatus = mCameraOperateQueue.get(mCameraOperateQueue.size() - 1);

            if (cameraStatus.getOperateType() == task.getOperateType()) {
                // 队列末尾的任务和当前任务的类型相同，则忽略当前任务
                HwLog.d(TAG, "new camera operation type (" + cameraStatus.getOperateType().name()
                        + ") is same with the top one, ignore.");
                return false;
            }

            // With one task running, the new task waits, and dequeueBottomTask starts it when the
            // running task finishes.
            if (mCameraOperateQueue.size() == 1) {
                // 队列长度为一 -> 将当前任务入队，不执行任何任务
                HwLog.d(TAG, "only one task (" + cameraStatus.getOperateType().name()
                        + ") in the queue, allow enqueue new task (" + task.getOperateType().name() + ").");
                mCameraOperateQueue.add(task);
                return false;
            }

            // With two or more tasks queued, a request of a different type clears the whole queue,
            // including index 0, and leaves only the new task.
            if (cameraStatus.getOperateType() != task.getOperateType()) {
                HwLog.d(TAG, "new task (" + task.getOperateType().name() + ") and " +
                        "the top task (" + cameraStatus.getOperateType().name() +
                        "). clear it size:" + mCameraOperateQueue.size());
                mCameraOperateQueue.clear();
                mCameraOperateQueue.add(task);
                return true;
            }

            return true;
        }
    }

    /**
     * Removes the front task and records it as the latest only if its type matches the finished
     * one; on a mismatch the front task stays. Whatever is then at the front is started. An OPEN
     * starts the manager and reports UNAVAILABLE, and a CLOSE is posted to the main looper as
     * DESTROY_CAMERA_MANAGER_MSG.
     */
    public void dequeueBottomTask(CameraStatus.CameraOperateType finishedTaskType) {
        synchronized (CAM_LOCK) {
            if (mCameraOperateQueue.isEmpty()) {
                HwLog.d(TAG, "camera operation queue is empty, no need dequeue any task.");
                return;
            }

            CameraStatus cameraStatus = mCameraOperateQueue.get(0);

            HwLog.d(TAG, "bottom task type (" + cameraStatus.getOperateType().name()
                    + "), finished task type (" + finishedTaskType.name() + ").");

            if (cameraStatus.getOperateType() == finishedTaskType) {
                mCameraOperateQueue.remove(cameraStatus);
                mLatestCameraStatus = cameraStatus;
            }

            if (!mCameraOperateQueue.isEmpty()) {
                CameraStatus nextCameraStatus = mCameraOperateQueue.get(0);
                if (nextCameraStatus.getOperateType() == CameraStatus.CameraOperateType.OPEN) {
                    startCameraManager(false);
                    mCameraHandler.updateCameraStatus(nextCameraStatus.getCameraId(),
                            DMSDPServiceStatus.UNAVAILABLE,
                            CameraType.CAMERA_ANDROID);
                } else {
                    // Posting instead of destroying inline avoids re-entering
                    // destroyCameraManager, which itself calls this method.
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(DESTROY_CAMERA_MANAGER_MSG, nextCameraStatus));
                }
            }
        }
    }

    /**
     * When the camera is opened, it is marked P2P_LINK_ABNORMAL, the state machine gets event 21,
     * and a link-abnormal toast is posted 100 ms later. The handler shows that toast unless the
     * state has become DISCONNECT_DEVICE_BY_SOURCE in the meantime.
     */
    public void onSinkSessionClosed() {
        HwLog.d(TAG, "onSinkSessionClosed " + CameraHandler.getSinkUsingScene());
        if (mCamera2Manager != null && mCamera2Manager.getCurrentState() == SinkCameraState.OPENED) {
            HwLog.d(TAG, "sink session close show device disconnect toast");
            mMsgHandler.sendEmptyMessageDelayed(SINK_P2P_LINK_ABNORMAL_MSG, P2P_LINK_ABNORMAL_MSG_DELAY_TIME);
            SinkCameraStateMachine.getInstance().execute(21);
            mCamera2Manager.setCurrentState(SinkCameraState.P2P_LINK_ABNORMAL);
            CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
        }
        // The closed toast is posted before setSupportDistributeCamera(false) below, because
        // showCameraClosedToast does nothing once support is off.
        if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA) {
            showCameraClosedToast();
            CameraHandler.setShowToast(true);
        }
        sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
        // cleanSinkUI(true) finishes the preview activity, stops the floating service and hides
        // the capsule again.
        cleanSinkUI(true);
        setSupportDistributeCamera(false);
    }

    public void setCameraHandler(IUpdateCameraHandler updateCameraHandler) {
        synchronized (CAM_LOCK) {
            this.mCameraHandler = updateCameraHandler;
        }
    }

    public IUpdateCameraHandler getCameraHandler() {
        return mCameraHandler;
    }

    public void setPreviewActivity(BaseCameraPreviewActivity activity) {
        // The activity is recorded only when a manager exists and is otherwise ignored;
        // setPreviewActivityStorage, by contrast, always stores.
        if (mCamera2Manager != null) {
            mCamera2Manager.setPreviewActivity(activity);
            mPreviewActivityStorage = activity;
        }
    }

    public void setFloatingService(FloatingPreviewService service) {
        // As with the activity, the service is recorded only when a manager exists.
        if (mCamera2Manager != null) {
            mCamera2Manager.setFloatingService(service);
            mPreviewServiceStorage = service;
        }
    }

    public String getDeviceName(){
        return this.deviceName;
    }

    public void setDeviceName(String name){
        this.deviceName = name;
    }

    public void updatePreviewSession(int tag, byte[] metces) {
        // Caches instead of applying in two cases: during a reopen in the controller scene, and
        // when there is no manager or a deferred close is pending.
        if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER && !isReOpenCameraFinish) {
            addCachedMetadata(tag, metces);
        } else {
            if (mCamera2Manager == null || (mMsgHandler != null && mMsgHandler.hasMessages(CLOSE_CAMERA_DELAY_MSG))) {
                //如果调用updatePreviewSession时handler正在处理关闭消息，属于正常情况，固缓存起来
                addCachedMetadata(tag, metces);
            } else {
                mCamera2Manager.updatePreviewSession(tag, metces);
            }
        }
    }

    public void takeCameraPicture(String cameraId) {
        if (mCamera2Manager != null) {
            mCamera2Manager.takeCameraPicture(cameraId);
        }
    }

    /**
     * Falls back to the first queued OPEN task. Example: with [CLOSE, OPEN] queued,
     * destroyCameraManager clears mOpenCameraParam, dequeues the CLOSE and calls
     * startCameraManager, which then finds the OPEN's parameters here. Returns null when neither
     * source exists.
     */
    public CameraParam getOpenCameraParam() {
        synchronized (CAM_LOCK) {
            if (mOpenCameraParam != null) {
                return mOpenCameraParam;
            } else {
                for (CameraStatus status : mCameraOperateQueue) {
                    if (status != null && status.getOperateType() == CameraStatus.CameraOperateType.OPEN) {
                        return status.getCameraParam();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True while a camera is open or any task is queued, even if that task is a pending close.
     */
    public boolean isCameraUsingBySource() {
        synchronized (CAM_LOCK) {
            return mOpenCameraParam != null || !mCameraOperateQueue.isEmpty();
        }
    }

    public AndroidCamera2Manager getCamera2Manager() {
        return mCamera2Manager;
    }

    /**
     * Both toast helpers do nothing unless distributed support is on, and the handler shows the
     * toast only in the DISTRIBUTE_CAMERA scene.
     */
    public void showCameraClosedToast() {
        if (mMsgHandler != null && isSupportDistributeCamera()) {
            mMsgHandler.sendEmptyMessage(CAMERA_CLOSED_TOAST_MSG);
        }
    }

    public void removeCameraClosedToast() {
        if (mMsgHandler != null && isSupportDistributeCamera()) {
            mMsgHandler.removeMessages(CAMERA_CLOSED_TOAST_MSG);
        }
    }

    /**
     * Parses each related group entry as JSON and returns true at the first one with groupType 1.
     * Entries that fail to parse are logged and skipped, and an empty list gives false.
     */
    public boolean isSameHWAccount(Context context, String deviceId) {
        for (String groupInfo : DeviceFoldHelper.getRelatedGroupIds(context, deviceId)) {
            try {
                if (JSON.parseObject(groupInfo).getIntValue("groupType") == 1) {
                    return true;
                }
            } catch (JSONException e) {
                HwLog.e(TAG, "isTrusted: Exception");
            }
        }
        return false;
    }

    /**
     * A null id gives false. A device with no stored record counts as new: if the global switch is
     * open, it is stored with camera status open and true is returned, even when the insert fails;
     * otherwise the result is false. A stored device gives true only when its camera status equals
     * CAMERA_SWITCH_OPEN.
     */
    public boolean getCameraSwitchOpened(final String remoteDeviceId, final String remoteDeviceName) {
        if (null == remoteDeviceId) {
            HwLog.e(TAG, "getCameraSwitchOpened the remoteDevice info is null");
            return false;
        }
        CameraPermissionDevice device = CameraPermissionDAO.getInstance(CameraHandler.getContext()).
                queryDeviceInfoByByDeviceId(remoteDeviceId);
        if (null == device.getDeviceId()) {
            HwLog.i(TAG, "the device is new device deviceName = " + remoteDeviceName);
            boolean allSwitchOpened = allDeviceSwitchOpened();
            if (allSwitchOpened) {
                CameraPermissionDevice dev = createPermissionDevice(remoteDeviceId, remoteDeviceName);
                if (CameraPermissionDAO.getInstance(CameraHandler.getContext()).insertPermissionDevice(dev) ==
                        null) {
                    HwLog.i(TAG, "getCameraSwitchOpened insert new device into db failed!");
                }
                return true;
            } else {
                return false;
            }
        } else {
            return device.getCameraStatus() == CAMERA_SWITCH_OPEN; // open:1 close:0
        }
    }

    /**
     * New records start with the camera open, mic status -1 and the current wall-clock time as the
     * last use time.
     */
    private CameraPermissionDevice createPermissionDevice(final String remoteDeviceId, final String remoteDeviceName) {
        CameraPermissionDevice dev = new CameraPermissionDevice();
        dev.setDeviceId(remoteDeviceId);
        dev.setDeviceName(remoteDeviceName);
        dev.setCameraStatus(CAMERA_SWITCH_OPEN);
        dev.setMicStatus(-1);
        dev.setLastUseTime(System.currentTimeMillis());
        return dev;
    }

    /**
     * Reads the secure setting with -1 as the default. An unset setting is written as closed (0)
     * and reported as false, so later reads see 0; only a stored 1 counts as open.
     */
    private boolean allDeviceSwitchOpened() {
        int allSwitch = Settings.Secure.getInt(CameraHandler.getContext().getContentResolver(),
                DEVICE_CAMERA_PERMISSION_ALL_SWITCH,
                INIT_VALUE_FOR_SETTINGS);
        if (allSwitch == INIT_VALUE_FOR_SETTINGS) {
            Settings.Secure.putInt(CameraHandler.getContext().getContentResolver(),
                    DEVICE_CAMERA_PERMISSION_ALL_SWITCH,
                    CAMERA_SWITCH_CLOSE);
            return false;
        }
        return allSwitch == CAMERA_SWITCH_OPEN;
    }

    /**
     * 是否显示授权弹窗
     * @param remoteDeviceId：远端deviceId
     * @param rDeviceName：远端deviceName
     * @return 是否显示授权弹窗
     */
    public boolean isShowPermissionDialog(final String remoteDeviceId, final String rDeviceName) {
        // With the capsule hidden: first connect and not trusted gives false; neither flag set
        // gives true; trusted with the device switch open gives false; trusted with the switch
        // closed gives true. A shown capsule always gives false. getCameraSwitchOpened runs only
        // when trusted, so only then can a new device be written to the database.
        boolean show = isFirstConnect || isSystemLevelTrust;
        boolean isCloseSwitch = (isSystemLevelTrust && !getCameraSwitchOpened(remoteDeviceId, rDeviceName));

        return (!show || isCloseSwitch) && !CameraHandler.isCapsuleShow();
    }

    public boolean isSystemLevelTrust() {
        return isSystemLevelTrust;
    }

    public void setSystemLevelTrust(boolean isSystemLevelTrust) {
        this.isSystemLevelTrust = isSystemLevelTrust;
    }

    public boolean isFirstConnect() {
        return isFirstConnect;
    }

    public void setFirstConnect(final boolean isFirstConnect) {
        this.isFirstConnect = isFirstConnect;
    }

    /**
     * 相机是否打开
     * @return：true，表示相机已打开，false，表示相机未打开
     */
    public boolean isCameraOpened() {
        if (mCamera2Manager != null) {
            return mCamera2Manager.isCameraOpened();
        } else {
            return false;
        }
    }

    public void registerCameraEventListener(SinkCameraEventListener listener) {
        // Only one listener is kept; registering replaces the previous one, and null stops
        // forwarding.
        mCameraEventListener = listener;
    }

    public void processCameraStateEvent(int event) {
        // Every event goes to the listener first; for event 230 the manager state is then also set
        // to STOP_ACCESS_PERMISSION.
        if (mCameraEventListener != null) {
            mCameraEventListener.onCameraStateEvent(event);
        }

        if (event == 230) {
            if (mCamera2Manager != null) {
                mCamera2Manager.setCurrentState(SinkCameraState.STOP_ACCESS_PERMISSION);
            }
        }
    }

    public void notifyCameraCloseType(final int changeType) {
        // Only change types 205 and 110 are acted on; others are just logged. With a manager, 205
        // in OPENED, P2P_LINK_ABNORMAL or IDLE sets STOP_SERVICE_BY_SOURCE. 110 in OPENED or
        // P2P_LINK_ABNORMAL sets DISCONNECT_DEVICE_BY_SOURCE, posts the source-stopped toast and
        // resets the scene. Without a manager, 110 posts that toast only in the controller scene
        // with a live activity or shown capsule, but always resets the scene.
        HwLog.d(TAG, "notifyCameraCloseType " + changeType + " mCamera2Manager " + mCamera2Manager);
        if (mCamera2Manager != null) {
            SinkCameraState currentState = mCamera2Manager.getCurrentState();
            if ((currentState == SinkCameraState.OPENED
                    || currentState == SinkCameraState.P2P_LINK_ABNORMAL
                    || currentState == SinkCameraState.IDLE)
                    && changeType == 205) {
                mCamera2Manager.setCurrentState(SinkCameraState.STOP_SERVICE_BY_SOURCE);
            } else if ((currentState == SinkCameraState.OPENED
                || currentState == SinkCameraState.P2P_LINK_ABNORMAL)
                && changeType == 110) {//对端主动断连
                mCamera2Manager.setCurrentState(SinkCameraState.DISCONNECT_DEVICE_BY_SOURCE);
                if (mMsgHandler != null) {
                    HwLog.d(TAG, "notifyCameraCloseType currentState " + currentState);
                    mMsgHandler.sendEmptyMessage(SHOW_SOURCE_ACTIVE_DIALOG_MSG); //对端主动断连，展示对端停止共享的toast
                }
                CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
            } else {
                HwLog.d(TAG, "notifyCameraCloseType other currentState");
            }
        } else {
            if (changeType == 110) {
                if (mMsgHandler != null) {
                    if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER &&
                            (CameraHandler.isActivityAlive() || isCapsuleShow())) {
                        HwLog.d(TAG, "notifyCameraCloseType changeType EVENT_DEVICE_REMOTE_ACTIVE_DISCONNECT");
                        mMsgHandler.sendEmptyMessage(SHOW_SOURCE_ACTIVE_DIALOG_MSG); //对端主动断连，展示对端停止共享的toast
                    }
                }
                CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
            } else {
                HwLog.d(TAG, "notifyCameraCloseType other case");
            }
        }

        // The state machine is driven here whichever branch ran above. 110 sends event 3; 205
        // first stores itself in changeTypeCache for finishActivityInner and then sends event 2.
        if (changeType == 110) {
            SinkCameraStateMachine.getInstance().execute(3);
        } else if (changeType == 205) {
            this.changeTypeCache = changeType;
            SinkCameraStateMachine.getInstance().execute(2);
        } else {
            HwLog.d(TAG, "SinkCameraStateMachine other case changeType=" + changeType);
        }
    }

    /**
     * 展示弹窗
     * @param deviceName：远端DeviceName
     */
    public void showPermissionDialog(String deviceName, Long leftTime) {
        // Starts CameraPermissionDialog as a new task with deviceName and leftTime extras. A null
        // or empty name skips the launch, and a missing activity or a refused start is only
        // logged.
        if (deviceName != null && !deviceName.isEmpty()) {
            HwLog.d(TAG, "showPermissionDialog leftTime " + leftTime);
            Bundle bundle = new Bundle();
            bundle.putString("deviceName", deviceName);
            bundle.putLong("leftTime", leftTime);
            Intent intent = new Intent(CameraHandler.getContext(), CameraPermissionDialog.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                CameraHandler.getContext().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                HwLog.e(TAG, "notify displayActivity to show qr fail");
            }
        } else {
            HwLog.d(TAG, "showPermissionDialog deviceName is null!");
        }
    }

    public void showToast() {
        HwLog.e(TAG, "showToast");
        // Acts on the singleton's manager state. P2P_LINK_ABNORMAL posts the link-abnormal toast
        // at once. A user stop from the button or the recent list reports event 229 and marks
        // SENT_STOP_MSG_TO_SOURCE. Both paths stop the floating preview service if it is alive;
        // other states are only logged.
        AndroidCamera2Handler aCh2h = AndroidCamera2Handler.getInstance();
        AndroidCamera2Manager manager = aCh2h.getCamera2Manager();

        if (manager == null) {
            HwLog.e(TAG, "manager is null");
            return;
        }

        SinkCameraState currentState = manager.getCurrentState();
        HwLog.e(TAG, "current camera state: " + currentState);
        if (currentState == SinkCameraState.P2P_LINK_ABNORMAL) {
            mMsgHandler.sendEmptyMessage(SINK_P2P_LINK_ABNORMAL_MSG);
            if (CameraHandler.isServiceAlive()) {
                CameraHandler.getContext().stopService(
                        new Intent(CameraHandler.getContext(), FloatingPreviewService.class));
            }
        } else if (currentState == SinkCameraState.STOP_BTN_CLICK
                || currentState == SinkCameraState.STOP_FROM_RECENT) {//用户通过点击停止按钮或者最近列表上划关闭摄像头
            CameraHandler.processCameraStateEvent(229);
            manager.setCurrentState(SinkCameraState.SENT_STOP_MSG_TO_SOURCE);

            if (CameraHandler.isServiceAlive()) {
                CameraHandler.getContext().stopService(
                        new Intent(CameraHandler.getContext(), FloatingPreviewService.class));
            }
        } else {
            HwLog.d(TAG, "other current camera state: " + currentState);
        }

    }

    public void addCachedMetadata(int tag, byte[] metces) {
        // Recreates the map if it is null. ConcurrentHashMap rejects null values, so a null metces
        // throws NullPointerException.
        if (mCachedMetaConfigMap == null) {
            mCachedMetaConfigMap = new ConcurrentHashMap<>();
        }

        mCachedMetaConfigMap.put(tag, metces);
    }

    public Map<Integer, byte[]> getCachedMetadataMap() {
        // Returns the live map, not a copy, so changes the caller makes affect the cache.
        return mCachedMetaConfigMap;
    }

    public void clearCachedMetadataMap() {
        if (mCachedMetaConfigMap != null && !mCachedMetaConfigMap.isEmpty()) {
            mCachedMetaConfigMap.clear();
        }
    }

    public boolean isCapsuleShow() {
        return isCapsuleShow;
    }

    public void setCapsuleShow(boolean capsuleShow) {
        isCapsuleShow = capsuleShow;
    }

    public void setPreviewActivityStorage(BaseCameraPreviewActivity activity) {
        this.mPreviewActivityStorage = activity;
    }

    public BaseCameraPreviewActivity getPreviewActivityStorage() {
        return this.mPreviewActivityStorage;
    }

    public FloatingPreviewService getPreviewServiceStorage() {
        return this.mPreviewServiceStorage;
    }

    public synchronized void cleanSinkUI(boolean isReOpen) {
        // Synchronized on this instance, not on CAM_LOCK. It finishes and forgets the stored
        // activity, stops and forgets the floating service, and hides the capsule when isReOpen is
        // true; the same flag is passed to finishActivityInner as isSessionClose.
        HwLog.i(TAG, "cleanSinkUI: isSessionClose = " + isReOpen);
        if (mPreviewActivityStorage != null) {
            HwLog.i(TAG, "finishActivity");
            finishActivityInner(mPreviewActivityStorage, isReOpen);
            mPreviewActivityStorage = null;
        }

        if (mPreviewServiceStorage != null) {
            HwLog.i(TAG, "stopService");
            CameraHandler.stopService(mPreviewServiceStorage);
            mPreviewServiceStorage = null;
        }

        if (isReOpen) {
            sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
        }
    }

    public boolean isActivityAlive() {
        // Alive means stored and neither finishing nor destroyed.
        return mPreviewActivityStorage != null && !mPreviewActivityStorage.isFinishing() &&
                !mPreviewActivityStorage.isDestroyed();
    }

    public boolean isServiceAlive() {
        // Needs a stored service reference, then scans the running services for the
        // FloatingPreviewService class name. An empty list, or a system service that is not an
        // ActivityManager, gives false.
        if (mPreviewServiceStorage == null) {
            return false;
        }

        if (mPreviewServiceStorage.getSystemService(Context.ACTIVITY_SERVICE) instanceof ActivityManager) {
            ActivityManager am = (ActivityManager) mPreviewServiceStorage.getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
            if (list == null || list.isEmpty()) {
                HwLog.d(TAG, "Running services is null or empty");
                return false;
            }

            for (ActivityManager.RunningServiceInfo service : list) {
                String name = service.service.getClassName();
                if (name != null && name.equals(CLASS_NAME)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void startActivity(Context context, Intent intent) {
        // Hides the capsule before launching. A null context or intent does nothing, and a missing
        // activity is only logged.
        if (context != null && intent != null) {
            sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                HwLog.w(TAG, "not found activity.");
            }
        }
    }

    public void finishActivity(Activity activity) {
        finishActivityInner(activity, true);
    }

    public void startService(Context context, Intent intent) {
        // Starts the service only while an open parameter or a queued open exists, then hides the
        // capsule.
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        if (cameraParam == null) {
            HwLog.d(TAG, "cameraParam is null");
            return;
        }
        if (context != null && intent != null) {
            context.startService(intent);
            sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
        }
    }

    public void stopService(Context context) {
        // Stops the floating preview service and, in the controller scene, schedules the capsule
        // to show again 2000 ms later.
        if (context != null) {
            Intent serviceIntent = new Intent(CameraHandler.getContext(), FloatingPreviewService.class);
            context.stopService(serviceIntent);
            if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                sendCapsuleBroadcast(CAMERA_SWITCH_OPEN, true, true);
            }
        }
    }

    public void handleScreenOffMsg() {
        HwLog.d(TAG, "handleScreenOffMsg");
        // Sends event 140 only when a preview activity is alive or the capsule is shown, and
        // remembers that it did so, so handleScreenOnMsg sends the matching 139 once.
        if (isActivityAlive() || CameraHandler.isCapsuleShow()) {
            HwLog.d(TAG, "handleScreenOffMsg send lock state");
            processCameraStateEvent(140);
            isScreenOff = true;
        }
    }

    public void handleScreenOnMsg() {
        HwLog.d(TAG, "handleScreenOnMsg");
        if (isScreenOff) {
            HwLog.d(TAG, "handleScreenOnMsg send unlock state");
            processCameraStateEvent(139);
            isScreenOff = false;
        }
    }

    private void finishActivityInner(Activity activity, boolean isSessionClose) {
        // Flags a sink activity with setFinishCalled(true) before finishing it. With
        // isSessionClose, the controller scene schedules the capsule to reappear after 2000 ms.
        // Otherwise that happens only once after a 205 close type, and changeTypeCache is reset to
        // 0 so a later finish does not repeat it.
        if (activity == null) {
            return;
        }

        if (activity instanceof SinkCameraPreviewActivity) {
            ((SinkCameraPreviewActivity) activity).setFinishCalled(true);
        }

        if (isSessionClose) {
            if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                sendCapsuleBroadcast(CAMERA_SWITCH_OPEN, true, true);
            }
        } else {
            if (changeTypeCache == 205) {
                changeTypeCache = CAMERA_SWITCH_CLOSE;
                if (getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    sendCapsuleBroadcast(CAMERA_SWITCH_OPEN, true, true);
                }
            }
        }
        activity.finish();
    }

    private void updateCamSensorListener(boolean open) {
        // Looks up CameraStateManager by name at run time, takes its instance through getInstance,
        // and calls start with the context or calls stop. Every reflection failure, including a
        // missing class, is logged and swallowed, so opening and closing the camera continue.
        try {
            Class<?> clazz = Class.forName("com.huawei.dmsdpdevice.camera.CameraStateManager");
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
            getInstanceMethod.setAccessible(true);
            Object instance = getInstanceMethod.invoke(clazz);

            if (open) {
                Method startListener = clazz.getDeclaredMethod("start",  Context.class);
                startListener.setAccessible(true);
                startListener.invoke(instance, CameraHandler.getContext());
            } else {
                Method stopListener = clazz.getDeclaredMethod("stop");
                stopListener.setAccessible(true);
                stopListener.invoke(instance);
            }
            HwLog.i(TAG, "updateCamSensorListener:" + (open ? "start" : "stop"));
        } catch (ClassNotFoundException | InvocationTargetException |
                IllegalAccessException | NoSuchMethodException | SecurityException e) {
            HwLog.e(TAG, "updateCamSensorListener fail");
        }
    }

    /**
     * Bound to the main looper, so toasts, deferred closes and manager teardown posted here run on
     * the main thread.
     */
    class CameraMsgHandler extends Handler {
        private static final String TAG = "APPLIB_CameraMsgHandler";

        CameraMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HwLog.d(TAG, "handleMessage: " + msg.what + " " + CameraHandler.getSinkUsingScene());
            Context context = CameraHandler.getContext();
            String remoteDeviceName = CameraHandler.getRemoteDeviceName();
            // The closed toast appears only if the scene is still DISTRIBUTE_CAMERA, and the scene
            // is then reset so the toast is not shown twice.
            if (msg.what == CAMERA_CLOSED_TOAST_MSG) {
                if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA) {
                    String toastText = CameraBaseUtil.getString(R.string.res_toast);
                    Toast.makeText(context, String.format(Locale.ENGLISH, toastText, remoteDeviceName),
                            Toast.LENGTH_SHORT).show();
                    CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
                }
            } else if (msg.what == SHOW_CAPSULE_DIALOG_MSG) { //延时显示胶囊框
                if (msg.obj instanceof Intent) {
                    // Uses the mContext that sendCapsuleBroadcast captured when the message was
                    // queued.
                    mContext.sendBroadcast((Intent)msg.obj, PERMISSION_BROADCAST_CAMERA_CAPSULE_STATUS_BAR);
                }
            } else if (msg.what == SHOW_SOURCE_ACTIVE_DIALOG_MSG) {
                CameraHandler.setShowToast(true);
                String toastText = CameraBaseUtil.getString(R.string.source_stop_sharing_tip);
                Toast.makeText(context, String.format(Locale.ENGLISH, toastText, remoteDeviceName),
                        Toast.LENGTH_LONG).show();
                sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
            } else if (msg.what == SINK_P2P_LINK_ABNORMAL_MSG) {  // P2P链路异常
                // Skipped when the source has disconnected in the meantime, because
                // notifyCameraCloseType then posts its own source-stopped toast.
                if (mCamera2Manager != null && mCamera2Manager.getCurrentState() !=
                        SinkCameraState.DISCONNECT_DEVICE_BY_SOURCE) {
                    Toast.makeText(context, CameraBaseUtil.getString(R.string.source_connection_service_exception),
                            Toast.LENGTH_LONG).show();
                    sendCapsuleBroadcast(CAMERA_SWITCH_CLOSE, true, false);
                }
            } else if (msg.what == CLOSE_CAMERA_DELAY_MSG) {
                // The grace period ended without a matching open, so the camera is closed
                // normally.
                closeCameraById(false);
            } else if (msg.what == DESTROY_CAMERA_MANAGER_MSG) {
                HwLog.d(TAG, "DESTROY_CAMERA_MANAGER in main thread");
                // Runs the CLOSE that dequeueBottomTask posted, then reports AVAILABLE for its id.
                destroyCameraManager(false);
                if (msg.obj instanceof CameraStatus) {
                    CameraStatus nextCameraStatus = (CameraStatus) msg.obj;
                    mCameraHandler.updateCameraStatus(nextCameraStatus.getCameraId(),
                            DMSDPServiceStatus.AVAILABLE,
                            CameraType.CAMERA_ANDROID);
                }

            } else {
                HwLog.d(TAG, "unknown message: " + msg.what);
            }
        }
    }

    /**
     * Holder whose class initialization creates the single instance lazily and thread-safely.
     */
    static class SingletonHolder {
        private final static AndroidCamera2Handler INSTANCE = new AndroidCamera2Handler();

        private SingletonHolder() {

        }
    }
}
