/*
 * Holds the state shared by the permission base class and the registering class: the context, the
 * kit assistant, whether the service is bound, the uid-to-registration map, and the uid-to-app-id
 * map filled in by onAppBindFinish. Its fields are package-private and are read and written
 * directly by those classes.
 */
package com.huawei.dmsdp.util.security.hms;

import android.content.Context;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.hwkitassistant.KitAssistant;

import java.util.concurrent.ConcurrentHashMap;

public final class PackageRegistry {
    private static final String TAG = "DMSDP_HmsParameters";

    KitAssistant assistant;

    private static final Object lock = new Object();

    Context context = null;

    /**
     * Set only by onInitFinish, and read by checkServiceBound and checkAppBound.
     */
    boolean bound = false;

    /**
     * The same map instance that init passes in, shared with the classes that register and
     * unregister apps.
     */
    ConcurrentHashMap<Integer, ServiceRegistration> packageList;

    /**
     * A uid is present only after a successful bind with a non-zero app id; hasAppId is the test
     * that checkAppBound relies on.
     */
    ConcurrentHashMap<Integer, Integer> appIds;

    public PackageRegistry(Context context,
                           ConcurrentHashMap<Integer, ServiceRegistration> parameters,
                           KitAssistant assistant) {
        this.context = context;
        this.assistant = assistant;
        this.packageList = parameters;
        appIds = new ConcurrentHashMap<Integer, Integer>(64);
    }


    public boolean hasAppId(int appUid) {
        return appIds.containsKey(appUid);
    }

    public ServiceRegistration getPackageInfo(int appUid) {
        if (packageList == null) {
            HwLog.e(TAG, "getPackageInfo packageList is null:" + appUid);
            return null;
        }
        ServiceRegistration packageInfo = packageList.get(appUid);
        return packageInfo;
    }
}
