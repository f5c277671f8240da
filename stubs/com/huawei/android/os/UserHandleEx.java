// Stand-in for the vendor framework's com.huawei.android.os.UserHandleEx (user handle constants).
package com.huawei.android.os;

import android.os.UserHandle;

public class UserHandleEx {
    public static final UserHandle ALL = UserHandle.ALL;
}
