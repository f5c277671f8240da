/*
 * Runs the agent side of the partial-refresh service. Module start, pause and stop calls set a
 * shared status, and incoming bytes go on to ReceiverManager only while that status is START.
 * Session events reach onSessionEvent, which keeps only agent-role PartialRefresh events and
 * queues them to a RefreshHandler on its own HandlerThread. That handler turns session events into
 * service status notifications. The single instance is built lazily by the holder class, and its
 * constructor starts the thread and registers the data listener, so none of this happens until
 * getInstance is first called.
 */
package com.huawei.dmsdpdevice.display.refresh;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshStatus;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 屏幕局部刷新模块
 *
 */
public final class RefreshManager implements ModuleServiceController, IntDeviceDataListener {
    private static final String TAG = "RefreshManager";

    /**
     * volatile so onDataReceived and the handler thread see the latest value without taking lock;
     * writers still go through lock.
     */
    private volatile RefreshStatus status = RefreshStatus.STATUS_STOP;

    private final Object lock = new Object();

    private RefreshHandler handler;

    private RefreshManager() {
        DmsdpLog.logDebug(TAG, "RefreshManager init");
        UtilAgent.getSharedInstance().register(this);
        // Session events are handled on this dedicated thread, so notifyServiceStatus never runs
        // on the thread that delivered the event.
        HandlerThread refreshThread = new HandlerThread(RefreshHandler.class.getSimpleName());
        refreshThread.start();
        handler = new RefreshHandler(refreshThread.getLooper());
        // Registers onDataReceived as the listener for data under id 11.
        SessionManagerAgent.getInstance().registerDeviceDataListener(11, this);
    }

    /**
     * 获取屏幕刷新管理对象实例
     *
     * @return 屏幕刷新管理对象实例
     */
    public static RefreshManager getInstance() {
        // The holder class is initialized on first access, so the JVM builds the instance once,
        // lazily and without explicit locking.
        return RefreshManagerHolder.ourInstance;
    }

    /**
     * 发送时间戳
     *
     * @param ts 时间戳
     */
    public static void sendTimestamp(final long ts) {
        // Packs ts into 8 big-endian bytes, ByteBuffer's default order; for example ts 1 becomes
        // seven zero bytes followed by 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(ts);
        byte[] bytes = buffer.array();
        // Goes through the same dispatchDataReceive path as incoming refresh data, but tagged 38
        // instead of 37.
        ReceiverManager.getInstance()
                .dispatchDataReceive(3, null, 38, bytes);
    }

    @Override
    public int stopModuleService(final ServiceInfo info, final int businessId) {
        // Stop and pause only record the status; onDataReceived then drops all data until
        // startModuleService sets START again.
        updateStatus(RefreshStatus.STATUS_STOP);
        return 0;
    }

    @Override
    public int pauseModuleService(final ServiceInfo info, final int businessId) {
        updateStatus(RefreshStatus.STATUS_PAUSE);
        return 0;
    }

    @Override
    public int resumeModuleService(final ServiceInfo info, final int businessId) {
        // Resume leaves the status as it is, so after a pause data stays blocked until start is
        // called.
        DmsdpLog.logWarning(TAG, "updateDeviceServiceByType: resume action ");
        return 0;
    }

    @Override
    public int startModuleService(final ServiceInfo info, final int businessId) {
        DmsdpLog.logInfo(TAG, "startProjection");
        synchronized (lock) {
            status = RefreshStatus.STATUS_START;
        }
        return 0;
    }

    @Override
    public int requestModuleService(final InnerDMSDPDevice dmsdpDevice, final int businessId) {
        return 0;
    }

