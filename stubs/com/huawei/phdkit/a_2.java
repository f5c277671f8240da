// Stand-in for the watch kit SDK's text helpers: b turns a notification text into its UTF-8
// bytes and a gives the bytes as they are sent, so callers can check the sent length.
package com.huawei.phdkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class a_2 {
    private a_2() {
    }

    public static byte[] b(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] a(byte[] bytes) {
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
    }
}
