/*
 * Wraps android.util.Log and joins each call's varargs into one message. info and debug output
 * only when the switches set by init allow it, while warn and error always output. init reads
 * static boolean fields from the Log class by reflection and combines them with Log.isLoggable for
 * tag "HwLog". If a field is missing or unreadable, a warning is logged and both switches stay
 * false.
 */
package com.huawei.hwkitassistant.util.common;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Logger util, will output debug meesage if enabled
 *
 */
public final class Logger {
    private static boolean debugEnabled = false;
    private static boolean infoEnabled = false;

    /**
     * init debug switch.
     */
    public static void init() {
        try {
            // getBoolean ignores its object argument for a static field, so passing Log.class only
            // satisfies the signature.
            Field fildwebug = Log.class.getDeclaredField("HWLog");
            boolean baseLogSwitch = fildwebug.getBoolean(Log.class);

            Field newWeb = Log.class.getDeclaredField("HWINFO");
            boolean baseInfoSwitch = newWeb.getBoolean(Log.class);

            Field field = Log.class.getDeclaredField("HWModuleLog");
            boolean hwdebug = field.getBoolean(Log.class);
            boolean hwInfoLog = hwdebug;

            // Example: HWLog false, HWModuleLog true and isLoggable("HwLog", DEBUG) true turn
            // debug output on.
            debugEnabled = baseLogSwitch || (hwdebug && Log.isLoggable("HwLog", Log.DEBUG));

            // hwInfoLog is the same HWModuleLog value, so the info switch depends on the module
            // field plus the INFO-level check.
            infoEnabled = baseInfoSwitch || (hwInfoLog && Log.isLoggable("HwLog", Log.INFO));

            // Logged after the switches are set, so this line appears only when infoEnabled ended
            // up true.
            Logger.info("HwLog",
                    "HWLog:", baseLogSwitch,
                    ", HWModuleLog:", hwdebug,
                    ", HWINFO:", baseInfoSwitch,
                    ", debugLogSwitchOn:", debugEnabled,
                    ", infoLogSwitchOn:", infoEnabled);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            Logger.warn("HwLog", "Something wrong when getting log configurations");
        }
    }

    /**
     * info level output
     *
     * @param tag     tag
     * @param objects object
     */
    public static void info(String tag, Object... objects) {
        if (infoEnabled) {
            Log.i(tag, join(objects));
        }
    }

    /**
     * debug level output
     *
     * @param tag     tag
     * @param objects object
     */
    public static void debug(String tag, Object... objects) {
        if (debugEnabled) {
            Log.d(tag, join(objects));
        }
    }

    /**
     * error level output
     *
     * @param tag     tag
     * @param objects object
     */
    public static void error(String tag, Object... objects) {
        Log.e(tag, join(objects));
    }

    /**
     * warn level output
     *
     * @param tag     tag
     * @param objects object
     */
    public static void warn(String tag, Object... objects) {
        Log.w(tag, join(objects));
    }

    private static String join(Object... objects) {
        // A null or empty argument array prints "NULL"; a null element inside the array is
        // appended as "null".
        if (objects == null || objects.length == 0) {
            return "NULL";
        }

        StringBuffer buf = newBuffer();
        for (Object object : objects) {
            // Parts are joined without separators, e.g. ("size ", 3) gives "size 3".
            buf.append(object);
        }

        return buf.toString();
    }

    private static StringBuffer newBuffer() {
        StringBuffer buf = new StringBuffer();
        buf.setLength(0);

        return buf;
    }
}
