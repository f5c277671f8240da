/*
 * Computes the frame rotation and mirror type for each virtual camera stream. It combines the
 * local camera facing and screen angle with the remote camera's facing, angle and location.
 * setMirrorTypeAndComputeDegree walks the device and service ids that VirCameraManager currently
 * reports, builds a phone-state strategy for each id and keeps the last one in a shared field.
 * computeCommonMirror later reads that field to combine the local and remote mirror types through
 * fixed tables. computeFrameProcess picks a branch by local facing, may turn the screen angle by
 * 180 degrees, and passes the remote facing and angle case to one of three strategy factories.
 * Static helpers read the fold state, a system property and listener flags to choose strategies
 * and mirror outcomes.
 */
package com.huawei.dmsdp.camera;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.role.DeviceRole;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.factory.CptStrategyForLocBackFactory;
import com.huawei.dmsdp.camera.factory.CptStrategyForLocFreeFactory;
import com.huawei.dmsdp.camera.factory.CptStrategyForLocFrontFactory;
import com.huawei.dmsdp.camera.oirstrategy.CommonStatePhone;
import com.huawei.dmsdp.camera.oirstrategy.OutsideFolderIntegrationPhone;
import com.huawei.dmsdp.camera.oirstrategy.PhoneStateStrategy;
import com.huawei.dmsdpsdk.camera.CameraLocation;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdp.camera.util.DeviceShapeUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ProductShapeUtils;
import com.huawei.dmsdp.camera.util.RemoteDeviceState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;
import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * VirCameraStatAdapter phone state adapter
 */
public class VirCameraStatAdapter {
    private static final String TAG = "PhoneStateStrategy VirCameraStatAdapter";

    /**
     * System property that isVerticalFolderExpandDisplay reads as a comma-separated list whose
     * ninth field flags a vertical folder.
     */
    private static final String HW_FOLD_DISP_PROPERTY_KEY = "ro.config.hw_fold_disp";

    /**
     * Shared listener that supplies remote device states and the adaptation and integration flags,
     * and that receives the crop adjustments.
     */
    private static VirCameraStatListener virCameraStatListener = VirCameraStatListener.getInstance();

    /**
     * Reused buffer that setMirrorTypeAndComputeDegree refills on each call, so concurrent calls
     * would share one list.
     */
    private List<DevSvrId> devSvrIdList = new ArrayList<>(0);

    /**
     * Strategy built in the last loop pass of setMirrorTypeAndComputeDegree. It stays null until
     * that method has processed at least one id, and computeCommonMirror dereferences it.
     */
    private PhoneStateStrategy phoneStateStrategy;

    private VirCameraStatAdapter() {
    }

    public static VirCameraStatAdapter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 计算翻转角度和镜像类型
     *
     * @param devId        设备id
     * @param localFacing  本地设备摄像头方向
     * @param deviceDegree 设备屏幕旋转角度
     * @param remoteDeviceState    远程设备状态，包括远程摄像头方向和位置
     * @param remoteCameraDegree   远程摄像头旋转角度
     * @return {@link VirCameraStatListener.FrameProcess}
     */
    public VirCameraStatListener.FrameProcess computeFrameProcess(DevSvrId devId, DeviceRole localFacing,
            Degree deviceDegree, RemoteDeviceState remoteDeviceState, Degree remoteCameraDegree) {
        // A null localFacing throws in the enum switch. Roles other than FREE, FRONT and BACKEND
        // get a freshly built FrameProcess that no factory has touched.
        switch (localFacing) {
            case FREE:
                return computeFrameProcessForLocalFree(devId, deviceDegree, remoteDeviceState.getRemoteCamFacing(),
                        remoteCameraDegree, remoteDeviceState.getRemoteCamLoc());
            case FRONT:
                // 需要适配或远程摄像头整合时，设备角度翻转180度
                if (VirCameraStatListener.getInstance().isNeedAdapt() || virCameraStatListener
                        .isRemoteCameraIntegration()) {
                    // The flip maps 0 to 180, 90 to 270, and back again. For example, a screen at
                    // 90 degrees is handled as 270 when choosing the front-local strategy.
                    switch (deviceDegree) {
                        case DEGREE_0:
                            deviceDegree = Degree.DEGREE_180;
                            break;

                        case DEGREE_90:
                            deviceDegree = Degree.DEGREE_270;
                            break;

                        case DEGREE_180:
                            deviceDegree = Degree.DEGREE_0;
                            break;

                        case DEGREE_270:
                            deviceDegree = Degree.DEGREE_90;
                            break;

                        default:
                            break;
                    }
                }
                // In simple-calculation mode the remote facing is forced to FRONT, and the facing
                // reported in remoteDeviceState is ignored.
                if (VirCameraManager.getInstance().isSimpleCal()) {
                    return computeFrameProcessForLocalFront(devId, deviceDegree, DeviceRole.FRONT, remoteCameraDegree,
                            remoteDeviceState.getRemoteCamLoc());
                } else {
                    return computeFrameProcessForLocalFront(devId, deviceDegree, remoteDeviceState.getRemoteCamFacing(),
                            remoteCameraDegree, remoteDeviceState.getRemoteCamLoc());
                }
            // BACKEND never applies the 180 degree flip. Simple mode forces the remote facing to
            // BACKEND in the same way.
            case BACKEND:
                if (VirCameraManager.getInstance().isSimpleCal()) {
                    return computeFrameProcessForLocalBackend(devId, deviceDegree, DeviceRole.BACKEND, remoteCameraDegree,
                            remoteDeviceState.getRemoteCamLoc());
                } else {
                    return computeFrameProcessForLocalBackend(devId, deviceDegree, remoteDeviceState.getRemoteCamFacing(),
                            remoteCameraDegree, remoteDeviceState.getRemoteCamLoc());
                }
            default:
                return new VirCameraStatListener.FrameProcess();
        }
    }

