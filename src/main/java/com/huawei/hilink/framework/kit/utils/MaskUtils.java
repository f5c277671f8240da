/*
 * Masks strings for display, keeping part of the text and replacing the rest with asterisks. The
 * rule chosen depends on the length and on whether the text looks like an email.
 */
package com.huawei.hilink.framework.kit.utils;

import android.text.TextUtils;

/**
 * 数据脱敏
 */
public final class MaskUtils {
    /**
     * 脱敏
     *
     * @param source 源字符串
     * @return 隐藏部分中间文字。
     */
    public static String maskSensitive(String source) {
        // Null and "" are returned unchanged.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        final int len = source.length();
        // A length of 1 becomes "*". For example, "a" gives "*".
        if (len <= 1) {
            return "*";
        } else if (source.contains("@") && source.contains(".")) {
            return maskEmail(source);
        } else if (len <= 5) {
            // For 2 to 5 characters only the first is kept, so "abcde" becomes "a****".
            return maskMiddle(source, 1, 0);
        } else if (len <= 10) {
            // For 6 to 10 characters the first 4 are kept, so "abcdefgh" becomes "abcd****".
            return maskMiddle(source, 4, 0);
        } else if (len <= 11) {
            // At exactly 11 characters the first 3 and last 4 are kept, so "13812345678" becomes
            // "138****5678".
            return maskMiddle(source, 3, 4);
        } else if (len <= 18) {
            // For 12 to 18 characters the first 6 are kept. Longer text keeps the first 9.
            return maskMiddle(source, 6, 0);
        }
        return maskMiddle(source, 9, 0);
    }

    /*
     * 保留前prefixIndex位和后suffixIndex位，其余用*替换
     */
    private static String maskMiddle(String source, int prefixIndex, int suffixIndex) {
        final int len = source.length();
        final StringBuilder sb = new StringBuilder(source);
        // The masked part has the same length as the text it replaces, so the output length equals
        // the input length.
        if (len > prefixIndex + suffixIndex) {
            StringBuilder mask = new StringBuilder();
            final int n = len - prefixIndex - suffixIndex;
            for (int i = 0; i < n; i++) {
                mask.append("*");
            }
            sb.replace(prefixIndex, len - suffixIndex, mask.toString());
            return sb.toString();
        }
        // When the text is too short to mask its middle, the output is the prefix followed by six
        // asterisks, or six asterisks alone, which hides the real length.
        if (len > prefixIndex) {
            return source.substring(0, prefixIndex) + "******";
        }
        return "******";
    }

    private static String maskEmail(String email) {
        final int len = email.length();
        // An email longer than 64 characters is masked completely.
        if (len > 64) {
            return "******";
        }
        final String mask = "***";
        String prefix;
        String suffix;
        int firstIndex = 0;
        int maskLength = 3;
        final int emailStart = 4;
        int index = email.indexOf("@");
        if (index == -1) {
            return email;
        } else {
            prefix = email.substring(firstIndex, index);
            suffix = email.substring(index, len);
        }
        final int n = prefix.length();
        if (n >= emailStart) {
            final int newLen = n - maskLength;
            return prefix.substring(0, newLen) + mask + suffix;
        }
        return "******" + suffix;
    }
}
