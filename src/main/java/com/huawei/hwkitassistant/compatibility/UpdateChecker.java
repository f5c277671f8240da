package com.huawei.hwkitassistant.compatibility;

/**
 * Waits for the system updater's answer on a new kit version.
 */
public interface UpdateChecker {
    /**
     * Listens for the updater's answer for 3 s; the listener gets the new version, or null when
     * there is none.
     */
    void checkUpdate(CheckListener listener);

    public interface CheckListener {
        void onCheckResult(Version version);
    }
}
