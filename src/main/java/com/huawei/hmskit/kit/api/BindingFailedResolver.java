/*
 * Recovers from a failed bind to the HMS Core kit service by driving a bridge Activity.
 * bindActivity makes the bridge Activity the only live entry in KitActivityHolder and launches the
 * core package's JumpActivity for a result. When that screen returns, or cannot be launched,
 * retryBindService binds the kit service and arms a 3-second main-thread timeout. Whichever comes
 * first, onServiceConnected or the timeout, unbinds and reports once through notifyStartResult,
 * which finishes the bridge Activity. onDestroy releases a pending bind, cancels the timeout and
 * clears the activity field, after which the callbacks only log.
 */
package com.huawei.hmskit.kit.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;

import com.huawei.hmskit.kitactivity.ActivityBridge;
import com.huawei.hmskit.kitsupport.api.client.HmsCorePackage;
import com.huawei.hmskit.kitsupport.logging.LogUtil;
import com.huawei.hmskit.util.KitUtils;

/**
 * One instance serves as both the ServiceConnection given to bindService and the ActivityBridge
 * callbacks of one hosting bridge Activity, from bindActivity to onDestroy.
 */
public class BindingFailedResolver implements ServiceConnection, ActivityBridge {
    /**
     * Time allowed before a bind with no onServiceConnected counts as failed; each
     * startConnectTimeout call restarts this window.
     */
    private static final int BIND_TIMEOUT_MILLISECONDS = 3000;
    private static final int MSG_CONNECT_TIMEOUT = 2;
    /**
     * onBridgeActivityResult reacts only to this code and returns false for any other, so the
     * caller can handle those itself.
     */
    private static final int REQCODE_BRIDGE_ACTIVITY = 2003;
    /**
     * True until the first report; notifyStartResult clears it so a connect and a timeout cannot
     * both report.
     */
    private boolean resultPending = true;
    /**
     * Null before bindActivity and after onDestroy; every path that binds, unbinds or finishes
     * checks it first.
     */
    private Activity activity;
    /**
     * Created lazily by startConnectTimeout and set back to null by cancelConnectTimeout.
     */
    private Handler connectTimeoutHandler = null;

    @Override
    public final void bindActivity(Activity bridgeActivity) {
        // Stored first because retryBindService, reached from the catch below, reads this field.
        activity = bridgeActivity;
        KitActivityHolder holder = KitActivityHolder.instance;
        Activity activity = this.activity;
        // Finishes every other still-running bridge Activity in the shared list, so after the add
        // below this one is the only live entry.
        for(final Activity act : holder.activities) {
            if (act != null && act != activity && !act.isFinishing()) {
                act.finish();
            }
        }
        holder.activities.add(activity);

        LogUtil.logDebug("KitBindingFailedResolution", "onBridgeActivityCreate");
        Intent intent = new Intent();
        intent.setClassName(HmsCorePackage.getPackageName(bridgeActivity), "com.huawei.hms.core.activity.JumpActivity");
        try {
            bridgeActivity.startActivityForResult(intent, REQCODE_BRIDGE_ACTIVITY);
        } catch (ActivityNotFoundException | AndroidRuntimeException ex) {
            LogUtil.logWarn("KitBindingFailedResolution", "tryStartHmsActivity Failed then retryBindService");
            retryBindService();
        }
    }

    @Override
    public final boolean onBridgeActivityResult(int requestCode) {
        if(requestCode == REQCODE_BRIDGE_ACTIVITY){
            LogUtil.logDebug("KitBindingFailedResolution", "onBridgeActivityResult");
            // The bind is retried whatever result JumpActivity returned.
            retryBindService();
            return true;
        }
        return false;
    }

    @Override
    public final void onDestroy() {
        // Releases a bind still waiting for its connection and cancels its timeout so it cannot
        // report after destroy. Once activity is null, later callbacks fall through their null
        // checks.
        if (activity != null && connectTimeoutHandler != null
                && connectTimeoutHandler.hasMessages(MSG_CONNECT_TIMEOUT)) {
            KitUtils.unbindService(activity, this);
        }
        // Also runs when no bind is pending, so a late timeout cannot reach notifyStartResult
        // after destroy.
        cancelConnectTimeout();
        if(activity != null){
            KitActivityHolder holder = KitActivityHolder.instance;
            Activity activity = this.activity;
            // Removes the entry bindActivity added, so the shared holder does not keep a destroyed
            // Activity.
            holder.activities.remove(activity);
            this.activity = null;
        }
    }

