package com.huawei.hmskit.kitsupport.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.hwkitassistant.util.common.Logger;

/**
 * A run-time active Logging Utility for HMS SDK
 *
 */
public final class LogUtil {

    /**
     * Common prefix of the version string
     */
    private static final String HMS_TAG_PREFIX = "HMS-";

    /**
     * Get version name and code of the context's package
     *
     * @param context the context whose package is looked up, may be null
     * @return the version string, or an unknown-version marker
     */
    public static String getVersionString(Context context) {
        // A missing context, a missing package manager and an unknown package all give the same
        // "HMS-[unknown-version]" marker instead of throwing.
        if (context == null) {
            return HMS_TAG_PREFIX + "[unknown-version]";
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return HMS_TAG_PREFIX + "[unknown-version]";
        }

        // A package that cannot be found is reported with the marker, not thrown to the caller.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            // Example: versionName "1.2" and versionCode 3 give "HMS-1.2(3)"; a null versionName
            // is concatenated as "null".
            return HMS_TAG_PREFIX + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return HMS_TAG_PREFIX + "[unknown-version]";
        }
    }

    /**
     * Writes the message through Logger.info
     *
     * @param tag log tag
     * @param msg log message
     */
    public static void logInfo(String tag, String msg) {
        Logger.info(tag, msg);
    }

    /**
     * Writes the message through Logger.debug
     *
     * @param tag log tag
     * @param msg log message
     */
    public static void logDebug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    /**
     * Writes the message through Logger.error
     *
     * @param tag log tag
     * @param msg log message
     */
    public static void logError(String tag, String msg) {
        Logger.error(tag, msg);
    }

    /**
     * Writes the message through Logger.warn
     *
     * @param tag log tag
     * @param msg log message
     */
    public static void logWarn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    /**
     * Writes the message and the throwable through Logger.error
     *
     * @param tag log tag
     * @param msg log message
     * @param throwable the cause to log
     */
    public static void logError(String tag, String msg, Throwable throwable) {
        Logger.error(tag, msg, throwable);
    }
}
