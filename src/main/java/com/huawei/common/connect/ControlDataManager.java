/*
 * Moves device data off the caller's thread. sendDeviceData packs the device id, data type and
 * bytes into a Bundle on a message with what 1, and the handler, running on a HandlerThread
 * started per instance, unpacks them and calls the subclass's onDeviceData. A Looper delivers
 * messages one at a time in send order, so calls to onDeviceData from this path never overlap each
 * other.
 */
package com.huawei.common.connect;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.util.DmsdpLog;

public abstract class ControlDataManager {
    private ControlDataHandler handler;

    public ControlDataManager() {
        DmsdpLog.logDebug("ControlDataManager", "init");
        HandlerThread handlerThread = new HandlerThread(ControlDataHandler.class.getSimpleName());
        handlerThread.start();
        handler = new ControlDataHandler(handlerThread.getLooper());
    }

    public final void sendDeviceData(String deviceId, int dataType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putString("SESSION.DEVICE.ID", deviceId);
        bundle.putInt("SESSION.DATA.TYPE", dataType);
        bundle.putByteArray("SESSION.DATA.ARRAY", data);
        Message message = handler.obtainMessage(1);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public abstract void onDeviceData(String deviceId, int dataType, byte[] data);

    class ControlDataHandler extends Handler {
        ControlDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            DmsdpLog.logInfo("ControlDataMsgHandler", "handleMessage: " + message.what);
            // Only what 1, the code sendDeviceData uses, is dispatched; any other message is
            // ignored.
            if (message.what != 1) {
                return;
            }
            String deviceId = message.getData().getString("SESSION.DEVICE.ID");
            int dataType = message.getData().getInt("SESSION.DATA.TYPE");
            // An ArrayIndexOutOfBoundsException from onDeviceData is logged instead of
            // propagating, so it does not end the handler thread and later messages are still
            // handled.
            try {
                ControlDataManager.this.onDeviceData(deviceId, dataType, message.getData().getByteArray("SESSION.DATA.ARRAY"));
            } catch (ArrayIndexOutOfBoundsException e) {
                DmsdpLog.logError("ControlDataMsgHandler", "handleMessage ERROR");
            }
        }
    }
}
