/*
 * What a device has beside the app, served from the stand-ins in stubs/: the AndroidKeyStore
 * security provider, the soft bus's data-bus system service, and the host apps that the code
 * binds, each installed and served by the intent the code binds it with, its binder reached as
 * from another process. The start serves them all before the app runs; tests serve the ones they
 * need through the same methods.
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
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.security.keystore.AndroidKeyStoreStandIn;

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
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class DeviceHost {
    /** What is served, a line each, in the order served. */
    public final List<String> served = new ArrayList<>();

    private final Application app;

    public DeviceHost(Application app) {
        this.app = app;
    }

    /** The key store, the data bus and every host app. */
    public DeviceHost serveAll() {
        installKeyStore();
        registerDataBus();
        permissionGroups();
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
