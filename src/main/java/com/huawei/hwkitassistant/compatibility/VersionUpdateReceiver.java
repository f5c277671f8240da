/*
 * Registers itself as a receiver for the updater's check-update response and waits up to 3000 ms,
 * using TimeoutHandler task 1020. If the response arrives while task 1020 is still pending, cancel
 * succeeds and the listener gets a Version built from the reported string, or null when no new
 * version is reported. The receiver then unregisters. If the timeout fires first, it unregisters
 * and the listener is not called. The registered flag keeps registration and unregistration paired
 * across both paths.
 */
package com.huawei.hwkitassistant.compatibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Looper;

import com.huawei.hwkitassistant.util.TimeoutHandler;
import com.huawei.hwkitassistant.util.common.Logger;

public class VersionUpdateReceiver extends BroadcastReceiver implements UpdateChecker {
    private TimeoutHandler handler;
    private boolean hasNewVersion = false;
    private String version;
    private int size;
    private String details;
    private boolean registered = false;
    private Context context;
    private CheckListener listener;
    private String kitName;

    public VersionUpdateReceiver(Context context, Looper looper) {
        this.context = context;
        this.handler = new TimeoutHandler(looper);
        this.kitName = null;
    }

    @Override
    public void checkUpdate(CheckListener listener) {
        // Overwrites any earlier listener; a second call before the answer restarts the 3000 ms
        // wait, because schedule cancels task 1020 first.
        this.listener = listener;
        if (!this.registered) {
            // RECEIVER_EXPORTED lets a broadcast from another app, such as the system updater,
            // reach this dynamically registered receiver.
            this.context.registerReceiver(this,
                    new IntentFilter("com.huawei.systemserver.updater.action.RESPONSE_CHECK_UPDATE"),
                    Context.RECEIVER_EXPORTED);
            this.registered = true;
        }
        this.handler.schedule(1020, new Runnable() {
            @Override
            public void run() {
                Logger.info("ActiveUpdateController", "check update timeout");
                // The timeout path never calls the listener, so the listener hears only a response
                // that arrives before the timeout.
                if (registered) {
                    context.unregisterReceiver(VersionUpdateReceiver.this);
                    registered = false;
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.huawei.systemserver.updater.action.RESPONSE_CHECK_UPDATE".equals(intent.getAction())) {
            Logger.info("ActiveUpdateController", "onReceive ACTION_CHECK_RESP");

            try {
                // If BadParcelableException interrupts these reads, fields read earlier hold new
                // values and later fields keep the previous broadcast's values.
                this.hasNewVersion = intent.getBooleanExtra("has_new_version", false);
                this.version = intent.getStringExtra("version");
                this.size = intent.getIntExtra("size", 0);
                this.details = intent.getStringExtra("details");
            } catch (BadParcelableException e) {
                Logger.error("ActiveUpdateController", "onReceive BadParcelableException");
            }

            Logger.info("ActiveUpdateController", "onReceiveCheckResp hasNew ", this.hasNewVersion, ", version ", this.version, ", size ", this.size, ", details ", this.details);
            // cancel returns true only while task 1020 is pending, so a broadcast arriving after
            // the timeout, or a repeated one, is only logged.
            if (this.handler.cancel(1020)) {
                Version version;
                if (this.listener != null) {
                    if (this.hasNewVersion) {
                        // An unparseable version string still yields a non-null Version, which
                        // prints as -1.-1.-1.
                        version = new Version(this.version);
                    } else {
                        version = null;
                    }
                    this.listener.onCheckResult(version);
                }

                if (this.registered) {
                    this.context.unregisterReceiver(this);
                    this.registered = false;
                }

            }
        }
    }

}
