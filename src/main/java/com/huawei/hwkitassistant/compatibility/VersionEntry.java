/*
 * Holds one sdk version, one service version and a forced flag; the fields are package-private and
 * final, so only this package reads them.
 */
package com.huawei.hwkitassistant.compatibility;

/**
 * One row of the kit version table
 */
public final class VersionEntry {
    final String sdkVer;

    final String serviceVer;

    final int forcedFlag;

    public VersionEntry(String sdkVer, String serviceVer, int forcedFlag) {
        this.sdkVer = sdkVer;
        this.serviceVer = serviceVer;
        this.forcedFlag = forcedFlag;
    }
}
