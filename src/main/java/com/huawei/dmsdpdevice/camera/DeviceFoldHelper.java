/*
 * Connects the fold-screen manager to the camera code. The display-mode listener, registered by
 * initFoldDisplayMode, posts message 1 to the handler given there whenever fold display is
 * enabled; CameraStateManager's StateHandler then sends the fold state. A separate foldable-state
 * listener, registered only by registerFoldableStateListener, turns fold states into camera state
 * events. The remaining methods pass straight through to platform extension APIs for windowing,
 * tasks, group ids, notch and device ids.
 */
package com.huawei.dmsdpdevice.camera;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.BuildEx;
import com.huawei.android.util.HwNotchSizeUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.security.deviceauth.HichainAuthManager;

import java.util.List;

public final class DeviceFoldHelper {
    /**
     * Must be set by initFoldDisplayMode before display-mode events arrive, since the listener
     * posts to it directly.
     */
    private static Handler handler;
    private static HwFoldScreenManagerEx.FoldDisplayModeListener displayModeListener = new HwFoldScreenManagerEx.FoldDisplayModeListener() {
        public final void onScreenDisplayModeChange(int mode) {
            if (DeviceFoldHelper.isFoldDisplayEnabled()) {
                DeviceFoldHelper.handler.sendEmptyMessage(1);
            }
        }
    };
    private static HwFoldScreenManagerEx.FoldableStateListener foldableStateListener = new HwFoldScreenManagerEx.FoldableStateListener() {
        public final void onStateChange(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            // A missing key reads as 0, which matches neither branch, so no event is raised. State
            // 1 raises event 243 and state 2 raises 244.
            int currentState = bundle.getInt("fold_state", 0);
            HwLog.d("HwFunctionManager", "receive change, fold state ".concat(String.valueOf(currentState)));
            if (currentState == 1) {
                AndroidCamera2Handler.getInstance().processCameraStateEvent(243);
            } else if (currentState == 2) {
                AndroidCamera2Handler.getInstance().processCameraStateEvent(244);
            }
        }
    };

    public static void registerFoldableStateListener() {
        HwFoldScreenManagerEx.registerFoldableState(foldableStateListener, 1);
    }

    public static void initFoldDisplayMode(Handler stateHandler) {
        handler = stateHandler;
        HwFoldScreenManagerEx.registerFoldDisplayMode(displayModeListener);
    }

    /**
     * True only on a foldable device whose ro.config.hw_fold_disp value is non-empty and has no
     * comma-separated entry equal to "0". The loop sets the flag only when it passes the last
     * entry without finding "0". Examples: "1,2" gives true, "1,0" gives false, an empty value
     * gives false.
     */
    public static boolean isFoldDisplayEnabled() {
        if (!HwFoldScreenManagerEx.isFoldable()) {
            return false;
        }
        String enableFoldDisplayModelName = CameraBaseUtil.getSystemProperties("ro.config.hw_fold_disp");
        boolean enableFoldDisplayModelFlag = false;
        if (!enableFoldDisplayModelName.isEmpty()) {
            String[] modelList = enableFoldDisplayModelName.split(",");
            int length = modelList.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    enableFoldDisplayModelFlag = true;
                    break;
                } else if ("0".equals(modelList[i])) {
                    break;
                } else {
                    i++;
                }
            }
        }
        if (enableFoldDisplayModelFlag) {
            return true;
        }
        return false;
    }

    /**
     * True only for foldable state 1, the value the state listener above maps to event 243.
     */
    public static boolean isFolded() {
        boolean hasCreate = false;
        if (HwFoldScreenManagerEx.getFoldableState() == 1) {
            hasCreate = true;
        }
        return hasCreate;
    }

    public static int getDisplayMode() {
        return HwFoldScreenManagerEx.getDisplayMode();
    }

    public static boolean isFoldable() {
        return HwFoldScreenManagerEx.isFoldable();
    }

    public static void setLaunchWindowingMode(ActivityOptions options, int windowingMode, Context context) {
        ActivityManagerEx.setLaunchWindowingMode(options, windowingMode, context);
    }

    public static List<String> getRelatedGroupIds(Context context, String groupId) {
        return HichainAuthManager.getInstance(context).getRelatedGroupInfo(groupId);
    }

    public static void removeActivityTask(Activity activity) {
        ActivityManagerEx.removeTask(activity, true);
    }

    public static boolean hasNotch() {
        return HwNotchSizeUtil.hasNotchInScreen();
    }

    public static String getUdid() {
        return BuildEx.getUDID();
    }

    public static String getHarmonyUdid() {
        return BuildEx.getHarmonyUDID();
    }
}
