/*
 * Creates empty, mutable ArrayLists with initial capacity 0. Each call returns a new instance the
 * caller owns.
 */
package com.huawei.hilink.framework.kit.utils;

import java.util.ArrayList;

/**
 * List工具类
 */
public final class Lists {
    @SuppressWarnings("PMD.SingularField")
    private static final int DEFAULT_SIZE = 0;

    /**
     * 获取数据列表
     *
     * @param <T> <T>
     * @return 空列表
     */
    public static <T> ArrayList<T> newEmptyList() {
        return new ArrayList<T>(DEFAULT_SIZE);
    }
}
