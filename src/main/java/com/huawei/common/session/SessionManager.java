/*
 * Routes incoming device data and service data to per-module listeners, and forwards channel
 * events to a handler. Listeners sit in two SparseArrays keyed by module id, with one listener per
 * module, so registering again replaces the earlier one. The constructor registers the instance on
 * the shared instance from CommonUtil.getSharedInstance(). Its @Subscribe method onChannelEvent
 * then queues each ChannelEvent on msgHandler as message 2, so msgHandler must be assigned before
 * the first event arrives.
 */
package com.huawei.common.session;

import android.util.SparseArray;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.session.callback.StringDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.util.Locale;

public class SessionManager
{
    /**
     * Static, so one lock is shared by all instances. It guards deviceDataListeners and
     * serviceDataListeners.
     */
    private static final Object lock = new Object();
    /**
     * Maps a module id to the listener for typed device data; this class reads and writes it only
     * while holding lock.
     */
    private SparseArray<IntDeviceDataListener> deviceDataListeners;
    public SessionMsgHandler msgHandler;
    protected long sessionId;
    /**
     * Maps a module id to the listener for service data; inside this class every access holds
     * lock.
     */
    public SparseArray<StringDeviceDataListener> serviceDataListeners;

    public SessionManager()
    {
        deviceDataListeners = new SparseArray();
        serviceDataListeners = new SparseArray();
        DmsdpLog.logDebug("DMSDPSessionManager", "init");
        // Registering here is what lets onChannelEvent receive ChannelEvents posted to the shared
        // instance.
        CommonUtil.getSharedInstance().register(this);
    }

    public final long getSessionId()
    {
        return sessionId;
    }

    public final boolean registerDeviceDataListener(int moduleId, IntDeviceDataListener listener)
    {
        if(listener == null)
        {
            DmsdpLog.logError("DMSDPSessionManager", "registerDeviceDataListener dataListener is null");
            return false;
        }
        synchronized(lock)
        {
            // put replaces any listener already stored for moduleId, so each module keeps only its
            // latest listener.
            deviceDataListeners.put(moduleId, listener);
            StringBuilder stringbuilder = new StringBuilder("registerDeviceDataListener success, mDeviceDataListener: ");
            stringbuilder.append(deviceDataListeners.toString());
            DmsdpLog.logInfo("DMSDPSessionManager", stringbuilder.toString());
        }
        return true;
    }

    public final void unregisterDeviceDataListener(int moduleId)
    {
        synchronized(lock)
        {
            // Removing an id that has no listener has no effect.
            deviceDataListeners.remove(moduleId);
            StringBuilder stringbuilder = new StringBuilder("unregisterDeviceDataListener success, mDeviceDataListener: ");
            stringbuilder.append(deviceDataListeners.toString());
            DmsdpLog.logInfo("DMSDPSessionManager", stringbuilder.toString());
        }
    }

    public final boolean registerServiceDataListener(int moduleId, StringDeviceDataListener listener)
    {
        if(listener == null)
        {
            DmsdpLog.logError("DMSDPSessionManager", "registerServiceDataListener dataListener is null");
            return false;
        } else
        {
            synchronized(lock)
            {
                serviceDataListeners.put(moduleId, listener);
            }
            return true;
        }
    }

    public final void receiveDeviceData(int moduleId, String deviceId, int dataType, byte data[])
    {
        DmsdpLog.logDebug("DMSDPSessionManager", String.format(Locale.ROOT, "receiveDeviceData module=%d type=%d", new Object[] {
            Integer.valueOf(moduleId), Integer.valueOf(dataType)
        }));
        synchronized(lock)
        {
            // The listener is called while lock is still held, so a slow onDataReceived delays
            // every register, unregister and delivery call on any instance, since the lock is
            // static.
            IntDeviceDataListener listener = deviceDataListeners.get(moduleId);
            if(listener == null)
            {
                DmsdpLog.logDebug("DMSDPSessionManager", "receiveDeviceData: deviceDataListener == null");
                return;
            }
            listener.onDataReceived(deviceId, dataType, data);
        }
    }

    public final void receiveServiceData(int moduleId, String deviceId, String serviceId, byte data[])
    {
        DmsdpLog.logDebug("DMSDPSessionManager", String.format(Locale.ROOT, "receiveServiceData module=%d serviceId=%s", new Object[] {
            Integer.valueOf(moduleId), 
            CommonUtil.maskSensitive(serviceId)
        }));
        StringDeviceDataListener listener;
        synchronized(lock)
        {
            // Only the lookup happens under lock. The callback below runs outside it, so a slow
            // service listener does not hold up registrations.
            listener = serviceDataListeners.get(moduleId);
        }
        // An unknown module id is only logged, and the data is dropped.
        if(listener == null)
            DmsdpLog.logDebug("DMSDPSessionManager", "receiveServiceData: serviceDataListener == null");
        else
            listener.onDataReceived(deviceId, serviceId, data);
    }

    @Subscribe
    public void onChannelEvent(ChannelEvent channelEvent)
    {
        DmsdpLog.logDebug("DMSDPSessionManager", String.format(Locale.ROOT, "onChannelEvent event=%d.", new Object[] {
            Integer.valueOf(channelEvent.event)
        }));
        // Code 2 equals SessionMsgHandler.MSG_CHANNEL_EVENT. The event is handled later on the
        // handler's looper thread, not on the thread that posted it.
        msgHandler.sendMessage(msgHandler.obtainMessage(2, channelEvent));
    }

}
