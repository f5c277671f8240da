package com.huawei.hmskit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.huawei.hms.kit.KitService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Installs the HMS host app stand-in and lets binds to its kit service reach it.
 */
public final class HmsTestHost {
    public static final ComponentName KIT_SERVICE = new ComponentName("com.huawei.hwid", KitService.class.getName());

    private HmsTestHost() {
    }

    public static void install(int versionCode, boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = KIT_SERVICE.getPackageName();
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(KIT_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(KIT_SERVICE,
                new IntentFilter("com.huawei.hms.kit.kitservice"));
        bindTo(Robolectric.setupService(KitService.class).onBind(null));
    }

    public static void bindTo(IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(KIT_SERVICE, binder);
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