    @Override
    public void onDataReceived(final String deviceId, final int businessId, final byte[] bytes) {
        // Checked before the null test, so in any state other than START even null data is dropped
        // and only the status is logged.
        if (status != RefreshStatus.STATUS_START) {
            DmsdpLog.logError(TAG, "onDataReceived: currentStatus is " + status.name() + " ,no data need processed");
            return;
        }

        if (bytes == null) {
            DmsdpLog.logError(TAG, "onDataReceived: data is null");
            return;
        }

        DmsdpLog.logDebug(TAG, "onDataReceived: dataLen " + bytes.length);

        // The byte array is passed on as received, tagged 37 with a null device id.
        ReceiverManager.getInstance()
                .dispatchDataReceive(3, null, 37, bytes);
    }

    @Subscribe
    public void onSessionEvent(final SessionEvent event) {
        if (event == null) {
            DmsdpLog.logError(TAG, "onSessionEvent event is null");
            return;
        }

        if (event.serviceId == null) {
            DmsdpLog.logError(TAG, "onSessionEvent ServiceId is null");
            return;
        }

        // Only events with role 1 pass; the log names that role as agent.
        if (event.role != 1) {
            DmsdpLog.logError(TAG, "onSessionEvent event role is not agent");
            return;
        }

        // Prefix match, so any service id starting with PartialRefresh is accepted.
        if (!event.serviceId.startsWith("PartialRefresh")) {
            DmsdpLog.logInfo(TAG, "onSessionEvent event service is not PartialRefresh");
            return;
        }
        DmsdpLog.logInfo(TAG, "onSessionEvent event=" + event);
        // Hands the event to the refresh thread as message 1, the only what value handleMessage
        // acts on.
        RefreshHandler handler1 = handler;
        handler1.sendMessage(handler1.obtainMessage(1, event));
    }

    /**
     * Shared by stop and pause; like startModuleService, it writes under lock.
     */
    private void updateStatus(final RefreshStatus newStatus) {
        DmsdpLog.logInfo(TAG, "stopProjection, status: " + newStatus.name());
        synchronized (lock) {
            this.status = newStatus;
        }
    }

    /**
     * 屏幕刷新管理模块Holder类
     *
     */
    static final class RefreshManagerHolder {
        private static final RefreshManager ourInstance = new RefreshManager();
    }

    /**
     * 屏幕刷新Handler
     *
     */
    class RefreshHandler extends Handler {
        RefreshHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            DmsdpLog.logDebug("AGENT_RefreshMsgHandler", "handleMessage:" + msg.what);
            if (msg.what == 1) {
                if (msg.obj == null) {
                    DmsdpLog.logError("AGENT_RefreshMsgHandler",
                            "handleStartServiceFailed: obj is null");
                    return;
                }

                if (!(msg.obj instanceof SessionEvent)) {
                    DmsdpLog.logError("AGENT_RefreshMsgHandler",
                            "handleStartServiceFailed: msgObj is not SessionEvent");
                    return;
                }

                SessionEvent event = (SessionEvent) msg.obj;
                // Event 7 is only logged, 8 always reports 204, and 9 reports 205 only while the
                // outer status is START.
                switch (event.event) {
                    case 7:
                        DmsdpLog.logError("AGENT_RefreshMsgHandler",
                                "handleSessionEvent: session open failed");
                        break;
                    case 8:
                        notifyServiceStatus(204);
                        break;
                    case 9:
                        if (status == RefreshStatus.STATUS_START) {
                            notifyServiceStatus(205);
                        }

                        break;

                    default:
                        DmsdpLog.logWarning("AGENT_RefreshMsgHandler",
                                "handleSessionEvent: unknown event " + event.event);
                }
            }
        }

        private static void notifyServiceStatus(final int status) {
            DmsdpLog.logDebug("AGENT_RefreshMsgHandler",
                    "notifyServiceStatus: status " + status);
            // Reports the status for the whole service list from ProfileManager, with the fixed
            // value 65536 and no extra data.
            List<ServiceInfo> services = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
            ReceiverManager.getInstance()
                    .notifyDeviceServiceChanges(3, services,
                            65536, status, null);
        }
    }
}
