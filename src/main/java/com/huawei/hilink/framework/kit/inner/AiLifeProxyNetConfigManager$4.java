/*
 * Binder callback that forwards a non-empty command name from its third argument, with data, to
 * ResultParser.dispatchCallback. Source and errCode are not used.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;

public class AiLifeProxyNetConfigManager$4 extends ICommCallback.Stub {
    @Override
    public final void onCommMessage(String source, int errCode, String cmd, String data) {
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        ResultParser.dispatchCallback(cmd, data);
    }
}
