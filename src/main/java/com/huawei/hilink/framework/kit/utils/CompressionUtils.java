/*
 * Turns a Base64 string that carries gzip bytes back into UTF-8 text, and returns an empty string
 * for null, empty or undecodable input.
 */
package com.huawei.hilink.framework.kit.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * gzip压缩数据工具类
 */
public final class CompressionUtils {
    /**
     * 解压Base64编码的gzip数据
     *
     * @param data Base64编码的gzip数据
     * @return 解压后的字符串，失败时为空字符串
     */
    public static String decompress(String data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        // Bad Base64 makes Base64.decode throw IllegalArgumentException, and a bad gzip stream
        // makes reading throw IOException; both are caught below.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }
}
