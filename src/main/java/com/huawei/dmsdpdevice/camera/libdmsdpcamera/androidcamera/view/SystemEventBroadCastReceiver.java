/*
 * Tracks system UI events and pauses or resumes camera preview around screen lock. Any intent
 * whose category extra is "return_home", and close-system-dialogs intents whose reason is the home
 * key or recent apps, set static flags. Other code reads and clears these flags through the static
 * accessors. Screen-off closes the preview session and user-present recreates it, but only in the
 * DISTRIBUTE_CAMERA sink scene and only when a camera manager exists.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;

public class SystemEventBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "SystemEventBroadCastReceiver";
    private static final String CATEGORY_KEY = "category";
    private static final String RETURN_HOME_KEY = "return_home";
    /**
     * The flag is static and shared by every receiver instance. onReceive only ever sets it to
     * true, so it stays true until someone calls setReturnHome(false).
     */
    private static boolean isReturnHome = false;
    private static final String SYSTEM_REASON = "reason";
    private static final String SYSTEM_RECENT_APPS_KEY = "recentapps";
    private static final String SYSTEM_HOME_KEY  = "homekey";
    /**
     * Like isReturnHome, this flag only becomes true here and stays true until
     * setHomeClicked(false) clears it.
     */
    private static boolean isHomeClicked = false;
    private static boolean isRecentAppClicked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        HwLog.d(TAG, "onReceive SystemEventBroadCast");
        String category = intent.getStringExtra(CATEGORY_KEY);
        // This check runs for every intent, whatever its action.
        if ((category != null) && (category.equals(RETURN_HOME_KEY))) {
            isReturnHome = true;
        }
        String action = intent.getAction();
        // The reason extra is only read for ACTION_CLOSE_SYSTEM_DIALOGS. For example, reason
        // "homekey" sets isHomeClicked, "recentapps" sets isRecentAppClicked, and any other reason
        // leaves both flags unchanged.
        if ((action != null) && (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))) {
            String reason = intent.getStringExtra(SYSTEM_REASON);
            if (reason != null) {
                if (reason.equals(SYSTEM_HOME_KEY)) {
                    isHomeClicked = true;
                }
                if (reason.equals(SYSTEM_RECENT_APPS_KEY)) {
                    isRecentAppClicked = true;
                }
            }
        }
        // When no camera manager exists, the preview handling below is skipped, but the flags
        // above have already been recorded.
        AndroidCamera2Manager cameraManager =
            AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager != null && action != null) {
            // Screen-off only tears down the preview in the DISTRIBUTE_CAMERA scene; other scenes
            // keep their session.
            if (action.equals(Intent.ACTION_SCREEN_OFF)
                && CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA) {
                HwLog.d(TAG, "ACTION_SCREEN_OFF");
                cameraManager.closePreviewSession();
            }
        }
        if (cameraManager != null && action != null) {
            // User-present comes after unlock and rebuilds the preview session that screen-off
            // closed.
            if (action.equals(Intent.ACTION_USER_PRESENT)
                && CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA) {
                HwLog.d(TAG, "ACTION_USER_PRESENT");
                cameraManager.createPreviewSession();
            }
        }
    }

    public static boolean isReturnHome() {
        return isReturnHome;
    }

    /**
     * Callers use this to clear the flag after acting on it, because onReceive never resets it.
     */
    public static void setReturnHome(boolean returnHome) {
        isReturnHome = returnHome;
    }

    public static boolean isHomeClicked() {
        return isHomeClicked;
    }

    public static void setHomeClicked(boolean homeClicked) {
        isHomeClicked = homeClicked;
    }

    public static boolean isRecentAppClicked() {
        return isRecentAppClicked;
    }

    public static void setRecentAppClicked(boolean recentAppClicked) {
        isRecentAppClicked = recentAppClicked;
    }
}