    /**
     * 本地摄像头为FREE类型时计算帧处理参数
     *
     * @param devId        设备id
     * @param deviceDegree 设备屏幕旋转角度
     * @param remoteCameraFacing    远程摄像头方向
     * @param remoteCamDegree   远程摄像头旋转角度
     * @param remoteCamLoc 远程摄像头位置
     * @return {@link VirCameraStatListener.FrameProcess}
     */
    private VirCameraStatListener.FrameProcess computeFrameProcessForLocalFree(DevSvrId devId,
            Degree deviceDegree, DeviceRole remoteCameraFacing, Degree remoteCamDegree,
            CameraLocation remoteCamLoc) {
        // The reset runs on every call, including when the remote facing matches neither case and
        // the result ends up ineffective.
        VirCameraManager.getInstance().resetFrameProcessStratgy(devId);

        VirCameraStatListener.FrameProcess frameProcess = new VirCameraStatListener.FrameProcess();
        // With a FREE local camera, a remote FRONT gives NORMAL_MIRROR and a remote BACKEND gives
        // NO_MIRROR. The factory then fills in the rest from the screen angle and the remote
        // camera angle.
        if (DeviceRole.FRONT.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocFreeFactory.frontRemoteDevDegree0(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_90:
                    CptStrategyForLocFreeFactory.frontRemoteDevDegree90(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocFreeFactory.frontRemoteDevDegree180(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_270:
                    CptStrategyForLocFreeFactory.frontRemoteDevDegree270(remoteCamDegree, frameProcess);
                    break;

                // A screen angle outside the four cases leaves only the effective flag and the
                // mirror type set.
                default:
                    break;
            }
        } else if (DeviceRole.BACKEND.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocFreeFactory.backRemoteDevDegree0(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_90:
                    CptStrategyForLocFreeFactory.backRemoteDevDegree90(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocFreeFactory.backRemoteDevDegree180(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_270:
                    CptStrategyForLocFreeFactory.backRemoteDevDegree270(remoteCamDegree, frameProcess);
                    break;

                default:
                    break;
            }
        } else {
            // Any other remote facing, null included, marks the result ineffective and calls no
            // factory.
            frameProcess.setEffective(false);
        }
        return frameProcess;
    }

    /**
     * 本地设备为前摄
     *
     * @param devId        设备id
     * @param deviceDegree 设备屏幕旋转角度
     * @param remoteCameraFacing    远程摄像头方向
     * @param remoteCamDegree   远程摄像头旋转角度
     * @param remoteCamLoc 远程摄像头位置
     * @return {@link VirCameraStatListener.FrameProcess}
     */
    private VirCameraStatListener.FrameProcess computeFrameProcessForLocalFront(DevSvrId devId,
            Degree deviceDegree, DeviceRole remoteCameraFacing, Degree remoteCamDegree,
            CameraLocation remoteCamLoc) {
        VirCameraManager.getInstance().resetFrameProcessStratgy(devId);

        VirCameraStatListener.FrameProcess frameProcess = new VirCameraStatListener.FrameProcess();
        // A FRONT local camera reverses the FREE mapping: a remote FRONT gives NO_MIRROR and a
        // remote BACKEND gives NORMAL_MIRROR. Only this variant passes devId to the factory, and
        // the 0 and 180 degree front cases also pass the remote camera location.
        if (DeviceRole.FRONT.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocFrontFactory
                            .frontRemoteDevDegree0(devId, remoteCamDegree, frameProcess, remoteCamLoc);
                    break;

                case DEGREE_90:
                    CptStrategyForLocFrontFactory.frontRemoteDevDegree90(devId, remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocFrontFactory
                            .frontRemoteDevDegree180(devId, remoteCamDegree, frameProcess, remoteCamLoc);
                    break;

                case DEGREE_270:
                    CptStrategyForLocFrontFactory.frontRemoteDevDegree270(devId, remoteCamDegree, frameProcess);
                    break;

                default:
                    break;
            }
        } else if (DeviceRole.BACKEND.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocFrontFactory.backRemoteDevDegree0(devId, remoteCamDegree, frameProcess);
                    break;

                case DEGREE_90:
                    CptStrategyForLocFrontFactory.backRemoteDevDegree90(devId, remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocFrontFactory.backRemoteDevDegree180(devId, remoteCamDegree, frameProcess);
                    break;

                case DEGREE_270:
                    CptStrategyForLocFrontFactory.backRemoteDevDegree270(devId, remoteCamDegree, frameProcess);
                    break;

                default:
                    break;
            }
        } else {
            frameProcess.setEffective(false);
        }
        return frameProcess;
    }

    /**
     * 本地设备为后摄
     *
     * @param devId        设备id
     * @param deviceDegree 设备屏幕旋转角度
     * @param remoteCameraFacing    远程摄像头方向
     * @param remoteCamDegree   远程摄像头旋转角度
     * @param remoteCamLoc 远程摄像头位置
     * @return {@link VirCameraStatListener.FrameProcess}
     */
    private VirCameraStatListener.FrameProcess computeFrameProcessForLocalBackend(DevSvrId devId,
            Degree deviceDegree, DeviceRole remoteCameraFacing, Degree remoteCamDegree,
            CameraLocation remoteCamLoc) {
        VirCameraManager.getInstance().resetFrameProcessStratgy(devId);

        VirCameraStatListener.FrameProcess frameProcess = new VirCameraStatListener.FrameProcess();
        // A BACKEND local camera uses the same mirror choices as FREE (FRONT gives NORMAL_MIRROR,
        // BACKEND gives NO_MIRROR) but uses the back-local factory for the angles.
        if (DeviceRole.FRONT.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocBackFactory.frontRemoteDevDegree0(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_90:
                    CptStrategyForLocBackFactory.frontRemoteDevDegree90(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocBackFactory.frontRemoteDevDegree180(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_270:
                    CptStrategyForLocBackFactory.frontRemoteDevDegree270(remoteCamDegree, frameProcess);
                    break;

                default:
                    break;
            }
        } else if (DeviceRole.BACKEND.equals(remoteCameraFacing)) {
            frameProcess.setEffective(true);
            frameProcess.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
            switch (deviceDegree) {
                case DEGREE_0:
                    CptStrategyForLocBackFactory.backRemoteDevDegree0(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_90:
                    CptStrategyForLocBackFactory.backRemoteDevDegree90(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_180:
                    CptStrategyForLocBackFactory.backRemoteDevDegree180(remoteCamDegree, frameProcess);
                    break;

                case DEGREE_270:
                    CptStrategyForLocBackFactory.backRemoteDevDegree270(remoteCamDegree, frameProcess);
                    break;

                default:
                    break;
            }
        } else {
            frameProcess.setEffective(false);
        }
        return frameProcess;
    }

    /**
     * 计算摄像头旋转参数和镜像类型
     *
     * @param localFacing  本地设备摄像头方向
     * @param remoteCameraFacing    远程设备摄像头方向
     * @return {@link CameraRotationPara}
     */
    public CameraRotationPara setMirrorTypeAndComputeDegree(DeviceRole localFacing, DeviceRole remoteCameraFacing) {
        // Both facings must be non-null, because their names are read for this log line.
        DmsdpLog.logInfo(TAG, "remote camera facing = " + remoteCameraFacing.name() + ", local camera facing = "
                + localFacing.name() + ", isCameraIntegrationDevice = " + isCameraIntegrationDevice());
        // The list is cleared before refilling so that ids from an earlier call do not carry over.
        devSvrIdList.clear();
        VirCameraManager.getInstance().getCurrentDevSvrIdList(devSvrIdList);
        // With no current ids the loop never runs. A default CameraRotationPara is then returned,
        // and phoneStateStrategy keeps its earlier value.
        CameraRotationPara cameraRotationPara = new CameraRotationPara();
        // Each pass overwrites cameraRotationPara, so with several ids only the last id's rotation
        // and mirror type are returned. adjustFrmCropStrategy still runs for every id.
        for (DevSvrId devSvrId : devSvrIdList) {
            String deviceId = devSvrId.getDeviceId();
            String serviceId = devSvrId.getServiceId();
            DmsdpLog.logInfo(TAG, "Start compute rotation and mirror for deviceId: " + DmsdpUtils.maskSensitive(deviceId)
                    + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId));
            // 远程设备状态为空时，使用默认状态
            RemoteDeviceState remoteDeviceState = virCameraStatListener.getRemoteDevStats().get(deviceId);
            if (null == remoteDeviceState) {
                remoteDeviceState = new RemoteDeviceState(remoteCameraFacing, Degree.DEGREE_0, CameraLocation.BACK);
            }
            // A new strategy is built on each pass and kept in the field, which is how
            // computeCommonMirror gets one later. The current integration flag picks its class.
            phoneStateStrategy = PhoneStateFactory.createInstance();
            VirCameraStatListener.FrameProcess frameProcess = phoneStateStrategy.computeDegree(devSvrId, localFacing, remoteDeviceState);
            cameraRotationPara = phoneStateStrategy.computeMirrorType(localFacing, remoteCameraFacing);
            // The rotation comes from computeDegree's frame process and the mirror type from
            // computeMirrorType. The crop adjustment that follows sees both values.
            cameraRotationPara.setRotation(frameProcess.getRotateDegree());
            virCameraStatListener.adjustFrmCropStrategy(cameraRotationPara, remoteDeviceState, devSvrId);
        }
        DmsdpLog.logInfo(TAG, "setMirrorTypeAndComputeDegree para Rotation = " + cameraRotationPara.getRotation()
                + " MirrorType = " + cameraRotationPara.getMirrorType());
        return cameraRotationPara;
    }

    /**
     * 根据本地与远程摄像头的镜像类型计算最终镜像类型
     *
     * @param localFacing  本地设备摄像头方向
     * @param remoteCameraFacing    远程设备摄像头方向
     * @return {@link CameraRotationPara}
     */
    public CameraRotationPara computeCommonMirror(DeviceRole localFacing, DeviceRole remoteCameraFacing) {
        // Precondition: setMirrorTypeAndComputeDegree must already have processed at least one id.
        // Otherwise phoneStateStrategy is null and the next line throws.
        CameraRotationPara cameraRotationPara = new CameraRotationPara();
        // 根据本地设备摄像头属性，确定镜像类型。
        VirCamMirrorType localMirrorType = phoneStateStrategy.getLocalMirrorType(localFacing);

        // 根据远程设备摄像头属性，确定镜像类型。
        VirCamMirrorType remoteMirrorType = phoneStateStrategy.getRemoteMirrorType(remoteCameraFacing);
        if (VirCameraManager.getInstance().isSimpleCal()) {
            // 简单计算时，将本端的镜像类型作为远端的镜像类型。
            remoteMirrorType = localMirrorType;
        }

        DmsdpLog.logInfo(TAG, "localMirrorType = " + localMirrorType.getType() + " remoteMirrorType = " + remoteMirrorType
                .getType());
        // A local NO_MIRROR passes the remote type through. NORMAL and VERTICAL each cancel a
        // matching remote type to NO_MIRROR, so in simple-calculation mode all three local types
        // end as NO_MIRROR.
        switch (localMirrorType) {
            case NO_MIRROR:
                cptLocNoMirror(remoteMirrorType, cameraRotationPara);
                break;

            case NORMAL_MIRROR:
                cptLocNormalMirror(remoteMirrorType, cameraRotationPara);
                break;

            case VERTICAL_MIRROR:
                cptLocVerticalMirror(remoteMirrorType, cameraRotationPara);
                break;

            // Other enum values leave the mirror type as the constructor set it, and the context
            // flag is still applied below.
            default:
                DmsdpLog.logInfo(TAG, "computeCommonMirror");
                break;
        }

        cameraRotationPara.setMirrorType(cameraRotationPara.getMirrorType());
        // The context flag 3 is set on every result, whichever branch ran.
        cameraRotationPara.setCxtFlg(3);
        return cameraRotationPara;
    }

    /**
     * Local vertical mirror: a remote NO gives VERTICAL, a remote NORMAL gives NORMAL, and a
     * remote VERTICAL cancels to NO.
     */
    private void cptLocVerticalMirror(VirCamMirrorType remoteMirrorType, CameraRotationPara cameraRotationPara) {
        switch (remoteMirrorType) {
            case NO_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                break;

            case NORMAL_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
                break;

            case VERTICAL_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
                break;

            default:
                DmsdpLog.logError(TAG, "cptLocVerticalMirror nothing case done!");
                break;
        }
    }

    /**
     * Local normal mirror: a remote NO gives NORMAL and a remote NORMAL cancels to NO. A remote
     * VERTICAL depends on the device shape.
     */
    private void cptLocNormalMirror(VirCamMirrorType remoteMirrorType, CameraRotationPara cameraRotationPara) {
        switch (remoteMirrorType) {
            case NO_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
                break;

            case NORMAL_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
                break;

            case VERTICAL_MIRROR:
                // On a folding phone that needs no adaptation, a remote vertical mirror becomes
                // NO_MIRROR; otherwise VERTICAL_MIRROR is kept.
                if (isOutsideFoldable2CameraDevice()) {
                    cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
                } else {
                    cameraRotationPara.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                }
                break;

            default:
                DmsdpLog.logError(TAG, "cptLocNormalMirror nothing case done!");
                break;
        }
    }

    /**
     * Local no-mirror: the remote mirror type is passed through unchanged.
     */
    private void cptLocNoMirror(VirCamMirrorType remoteMirrorType, CameraRotationPara cameraRotationPara) {
        switch (remoteMirrorType) {
            case NO_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NO_MIRROR.getType());
                break;

            case NORMAL_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.NORMAL_MIRROR.getType());
                break;

            case VERTICAL_MIRROR:
                cameraRotationPara.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                break;

            default:
                DmsdpLog.logError(TAG, "cptLocNoMirror nothing case done!");
                break;
        }
    }

    /**
     * 本地设备是否为展开态的竖向折叠屏
     *
     * @return [true]是 [false]不是
     */
    public static boolean isVerticalFolderExpandDisplay() {
        // 判断本端设备为折叠屏，且处于展开态
        if (ProductShapeUtils.isFoldingScreenPhone() && DeviceShapeUtils.isFolderExpand()) {
            // Non-folding phones and folded phones skip the property read and return false at the
            // end.
            String[] screenInfo;
            String productSize = SystemPropertiesEx
                    .get(HW_FOLD_DISP_PROPERTY_KEY);
            // A missing property yields false.
            if (productSize == null) {
                return false;
            } else {
                screenInfo = productSize.split(",");
            }
            // Only index 8 is parsed. Eight or fewer fields give false without parsing, and a
            // ninth field of "2" gives false. A ninth field that is not a plain integer, such as
            // "1" with spaces around it, is logged and gives false.
            try {
                // 属性第9项为1时返回true
                if (screenInfo.length >= 9) {
                    int isVerticalFolderExpand = Integer.parseInt(screenInfo[8]);
                    return isVerticalFolderExpand == 1;
                }
            } catch (NumberFormatException nfe) {
                DmsdpLog.logError(TAG, "screenSizes is not integer");
            }
        }

        return false;
    }

    /**
     * 是否是摄像头整合设备
     *
     * @return [true]是摄像头整合设备 [false]不是摄像头整合设备
     */
    public static boolean isCameraIntegrationDevice() {
        // PhoneStateFactory uses this flag to choose the strategy class.
        return virCameraStatListener.isLocalCameraIntegration();
    }

    /**
     * 本地设备是否是外折屏大屏：折叠屏手机且不需要适配
     *
     * @return [true]是外折屏大屏设备 [false]不是外折屏大屏设备
     */
    public static boolean isOutsideFoldable2CameraDevice() {
        // cptLocNormalMirror uses this to decide the result when the remote mirror is vertical.
        return ProductShapeUtils.isFoldingScreenPhone() && !VirCameraStatListener.getInstance().isNeedAdapt();
    }

    /**
     * Called once per id in setMirrorTypeAndComputeDegree, so each id gets its own instance,
     * chosen by the integration flag at that moment.
     */
    public static class PhoneStateFactory {
        public static PhoneStateStrategy createInstance() {
            if (isCameraIntegrationDevice()) {
                return new OutsideFolderIntegrationPhone();
            } else {
                return new CommonStatePhone();
            }
        }
    }

    /**
     * The holder class delays creating the instance until getInstance first touches it. JVM class
     * initialization then creates it exactly once.
     */
    static class SingletonHolder {
        private static final VirCameraStatAdapter INSTANCE = new VirCameraStatAdapter();

        private SingletonHolder() {
        }
    }
}
