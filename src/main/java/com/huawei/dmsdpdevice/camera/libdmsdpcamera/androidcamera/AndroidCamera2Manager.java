/*
 * Drives one camera2 device on the receiving side of a distributed camera: the constructor reads
 * the characteristics and picks a preview size, openCamera starts three handler threads and opens
 * the device, and mStateCallback then builds a capture session whose outputs are a YUV
 * ImageReader, optionally an on-screen surface and a JPEG ImageReader. Preview frames go through
 * mImageAvailableListener to CameraJniProvider.writeYUVImageWithProcess, while result metadata and
 * JPEG bytes are posted as CameraDataSenderThread runnables on the control handler. Remote
 * controls arrive through updatePreviewSession, the zoom, flash and AF/AE methods and
 * takeCameraPicture, which all edit the shared mPreviewBuilder and pass each request through
 * adjustRequest before sending it. mCameraOpenCloseLock orders opening against closing, and
 * closeCamera undoes everything, joining the threads last.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.huawei.dmsdpdevice.camera.CameraPrivacyMonitor;
import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraJniProvider;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraZoomController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.BaseCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.FloatingPreviewService;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.SinkCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.Camera3AUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraImageUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraRotationPara;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ConstantValue;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.DpmsUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraAbility;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraJpegParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraStatus;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CaptureMetaDataCompatible;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CaptureRequestEx;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata.CaptureResultEx;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android camera2 manager
 *
 */
public class AndroidCamera2Manager {
    private static final String TAG = AndroidCamera2Manager.class.getSimpleName();

    private static final int COLOR_FORMAT_UNKNOWN = 0;

    /**
     * Pixel layout codes passed to the native writer; the preview listener starts from I420 and
     * switches to NV21 only when the CameraParam data format equals CameraFrameType.NV21.
     */
    private static final int COLOR_FORMAT_I420 = 1;

    private static final int COLOR_FORMAT_NV21 = 2;

    /**
     * Permission name handed to DpmsUtil: usage starts in onOpened when distributed camera is
     * supported, and stops on disconnect and in every closeCamera call.
     */
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";

    public static final int COLLAPSE_DEFAULT_STATUS = 0;

    public static final int FOLDABLE_DEVICE_EXPAND = 1;

    public static final int FOLDABLE_DEVICE_COLLAPSE = 2;

    /**
     * Static, so one range is shared by every instance; initDefaultFpsRange overwrites it from
     * each constructed camera's characteristics, and updatePreviewSession only compares an
     * incoming fps against its upper bound. Until a constructor runs it is 15–30.
     */
    private static Range<Integer> mFpsRange = new Range<>(15, 30);

    /**
     * 是否为无头模式，后台camera需要判断是否为无头模式
     */
    private static final boolean IS_HEADLESS_USER = CameraBaseUtil.getSystemProperties("ro.fw.mu.headless_system_user").equals("true");

    /**
     * Template builders keyed by the CameraDevice template constant, filled lazily by
     * filterMetaBufferToBuilder. Being static and never cleared here, an entry outlives
     * closeCamera and is shared by every instance.
     */
    private static ConcurrentHashMap<Integer, CaptureRequest.Builder> sCaptureRequestCache = new ConcurrentHashMap<>();

    /**
     * Every public field of CaptureRequest whose value is a CaptureRequest.Key, collected once by
     * reflection and handed to CameraBaseUtil.set when metadata is filtered into a builder.
     */
    private static final List<CaptureRequest.Key> CAPTURE_REQUEST_KEYS = new ArrayList<>();
    static {
        try {
            // getFields returns public fields including inherited ones; for static fields
            // field.get ignores the object argument, so passing the Class object reads the key
            // constants.
            Field[] keys = CaptureRequest.class.getFields();
            for (Field field : keys) {
                Object keyObject = field.get(CaptureRequest.class);
                // Skips public fields that are not keys, such as the Parcelable CREATOR.
                if (!(keyObject instanceof CaptureRequest.Key)) {
                    continue;
                }
                CAPTURE_REQUEST_KEYS.add((CaptureRequest.Key)keyObject);
            }
            HwLog.d(TAG, "CAPTURE_REQUEST_KEYS size is:" + CAPTURE_REQUEST_KEYS.size());
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException e) {
            // On failure the list keeps whatever keys were added before the exception. An instance
            // field (none in CaptureRequest itself, whose fields come first) cannot be read here.
            HwLog.e(TAG, "init CAPTURE_REQUEST_KEYS occur error");
        }
    }

    /**
     * preview size
     */
    private Size mPreviewSize;

    /**
     * 线程锁，用来关闭preview session
     */
    private final Object mPreviewSessionCloseLocker = new Object();

    /**
     * Set through setPreviewActivity; the preview capture callback reads its zoom and flash
     * controllers to mirror results on screen, and onError finishes it only when it is a
     * SinkCameraPreviewActivity.
     */
    private BaseCameraPreviewActivity mPreviewActivity;

    /**
     * Wraps the on-screen SurfaceTexture; created only on the cache-camera path of
     * proccessDistributeCacheCamera, replaced on each session rebuild there, and released in
     * closeCamera.
     */
    private Surface mPreviewSurface;

    /**
     * One permit ordering open against close. openCamera takes it before CameraManager.openCamera
     * and mStateCallback returns it in onOpened, onDisconnected or onError, so closeCamera blocks
     * until a pending open has reported.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Assigned only in onOpened and cleared on disconnect, error and close; while non-null,
     * openCamera just rebuilds the session instead of opening again.
     */
    private CameraDevice mCameraDevice;

    /**
     * YUV_420_888 reader at mPreviewSize holding at most two images; replaced by each
     * createPreviewSession.
     */
    private ImageReader mImageReader;

    /**
     * Surface of mImageReader; every preview request targets it and it is always the first session
     * output.
     */
    private Surface mImageReaderSurface;

    /**
     * 一个用来获取拍照图片的reader
     */
    private ImageReader mPictureReader;

    private Context mContext;

    /**
     * Stays null when the constructor could not get the camera service or hit
     * CameraAccessException; openCamera then refuses to open.
     */
    private CameraManager mCameraManager;

    private FloatingPreviewService mFloatingService;

    /**
     * Requested stream parameters; reopenPreviewSession replaces them, and their id is the only id
     * closeCamera will close.
     */
    private CameraParam mCameraParam;

    /**
     * Read once in the constructor for the configured id; remains null when that read failed,
     * which the null checks in getOptimalSize, adjustRequest and the metering helpers cover.
     */
    private CameraCharacteristics mCharacteristics;

    /**
     * The single mutable builder behind the repeating preview request. Each control method adds
     * keys and rebuilds, so settings accumulate across calls until createPreviewSession makes a
     * fresh one from the preview template.
     */
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * The three threads are started together by startBackgroundThread and quit and joined by
     * stopBackgroundThread; their handlers are null before the first openCamera and after
     * closeCamera.
     */
    private HandlerThread mBackgroundThreadCtrl;

    private HandlerThread mBackgroundThreadYUV;

    /**
     * 用于打开相机和下发session请求的线程
     */
    private HandlerThread mBackgroundThreadSession;

    /**
     * 发送metadata和拍照数据的handler，运行在mBackgroundThreadCtrl
     */
    private Handler mBackChildHandlerCtrl;

    /**
     * 处理YUV预览图像的handler，运行在mBackgroundThreadYUV
     */
    private Handler mBackChildHandlerYUV;

    /**
     * 运行在mBackgroundThreadSession
     */
    private Handler mBackChildHandlerCameraSession;

    /**
     * From FLASH_INFO_AVAILABLE, false when the key is missing; doCameraFlashControl returns
     * silently when false.
     */
    private boolean isFlashSupported;

    /**
     * From LENS_FACING; only a back camera gets zoom and flash UI updates and the back-camera JPEG
     * orientation rules.
     */
    private boolean isBackCamera = false;

    /**
     * Set true by openCamera before the asynchronous open result, so it also reads true while
     * OPENING; failures, disconnect, error and close reset it.
     */
    private boolean isCameraOpened = false;

    /**
     * Assigned in onConfigured and cleared only by closePreviewSession; the control methods treat
     * null as not configured yet and either park the message or drop it.
     */
    private CameraCaptureSession mPreviewSession;

    /**
     * 是否已收到拍照指令
     */
    private boolean hasReceivedTakePictureCmd = false;

    /**
     * True while reopenPreviewSession waits for its new session; onConfigured then skips replaying
     * the saved metadata and AE/AF defaults and clears the flag.
     */
    private boolean isCameraReOpened = false;

    /**
     * 手机端最后一次预览画面metadata，如果没有则为空
     */
    private byte[] mLatestMetadataSetting = new byte[0];

    /**
     * Stored by updateLatestFlashMode; a value of 2 makes onConfigured turn the torch back on for
     * a distributed camera.
     */
    private int mLatestFlashMode = 0;

    /**
     * 本端最后一次预览画面的缩放因子，如果没有则为1.0f
     */
    private float mLastZoom = 1.0f;

    private float mSourceLastZoom = 1.0f;

    /**
     * sink端近端当前最新的缩放因子
     */
    private float mSinkCurrentZoom = 1.0f;

    /**
     * 保存分布式相机的状态
     */
    private SinkCameraState mCurrentState = SinkCameraState.IDLE;

    /**
     * 缓存的拍照指令列表
     */
    private List<String> mTakePictureCmdList = new CopyOnWriteArrayList<>();

    /**
     * Parameters of the latest picture request; the failure retry and the oversize-JPEG retry
     * re-pack them into a config string, and the picture listener passes their quality along when
     * mirroring.
     */
    private CameraJpegParam mCurCameraJpegParam = new CameraJpegParam();

    /**
     * 拍照重试时恢复的metadata
     */
    private final ConcurrentHashMap<CaptureRequest.Key<?>, Object> mCacheJpegRetryMetaMap = new ConcurrentHashMap<>();

    /**
     * Non-null only when CameraHandler.isNeedCameraPrivacy held at construction; its
     * isFirstImageCheck flag limits the privacy check to the first preview frame, and
     * destroyCamera sets it again for the next open.
     */
    private CameraPrivacyMonitor mCameraPrivacyManager;

