/*
 * Checks that a name is non-empty and no longer than 40 characters. For example, a 40-character
 * string passes, while a 41-character string or "" fails.
 */
package com.huawei.hilink.framework.kit.utils;

import android.text.TextUtils;

/**
 * 字符格式校验工具类
 */
public final class TextValidator {
    /**
     * 校验字符非空且长度不超过40
     *
     * @param text                 待校验字符串
     * @return boolean
     */
    public static boolean isValidName(String text) {
        int maxLength = 40;
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final int len = text.length();
        // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
        // counts as two.
        return len <= maxLength;
    }
}
