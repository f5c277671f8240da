package com.huawei.hwkitassistant.compatibility;

/**
 * Neither this interface nor CheckListener declares any methods.
 */
public interface UpdateChecker {
    public interface CheckListener {
    }
}
