/*
 * Lists the two places device data can come from, each tagged with an int code: FROM_LOCAL 0,
 * FROM_CLOUD 1.
 */
package com.huawei.hilink.framework.kit.constant;

public final class Sources {
    public enum DataSource {
        FROM_LOCAL(0x00000000),
        FROM_CLOUD(0x00000001);

        public final int code;

        DataSource(int code) {
            this.code = code;
        }
    }
}
