/*
 * Throws NullPointerException carrying the given message when the object is null; otherwise
 * returns.
 */
package com.huawei.hmskit.util;

/**
 * Argument checks
 */
public final class Checker {
    private Checker() {
    }

    public static void checkNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
