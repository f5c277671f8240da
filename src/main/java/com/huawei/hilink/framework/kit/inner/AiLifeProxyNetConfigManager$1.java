/*
 * Binder callback that reads its third argument as a command name. Only the command
 * onDeviceDiscovered passes data to ResultParser.parseDevices; empty or other commands are
 * ignored, as are source and errCode.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;

public class AiLifeProxyNetConfigManager$1 extends ICommCallback.Stub {
    @Override
    public final void onCommMessage(String source, int errCode, String cmd, String data) {
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (!cmd.equals("onDeviceDiscovered")) {
            return;
        }
        ResultParser.parseDevices(data);
    }
}
