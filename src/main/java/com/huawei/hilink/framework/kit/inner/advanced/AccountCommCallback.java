/*
 * A binder callback stub that hands the service's errCode, errMsg and raw data string to the
 * callback field and ignores the action. The field must be set before any message arrives.
 */
package com.huawei.hilink.framework.kit.inner.advanced;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;

public class AccountCommCallback extends ICommCallback.Stub {
    public ResultCallback callback;

    @Override
    public final void onCommMessage(String action, int errCode, String errMsg, String data) {
        callback.onResult(errCode, errMsg, data);
    }

}