    /**
     * Texture of the floating window handed to openCamera; used as the preview target when the
     * small window is requested.
     */
    private TextureView mVideoTextureView;

    private boolean isSmallWindow;

    /**
     * Volatile because proccessDistributeCacheCamera writes it during session creation while
     * adjustRequest reads it on other threads; true only when an on-screen surface was attached
     * and CameraBaseUtil.isHisiPlatform held.
     */
    private volatile boolean isHwCameraFlag = false;

    /**
     * Device callbacks run on mBackChildHandlerCameraSession, the handler given to
     * CameraManager.openCamera. Each of the three returns the open/close permit first so that a
     * waiting closeCamera can proceed.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            HwLog.i(TAG, "onOpened");
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            // State becomes OPENED only when createPreviewSession returns 0; the pending OPEN task
            // is dequeued from the handler either way.
            if (createPreviewSession() == 0) {
                isCameraOpened = true;
                setCurrentState(SinkCameraState.OPENED);
                if (AndroidCamera2Handler.isSupportDistributeCamera()) {
                    DpmsUtil.startUsingPermission(CAMERA_PERMISSION, DpmsUtil.getCallingAppInfo());
                }
            }
            AndroidCamera2Handler.getInstance().dequeueBottomTask(CameraStatus.CameraOperateType.OPEN);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            HwLog.i(TAG, "onDisconnected");
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            isCameraOpened = false;
            if (AndroidCamera2Handler.isSupportDistributeCamera()) {
                DpmsUtil.stopUsingPermission(CAMERA_PERMISSION, DpmsUtil.getCallingAppInfo());
            }

            // 如果手机近端的camera被其他应用抢占，需要手机近端自动退出
            if (mCurrentState == SinkCameraState.OPENED && mPreviewSession != null) {
                CameraHandler.cleanSinkUI(false);
                AndroidCamera2Handler.getInstance().processCameraStateEvent(228);
                setCurrentState(SinkCameraState.GRAB_BY_OTHER_APP);
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            HwLog.i(TAG, "onError");
            // Unlike a disconnect, an error also dequeues the pending OPEN task and reports ERROR
            // to the source, since camera2 can deliver onError instead of onOpened.
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            isCameraOpened = false;

            if (mPreviewActivity != null) {
                if (mPreviewActivity instanceof SinkCameraPreviewActivity) {
                    mPreviewActivity.finish();
                }
            }
            AndroidCamera2Handler.getInstance().dequeueBottomTask(CameraStatus.CameraOperateType.OPEN);
            notifySourceStopCameraService(camera.getId());
        }
    };

    /**
     * Session callbacks, delivered through the executor from startmYUVExecute and so on the YUV
     * thread. onConfigured replays everything that arrived while no session existed.
     */
    private CameraCaptureSession.StateCallback mPreviewStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            HwLog.i(TAG, "onConfigured");
            try {
                // Stored first because every updatePreviewSession call below returns early while
                // mPreviewSession is null.
                mPreviewSession = session;
                // On a fresh open the last metadata buffer and the AE/AF defaults are reapplied;
                // after reopenPreviewSession both are skipped.
                if (!isCameraReOpened) {
                    updatePreviewSession(12, mLatestMetadataSetting);
                    updatePreviewSession(13, ConstantValue.AEAF_CONFIG_VALUE);
                }
                // Messages that came in with no session were parked by updatePreviewSession
                // through addCachedMetadata; each is now sent through the same switch, in the
                // map's key-set order, and the map is then cleared.
                Map<Integer, byte[]> cachedMetadataMap = AndroidCamera2Handler.getInstance().getCachedMetadataMap();
                if (cachedMetadataMap != null && !cachedMetadataMap.isEmpty()) {
                    for (Integer key : cachedMetadataMap.keySet()) {
                        updatePreviewSession(key, cachedMetadataMap.get(key));
                    }
                    AndroidCamera2Handler.getInstance().clearCachedMetadataMap();
                }
                // Queued picture commands are replayed; each replay appends its configStr to the
                // list again, and the clear after the loop removes all of them.
                if (!mTakePictureCmdList.isEmpty()) {
                    for (String configStr : mTakePictureCmdList) {
                        takeCameraPicture(configStr);
                    }
                    mTakePictureCmdList.clear();
                }
                if (AndroidCamera2Handler.isSupportDistributeCamera() && mLatestFlashMode == 2) {
                    doCameraFlashControl(true);
                }
                isCameraReOpened = false;

                // The -1 key reaches the no-op branch and then setRepeatingRequest with the
                // accumulated builder, provided ConstantValue.NONE_CONFIG_VALUE is non-empty; this
                // starts the repeating preview even when none of the steps above ran.
                updatePreviewSession(-1, ConstantValue.NONE_CONFIG_VALUE);
            } catch (IllegalStateException e) {
                HwLog.e(TAG, "Camera illegal state:" + e.getLocalizedMessage());
            } catch (IllegalArgumentException e) {
                HwLog.e(TAG, "Camera illegal argument:" + e.getLocalizedMessage());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            HwLog.i(TAG, "onConfigureFailed");
        }
    };

    /**
     * Runs for every preview result on whichever handler the sending call supplied.
     */
    private CameraCaptureSession.CaptureCallback mPreViewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // Metadata forwarding and UI updates happen only for a distributed camera and never
            // for a headless system user.
            if (!AndroidCamera2Handler.isSupportDistributeCamera() || IS_HEADLESS_USER) {
                return;
            }

            // The raw metadata blob from the result is posted to the control thread and sent to
            // the native side as type 5 when non-empty.
            byte[] metadata = CameraBaseUtil.get(result, CaptureResultEx.HUAWEI_CAMERA_RAW_METADATA);
            if (metadata != null && metadata.length > 0) {
                // 5: metadata
                mBackChildHandlerCtrl.post(new CameraDataSenderThread(5,
                        mCameraParam.getId(), metadata));
            }

            // Zoom delay, zoom UI and flash UI follow results only for a back camera.
            if (isBackCamera()) {
                updateZoomDelayTime(result);
                updateZoomUI(request);
                updateFlashUI(result);
            }

        }
    };

    /**
     * A failed still capture is retried with recapture set, so the metadata cached by the first
     * attempt is restored instead of cached again.
     */
    private CameraCaptureSession.CaptureCallback mPictureCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            HwLog.e(TAG, "onCaptureFailed, retry take picture.");
            takeCameraPicture(packJpegConfigJson(mCurCameraJpegParam), true);
        }
    };

    /**
     * Runs on the YUV thread for each preview frame. Every early return closes the image, because
     * with only two buffers an unclosed image makes acquireNextImage throw IllegalStateException
     * and stalls later frames.
     */
    private ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                Image mImage = reader.acquireNextImage();
                if (mImage == null) {
                    return;
                }
                boolean isCameraTogglePassed = true;
                CameraPrivacyMonitor privacyMonitor = mCameraPrivacyManager;
                if (privacyMonitor != null) {
                    // 仅在第一帧时检查相机隐私开关
                    if (privacyMonitor.isFirstImageCheck) {
                        HwLog.d(CameraPrivacyMonitor.TAG, "check camera toggle for the first image.");
                        privacyMonitor.isFirstImageCheck = false;
                        // When sensor privacy reports enabled, state event 238 is raised and this
                        // frame is dropped; later frames skip the check until destroyCamera sets
                        // the flag again.
                        if (privacyMonitor.mSensorPrivacyManager.isSensorPrivacyEnabled(2, -2)) {
                            HwLog.d(CameraPrivacyMonitor.TAG,
                                    "The camera sensor privacy is enabled, and camera is unavailable.");
                            AndroidCamera2Handler.getInstance().processCameraStateEvent(238);
                            isCameraTogglePassed = false;
                        }
                    }
                }
                if (!isCameraTogglePassed) {
                    mImage.close();
                    return;
                }

                // Frames that arrive before onConfigured has stored the session are dropped.
                if (mPreviewSession == null) {
                    HwLog.d(TAG, "mPreviewSession is null, camera capture session may has not created.");
                    mImage.close();
                    return;
                }

                // Frames whose size differs from mPreviewSize are only logged; after
                // reopenPreviewSession this comparison already uses the new size.
                if (mImage.getWidth() == mPreviewSize.getWidth() && mImage.getHeight() == mPreviewSize.getHeight()) {
                    if (reader.getImageFormat() == ImageFormat.YUV_420_888) {
                        // The chosen layout code and the rotation and mirror from
                        // getSinkImagePolicy travel with the planes to the native writer.
                        int type = COLOR_FORMAT_I420;
                        if (mCameraParam.getDataFormat() == CameraFrameType.NV21.getType()) {
                            type = COLOR_FORMAT_NV21;
                        }
                        CameraRotationPara cameraRotationPara = getSinkImagePolicy();
                        processCameraImage(mImage, type, cameraRotationPara);
                    }

                    // For a SinkCameraPreviewActivity every matching frame asks it to reset its
                    // texture view to the preview size, with the flag false.
                    BaseCameraPreviewActivity previewActivity = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
                    if (previewActivity != null) {
                        if (previewActivity instanceof SinkCameraPreviewActivity) {
                            ((SinkCameraPreviewActivity) previewActivity).startResetTextureView(mPreviewSize.getWidth(), mPreviewSize.getHeight(), false);
                        }
                    }
                } else {
                    HwLog.d(TAG, "image size [width=" + mImage.getWidth() + ",height=" + mImage.getHeight()
                            + "] not equals with preview size [width=" + mPreviewSize.getWidth()
                            + ",height=" + mPreviewSize.getHeight() + "].");
                }

                mImage.close();
            } catch (IllegalStateException e) {
                HwLog.e(TAG, "acquire next preview image exception: " + e.getLocalizedMessage());
            }

        }
    };

    /**
     * Runs on the control thread. A JPEG is used only when takeCameraPicture set
     * hasReceivedTakePictureCmd after submitting a capture; otherwise the image is closed and
     * ignored.
     */
    private ImageReader.OnImageAvailableListener mPictureAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                Image mImage = reader.acquireNextImage();
                if (mImage == null) {
                    return;
                }

                if (!hasReceivedTakePictureCmd) {
                    HwLog.d(TAG, "has not received take picture cmd yet, ignore.");
                    mImage.close();
                    return;
                }
                if (reader.getImageFormat() == ImageFormat.JPEG) {
                    // The whole buffer capacity is copied, and that length is compared with the
                    // remote buffer size CameraImageUtil computes for the configured picture width
                    // and height.
                    ByteBuffer byteBuffer  = mImage.getPlanes()[0].getBuffer();
                    byte[] data = new byte[byteBuffer.capacity()];
                    byteBuffer.get(data);
                    int maxLength = CameraImageUtil.getRemoteJpegBufferSize(mCameraParam.getPictureWidth(), mCameraParam.getPictureHeight());
                    int curLength = data.length;
                    HwLog.i(TAG, "get jpeg result, maxJpegLength: " + maxLength + ", curJpegLength: " + curLength);

                    // An oversized JPEG is discarded and the pending flag and command list are
                    // reset before reTakeCameraPicture retries at lower quality, so onConfigured
                    // will not also replay the command.
                    if (curLength > maxLength) {
                        mImage.close();
                        hasReceivedTakePictureCmd = false;
                        mTakePictureCmdList.clear();
                        reTakeCameraPicture();
                        return;
                    }
                    // Bytes go out as type 8; for a front camera on the mirror platform in the
                    // controller scene they are first passed with this quality to
                    // CameraImageUtil.getMirroredJpegData.
                    int quality = mCurCameraJpegParam.getQuality();
                    // 8: jpeg picture data
                    mBackChildHandlerCtrl.post(new CameraDataSenderThread(8, mCameraParam.getId(),
                            isQFrontCam4ControllerScene() ? CameraImageUtil.getMirroredJpegData(data, quality, mContext) : data));
                }
                // After a JPEG of any format check the image is closed and both the pending flag
                // and queued commands are cleared, ending this picture request.
                mImage.close();
                hasReceivedTakePictureCmd = false;
                mTakePictureCmdList.clear();
            } catch (IllegalStateException e) {
                HwLog.e(TAG, "acquire next picture image exception: " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * base constructor for android camera2
     *
     * @param context the context, parameter cannot be null.
     * @param cameraParam camera param
     */
    public AndroidCamera2Manager(Context context, CameraParam cameraParam) {
        // The context is stored before the null check; returning early leaves mCameraManager null,
        // which makes openCamera refuse.
        mContext = context;

        if (mContext == null || cameraParam == null) {
            return;
        }

        try {
            mCameraParam = cameraParam;

            Object systemService = mContext.getSystemService(Context.CAMERA_SERVICE);
            if (systemService instanceof CameraManager) {
                mCameraManager = (CameraManager) systemService;
            } else {
                HwLog.e(TAG, "Camera2Manager get SystemService null");
                return;
            }
            // An unknown id raises IllegalArgumentException, whose handler leaves mCameraManager
            // set but mCharacteristics, mPreviewSize and the flash and facing flags at their
            // defaults; a later createPreviewSession then returns -1 on the null size.
            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraParam.getId());

            Boolean available = CameraBaseUtil.get(mCharacteristics,
                    CameraCharacteristics.FLASH_INFO_AVAILABLE);
            isFlashSupported = available == null ? false : available;

            Integer facing = CameraBaseUtil.get(mCharacteristics, CameraCharacteristics.LENS_FACING);
            isBackCamera = facing == null ? false : (facing == CameraCharacteristics.LENS_FACING_BACK);

            // Runs after mCharacteristics is assigned because both getOptimalSize and
            // initDefaultFpsRange read it.
            mPreviewSize = getOptimalSize(mCameraParam);

            initDefaultFpsRange(mCharacteristics);

            if (CameraHandler.isNeedCameraPrivacy()) {
                mCameraPrivacyManager = CameraPrivacyMonitor.getInstance(mContext);
            }

            DeviceFoldHelper.registerFoldableStateListener();
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "Camera access exception: " + e.getLocalizedMessage());
            mCameraManager = null;
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "Camera IllegalArgumentException : " + e.getLocalizedMessage());
        }
    }

    /**
     * open camera
     *
     * @param cameraIdStr camera id
     * @param smallWindow whether preview is shown in the floating window
     * @param textureView texture view of the floating window
     */
    public void openCamera(String cameraIdStr, boolean smallWindow, TextureView textureView) {
        AndroidCamera2Handler.getInstance().removeCameraClosedToast();
        this.isSmallWindow = smallWindow;
        mVideoTextureView = textureView;

        // With a device already open only the session is rebuilt; the permit is taken so this
        // cannot overlap closeCamera, and the finally returns it.
        if (mCameraDevice != null) {
            try {
                HwLog.d(TAG, "camera has already opened, create preview session.");
                mCameraOpenCloseLock.acquire();
                createPreviewSession();
            } catch (InterruptedException e) {
                HwLog.e(TAG, "Interrupted while trying to lock camera closing: " + e.getLocalizedMessage());
                return;
            } finally {
                mCameraOpenCloseLock.release();
            }
            return;
        }

        if (mCameraManager == null) {
            HwLog.e(TAG, "Android camera2 manager initiation failed or camera open parameter is null.");
            return;
        }

        try {
            // Threads start before the permit is taken because openCamera needs
            // mBackChildHandlerCameraSession as its callback handler.
            startBackgroundThread();
            // Waits up to 2500 ms for a close or an earlier open to return the permit; on timeout
            // nothing is opened and the state is unchanged.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                HwLog.e(TAG, "Time out waiting to lock camera opening");
                return;
            }
            setCurrentState(SinkCameraState.OPENING);
            isCameraOpened = true;
            mCameraManager.openCamera(cameraIdStr, mStateCallback, mBackChildHandlerCameraSession);
        } catch (CameraAccessException e) {
            isCameraOpened = false;
            HwLog.e(TAG, "Camera access exception: " + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            isCameraOpened = false;
            HwLog.e(TAG, "Camera lock interrupt exception: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            notifySourceStopCameraService(cameraIdStr);
            mCameraOpenCloseLock.release();
            HwLog.e(TAG, "Camera IllegalArgumentException: " + e.getLocalizedMessage());
        }
    }

    /**
     * destroy camera, close app resources on sink side
     *
     * @param isPopupSinkUi is pop up sink ui
     */
    public void destroyCamera(boolean isPopupSinkUi) {
        HwLog.i(TAG, "destroyCamera " + isPopupSinkUi + " switch " + CameraHandler.isCameraLenSwitch());
        // The device, session, readers and threads are closed first; only then is the stored
        // preview activity examined to decide UI teardown.
        closeCamera(mCameraParam.getId());
        BaseCameraPreviewActivity activity = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
        // A plain CameraPreviewActivity is finished and dropped from DeviceFoldHelper; a
        // SinkCameraPreviewActivity instead has its sink UI cleared, unless a lens switch is in
        // progress or isPopupSinkUi is true.
        boolean shouldKillService = (activity != null && activity instanceof CameraPreviewActivity);
        boolean shouldClearSinkUi = ((!CameraHandler.isCameraLenSwitch())
                && (activity != null && activity instanceof SinkCameraPreviewActivity) && !isPopupSinkUi);

        // The lens-switch flag is read above and reset here, so it influences only one destroy.
        CameraHandler.setCameraLenSwitch(false);
        if (shouldKillService) {
            activity.finish();
            DeviceFoldHelper.removeActivityTask(activity);
        }
        if (shouldClearSinkUi) {
            CameraHandler.cleanSinkUI(false);
        }
        // Dropping the builder and metadata makes the next open start from the template; a null
        // mLatestMetadataSetting is handled by the null checks in takeCameraPicture and
        // cacheCaptureMeta and stops at the empty-value check in updatePreviewSession.
        if (mPreviewBuilder != null) {
            mPreviewBuilder = null;
        }
        if (mLatestMetadataSetting != null) {
            mLatestMetadataSetting = null;
        }
        if (mCameraPrivacyManager != null) {
            mCameraPrivacyManager.isFirstImageCheck = true;
        }
        mCacheJpegRetryMetaMap.clear();
    }

    /**
     * close app resources and stop camera, opened by this camera id.
     *
     * @param cameraId camera id, if camera id is null, will do nothing.
     */
    public void closeCamera(String cameraId) {
        // Only the camera this instance was built for is closed; a null configured id or any other
        // id returns without touching state.
        if (mCameraParam.getId() == null) {
            return;
        }

        if (!mCameraParam.getId().equals(cameraId)) {
            return;
        }

        try {
            // Blocks until a pending open has reported through mStateCallback.
            mCameraOpenCloseLock.acquire();

            // The session stops before the device closes, the readers and surfaces are released
            // once the device no longer writes to them, and the threads go last because camera
            // callbacks are posted to their handlers.
            closePreviewSession();
            DpmsUtil.stopUsingPermission(CAMERA_PERMISSION, DpmsUtil.getCallingAppInfo());
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            isCameraOpened = false;

            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }

            if (mPictureReader != null) {
                mPictureReader.close();
                mPictureReader = null;
            }

            if (mImageReaderSurface != null) {
                mImageReaderSurface.release();
                mImageReaderSurface = null;
            }

            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }

            // quitSafely lets messages already due run before each thread ends, and join waits for
            // that.
            stopBackgroundThread();
        } catch (InterruptedException e) {
            HwLog.e(TAG, "Interrupted while trying to lock camera closing: " + e.getLocalizedMessage());
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * 关闭当前相机参数对应的相机
     */
    public void closeCamera() {
        // Guards destroy-free callers that may run before a CameraParam was set.
        if (mCameraParam == null) {
            return;
        }
        closeCamera(mCameraParam.getId());
    }

    /**
     * reopen preview session
     *
     * @param cameraParam camera param
     */
    public void reopenPreviewSession(CameraParam cameraParam) {
        HwLog.e(TAG, "reopenPreviewSession");
        // Only preview and picture dimensions are compared, so other CameraParam changes such as
        // the data format do not rebuild an existing session.
        boolean isDiffPreviewSize
                = mCameraParam.getWidth() != cameraParam.getWidth()
                || mCameraParam.getHeight() != cameraParam.getHeight();
        boolean isDiffPictureSize
                = mCameraParam.getPictureWidth() != cameraParam.getPictureWidth()
                || mCameraParam.getPictureHeight() != cameraParam.getPictureHeight();
        if (!isDiffPreviewSize && !isDiffPictureSize && mPreviewSession != null) {
            HwLog.d(TAG, "both preview size and picture size are not changed, no need reopen session");
            return;
        }
        mCameraParam = cameraParam;
        mPreviewSize = getOptimalSize(mCameraParam);

        // onConfigured resets the flag once the new session is configured; it is reset here only
        // when session creation failed and no callback will come.
        isCameraReOpened = true;
        int ret = createPreviewSession();
        if (ret != 0) {
            isCameraReOpened = false;
        }
        BaseCameraPreviewActivity previewActivity = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
        FloatingPreviewService previewService = AndroidCamera2Handler.getInstance().getPreviewServiceStorage();
        // The texture view is resized only when the preview size changed and a session was
        // submitted; the floating service is used instead of the activity while CameraHandler
        // reports it alive.
        if (ret == 0 && isDiffPreviewSize) {
            if (previewActivity instanceof SinkCameraPreviewActivity) {
                if (CameraHandler.isServiceAlive()  && previewService != null) {
                    previewService.startResetTextureView(mPreviewSize.getWidth(),
                            mPreviewSize.getHeight());
                } else {
                    ((SinkCameraPreviewActivity) previewActivity).startResetTextureView(mPreviewSize.getWidth(),
                            mPreviewSize.getHeight(), true);
                }
            }
        }
    }

    /**
     * Turns an opaque metadata buffer into request keys: the buffer is set as the raw-metadata key
     * on a cached builder for the given template, and that builder, targetBuilder and
     * CAPTURE_REQUEST_KEYS go to CameraBaseUtil.set. Needs an open device; otherwise it returns
     * without changing targetBuilder.
     */
    private void filterMetaBufferToBuilder(byte[] metaBuffer, CaptureRequest.Builder targetBuilder, int template){
        HwLog.d(TAG, "filterMetaBufferToBuilder start");
        if (mCameraDevice == null) {
            HwLog.e(TAG, "filterMetaBufferToBuilder device is null");
            return;
        }

        try {
            // computeIfAbsent makes the template builder once per template; when creation fails
            // the lambda returns null, no entry is stored and this call does nothing, so the next
            // call tries again. A closed device raises IllegalStateException, caught below.
            Optional.ofNullable(sCaptureRequestCache.computeIfAbsent(template, key -> {
                try {
                    return mCameraDevice.createCaptureRequest(key);
                } catch (CameraAccessException e) {
                    HwLog.e(TAG, "filterMetaBufferToBuilder createCaptureRequest error");
                    return null;
                }
            })).ifPresent(builder -> {
                builder.set(CaptureRequestEx.HUAWEI_CAMERA_RAW_METADATA, metaBuffer);
                CameraBaseUtil.set(targetBuilder, builder, CAPTURE_REQUEST_KEYS);
            });
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "filterMetaBufferToBuilder occur error");
        }

        HwLog.d(TAG, "filterMetaBufferToBuilder end");
    }

    /**
     * Sends the metadata-derived settings once as a capture, then stores the buffer for later
     * opens, picture requests and cacheCaptureMeta; if capture throws, the old buffer is kept. The
     * caller then reissues the repeating request from the same builder.
     */
    private void updatePreviewSessionOnKeyMetaBuffer(byte[] metaBuffer) throws CameraAccessException {
        filterMetaBufferToBuilder(metaBuffer, mPreviewBuilder, CameraDevice.TEMPLATE_PREVIEW);
        setOverrideGPURotation(mPreviewBuilder);
        setMultiCameraFlag(mPreviewBuilder);
        adjustRequest(mPreviewBuilder);
        mPreviewSession.capture(mPreviewBuilder.build(), mPreViewCaptureCallback, mBackChildHandlerCtrl);
        mLatestMetadataSetting = metaBuffer;
    }

    /**
     * update preview session
     *
     * @param msgWhat config key
     * @param configValue config value
     */
    public void updatePreviewSession(int msgWhat, byte[] configValue) {
        // With no builder or session the message is parked for onConfigured to replay; this
        // happens before the empty-value check, so empty values are parked too.
        if (mPreviewBuilder == null || mPreviewSession == null) {
            AndroidCamera2Handler.getInstance().addCachedMetadata(msgWhat, configValue);
            HwLog.e(TAG, "updatePreviewSession: mPreviewBuilder or mPreviewSession is null");
            return;
        }
        if (configValue == null || configValue.length == 0) {
            HwLog.e(TAG, "Config value is null or empty");
            return;
        }
        try {
            switch (msgWhat) {
                case 1: // fps
                    // Example: with mFpsRange 15–30, "60" sets the AE target range 30–60 by
                    // integer division; "25" changes nothing, yet the repeating request is still
                    // reissued below. A non-number lands in the NumberFormatException handler.
                    int fps = Integer.parseInt(new String(configValue, Charset.defaultCharset()));
                    if (fps > mFpsRange.getUpper()) {
                        Range<Integer> fpsRange = new Range<>(fps / 2, fps);
                        CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    }
                    break;
                // -1 only reissues the repeating request with the builder as it is.
                case -1:
                    HwLog.d(TAG, "no need config session.");
                    break;
                case 12: // metadata
                    updatePreviewSessionOnKeyMetaBuffer(configValue);
                    break;
                // The value's content is ignored here; it only had to be non-empty to pass the
                // check above.
                case 13: // ae/af config
                    CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    break;
                // Unknown keys return before the request is reissued.
                default:
                    HwLog.e(TAG, "Invalid config key: " + msgWhat);
                    return;
            }
            adjustRequest(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mPreViewCaptureCallback, mBackChildHandlerCameraSession);
        } catch (CameraAccessException | IllegalStateException e) {
            HwLog.e(TAG, "Camera access exception or Session has closed: " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            HwLog.e(TAG, "fps is not integer.");
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "Session configure or surface configure wrong: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            HwLog.e(TAG, "SetRepeatingRequest occurs NullPointerException: " + e.getLocalizedMessage());
        }
    }

    /**
     * create preview session
     *
     * @return 0 on success, otherwise an error code
     */
    public int createPreviewSession() {
        // Returns -1 without a device or preview size, the non-zero result of
        // proccessDistributeCacheCamera, or -1 after an access or state exception. 0 means the
        // session request was submitted; onConfigured finishes setup later.
        int ret = -1;
        if (mCameraDevice == null) {
            HwLog.e(TAG, "createPreviewSession: mCameraDevice is null, camera may not opened.");
            return ret;
        }

        if (mPreviewSize == null) {
            HwLog.e(TAG, "createPreviewSession: mPreviewSize is null");
            return ret;
        }

        try {
            // The old session is closed and a fresh preview-template builder replaces the old one,
            // dropping all accumulated settings until onConfigured replays them.
            closePreviewSession();

            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            setMultiCameraFlag(mPreviewBuilder);

            // The previous reader is closed before its replacement, and mImageReaderSurface is
            // then taken from the new reader.
            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(mImageAvailableListener, mBackChildHandlerYUV);
            mImageReaderSurface = mImageReader.getSurface();
            mPreviewBuilder.addTarget(mImageReaderSurface);

            List<OutputConfiguration> outputConfigurations = new ArrayList<>();
            // The YUV surface is always the first output; the on-screen and JPEG surfaces may be
            // appended below.
            outputConfigurations.add(new OutputConfiguration(OutputConfiguration.SURFACE_GROUP_ID_NONE, mImageReaderSurface));

            if (AndroidCamera2Handler.isSupportDistributeCamera() && CameraHandler.isNeedCacheCamera()) {
                int cacheRet = proccessDistributeCacheCamera(outputConfigurations);
                if (cacheRet != 0) {
                    return cacheRet;
                }
            }
            if (AndroidCamera2Handler.isSupportDistributeCamera()) {
                setPictureParam(outputConfigurations);
            }
            setOverrideGPURotation(mPreviewBuilder);
            // Session callbacks go through the YUV-thread executor, and the built preview request
            // is given as session parameters so the initial settings are known when the session is
            // configured.
            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR, outputConfigurations, startmYUVExecute(), mPreviewStateCallback);
            sessionConfiguration.setSessionParameters(mPreviewBuilder.build());
            mCameraDevice.createCaptureSession(sessionConfiguration);
            ret = 0;
        } catch (CameraAccessException e) {
            // Both failure kinds raise state event 228 and leave ret at -1.
            AndroidCamera2Handler.getInstance().processCameraStateEvent(228);
            HwLog.e(TAG, "start camera preview error: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            AndroidCamera2Handler.getInstance().processCameraStateEvent(228);
            HwLog.e(TAG, "start camera preview error with illegal camera state");
        }

        return ret;
    }

    /**
     * Posts each command to the YUV handler; once stopBackgroundThread has nulled that handler,
     * commands are dropped without running.
     */
    private Executor startmYUVExecute() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                if (mBackChildHandlerYUV != null) {
                    mBackChildHandlerYUV.post(command);
                }
            }
        };
    }

    /**
     * Chooses where the preview is drawn, checking in order the floating texture from openCamera,
     * the full-screen activity's texture, then the floating service's texture view. With none
     * available it returns -1 and createPreviewSession stops. A null texture from a valid source
     * is not an error: the session goes ahead with only the YUV and picture outputs.
     */
    private Integer proccessDistributeCacheCamera(List<OutputConfiguration> outputConfigurations) {
        FloatingPreviewService previewSevice = AndroidCamera2Handler.getInstance().getPreviewServiceStorage();
        BaseCameraPreviewActivity previewActivity = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
        SurfaceTexture surfaceTexture = null;
        if (isSmallWindow && mVideoTextureView != null) {
            HwLog.d(TAG, "from full to floatWindow");
            surfaceTexture = mVideoTextureView.getSurfaceTexture();
        } else if (!isSmallWindow && previewActivity != null){
            HwLog.d(TAG, "fullScreen");
            surfaceTexture = previewActivity.getSurfaceTexture();
            if (previewActivity instanceof SinkCameraPreviewActivity) {
                ((SinkCameraPreviewActivity)previewActivity).handleFoldScreenFrontCamera();
            }
        } else if (isSmallWindow && previewSevice != null && previewSevice.getPreviewTextureView() != null) {
            HwLog.d(TAG, "floatWindow");
            surfaceTexture = previewSevice.getPreviewTextureView().getSurfaceTexture();
            previewSevice.handleFoldScreenFrontCamera();
        } else {
            HwLog.e(TAG, "invalid window mode or texture view is null.");
            isHwCameraFlag = false;
            return -1;
        }

        if (surfaceTexture != null) {
            // The texture's buffer size is set to the preview size so its stream matches the YUV
            // output size.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            if (mPreviewSurface != null) {
                // The previous surface is released before wrapping the new texture so only one
                // on-screen surface exists.
                mPreviewSurface.release();
            }
            mPreviewSurface = new Surface(surfaceTexture);
            mPreviewBuilder.addTarget(mPreviewSurface);

            // 下发华为扩展metadata
            CameraBaseUtil.set(mPreviewBuilder, CaptureRequestEx.HUAWEI_CAMERA_TRANSFER_VENDOR,
                    "1".getBytes());
            // The vendor flag is enabled only together with an attached surface; every other
            // branch clears it.
            isHwCameraFlag = CameraBaseUtil.isHisiPlatform();

            outputConfigurations.add(new OutputConfiguration(OutputConfiguration.SURFACE_GROUP_ID_NONE, mPreviewSurface));
        } else {
            isHwCameraFlag = false;
        }

        return 0;
    }

    // 适配分布式拍照能力
    private void setPictureParam(List<OutputConfiguration> outputConfigurations) {
        // A JPEG output is added only when both picture dimensions are positive and appear in the
        // camera's JPEG size list; otherwise this session has no picture output.
        int pictureWidth = mCameraParam.getPictureWidth();
        int pictureHeight = mCameraParam.getPictureHeight();
        CameraAbility.Size pictureSize = new CameraAbility.Size(pictureWidth, pictureHeight);
        if (pictureWidth > 0 && pictureHeight > 0 && isSupportCurrentSize(pictureSize)) {
            // 最大图像数等于1，一次获取一张jpeg图片
            if (mPictureReader != null) {
                mPictureReader.close();
            }
            mPictureReader = ImageReader.newInstance(pictureWidth, pictureHeight, ImageFormat.JPEG, 1);
            mPictureReader.setOnImageAvailableListener(mPictureAvailableListener, mBackChildHandlerCtrl);
            outputConfigurations.add(new OutputConfiguration(OutputConfiguration.SURFACE_GROUP_ID_NONE, mPictureReader.getSurface()));
        }
    }

    /**
     * Reads characteristics again by the open device's id and compares the requested size with
     * AndroidCamera2Collector's JPEG sizes through CameraAbility.Size.equals; false on
     * CameraAccessException.
     */
    private boolean isSupportCurrentSize(CameraAbility.Size currentSize) {
        try {
            CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraDevice.getId());
            for (CameraAbility.Size size : AndroidCamera2Collector.getSupportSizesByFormat(
                    cameraCharacteristics, ImageFormat.JPEG)) {
                if (size.equals(currentSize)) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "isSupportCurrentSize CameraAccessException");
        }

        return false;
    }

    /**
     * close preview session
     */
    public void closePreviewSession() {
        // The lock keeps two closers from closing the same session. stopRepeating and
        // abortCaptures can throw on a closed session, but the finally still closes it and nulls
        // the field, so later callers see null.
        synchronized (mPreviewSessionCloseLocker) {
            if (mPreviewSession != null) {
                try {
                    mPreviewSession.stopRepeating();
                    mPreviewSession.abortCaptures();
                } catch (CameraAccessException e) {
                    HwLog.e(TAG, "CameraAccessException when unbind: " + e.getLocalizedMessage());
                } catch (IllegalStateException e) {
                    HwLog.e(TAG, "IllegalStateException when unbind: " + e.getLocalizedMessage());
                } finally {
                    mPreviewSession.close();
                    mPreviewSession = null;
                }
            }
        }
    }

    // 缓存当前metadata
    private void cacheCaptureMeta() throws CameraAccessException {
        // Cleared first so a missing metadata buffer leaves no stale values for a later retry.
        mCacheJpegRetryMetaMap.clear();

        if (mLatestMetadataSetting == null || mLatestMetadataSetting.length <= 0) {
            return;
        }

        CaptureRequest.Key[] keys = {CaptureRequest.JPEG_GPS_LOCATION,
                CaptureRequestEx.HAUWEI_CAMERA_SCENE_MODE,
                CaptureRequestEx.HAUWEI_CAMERA_SESSION_SCENE_MODE,
                CaptureRequestEx.HUAWEI_CUSTOM_MULTI_REMOTE_CAMERA_FLAG};
        // A fresh still-capture builder gets the raw buffer, then each of the four listed keys is
        // read back; only non-null values are kept, and a key the builder rejects is skipped on
        // its own.
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

        CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAMERA_RAW_METADATA, mLatestMetadataSetting);

        for (CaptureRequest.Key key : keys) {
            try {
                Optional.ofNullable(builder.get(key)).ifPresent(value -> mCacheJpegRetryMetaMap.put(key, value));
            } catch(IllegalArgumentException e) {
                HwLog.w(TAG, "cacheCaptureMeta not found key:" + key);
            }
        }
        HwLog.i(TAG, "takeCameraPicture cacheCaptureMeta location is:" + mCacheJpegRetryMetaMap.get(CaptureRequest.JPEG_GPS_LOCATION));
    }

    // we need restore metadata when we take photo again
    private void restoreCaptureMeta(CaptureRequest.Builder pictureCaptureRequestBuilder) {
        // Writes every cached key back into the picture builder, overriding what the metadata
        // filter produced for those keys.
        Set<Map.Entry<CaptureRequest.Key<?>, Object>> entrySet = mCacheJpegRetryMetaMap.entrySet();
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : entrySet) {
            CameraBaseUtil.set(pictureCaptureRequestBuilder, (CaptureRequest.Key) entry.getKey(), entry.getValue());
        }
        try {
            HwLog.i(TAG, "takeCameraPicture restoreCaptureMeta location is:" + pictureCaptureRequestBuilder.get(CaptureRequest.JPEG_GPS_LOCATION));
        } catch (IllegalArgumentException e) {
            HwLog.w(TAG, "takeCameraPicture restoreCaptureMeta not found key:" + CaptureRequest.JPEG_GPS_LOCATION);
        }
    }

    /**
     * take camera picture
     *
     * @param configStr config to set
     */
    public void takeCameraPicture(String configStr) {
        takeCameraPicture(configStr, false);
    }

    /**
     * take camera picture
     *
     * @param configStr config to set
     * @param recapture true to restore the cached metadata, false to cache the current metadata
     */
    public void takeCameraPicture(String configStr, boolean recapture) {
        HwLog.i(TAG,"takeCameraPicture with width=" + mCameraParam.getPictureWidth()
                + ", height=" + mCameraParam.getPictureHeight()
                + ", dataFormat=" + mCameraParam.getPictureDataFormat()
                + ", configStr=" + configStr);

        // Needs an open device and a JPEG reader; without them the command is neither captured nor
        // queued for replay.
        if (mCameraDevice == null || mPictureReader == null) {
            HwLog.e(TAG, "takeCameraPicture: mCameraDevice or mPreviewBuilder is null, camera may not opened.");
            return;
        }

        // An empty or incomplete string gives default parameters; the parsed values become current
        // so both retry paths reuse them.
        CameraJpegParam cameraJpegParam = parseJpegConfigJson(configStr);
        mCurCameraJpegParam = cameraJpegParam;
        // 进行拍照处理
        try {
            CaptureRequest.Builder pictureCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            pictureCaptureRequestBuilder.addTarget(mPictureReader.getSurface());

            // 高通前置camera使用自己的默认metadata
            if (!isQComFrontCamera() && mLatestMetadataSetting != null && mLatestMetadataSetting.length > 0) {
                filterMetaBufferToBuilder(mLatestMetadataSetting, pictureCaptureRequestBuilder, CameraDevice.TEMPLATE_STILL_CAPTURE);
            }

            // A retry restores the values cached by the first attempt. A first attempt caches
            // them, and a front camera on the isQComFrontCamera platform restores them at once,
            // since it skipped the metadata filter above.
            if (recapture) {
                restoreCaptureMeta(pictureCaptureRequestBuilder);
            } else {
                cacheCaptureMeta();

                if (isQComFrontCamera()) {
                    restoreCaptureMeta(pictureCaptureRequestBuilder);
                }
            }

            // A 0x0 thumbnail size tells camera2 to embed no thumbnail; the quality is narrowed to
            // a byte as JPEG_QUALITY requires.
            CameraBaseUtil.set(pictureCaptureRequestBuilder, CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(0, 0));
            CameraBaseUtil.set(pictureCaptureRequestBuilder, CaptureRequest.JPEG_QUALITY, (byte) cameraJpegParam.getQuality());
            CameraBaseUtil.set(pictureCaptureRequestBuilder, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (isBackCamera()) {
                setPicturePara4BackCamera(cameraJpegParam, pictureCaptureRequestBuilder);
            } else {
                setPicturePara4FrontCamera(cameraJpegParam, pictureCaptureRequestBuilder);
            }
            setOverrideGPURotation(pictureCaptureRequestBuilder);
            setMultiCameraFlag(pictureCaptureRequestBuilder);
            // Without a session nothing is sent and the pending flag stays false, but configStr is
            // still queued so onConfigured replays it; after a sent capture the picture listener
            // clears the queue when the JPEG arrives.
            if (mPreviewSession != null) {
                adjustRequest(pictureCaptureRequestBuilder);
                mPreviewSession.capture(pictureCaptureRequestBuilder.build(), mPictureCaptureCallback, mBackChildHandlerCameraSession);
                hasReceivedTakePictureCmd = true;
            }
            mTakePictureCmdList.add(configStr);
        } catch (CameraAccessException | IllegalStateException e) {
            mTakePictureCmdList.add(configStr);
            HwLog.e(TAG, "take camera capture picture error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Called when a JPEG exceeds the remote buffer. It stops when
     * CameraImageUtil.isRemoteJpegValid is false; otherwise it lowers the quality through
     * getLowerQualityForTakingPicture and recaptures with restored metadata and the current
     * orientation, mirror and facing re-packed to JSON.
     */
    private void reTakeCameraPicture() {
        HwLog.i(TAG, "reTakeCameraPicture.");
        if (!CameraImageUtil.isRemoteJpegValid()) {
            HwLog.e(TAG, "remote jpeg is invalid.");
            return;
        }

        if (mCurCameraJpegParam == null) {
            mCurCameraJpegParam = new CameraJpegParam();
        }

        int quality = CameraImageUtil.getLowerQualityForTakingPicture(mCurCameraJpegParam.getQuality());
        mCurCameraJpegParam.setQuality(quality);
        takeCameraPicture(packJpegConfigJson(mCurCameraJpegParam), true);
    }

    /**
     * Facing 1 uses the requested orientation as given; any other facing uses its complement, e.g.
     * 90 becomes 270 while 0 stays 0 through the % 360. Capture mirroring is switched off for the
     * back camera.
     */
    private void setPicturePara4BackCamera(CameraJpegParam param, CaptureRequest.Builder builder) {
        if (param.getFacing() == 1) {
            CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, param.getOrientation());
        } else {
            CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, (360 - param.getOrientation()) % 360);
        }
        CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 0);
    }

    /**
     * Four cases from facing (1 or other) and isFoldDisplayEnabled. On fold displays the
     * orientation is the complement (facing 1) or raw value only when isNeedAdaptImagePolicy
     * holds, else a fixed 90, and only facing 1 mirrors, and only while unfolded. Without a fold
     * display, facing 1 uses the complement with mirroring on; other facings with orientation 0
     * only turn mirroring off and leave JPEG_ORIENTATION as the template set it.
     */
    private void setPicturePara4FrontCamera(CameraJpegParam param, CaptureRequest.Builder builder){
        if (param.getFacing() == 1) {
            if (DeviceFoldHelper.isFoldDisplayEnabled()) {
                if (isNeedAdaptImagePolicy()) {
                    CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, (360 - param.getOrientation()) % 360);
                } else {
                    CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, 90);
                }
                int mirrorType = DeviceFoldHelper.isFolded() ? 0 : 1;
                CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) mirrorType);
            } else {
                CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, (360 - param.getOrientation()) % 360);
                CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 1);
            }
        } else {
            if (DeviceFoldHelper.isFoldDisplayEnabled()) {
                if (isNeedAdaptImagePolicy()) {
                    CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, param.getOrientation());
                } else {
                    CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, 90);
                }
                CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 0);
            } else {
                if (param.getOrientation() == 0) {
                    CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 0);
                } else {
                    CameraBaseUtil.set(builder, CaptureRequest.JPEG_ORIENTATION, param.getOrientation());
                    CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) param.getMirror());
                }
            }
        }
    }

    /**
     * configStr must be non-null; an empty string returns defaults. All three of orientation,
     * quality and facing must be present, else defaults are kept; an empty orientation becomes 0
     * and an empty quality 85. jpeg_mirror is read with getString though the presence check does
     * not require it, so a missing mirror throws JSONException after orientation and quality were
     * set, leaving mirror and facing at their defaults.
     */
    private CameraJpegParam parseJpegConfigJson(String configStr) {
        CameraJpegParam param = new CameraJpegParam();
        if (configStr.isEmpty()) {
            HwLog.e(TAG, "jpeg config param string is empty, return default value.");
            return param;
        }

        try {
            final JSONObject jsonObject = new JSONObject(configStr);
            if (jsonObject.has("jpeg_orientation") && jsonObject.has("jpeg_quality") && jsonObject.has("lens_facing")) {
                    String orientationStr = jsonObject.getString("jpeg_orientation");
                    if (!orientationStr.isEmpty()) {
                        param.setOrientation(Integer.parseInt(orientationStr));
                    } else {
                        param.setOrientation(0);
                    }
                    String qualityStr = jsonObject.getString("jpeg_quality");
                    if (!qualityStr.isEmpty()) {
                        param.setQuality(Integer.parseInt(qualityStr));
                    } else {
                        param.setQuality(85);
                    }
                    String mirrorStr = jsonObject.getString("jpeg_mirror");
                    if (!mirrorStr.isEmpty()) {
                        param.setMirror(Integer.parseInt(mirrorStr));
                    }
                    String facingStr = jsonObject.getString("lens_facing");
                    if (!facingStr.isEmpty()) {
                        param.setFacing(Integer.parseInt(facingStr));
                    }
                HwLog.d(TAG, "jpeg config param: " + param.toString());
            }
        } catch (JSONException e) {
            HwLog.e(TAG, "Parse conn json failed");
        } catch (NumberFormatException e) {
            HwLog.e(TAG, "config is not integer.");
        }

        return param;
    }

    /**
     * Writes all four fields as strings, so its output always passes parseJpegConfigJson's
     * presence check; a null parameter gives an empty string, which parsing turns back into
     * defaults.
     */
    private String packJpegConfigJson(CameraJpegParam param) {
        if (param == null) {
            HwLog.e(TAG, "jpeg param is null.");
            return "";
        }
        String json = "";

        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("jpeg_orientation", String.valueOf(param.getOrientation()));
            jsonObject.put("jpeg_quality", String.valueOf(param.getQuality()));
            jsonObject.put("jpeg_mirror", String.valueOf(param.getMirror()));
            jsonObject.put("lens_facing", String.valueOf(param.getFacing()));
            json = jsonObject.toString();
        } catch (JSONException e) {
            HwLog.e(TAG, "pack json failed.");
        }

        return json;
    }

    public void setPreviewActivity(BaseCameraPreviewActivity previewActivity) {
        mPreviewActivity = previewActivity;
    }

    public void setFloatingService(FloatingPreviewService floatingService) {
        mFloatingService = floatingService;
    }

    /**
     * do camera zoom control, zoom parameter is sink original zoom value.
     *
     * @param rect zoom rectangle
     * @param zoom original zoom value
     */
    public void doCameraZoomControl(final Rect rect, final float zoom) {
        // Needs a configured session. The crop rectangle and the raw sink zoom value are both
        // stored in the repeating request, and adjustRequest clamps the rectangle into the sensor
        // active array before build; updateZoomUI later prefers the sync-zoom value when it reads
        // the request back.
        if (mPreviewBuilder == null) {
            HwLog.e(TAG, "doCameraZoomControl: mPreviewBuilder is null, preview session may not created.");
            return;
        }

        if (mPreviewSession == null) {
            HwLog.e(TAG, "doCameraZoomControl: mPreviewSession is null, need create preview session first.");
            return;
        }

        try {
            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.SCALER_CROP_REGION, rect);

            CameraBaseUtil.set(mPreviewBuilder, CaptureRequestEx.HUAWEI_CAMERA_SYNC_ZOOM, zoom);

            setMultiCameraFlag(mPreviewBuilder);
            adjustRequest(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mPreViewCaptureCallback, mBackChildHandlerCameraSession);
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "CameraAccessException: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "IllegalStateException: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            HwLog.e(TAG, "NullPointerException: " + e.getLocalizedMessage());
        }
    }

    /**
     * do camera flash control, open flash or close flash
     *
     * @param isOpen the flag to open or close the flash
     */
    public void doCameraFlashControl(boolean isOpen) {
        // Maps the flag to torch or off on the repeating request; without a flash unit it returns
        // before touching the builder.
        if (mPreviewBuilder == null) {
            HwLog.e(TAG, "doCameraFlashControl: mPreviewBuilder is null, preview session may not created.");
            return;
        }

        if (mPreviewSession == null) {
            HwLog.e(TAG, "doCameraFlashControl: mPreviewSession is null, need create preview session first.");
            return;
        }

        if (!isFlashSupported) {
            return;
        }
        int flashMode = isOpen ? CameraCharacteristics.FLASH_MODE_TORCH : CameraCharacteristics.FLASH_MODE_OFF;

        try {
            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.FLASH_MODE, flashMode);
            adjustRequest(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mPreViewCaptureCallback, mBackChildHandlerCameraSession);
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "Camera access exception: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "Session configure or surface configure wrong: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "Session has closed: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            HwLog.e(TAG, "SetRepeatingRequest occurs NullPointerException: " + e.getLocalizedMessage());
        }
    }


    /**
     * do af ae contral, the regision is camera preview size
     *
     * @param afRegion af regin
     * @param aeRegion ae regin
     */
    public void doCameraAfAeControl(final MeteringRectangle afRegion, final MeteringRectangle aeRegion) {
        // Sets the AF mode (auto when listed, else the first available), the regions the camera
        // can meter, and reissues the repeating request with trigger IDLE. The START trigger then
        // goes out in a single capture with no callback, so the focus scan starts once.
        if (mPreviewBuilder == null) {
            HwLog.e(TAG, "doCameraAfAeControl: mPreviewBuilder is null, preview session may not created.");
            return;
        }

        if (mPreviewSession == null) {
            HwLog.e(TAG, "doCameraAfAeControl: mPreviewSession is null, need create preview session first.");
            return;
        }

        try {
            int afMode = getValidAFMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AF_MODE, afMode);
            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            if (isMeteringSupport(true)) {
                CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{afRegion});
            }

            if (isMeteringSupport(false)) {
                CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{aeRegion});
            }

            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            adjustRequest(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mPreViewCaptureCallback, mBackChildHandlerCameraSession);

            CameraBaseUtil.set(mPreviewBuilder, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

            mPreviewSession.capture(mPreviewBuilder.build(), null, mBackChildHandlerCameraSession);
        } catch (CameraAccessException e) {
            HwLog.e(TAG, "doCameraAfAeControl CameraAccessException: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "doCameraAfAeControl IllegalArgumentException: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "doCameraAfAeControl IllegalStateException: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            HwLog.e(TAG, "doCameraAfAeControl NullPointerException: " + e.getLocalizedMessage());
        }
    }

    /**
     * A zero width or height defaults to 1920x1080. The result is an exact match among the
     * SurfaceTexture output sizes, else the first listed size no larger in both dimensions, else
     * the requested size. Example: 1000x700 against [1920x1080, 1280x720, 640x480] gives 640x480,
     * since 1280 is wider than 1000.
     */
    private Size getOptimalSize(CameraParam cameraParam) {
        int width = cameraParam.getWidth() == 0 ? 1920 : cameraParam.getWidth();
        int height = cameraParam.getHeight() == 0 ? 1080 : cameraParam.getHeight();
        Size size = new Size(width, height);

        if (mCharacteristics == null) {
            HwLog.e(TAG, "mCharacteristics is null");
            return size;
        }

        StreamConfigurationMap streamConfigurationMap = CameraBaseUtil.get(mCharacteristics,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfigurationMap == null) {
            return size;
        }
        Size[] supportPreviewSizeArr = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

        if (supportPreviewSizeArr != null && supportPreviewSizeArr.length > 0) {
            for (Size tmp : supportPreviewSizeArr) {
                if (tmp.getWidth() == width && tmp.getHeight() == height) {
                    return tmp;
                }
            }
            for (Size tmp : supportPreviewSizeArr) {
                if (tmp.getWidth() <= width && tmp.getHeight() <= height) {
                    return tmp;
                }
            }
        }

        return size;
    }

    /**
     * The last listed range whose lower or upper bound is at most 30 and not below the running
     * value wins, so list order matters. Example: [15,15], [15,30], [30,30], [7,60] gives 30–30,
     * because [7,60] fails both tests. With no ranges the previous mFpsRange stays; with ranges
     * but no match it becomes 0–0.
     */
    private void initDefaultFpsRange(CameraCharacteristics characteristics) {
        Range<Integer>[] fpsRangeArr = CameraBaseUtil.get(characteristics,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        int lower = 0;
        int upper = 0;
        if (fpsRangeArr != null && fpsRangeArr.length > 0) {
            for (Range<Integer> range : fpsRangeArr) {
                if ((range.getLower() >= lower && range.getLower() <= 30) ||
                        (range.getUpper() >= upper && range.getUpper() <= 30)) {
                    lower = range.getLower();
                    upper = range.getUpper();
                }
            }
            mFpsRange = new Range<>(lower, upper);
        }
    }

    /**
     * Returns the wanted mode when the camera lists it, otherwise the first listed mode; 0, which
     * is CONTROL_AF_MODE_OFF, when characteristics are missing.
     */
    private int getValidAFMode(int afMode) {
        if (mCharacteristics == null) {
            HwLog.e(TAG, "mCharacteristics is null");
            return 0;
        }

        final int[] afModes = CameraBaseUtil.get(mCharacteristics, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (final int mode : afModes) {
            if (mode == afMode) {
                return afMode;
            }
        }

        HwLog.i(TAG, "not support af mode:" + afMode + " use mode:" + afModes[0]);

        return afModes[0];
    }

    /**
     * True when the camera reports more than zero AF (or AE) metering regions, which decides
     * whether doCameraAfAeControl sets that region key.
     */
    private boolean isMeteringSupport(boolean isAFMetering) {
        if (mCharacteristics == null) {
            HwLog.e(TAG, "mCharacteristics is null");
            return false;
        }

        Integer maxRegions;
        if (isAFMetering) {
            maxRegions = CameraBaseUtil.get(mCharacteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        } else {
            maxRegions = CameraBaseUtil.get(mCharacteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        }
        return (maxRegions > 0);
    }

    /**
     * Each openCamera without an open device creates fresh threads. The control thread runs the
     * picture reader and the data senders, the YUV thread runs the preview reader and session
     * callbacks, and the session thread runs device callbacks and most capture callbacks.
     */
    private void startBackgroundThread() {
        HwLog.i(TAG,"do startBackgroundThread.");
        mBackgroundThreadCtrl = new HandlerThread("CamMetadataBackground");
        mBackgroundThreadCtrl.start();
        mBackChildHandlerCtrl = new Handler(mBackgroundThreadCtrl.getLooper());

        mBackgroundThreadYUV = new HandlerThread("CamYUVBackground");
        mBackgroundThreadYUV.start();
        mBackChildHandlerYUV = new Handler(mBackgroundThreadYUV.getLooper());

        mBackgroundThreadSession = new HandlerThread("CamSessionBackground");
        mBackgroundThreadSession.start();
        mBackChildHandlerCameraSession = new Handler(mBackgroundThreadSession.getLooper());
        // A diagnostic that logs the session thread's name, id and state five seconds after start.
        mBackChildHandlerCameraSession.postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread curt = Thread.currentThread();
                HwLog.i(TAG , " current Thread name: " + curt.getName() + ",id: "
                        + curt.getId() + ",state: " + curt.getState());
            }
        }, 5 * 1000);
    }

    /**
     * Quits and joins the session, control and YUV threads in that order, then nulls the control
     * and YUV handlers so startmYUVExecute and later posts see null. If a join is interrupted, the
     * remaining threads and handlers are left as they were.
     */
    private void stopBackgroundThread() {
        try {
            HwLog.i(TAG,"do stopBackgroundThread.");
            if (mBackgroundThreadSession != null) {
                mBackgroundThreadSession.quitSafely();
                mBackgroundThreadSession.join();
                mBackgroundThreadSession = null;
            }

            if (mBackgroundThreadCtrl != null) {
                mBackgroundThreadCtrl.quitSafely();
                mBackgroundThreadCtrl.join();
                mBackgroundThreadCtrl = null;
            }

            if (mBackgroundThreadYUV != null) {
                mBackgroundThreadYUV.quitSafely();
                mBackgroundThreadYUV.join();
                mBackgroundThreadYUV = null;
            }

            mBackgroundThreadSession = null;
            mBackChildHandlerCtrl = null;
            mBackChildHandlerYUV = null;

        } catch (InterruptedException e) {
            HwLog.e(TAG, "stop thread interrupt exception: " + e.getLocalizedMessage());
        }
    }

    public CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    public boolean isBackCamera() {
        return isBackCamera;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public void updateLatestFlashMode(int mode) {
        mLatestFlashMode = mode;
    }

    public float getSinkCurrentZoom() {
        return mSinkCurrentZoom;
    }

    public void setSinkCurrentZoom(float currentZoom) {
        this.mSinkCurrentZoom = currentZoom;
    }

    public float getLastZoom() {
        return mLastZoom;
    }

    public void setLastZoom(float lastZoom) {
        this.mLastZoom = lastZoom;
    }

    public float getSourceLastZoom() {
        return mSourceLastZoom;
    }

    public void setSourceLastZoom(float sourceLastZoom) {
        this.mSourceLastZoom = sourceLastZoom;
    }

    public boolean isCameraOpened() {
        return isCameraOpened;
    }

    public SinkCameraState getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(SinkCameraState currentState) {
        mCurrentState = currentState;
        HwLog.i(TAG, "set current state:" + currentState);
    }

    /**
     * Front means not back here, so an external lens also counts.
     */
    private boolean isQComFrontCamera() {
        return CameraBaseUtil.isQcomPlatform() && !isBackCamera();
    }

    private boolean isQComMirrorFrontCamera() {
        return CameraBaseUtil.isQcomMirrorPlatform() && !isBackCamera();
    }

    /**
     * True only for a front camera on the mirror platform while the sink runs the
     * distributed-camera controller scene; the picture listener then mirrors the JPEG.
     */
    private boolean isQFrontCam4ControllerScene() {
        return isQComMirrorFrontCamera()
            && AndroidCamera2Handler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER;
    }

    /**
     * Intersects rect with clipRect edge by edge; when they do not overlap, crossed edges are
     * swapped instead of producing an empty rectangle. Example with clip (0,0,4000,3000):
     * (-50,0,200,100) becomes (0,0,200,100), while (4100,0,4200,10) gives left 4100 and right
     * 4000, swapped to (4000,0,4100,10).
     */
    private Rect adjustRect(Rect rect, Rect clipRect) {
        int left = Math.max(clipRect.left, rect.left);
        int top = Math.max(clipRect.top, rect.top);
        int right = Math.min(clipRect.right, rect.right);
        int bottom = Math.min(clipRect.bottom, rect.bottom);

        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        if (top > bottom) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Runs just before each request that is sent: clamps crop and AWB regions into the sensor
     * active array, clamps the zoom ratio into the supported range, adds the vendor flag when
     * isHwCameraFlag is set, and fixes the capture intent. Keys absent from the builder stay
     * absent.
     */
    private void adjustRequest(CaptureRequest.Builder builder) {
        if (mCharacteristics == null) {
            return;
        }

        Optional<Rect> optionalRawRect = Optional.ofNullable(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        optionalRawRect.ifPresent(rawRect -> {
            adjustCropSize(builder, rawRect);
            adjustAwbRegin(builder, rawRect);
        });
        Optional<Range<Float>> optionalRange = Optional.ofNullable(
                mCharacteristics.get(CaptureMetaDataCompatible.CONTROL_ZOOM_RATIO_RANGE));
        optionalRange.ifPresent(zoomRatioRange -> {
            adjustZoomRatio(builder, zoomRatioRange);
        });
        adjustHwCameraFlag(builder);
        adjustCaptureIntent(builder);
    }

    /**
     * Compared by identity with mPreviewBuilder: the shared preview builder gets PREVIEW and any
     * other builder, such as a picture request, gets STILL_CAPTURE. An intent is only corrected
     * when one is already set, for example by the metadata filter.
     */
    private void adjustCaptureIntent(CaptureRequest.Builder builder) {
        Integer captureIntent = builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        if (captureIntent == null) {
            return;
        }

        if (builder == mPreviewBuilder) {
            if (captureIntent != CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW) {
                CameraBaseUtil.set(builder, CaptureRequest.CONTROL_CAPTURE_INTENT,
                        CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
            }
        } else {
            if (captureIntent != CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                CameraBaseUtil.set(builder, CaptureRequest.CONTROL_CAPTURE_INTENT,
                        CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            }
        }
    }

    private void adjustHwCameraFlag(CaptureRequest.Builder builder) {
        if (isHwCameraFlag) {
            CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CAMERA_FLAG, (byte) 1);
        }
    }

    /**
     * Example: with range 1.0–10.0 a ratio of 12.5 becomes 10.0 and 0.5 becomes 1.0; the key is
     * rewritten only when CameraBaseUtil.floatEqual says the clamped value differs.
     */
    private void adjustZoomRatio(CaptureRequest.Builder builder, Range<Float> zoomRatioRange) {
        Float zoomRatio = builder.get(CaptureMetaDataCompatible.CONTROL_ZOOM_RATIO);
        if (zoomRatio == null) {
            return;
        }

        float start = zoomRatioRange.getLower();
        float end = zoomRatioRange.getUpper();

        float zoom = Math.min(Math.max(start, zoomRatio), end);
        if (!CameraBaseUtil.floatEqual(zoom, zoomRatio)) {
            HwLog.d(TAG, "adjustZoomRatio changed:" + zoomRatio + "->" + zoom);
            CameraBaseUtil.set(builder, CaptureMetaDataCompatible.CONTROL_ZOOM_RATIO, zoom);
        }
    }

    /**
     * Replaces in place any region whose rectangle adjustRect changes, keeping its weight, and
     * writes the array back once if anything changed.
     */
    private void adjustAwbRegin(CaptureRequest.Builder builder, Rect rawRect) {
        MeteringRectangle[] regines = builder.get(CaptureRequest.CONTROL_AWB_REGIONS);
        if (regines == null) {
            return;
        }

        boolean changed = false;
        for (int i = 0; i < regines.length; i++) {
            MeteringRectangle regin = regines[i];
            Rect reginRect = regin.getRect();
            Rect adjustRect = adjustRect(reginRect, rawRect);

            if (!adjustRect.equals(reginRect)) {
                HwLog.d(TAG, "AwbRegin changed:" + reginRect + "->" + adjustRect);
                regines[i] = new MeteringRectangle(adjustRect, regin.getMeteringWeight());
                changed = true;
            }
        }

        if (changed) {
            CameraBaseUtil.set(builder, CaptureRequest.CONTROL_AWB_REGIONS, regines);
        }
    }

    /**
     * Only an existing crop region is clamped, and it is written back only when the clamp changed
     * it.
     */
    private void adjustCropSize(CaptureRequest.Builder builder, Rect rawRect) {
        Rect cropRect = builder.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRect == null) {
            return;
        }

        Rect adjustRect = adjustRect(cropRect, rawRect);
        if (!adjustRect.equals(cropRect)) {
            HwLog.d(TAG, "cropRegin changed:" + cropRect + "->" + adjustRect);
            CameraBaseUtil.set(builder, CaptureRequest.SCALER_CROP_REGION, adjustRect);
        }
    }

    private void setOverrideGPURotation(CaptureRequest.Builder builder) {
        // 适配GPU渲染角度修改, lahaina和taro平台特殊逻辑
        if (!CameraBaseUtil.isLahainaPlatform() && !CameraBaseUtil.isTaroPlatform()) {
            HwLog.i(TAG, "not lahaina or taro platform, no need set gpu rotation");
            return;
        }

        HwLog.i(TAG, "is lahaina or taro platform, need set gpu rotation");
        CameraBaseUtil.set(builder, CaptureRequestEx.OVERRIDE_GPU_ROATION, (byte) 1);
    }

    /**
     * Applied to preview and picture builders on that platform; cacheCaptureMeta also carries this
     * key into retries.
     */
    private void setMultiCameraFlag(CaptureRequest.Builder builder) {
        if (CameraBaseUtil.isHisiPlatform()){
            HwLog.i(TAG, "need set multiflag");
            CameraBaseUtil.set(builder, CaptureRequestEx.HUAWEI_CUSTOM_MULTI_REMOTE_CAMERA_FLAG, (byte) 1);
        }
    }

    /**
     * Hands the three YUV_420_888 plane buffers with their row and pixel strides, plus the crop
     * rectangle, to the native writer; strides are needed because planes may be padded or
     * interleaved, e.g. chroma pixel stride 2. The width and height come from the crop rectangle,
     * not from the image size.
     */
    private void processCameraImage(Image image, int dataFormat, CameraRotationPara cameraRotationPara) {
        int format = image.getFormat();
        Image.Plane[] planes = image.getPlanes();
        Rect rect = image.getCropRect();
        ByteBuffer srcY = planes[0].getBuffer(); //y
        int srcRowStride0 = planes[0].getRowStride();
        int pixelStride0 = planes[0].getPixelStride();
        ByteBuffer srcU = planes[1].getBuffer(); //u
        int srcRowStride1 = planes[1].getRowStride();
        int pixelStride1 = planes[1].getPixelStride();
        ByteBuffer srcV = planes[2].getBuffer(); //v
        int srcRowStride2 = planes[2].getRowStride();
        int pixelStride2 = planes[2].getPixelStride();
        int destWidth = rect.width();
        int destHeight = rect.height();
        CameraJniProvider.writeYUVImageWithProcess(mCameraParam.getId(), dataFormat, 7,
                srcY, srcRowStride0, pixelStride0, srcU, srcRowStride1, pixelStride1, srcV, srcRowStride2, pixelStride2,
                rect.top, rect.left, destWidth, destHeight, cameraRotationPara.getMirrorType(), cameraRotationPara.getRotation());
    }

    /**
     * Shows the flash mode reported by the result, when the activity has a flash controller and
     * the result carries the key.
     */
    private void updateFlashUI(TotalCaptureResult result) {
        if (mPreviewActivity != null && mPreviewActivity.getFlashController() != null) {
            Integer mode = CameraBaseUtil.get(result, CaptureResult.FLASH_MODE);
            if (mode != null) {
                mPreviewActivity.getFlashController().updateSinkFlashUi(mode);
            }
        }
    }

    /**
     * Reports ERROR for this id with type CAMERA_ANDROID through the handler's
     * IUpdateCameraHandler; nothing happens when none is registered.
     */
    private void notifySourceStopCameraService(String cameraId) {
        IUpdateCameraHandler updateCameraHandler = AndroidCamera2Handler.getInstance().getCameraHandler();
        if (updateCameraHandler != null) {
            // 源端camera开启失败时，停止camera服务的调用.
            updateCameraHandler.updateCameraStatus(cameraId, DMSDPServiceStatus.ERROR, CameraType.CAMERA_ANDROID);
        }
    }

    /**
     * SENSOR_FRAME_DURATION is in nanoseconds; when present it goes to
     * CameraZoomController.updateDelayTime.
     */
    private void updateZoomDelayTime(TotalCaptureResult result) {
        Long duration = CameraBaseUtil.get(result, CaptureResult.SENSOR_FRAME_DURATION);
        if (duration != null) {
            CameraZoomController.updateDelayTime(duration);
        }
    }

    /**
     * The zoom comes from the crop region through Camera3AUtil.getZoomByRect unless the request
     * carries the sync-zoom value, then is rounded half-up to one decimal. BigDecimal(float) takes
     * the exact binary value, so 2.36 gives 2.4 but 2.35, stored as 2.3499999..., gives 2.3.
     */
    private void updateZoomUI(CaptureRequest request) {
        if (mPreviewActivity != null && mPreviewActivity.getZoomController() != null) {

            float zoom = Camera3AUtil.getZoomByRect(CameraBaseUtil.get(
                    request, CaptureRequest.SCALER_CROP_REGION), getCharacteristics());
            Float remoteZoom = CameraBaseUtil.get(request, CaptureRequestEx.HUAWEI_CAMERA_SYNC_ZOOM);
            if (remoteZoom != null) {
                zoom = remoteZoom;
            }

            BigDecimal bigDecimal = new BigDecimal(zoom);
            zoom = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            mPreviewActivity.getZoomController().updateSinkZoomUi(zoom);
        }
    }

    /**
     * 判断是否需要调整预览图角度和拍照角度
     *
     * @return true if the product model starts with PAL, otherwise false
     */
    public boolean isNeedAdaptImagePolicy() {
        // Upper-casing with Locale.ROOT makes the prefix test independent of case and device
        // locale.
        String model = AndroidCamera2Collector.getProductModel();
        String product = model.toUpperCase(Locale.ROOT);
        if (product.startsWith("PAL")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether the front camera device needs mirror
     *
     * @return return
     */
    public boolean isFoldDeviceNeedMirror() {
        // Only the part of the upper-cased model before the first hyphen is compared, e.g.
        // "xyz-123" is tested as "XYZ".
        List<String> foldProductNames = Arrays.asList("TET", "TAH");
        String model = AndroidCamera2Collector.getProductModel();
        String nameStr = model.toUpperCase(Locale.ROOT);
        String[] names = nameStr.split("-");
        HwLog.d(TAG, "current product name: " + names[0]);
        return foldProductNames.contains(names[0]);
    }

    /**
     * Returns the default CameraRotationPara unless fold display, isNeedAdaptImagePolicy and the
     * handler's needSinkProcessImage all hold. Then a non-back camera gets 180 degrees without
     * mirror in both fold states, the folded case also raising events 241 and 244, and a back
     * camera gets 0. It is called for every preview frame, so those events repeat per frame.
     */
    private CameraRotationPara getSinkImagePolicy() {
        CameraRotationPara cameraRotationPara = new CameraRotationPara();
        if (DeviceFoldHelper.isFoldDisplayEnabled() && isNeedAdaptImagePolicy()
                && AndroidCamera2Handler.getInstance().needSinkProcessImage()) {
            HwLog.i(TAG, "sink image process, folder status:" + DeviceFoldHelper.isFolded() + ", isBackCamera:" + isBackCamera);
            if (DeviceFoldHelper.isFolded() && !isBackCamera) {
                cameraRotationPara.setRotation(180);
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
                AndroidCamera2Handler.getInstance().processCameraStateEvent(241);
                AndroidCamera2Handler.getInstance().processCameraStateEvent(244);
            } else if (!DeviceFoldHelper.isFolded() && !isBackCamera) {
                cameraRotationPara.setRotation(180);
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            } else {
                cameraRotationPara.setRotation(0);
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            }
        }
        return cameraRotationPara;
    }

    /**
     * A Runnable, not a Thread: instances are posted to the control handler and carry the data
     * type, camera id and bytes to the native side, with the full array length as the size.
     */
    static class CameraDataSenderThread implements Runnable {
        private int mDataType;

        private String mCameraId;

        private byte[] mCameraData;

        public CameraDataSenderThread(int type, String cameraId, byte[] data) {
            mDataType = type;
            mCameraId = cameraId;
            mCameraData = data;
        }

        @Override
        public void run() {
            // 5: result metadata, others are written as camera data
            if (mDataType == 5) {
                CameraJniProvider.sendResultMetadata(mCameraId, mCameraData, mDataType, mCameraData.length);
            } else {
                CameraJniProvider.writeData(mCameraId, mCameraData, mDataType, mCameraData.length);
            }
        }
    }
}