    private void retryBindService() {
        LogUtil.logDebug("KitBindingFailedResolution", "retryBindService");
        // When bindService returns false no connection will arrive, so failure is reported at once
        // and no timeout is armed.
        if (!bindCoreService()) {
            LogUtil.logWarn("KitBindingFailedResolution", "In connect, bind core try fail");
            notifyStartResult(false);
        } else {
            startConnectTimeout();
        }
    }

    @Override
    public final void onResume(){
        LogUtil.logDebug("KitBindingFailedResolution", "language changed");
    }

    @Override
    public final void onPause(){
        LogUtil.logDebug("KitBindingFailedResolution", "On key up when resolve conn error");
    }

    /**
     * 启动结果只上报一次
     * @param result result
     */
    private void notifyStartResult(boolean result) {
        // Example: the timeout reports false, then a late onServiceConnected passes true; the
        // second call finds resultPending false and does nothing.
        if (resultPending) {
            resultPending = false;
            reportStartResult(result);
        }
    }

    private void reportStartResult(boolean result) {
        if (activity == null) {
            LogUtil.logWarn("KitBindingFailedResolution", "onStartResult, activity is null");
            return;
        }
        LogUtil.logDebug("KitBindingFailedResolution", "HMS core start:" + result);
        // True and false both end here; the outcome shows only in the debug log.
        finishBridgeActivity();
    }

    private boolean bindCoreService() {
        Activity activity = this.activity;

        if (activity == null) {
            LogUtil.logWarn("KitBindingFailedResolution", "bindCoreService, activity is null");
            return false;
        }

        Intent intent = new Intent("com.huawei.hms.kit.kitservice");
        intent.setPackage(HmsCorePackage.getPackageName(activity));
        // BIND_AUTO_CREATE lets the system create the service if it is not running; this instance
        // receives the callbacks.
        return activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        // Cancelled first so the timeout cannot report false after this success.
        cancelConnectTimeout();
        LogUtil.logDebug("KitBindingFailedResolution", "onServiceConnected " + componentName);
        notifyStartResult(true);
        Activity activity = this.activity;
        if(activity == null) {
            LogUtil.logWarn("KitBindingFailedResolution", "onServiceConnected, activity is null");
        } else {
            // The binder is never used: reaching the service is the only thing checked, so the
            // binding is released right after reporting.
            KitUtils.unbindService(activity, this);
        }
    }

    @Override
    public void onNullBinding(final ComponentName componentName) {
        // No report and no timeout cancel here; an armed timeout later unbinds again and reports
        // false.
        LogUtil.logDebug("KitBindingFailedResolution", "Enter service onNullBinding.");
        Activity activity = this.activity;
        if(activity == null) {
            return;
        }
        KitUtils.unbindService(activity, this);
    }

    @Override
    public void onBindingDied(final ComponentName componentName) {
        // Same as onNullBinding: unbind only, leaving any armed timeout to report the failure.
        LogUtil.logDebug("KitBindingFailedResolution", "Enter service onBindingDied.");
        Activity activity = this.activity;
        if(activity == null) {
            return;
        }
        KitUtils.unbindService(activity, this);
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        LogUtil.logDebug("KitBindingFailedResolution", "Enter onServiceDisconnected.");
    }

    private void finishBridgeActivity() {
        Activity activity = this.activity;
        // Skipped when already finishing, so setResult and finish are not called twice.
        if (activity != null && !activity.isFinishing()) {
            LogUtil.logDebug("KitBindingFailedResolution", "finishBridgeActivity：" + 0);
            Intent intent = new Intent();
            // RESULT_OK and the extra are fixed values, not the bind outcome.
            intent.putExtra("intent.extra.RESULT", 0);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            LogUtil.logWarn("KitBindingFailedResolution", "finishBridgeActivity, activity is null or finishing");
        }
    }

    private void startConnectTimeout(){
        // Removing a posted timeout keeps at most one pending, so a second retry restarts the full
        // 3000 ms.
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        } else {
            // Bound to the main Looper, so the timeout runs on the UI thread like the Activity
            // callbacks.
            connectTimeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override public final boolean handleMessage(Message message) {
                    if (message != null && message.what == MSG_CONNECT_TIMEOUT) {
                        LogUtil.logWarn("KitBindingFailedResolution", "In connect, bind core try timeout");
                        // Read when the timeout fires, because onDestroy may have cleared the
                        // field since it was armed.
                        Activity boundActivity = BindingFailedResolver.this.activity;
                        if (boundActivity != null) {
                            KitUtils.unbindService(boundActivity, BindingFailedResolver.this);
                        }
                        notifyStartResult(false);
                        return true;
                    }
                    return false;
                }
            });
        }
        connectTimeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, BIND_TIMEOUT_MILLISECONDS);
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            // Set to null so the next startConnectTimeout builds a fresh handler.
            connectTimeoutHandler = null;
        }
    }
}
