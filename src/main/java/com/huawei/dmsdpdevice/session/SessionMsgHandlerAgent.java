/*
 * Runs on the looper thread that SessionManagerAgent creates. It hands a device's raw bytes to the
 * native session, using the session id of the singleton manager and the device's id.
 */
package com.huawei.dmsdpdevice.session;

import android.os.Looper;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.SessionMsgHandler;
import com.huawei.dmsdpdevice.session.jni.JniTools;

/**
 * Agent端会话消息处理类
 *
 */
public class SessionMsgHandlerAgent extends SessionMsgHandler {
    /**
     * 构造函数
     *
     * @param looper 消息循环
     */
    public SessionMsgHandlerAgent(final Looper looper) {
        super(looper);
    }

    /**
     * 处理设备数据
     *
     * @param device 需要处理数据的设备
     * @param data 待处理的消息数据
     */
    @Override
    public final void handleDeviceMessage(final InnerDMSDPDevice device, final byte[] data) {
        SessionManagerAgent instance = SessionManagerAgent.getInstance();
        // getInstance creates the manager if it does not exist yet; device must not be null,
        // because its deviceId is read directly.
        JniTools.receiveData(instance.getSessionId(), device.deviceId, data);
    }

}
