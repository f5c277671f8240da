/*
 * Binder callback that sends the command name from its third argument, with data, to
 * ResultParser.dispatchBleCallback. Empty commands are skipped, and source and errCode are
 * ignored.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;

public class AiLifeProxyNetConfigManager$3 extends ICommCallback.Stub {
    @Override
    public final void onCommMessage(String source, int errCode, String cmd, String data) {
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        ResultParser.dispatchBleCallback(cmd, data);
    }
}
