/*
 * Singleton that links a DMSDP adapter's data channels to the shared RefreshFrameProcessor. After
 * setDmsdpAdapter supplies the adapter and a positive business id, onServiceChange registers two
 * listeners when the channel connects and removes them when it disconnects, starting or stopping
 * frame processing each time. One listener forwards raw frame bytes and the other an 8-byte base
 * time. The isRegistered flag keeps registration from being repeated.
 */
package com.huawei.dmsdpsdk.partialrefresh.listener;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Describe. RefreshDataListener.
 *
 */
public final class RefreshDataListener {
    /**
     * RefreshDataListener log TAG
     */
    private static final String TAG = "RefreshDataListener";
    /**
     * dmsdp adapter
     */
    private DMSDPAdapter dmsdpAdapter = null;
    /**
     * business Id
     */
    private int businessId = 0;
    /**
     * indicates if data listener is registerd
     */
    private AtomicBoolean isRegistered = new AtomicBoolean(false);
    /**
     * data listener for frame data sterm
     */
    private FrameDataListener frameDataListener = new FrameDataListener();
    /**
     * data listener for base time data
     */
    private BaseTimeListener baseTimeListener = new BaseTimeListener();

    private RefreshDataListener() {

    }

    /**
     * Get RefreshDataListener instance.
     *
     * @return RefreshDataListener
     */
    public static RefreshDataListener getInstance() {
        // The holder class is loaded on the first call, so the class loader creates the instance
        // lazily and only once.
        return RefreshDataListener.SingletonHolder.INSTANCE;
    }

    /**
     * set dmsdp adapter
     *
     * @param dmsdpAdapter dmsdpAdapter
     * @param businessId   businessId
     */
    public final void setDmsdpAdapter(DMSDPAdapter dmsdpAdapter, int businessId) {
        // Must be called with a positive businessId before onServiceChange, which ignores status
        // changes otherwise.
        this.dmsdpAdapter = dmsdpAdapter;
        this.businessId = businessId;
    }

    /**
     * release dmsdpAdapter.
     */
    public final void releaseDmsdpAdapter() {
        // Unregistering comes first because it calls through dmsdpAdapter, which is cleared next.
        unRegisterDataListener();
        this.dmsdpAdapter = null;
    }

    /**
     * handle service status change
     *
     * @param status status
     */
    public final void onServiceChange(int status) {
        if (dmsdpAdapter == null || businessId <= 0) {
            HwLog.e(TAG, "onServiceChange: padAdapter is null");
            return;
        }

        // 204: channel connected, 205: channel disconnected
        if (status == 204) {
            registerDataListener();
        } else if (status == 205) {
            unRegisterDataListener();
        } else {
            HwLog.d(TAG, "onServiceChange: status " + status);
        }
    }

    /**
     * register Data Listener.
     */
    private void registerDataListener() {
        // Registration is skipped when already registered, but startFrameProcess still runs on
        // every connect event.
        if (!isRegistered.get()) {
            HwLog.d(TAG, "register " + "Refresh DataListener ");
            // 37: partial refresh frame data, 38: base time data
            dmsdpAdapter.registerDataListener(businessId, null, 37,
                    frameDataListener);
            dmsdpAdapter.registerDataListener(businessId, null, 38,
                    baseTimeListener);
        }
        isRegistered.set(true);
        RefreshFrameProcessor.getInstance().startFrameProcess();
    }

    /**
     * Unregister data listener.
     */
    private void unRegisterDataListener() {
        if (isRegistered.get()) {
            HwLog.d(TAG, "unRegister " + "Refresh DataListener ");
            // Both ids registered earlier are removed. The flag guard means a disconnect without a
            // prior connect makes no adapter calls, though stopFrameProcess is still invoked.
            dmsdpAdapter.unRegisterDataListener(businessId, null, 37);
            dmsdpAdapter.unRegisterDataListener(businessId, null, 38);
        }
        isRegistered.set(false);
        RefreshFrameProcessor.getInstance().stopFrameProcess();
    }

    /**
     * base time listener class.
     */
    static final class BaseTimeListener implements DataListener {
        private BaseTimeListener() {
        }

        @Override
        public final void onDataReceive(DMSDPDevice device, int processingId, byte[] data) {
            // The base time must be exactly 8 bytes; any other length or id is logged and ignored.
            if (processingId != 38 || data == null || data.length != 8) {
                HwLog.e(TAG, "BaseTimeListener: data invalid");
                return;
            }
            // ByteBuffer reads big-endian by default, so the bytes 00 00 00 00 00 00 01 00 give
            // 256.
            long value = ByteBuffer.wrap(data).getLong();
            RefreshFrameProcessor.getInstance().setCurrentbaseTime(value);
        }
    }

    /**
     * frame data listener class.
     */
    static final class FrameDataListener implements DataListener {
        private FrameDataListener() {
        }

        @Override
        public final void onDataReceive(DMSDPDevice device, int processingId, byte[] data) {
            // Only the id and null checks happen here; the bytes are passed on as received.
            if (processingId != 37 || data == null) {
                HwLog.e(TAG, "FrameDataListener: data invalid");
                return;
            }
            RefreshFrameProcessor.getInstance().onDataReceived(data);
        }
    }

    static class SingletonHolder {
        private static final RefreshDataListener INSTANCE = new RefreshDataListener();

        private SingletonHolder() {
        }
    }
}
