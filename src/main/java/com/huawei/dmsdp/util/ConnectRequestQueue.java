/*
 * Holds pending connection requests in a blocking deque; each request pairs a device with its auth
 * callback, a flag and a PIN mode.
 */
package com.huawei.dmsdp.util;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.auth.PinAuthView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public final class ConnectRequestQueue {
    /**
     * Created without a capacity, so the bound is Integer.MAX_VALUE. Adding effectively never
     * blocks, and take waits until a request arrives.
     */
    public BlockingQueue<ConnectRequest> requests = new LinkedBlockingDeque();

    public static final class ConnectRequest {
        public InnerDMSDPDevice device;
        public NormalAuthManager2.AuthCallback authInfo;
        public boolean flag;
        public PinAuthView.PinMode callback;

        public ConnectRequest(InnerDMSDPDevice device, NormalAuthManager2.AuthCallback authInfo, boolean flag, PinAuthView.PinMode callback) {
            this.device = device;
            this.authInfo = authInfo;
            this.flag = flag;
            this.callback = callback;
        }
    }
}
