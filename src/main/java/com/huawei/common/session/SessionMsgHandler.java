/*
 * Base Handler that processes session messages on the looper passed to its constructor. Message 2
 * carries a ChannelEvent in obj, which is checked and logged. Message 4 carries the source device
 * in obj and the payload in its Bundle under SESSION.DATA.ARRAY, and that payload goes to the
 * subclass's handleDeviceMessage. Other codes, or an obj that is missing or of the wrong type, are
 * only logged and never throw.
 */
package com.huawei.common.session;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;

import java.util.ConcurrentModificationException;
import java.util.Locale;

public abstract class SessionMsgHandler extends Handler
{
    protected static final int MSG_CHANNEL_EVENT = 2;
    protected static final int MSG_DATA_RECEIVED = 4;

    public SessionMsgHandler(Looper looper)
    {
        super(looper);
    }

    /**
     * Runs on the looper thread, and only with a non-null device and a non-null payload.
     */
    public abstract void handleDeviceMessage(InnerDMSDPDevice device, byte data[]);

    public void handleMessage(Message message)
    {
        InnerDMSDPDevice device = null;
        Bundle bundle;
        DmsdpLog.logInfo("SessionMsgHandler", (new StringBuilder("handleMessage: ")).append(message.what).toString());
 
        ChannelEvent channelEvent;
        switch (message.what) {
            case MSG_CHANNEL_EVENT:
                channelEvent = null;
                // instanceof is false for a null obj as well as for a wrong type; either way
                // channelEvent stays null and the message is dropped.
                if(message.obj instanceof ChannelEvent)
                    channelEvent = (ChannelEvent)message.obj;
                if(channelEvent != null) {
                    int event = channelEvent.event;
                    InnerDMSDPDevice eventDevice = channelEvent.device;
                    DmsdpLog.logDebug("SessionMsgHandler", String.format(Locale.ROOT, "onChannelEventHandle enter. event = %d", new Object[] {
                            Integer.valueOf(event)
                    }));
                    if(eventDevice == null) {
                        DmsdpLog.logError("SessionMsgHandler", "onChannelEventHandle device is null");
                    } else {
                        switch(event) {
                            // the only known channel event; nothing more to do
                            case 4:
                                break;
                            // Any event code other than 4 is logged as an error and otherwise
                            // ignored.
                            default:
                                DmsdpLog.logError("SessionMsgHandler", String.format(Locale.ROOT, "onChannelEventHandle unknown event=%d", new Object[] {
                                        Integer.valueOf(event)
                                }));
                        }
                    }
                    break;
                }
                break; 
                
            case MSG_DATA_RECEIVED:
                // As with message 2, a null or non-device obj leaves device null, and the message
                // is logged and dropped.
                if(message.obj instanceof InnerDMSDPDevice)
                    device = (InnerDMSDPDevice)message.obj;
                if(device == null) {
                    DmsdpLog.logError("SessionMsgHandler", "handleMessage device is null");
                } else {
                    // Message.getData creates an empty Bundle when none was attached, so a message
                    // sent without data reaches the key check rather than the null branch, and a
                    // missing key falls through silently.
                    bundle = message.getData();
                    if(bundle == null)
                        DmsdpLog.logError("SessionMsgHandler", "handleMessage bundle is null");
                    else if(bundle.containsKey("SESSION.DATA.ARRAY")) {
                        byte data[];
                        try {
                            // The two exception types caught below are logged rather than
                            // propagated, so one malformed message does not bring down the looper
                            // thread.
                            data = bundle.getByteArray("SESSION.DATA.ARRAY");
                            if(data == null)
                                DmsdpLog.logError("SessionMsgHandler", "handleMessage data is null");
                            else
                                handleDeviceMessage(device, data);
                            // Returns whether or not data was null; this ends the same way as the
                            // break below.
                            return;                        
                        } catch(BadParcelableException | ConcurrentModificationException exception) {
                            DmsdpLog.logError("SessionMsgHandler", "handleMessage getByteArray Exception");
                        }
                    }
                }
                break;
        }
        
    }
}
