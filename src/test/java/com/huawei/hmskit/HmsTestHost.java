package com.huawei.hmskit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.hms.kit.KitService;

import org.robolectric.RuntimeEnvironment;

/**
 * Installs the HMS host app stand-in as the start does, and lets binds to its kit service reach
 * another binder where a test needs one.
 */
public final class HmsTestHost {
    public static final ComponentName KIT_SERVICE = new ComponentName("com.huawei.hwid", KitService.class.getName());

    private HmsTestHost() {
    }

    public static void install(int versionCode, boolean enabled) {
        new DeviceHost(RuntimeEnvironment.getApplication()).hmsKit(versionCode, enabled);
    }

    public static void bindTo(IBinder binder) {
        Intent kitService = new Intent("com.huawei.hms.kit.kitservice").setPackage(KIT_SERVICE.getPackageName());
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(kitService, KIT_SERVICE, binder);
    }

    /**
     * An app with the given uid that requests the given permissions
     */
    public static void installApp(String packageName, int uid, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }
}
