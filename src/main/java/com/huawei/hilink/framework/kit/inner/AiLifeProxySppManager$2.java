/*
 * Reacts to a serial-port command reply only when sppCallback is set and the command name is not
 * empty. Known command names lead to no further action, and any other name looks up the
 * AiLifeSppManager instance.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.EmptyCallback;

public class AiLifeProxySppManager$2 extends ICommCallback.Stub {
    public EmptyCallback sppCallback;

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        if (sppCallback != null && !TextUtils.isEmpty(cmd)) {
            AiLifeSppManager.getInstance();
            // The case starts at 2, so "onConnectionChange" keeps 2, "onReceive" sets 0, "onWrite"
            // sets 1, and every other name sets 65535, which reaches the default branch.
            char c = 2;
            switch (cmd) {
                case "onReceive":
                    c = 0;
                    break;
                case "onWrite":
                    c = 1;
                    break;
                case "onConnectionChange":
                    break;
                default:
                    c = 65535;
                    break;
            }
            switch (c) {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    AiLifeSppManager.getInstance();
                    break;
            }
        }
    }
}
