/*
 * Turns received GPS byte payloads into UTF-8 strings and gives the data handler access to the
 * shared provider that writes them.
 */
package com.huawei.dmsdp.virtualgps;

import com.huawei.common.util.DmsdpLog;

import java.io.UnsupportedEncodingException;

final class GpsDataCollector {
    public static final String nullString = (String) null;
    final VirtualGpsProvider provider;

    static final class DataCollectorHolder {
        private static final GpsDataCollector instance = new GpsDataCollector();
    }

    private GpsDataCollector() {
        this.provider = VirtualGpsProvider.getInstance();
    }

    public static GpsDataCollector getInstance() {
        return GpsDataCollector.DataCollectorHolder.instance;
    }

    /**
     * Returns null for a null array or an encoding failure, so callers check for null instead of
     * catching. Otherwise it decodes as UTF-8; for example, bytes 0x31 0x32 give "12".
     */
    static String byteArrayToStr(byte[] byteArray) {
        if (byteArray == null) {
            DmsdpLog.logError("VirtualGpsDataCollect", " byteArrayToStr byteArray is null");
            return nullString;
        } else {
            try {
                return new String(byteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError("VirtualGpsDataCollect", " byteArrayToStr String don't support encoding charset");
                return nullString;
            }
        }
    }
}
