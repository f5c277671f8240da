// Stand-in for the HMS account kit's sign-in service (com.huawei.hms.support.hwid.HuaweiIdAuthManager).
// No account service is here, so a silent sign-in always fails: no account is signed in.
package com.huawei.hms.support.hwid;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthManager {
    /**
     * Status of a sign-in that needs an account
     */
    public static final int SIGN_IN_REQUIRED = 1;

    private HuaweiIdAuthManager() {
    }

    public static HuaweiIdAuthManager getService(Context context, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthManager();
    }

    public Task<AuthHuaweiId> silentSignIn() {
        TaskCompletionSource<AuthHuaweiId> source = new TaskCompletionSource<>();
        source.setException(new ApiException(SIGN_IN_REQUIRED, "no account signed in"));
        return source.a;
    }
}
