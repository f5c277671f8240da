/*
 * Contract for loading version data through a FunctionPanel client and reporting to a Callback.
 */
package com.huawei.hwkitassistant.compatibility;

import com.huawei.hmskit.kitsupport.api.client.FunctionPanel;

public interface VersionLoader {
    void load(FunctionPanel client, Callback callback);
    public interface Callback {
    }
}
