/*
 * What a device has beside the app, served from the stand-ins in stubs/: the AndroidKeyStore
 * security provider, the soft bus's data-bus system service, its back and front cameras, its
 * built-in microphone, and the host apps that the code binds, each installed and served by the
 * intent the code binds it with, its binder reached as from another process. The start serves
 * them all before the app runs; tests serve the ones they need through the same methods. Its audio
 * system and the frames of its cameras are the shadows beside this class, which
 * robolectric.properties applies wherever the app runs under the host.
 */
package com.huawei.dmsdp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.security.keystore.AndroidKeyStoreStandIn;
import android.util.Range;
import android.util.Size;

import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.host.CastSessionHost;
import com.huawei.android.airsharing.host.PlayerManagerHost;
import com.huawei.hilink.framework.aidl.AiLifeCoreService;
import com.huawei.hisight.PlayerSinkHost;
import com.huawei.hisightsdk.RequestedCapability;
import com.huawei.hms.kit.KitService;
import com.huawei.hwddmp.databus.DdmpDataBusService;
import com.huawei.kitframework.AuthService;
import com.huawei.lbs.HwLBSService;
import com.huawei.rapidcapture.RapidCaptureService;
import com.huawei.watchconnect.service.WatchConnectService;
import com.huawei.waudio.host.WaudioServiceHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public final class DeviceHost {
    private static final int HAL_BLOB = 0x21;

    /** What is served, a line each, in the order served. */
    public final List<String> served = new ArrayList<>();

    private final Application app;

    public DeviceHost(Application app) {
        this.app = app;
    }

    /** The key store, the data bus, the permission groups, the cameras, the microphone and every host app. */
    public DeviceHost serveAll() {
        installKeyStore();
        registerDataBus();
        permissionGroups();
        cameras();
        microphone();
        castApp();
        sinkPlayer();
        hmsKit(20800000, true);
        kitAuth();
        aiLifeCore();
        location();
        stereo();
        watchConnect();
        rapidCapture();
        return this;
    }

    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
        served.add("security provider AndroidKeyStore");
    }

    /** The system service that DmsdpUtils.isDataBusServiceAvailable looks up. */
    public void registerDataBus() {
        ShadowServiceManager.addBinderService(DdmpDataBusService.NAME, DdmpDataBusService.class,
            new DdmpDataBusService());
        served.add("system service " + DdmpDataBusService.NAME);
    }

    /** The platform's camera and microphone permission groups, with their icons (dmsdpdevice/view/DMSDPSensitiveResourceSwitch). */
    public void permissionGroups() {
        permissionGroup("android.permission-group.CAMERA", android.R.drawable.ic_menu_camera);
        permissionGroup("android.permission-group.MICROPHONE", android.R.drawable.ic_btn_speak_now);
    }

    private void permissionGroup(String name, int icon) {
        PermissionGroupInfo info = new PermissionGroupInfo();
        info.name = name;
        info.packageName = "android";
        info.icon = icon;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(info);
        served.add("permission group " + name);
    }

    /** The device's back camera "0" and front camera "1", as the sink's camera library reads them. */
    public void cameras() {
        camera("0", CameraCharacteristics.LENS_FACING_BACK, 90, true);
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, false);
    }

    private void camera(String id, int facing, int orientation, boolean flash) {
        Size[] sizes = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};
        StreamConfigurationMapBuilder outputs = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            // YUV frames, JPEG pictures (the camera HAL's blob format) and preview surfaces
            outputs.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(HAL_BLOB, size).addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
        served.add("camera " + id + (facing == CameraCharacteristics.LENS_FACING_BACK ? " (back)" : " (front)"));
    }

    /** The device's built-in microphone, its feature and its audio input (dmsdpdevice/audio/manage/AudioUtil). */
    public void microphone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Collections.singletonList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
        served.add("microphone (built-in)");
    }

    /** The cast app's player manager (android/airsharing/client/PlayerClient). */
    public PlayerManagerHost castApp() {
        PlayerManagerHost host = new PlayerManagerHost(
            new CastSessionHost(1, 42, 7236, EnumSet.of(ERequestedCapability.TRANSFER_MODE_SOFTBUS)), 7000, 7100);
        serve(new Intent("com.huawei.android.airsharing.client.IAidlHwPlayerManager")
            .setPackage("com.huawei.android.airsharing"), PlayerManagerHost.class.getName(), host);
        return host;
    }

    /** The projection sink app's player (hisightsdk/PlayerClient). */
    public PlayerSinkHost sinkPlayer() {
        PlayerSinkHost host = new PlayerSinkHost(EnumSet.of(RequestedCapability.TRANSFER_MODE_SOFTBUS));
        serve(new Intent("com.huawei.hisight.service_sink").setPackage("com.huawei.hisight"),
            PlayerSinkHost.class.getName(), host);
        return host;
    }

    /** The HMS app of that version, found by its kit service action (hmskit's KitApiClientImpl). */
    public KitService hmsKit(int versionCode, boolean enabled) {
        install("com.huawei.hwid", versionCode, enabled);
        return service(KitService.class, new Intent("com.huawei.hms.kit.kitservice").setPackage("com.huawei.hwid"));
    }

    /** The kit framework app's AuthService (kitframework/auth/client/AuthClient). */
    public AuthService kitAuth() {
        return service(AuthService.class, new Intent().setPackage("com.huawei.kitframework")
            .setClassName("com.huawei.kitframework", "com.huawei.kitframework.AuthService"));
    }

    /** The home-device framework app's AiLife core (hilink's AiLifeProxyServiceManager, client version 39). */
    public AiLifeCoreService aiLifeCore() {
        return service(AiLifeCoreService.class, new Intent().setClassName("com.huawei.hilink.framework",
            "com.huawei.hilink.framework.aidl.AiLifeCoreService").putExtra("clientVersion", 39));
    }

    /** The location service (lbs/LbsServiceManager). */
    public HwLBSService location() {
        return service(HwLBSService.class, new Intent().setClassName("com.huawei.lbs", "com.huawei.lbs.HwLBSService"));
    }

    /** The stereo service (dmsdp/util/waudio/WaudioManagerProxy). */
    public WaudioServiceHost stereo() {
        WaudioServiceHost host = new WaudioServiceHost(true);
        serve(new Intent("com.huawei.waudio.IWaudioService").setClassName("com.huawei.waudio",
            "com.huawei.waudio.WaudioService"), null, host);
        return host;
    }

    /** The watch-connect service (dmsdp/camera2/HwCameraAppManager). */
    public WatchConnectService watchConnect() {
        return service(WatchConnectService.class, new Intent().setComponent(new ComponentName(
            "com.huawei.watchconnect", "com.huawei.watchconnect.service.WatchConnectService")));
    }

    /** The camera app's RapidCapture service (dmsdp/camera2/HwCameraAppManager). */
    public RapidCaptureService rapidCapture() {
        return service(RapidCaptureService.class, new Intent("com.huawei.RapidCapture").setComponent(
            new ComponentName("com.huawei.camera", "com.huawei.rapidcapture.RapidCaptureService")));
    }

    private <T extends Service> T service(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        serve(intent, type.getName(), service.onBind(intent));
        return service;
    }

    /**
     * Installs the app where it is missing, declares its service (with the action, where the code
     * binds one) and hands the binder to every bind of that intent; the component is the intent's,
     * or the stand-in's class in the intent's package.
     */
    private void serve(Intent intent, String className, IBinder binder) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
            : new ComponentName(intent.getPackage(), className);
        try {
            app.getPackageManager().getPackageInfo(component.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            install(component.getPackageName(), 1, true);
        }
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        if (intent.getAction() != null) {
            shadowOf(app.getPackageManager())
                .addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        }
        // Another process sees no local interface: every call arrives as a transaction.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, remote);
        served.add(component.flattenToShortString()
            + (intent.getAction() != null ? " for action " + intent.getAction() : ""));
    }

    private void install(String packageName, int versionCode, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
