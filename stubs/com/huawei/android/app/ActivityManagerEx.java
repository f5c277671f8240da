// Stand-in for the vendor framework's ActivityManagerEx (com.huawei.android.app): works on this
// app's own tasks through ActivityManager.getAppTasks.
package com.huawei.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

/**
 * getFilteredTasks applies none of its user, display, package, exclusion or visibility filters and
 * lists up to maxNum of the app's own tasks; removeTask ignores extra, callback and
 * isRemoveFromRecents; setProcessForeground does nothing.
 */
public final class ActivityManagerEx {
    private ActivityManagerEx() {
    }

    private static List<ActivityManager.AppTask> appTasks() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return new ArrayList<>();
        }
        ActivityManager am = app.getSystemService(ActivityManager.class);
        return am == null ? new ArrayList<>() : am.getAppTasks();
    }

    public static int getCurrentUser() {
        return UserHandle.getUserId(Process.myUid());
    }

    public static int getDisplayId(Context context) {
        // any context: the application context has no display of its own, and the default one is used
        Display display = context.getDisplayNoVerify();
        return display == null ? Display.DEFAULT_DISPLAY : display.getDisplayId();
    }

    public static List<ActivityManager.RecentTaskInfo> getFilteredTasks(int userId, int displayId,
        String packageName, List<String> excludePackages, boolean isVisible, int maxNum) {
        List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
        for (ActivityManager.AppTask task : appTasks()) {
            if (tasks.size() >= maxNum) {
                break;
            }
            tasks.add(task.getTaskInfo());
        }
        return tasks;
    }

    public static void setLaunchWindowingMode(ActivityOptions options, int windowingMode, Context context) {
        options.setLaunchWindowingMode(windowingMode);
    }

    public static boolean removeTask(Activity activity, boolean isRemoveFromRecents) {
        return removeTask(activity.getTaskId(), null, null, isRemoveFromRecents);
    }

    public static boolean removeTask(int taskId, Object extra, Object callback, boolean isRemoveFromRecents) {
        for (ActivityManager.AppTask task : appTasks()) {
            if (task.getTaskInfo().taskId == taskId) {
                task.finishAndRemoveTask();
                return true;
            }
        }
        return false;
    }

    public static void setProcessForeground(IBinder token, int pid, boolean isForeground) {
    }
}
