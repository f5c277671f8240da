/*
 * Hands each message received from a remote device on the given looper to native code, tagged with
 * the current session id and the sender's device id.
 */
package com.huawei.dmsdp.session;

import android.os.Looper;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.SessionMsgHandler;
import com.huawei.dmsdp.session.jni.SessionJniTools;

/**
 * session msg handler proxy
 *
 */
public class SessionMsgHandlerProxy extends SessionMsgHandler {
    public SessionMsgHandlerProxy(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleDeviceMessage(InnerDMSDPDevice dev, byte[] data) {
        SessionJniTools.receiveData(SessionManagerProxy.getInstance().getSessionId(), dev.deviceId, data);
    }
}
