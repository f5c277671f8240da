/*
 * Watches screen on, screen off and unlock broadcasts and turns them into keep-alive modes on
 * NetKaPolicy. startListening registers ScreenStatusReceiver on the context from UtilAgent, and
 * stopListening unregisters it. Both methods are synchronized and keep the registered flag
 * consistent. On screen off the receiver sends state 5, and on screen on or any other action
 * except unlock it sends state 4. When the camera scene is DISTRIBUTE_CAMERA_CONTROLLER, screen on
 * and off are also passed to CameraHandler first.
 */
package com.huawei.dmsdpdevice.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.policy.NetKaPolicy;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

public final class ScreenListener {
    private static final String TAG = "PHONE_DMSDPScreenListener";

    /**
     * Set to null by stopListening and created again by the next startListening.
     */
    private ScreenStatusReceiver receiver = new ScreenStatusReceiver();

    /**
     * True only between a successful startListening and the following stopListening, and it keeps
     * the receiver from being registered or unregistered twice.
     */
    private boolean registered;

    public ScreenListener() {
    }

    /**
     * Maps the screen state to a keep-alive mode and applies it: 5 sets kaMode to 2 and 4 sets
     * kaMode to 1. Any other value is only logged, and the policy stays as it was.
     */
    public static void sendScreenState(int screenState) {
        DmsdpLog.logDebug(TAG, "begin to sendScreenState, state: " + screenState);
        NetKaPolicy netKaPolicy = NetKaPolicy.getInstance();
        if (screenState == 5) {
            netKaPolicy.kaMode = 2;
            netKaPolicy.applyKaPolicy();
        } else if (screenState == 4) {
            netKaPolicy.kaMode = 1;
            netKaPolicy.applyKaPolicy();
        } else {
            HwLog.d("NetKaPolicy", "notifySinkScreenState param error");
        }
    }

    /**
     * Does nothing if the receiver is already registered or no context is available, and
     * registered becomes true only after registerReceiver returns.
     */
    public synchronized void startListening() {
        DmsdpLog.logInfo(TAG, "begin to listen screen");
        if (this.registered) {
            DmsdpLog.logWarning(TAG, "ScreenStatusReceiver is already register");
        } else if (UtilAgent.getContext() == null) {
            DmsdpLog.logError(TAG, "context is null");
        } else {
            if (this.receiver == null) {
                DmsdpLog.logInfo(TAG, "receiver is null and create new");
                this.receiver = new ScreenStatusReceiver();
            }
            DmsdpLog.logInfo(TAG, "begin to create listener");
            IntentFilter screenStatusFilter = new IntentFilter();
            screenStatusFilter.addAction("android.intent.action.SCREEN_ON");
            screenStatusFilter.addAction("android.intent.action.SCREEN_OFF");
            screenStatusFilter.addAction("android.intent.action.USER_PRESENT");
            UtilAgent.getContext().registerReceiver(this.receiver, screenStatusFilter);
            DmsdpLog.logInfo(TAG, "success to create listener");
            this.registered = true;
        }
    }

    /**
     * Does nothing unless a context exists, a receiver exists and it is registered.
     */
    public synchronized void stopListening() {
        if (UtilAgent.getContext() == null) {
            DmsdpLog.logError(TAG, "context is null");
        } else if (this.receiver == null) {
            DmsdpLog.logError(TAG, "un-register receiver is null");
        } else if (!this.registered) {
            DmsdpLog.logWarning(TAG, "ScreenStatusReceiver don't register");
        } else {
            try {
                UtilAgent.getContext().unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                DmsdpLog.logInfo(TAG, "unRegisterScreenStatusReceiver IllegalArgumentException");
            }

            // Dropping the receiver means the next startListening builds a new one.
            this.receiver = null;
            this.registered = false;
        }
    }

    static final class ScreenStatusReceiver extends BroadcastReceiver {
        private ScreenStatusReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                DmsdpLog.logInfo(TAG, "intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                DmsdpLog.logError(TAG, "action is null");
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                DmsdpLog.logInfo(TAG, "Screen is off");
                // The camera is told about screen off before the keep-alive mode changes.
                if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    CameraHandler.handleScreenOffMsg();
                }
                ScreenListener.sendScreenState(5);
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                DmsdpLog.logDebug(TAG, "Screen is unlock");
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                DmsdpLog.logDebug(TAG, "Screen is on");
                if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    CameraHandler.handleScreenOnMsg();
                }
                ScreenListener.sendScreenState(4);
            } else {
                DmsdpLog.logInfo(TAG, "Screen current action: " + action);
                ScreenListener.sendScreenState(4);
            }
        }
    }

    public static final class InstanceHolder {
        private static final ScreenListener instance = new ScreenListener();

        public static ScreenListener getInstance() {
            return instance;
        }
    }
}
