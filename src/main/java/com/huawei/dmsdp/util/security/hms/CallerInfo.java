/*
 * Bundles a caller's registration with a context, so the pair can be passed to
 * ServiceNotifier.reportForData as one value.
 */
package com.huawei.dmsdp.util.security.hms;

import android.content.Context;

public final class CallerInfo {
    private Context context;

    public ServiceRegistration packageInfo;

    public CallerInfo(ServiceRegistration packageInfo, Context context) {
        this.context = context;
        this.packageInfo = packageInfo;
    }
}
