/*
 * Hides a window's navigation bar in immersive mode by adding two flags to its decor view's system
 * UI visibility; a null window is only logged.
 */
package com.huawei.dmsdp.util;

import android.view.View;
import android.view.Window;

import com.huawei.common.util.DmsdpLog;

/** Manages navigation bar state. */
public final class NavigationBarUtil {
    public static void hideNavigationBar(Window window) {
        if (window != null) {
            final View decorView = window.getDecorView();
            // Reading the current flags first keeps the existing visibility bits when the two new
            // flags are OR-ed in.
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;

            decorView.setSystemUiVisibility(uiOptions);
        } else {
            DmsdpLog.logError("NavigationBarUtil", "showOrHideNavigation,window is null");
        }
    }
}
