/*
 * Logs each user action code through DmsdpLog, together with the simple class name of the context
 * the reporter was built with, fixed at construction.
 */
package com.huawei.dmsdpdevice.view;

import android.content.Context;

import com.huawei.common.util.DmsdpLog;

/**
 * Records the user actions taken on the settings screens.
 */
public final class ActionReporter {
    private static final String TAG = "ActionReporter";

    private final String screen;

    public ActionReporter(Context context) {
        this.screen = context.getClass().getSimpleName();
    }

    public void record(int type) {
        DmsdpLog.logInfo(TAG, "action " + type + " on " + screen);
    }
}
