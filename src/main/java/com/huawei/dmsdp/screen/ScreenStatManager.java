/*
 * Relays type-15 device data to the app receivers registered for each device. init starts a
 * dedicated handler thread, then registers screenListener with SessionManagerProxy under 9. The
 * listener drops every other type, checks that the bytes decode as non-empty UTF-8, and posts the
 * raw bytes in a Bundle to that thread. ScreenMessageHandler looks the device up in ProfileManager
 * and hands the data to ReceiverManager under the device's businessId. init must run before any
 * data arrives, because the handler it creates is where the data is posted.
 */
package com.huawei.dmsdp.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.session.SessionManagerProxy;

import java.io.UnsupportedEncodingException;

public final class ScreenStatManager {
    ScreenMessageHandler handler;
    /**
     * Only filters and forwards, so the device lookup and the dispatch run on the handler thread
     * instead.
     */
    private final IntDeviceDataListener screenListener = new IntDeviceDataListener() {
        @Override
        public final void onDataReceived(String deviceId, int type, byte[] data) {
            if (TextUtils.isEmpty(deviceId)) {
                DmsdpLog.logError("VirScreenStatListener", "onDataReceived deviceId is null");
                return;
            }

            if (data == null) {
                DmsdpLog.logError("VirScreenStatListener", "onDataReceived data is null");
                return;
            }

            // The explicit ScreenStatManager.this call reaches the outer method that posts, not
            // the handler's method of the same name.
            if (type == 15) {
                ScreenStatManager.this.onDataEventHandle(deviceId, type, data);
            } else {
                DmsdpLog.logWarning("VirScreenStatListener", "type is invalid: " + type);
            }

        }
    };

    public final synchronized void init() {
        DmsdpLog.logInfo("VirScreenStatListener", "Init screen Stat Listener");
        HandlerThread ht = new HandlerThread(ScreenMessageHandler.class.getSimpleName());
        ht.start();
        // The handler must exist before the listener is registered, because the first received
        // data is posted to it.
        this.handler = new ScreenMessageHandler(ht.getLooper());
        SessionManagerProxy.getInstance().registerDeviceDataListener(9, this.screenListener);
    }

    private void onDataEventHandle(String entityId, int type, byte[] msgContent) {
        String data = null;

        try {
            // The text is decoded only to reject an empty payload and to log it; the original
            // bytes are what get forwarded.
            data = new String(msgContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError("VirScreenStatListener", "UTF8 encoding not support");
            return;
        }

        if (TextUtils.isEmpty(data)) {
            DmsdpLog.logError("VirScreenStatListener", "can not analyze received data");
            return;
        }

        DmsdpLog.logInfo("VirScreenStatListener", "receive screen data type: " + type + "data: " + data);
        Bundle bundle = new Bundle();
        bundle.putString("SESSION.DEVICE.ID", entityId);
        bundle.putInt("SESSION.DATA.TYPE", type);
        bundle.putByteArray("SESSION.DATA.ARRAY", msgContent);
        // What value 1 is the only one the handler acts on, and these Bundle keys must match the
        // ones read in handleMessage.
        Message msg = this.handler.obtainMessage(1);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that thread-safe.
     */
    public static final class InstanceHolder {
        private static final ScreenStatManager instance = new ScreenStatManager();

        public static ScreenStatManager getInstance() {
            return InstanceHolder.instance;
        }
    }

    class ScreenMessageHandler extends Handler {

        ScreenMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("PROXY_ControlDataMsgHandler", "handle screen Message: " + msg.what);
            // Messages with any other what value are ignored.
            switch (msg.what) {
                case 1: {
                    String deviceId = msg.getData().getString("SESSION.DEVICE.ID");
                    int type = msg.getData().getInt("SESSION.DATA.TYPE");
                    try {
                        byte[] data = msg.getData().getByteArray("SESSION.DATA.ARRAY");
                        // Inside the handler this name resolves to ScreenMessageHandler's own
                        // method, so the data is dispatched instead of being posted again.
                        onDataEventHandle(deviceId, type, data);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        DmsdpLog.logError("PROXY_ControlDataMsgHandler", "handleMessage ERROR");
                    }

                    break;
                }
            }
        }

        private void onDataEventHandle(String deviceId, int type, byte[] data) {
            DmsdpLog.logDebug("PROXY_ControlDataMsgHandler", "screen onDataEventHandle");
            // Devices unknown to ProfileManager are logged and dropped; delivery is keyed by the
            // device's businessId.
            InnerDMSDPDevice dmsdpDevice = ProfileManager.getInstance().devices.get(deviceId);
            if (dmsdpDevice == null) {
                DmsdpLog.logError("PROXY_ControlDataMsgHandler", "screen onDataEventHandle device not found");
                return;
            }
            ReceiverManager.getInstance().dispatchDataReceive(dmsdpDevice.businessId, dmsdpDevice, type, data);
        }
    }
}
