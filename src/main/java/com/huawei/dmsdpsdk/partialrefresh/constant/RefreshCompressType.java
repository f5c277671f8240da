/*
 * Pairs each compression type with the integer code that frame data carries and that decoder
 * selection compares against.
 */
package com.huawei.dmsdpsdk.partialrefresh.constant;

/**
 * Compress type.
 *
 */
public enum RefreshCompressType {

    ORIGINAL(0), JPEG(1);

    int code;

    RefreshCompressType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
