/*
 * Two Android helpers. One finds the name of the current process, and the other reports whether a
 * package is installed on the device.
 */
package com.huawei.hilink.framework.kit.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * 应用程序工程类
 */
public final class AppUtils {
    /**
     * 获取进程信息
     *
     * @param context 上下文
     * @return String
     */
    public static String getProcessName(Context context) {
        // From API 28 (P) the framework gives the current process name directly, and context is
        // not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        // On older versions a Context is needed to reach ActivityManager, and without one the
        // result is "".
        if (context == null) {
            return "";
        }
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager manager = null;
        if (systemService instanceof ActivityManager) {
            manager = (ActivityManager) systemService;
        }
        if (manager == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
        // Older versions match the running processes by this process's pid. The first non-null
        // entry with a matching pid supplies the name.
        int pid = android.os.Process.myPid();
        String name = "";
        for (ActivityManager.RunningAppProcessInfo process : processList) {
            if (process == null) {
                continue;
            }
            if (process.pid == pid) {
                name = process.processName;
                break;
            }
        }
        // The result is "" when no running process entry matches the pid.
        return name;
    }

    /**
     * 校验app包名
     *
     * @param context     上下文
     * @param packageName 包名
     * @return boolean
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context or an empty name counts as not installed.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo info = null;
        try {
            // Flags 0 request only basic package info. NameNotFoundException leaves info null, so
            // a missing package gives false.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 未安装时忽略
        }
        return info != null;
    }
}
