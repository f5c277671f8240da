/*
 * Encodes each byte as two hex digits; masking with 0xFF makes byte -1 print as ff, with no sign
 * extension.
 */
package com.huawei.hmskit.util;

/**
 * Hex encoding
 */
public final class HexUtil {
    private HexUtil() {
    }

    public static String byteArrayToHex(byte[] bytes, boolean upperCase) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(upperCase ? "%02X" : "%02x", value & 0xFF));
        }
        return builder.toString();
    }
}
