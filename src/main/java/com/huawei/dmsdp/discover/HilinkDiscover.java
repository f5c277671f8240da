/*
 * Runs device discovery through the HiLink kit on a background task. startDiscover records the
 * filter and start time, sets the discovering flag and hands queryDevices to TaskExecutor.
 * queryDevices either scans at once, or first waits for a home id, fetches that home's devices
 * from the cloud and lets BindCallback build a DeviceIdParser for the scan. startScanByHilink
 * fills a shared parameter map and sends it to the AiLife core service. Results come back to the
 * one ScanCallback, which turns each entry into a device event or keeps the scanner tag that
 * release and the next scan pass to HiLinkKit.queryHelp.
 */
package com.huawei.dmsdp.discover;

import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.hilink.DeviceIdParser;
import com.huawei.dmsdp.util.hilink.HiLinkProxyManager;
import com.huawei.dmsdp.util.hilink.HilinkUtil;
import com.huawei.hilink.framework.aidl.IAiLifeCoreService;
import com.huawei.hilink.framework.kit.HiLinkKit;
import com.huawei.hilink.framework.kit.callback.ErrorCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.constant.Sources;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.inner.AiLifeDeviceProxy;
import com.huawei.hilink.framework.kit.inner.StringListCallback;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;

import java.util.HashMap;
import java.util.List;

/**
 * Hilink discover state callback
 *
 */
public final class HilinkDiscover implements DiscoverStateCallback {
    private static final String TAG = "HilinkDiscover";

    /**
     * Set by startDiscover and cleared by release. It is volatile because the executor thread and
     * result callbacks read it while other threads write it.
     */
    private volatile boolean discovering = false;
    /**
     * Wall-clock millis at the last startDiscover. Each found device logs its cost as the current
     * time minus this value.
     */
    long startTime = 0L;

    /**
     * Filter of the current discovery. startScanByHilink copies it into the ScanCallback, whose
     * parsing reads its mode, timeout and receiver.
     */
    private DiscoverProtocolFilter protocolFilter = null;
    /**
     * Last home id read from the proxy manager. queryDevices loops until it is non-empty before it
     * runs the cloud query.
     */
    private String homeId = "";
    /**
     * Reused for every scan: startScanByHilink overwrites the plugin, data and type entries each
     * time and sends the whole map as JSON.
     */
    private HashMap<String, Object> params = new HashMap<>();
    private static final int ONE_THOUSAND = 1000;
    private static final int HOMEID_RETRY_COUNT = 10;
    /**
     * Scanner tag taken from the last 9104 result. It is empty until a tag arrives, and release
     * and each new scan pass it to HiLinkKit.queryHelp.
     */
    String scanTag = "";

    private String type = "type_msdp";
    /**
     * Counts the one-second waits for a home id, up to HOMEID_RETRY_COUNT (about 10 s). It goes
     * back to zero when the query succeeds or gives up.
     */
    private int homeIdRetryCount = 0;
    private HiLinkProxyManager hiLinkProxyManager;
    private ScanCallback callback;
    private HiLinkKit kit;

    /**
     * Takes the shared HiLinkProxyManager for the app context and creates the single ScanCallback
     * that every scan reuses.
     */
    private HilinkDiscover() {
        hiLinkProxyManager = HiLinkProxyManager.getInstance(DmsdpUtils.getContext());
        callback = new ScanCallback();
        kit = hiLinkProxyManager.proxy;
    }

    /**
     * Holder idiom: INSTANCE is built the first time this class is touched, and JVM class
     * initialisation makes that happen once.
     */
    final static class InstanceHolder {
        final static HilinkDiscover INSTANCE = new HilinkDiscover();
    }

    /**
     * Start discover
     *
     * @param protocolFilter Discover Protocol Filter
     */
    public void startDiscover(DiscoverProtocolFilter protocolFilter) {
        // The flag must be set before the task is queued, because startScanByHilink returns at
        // once while discovering is false.
        startTime = System.currentTimeMillis();
        DmsdpLog.logDebug(TAG, "startDiscover by hilink");
        this.discovering = true;
        this.protocolFilter = protocolFilter;
        // The home id wait can block for seconds, so the query runs off the caller's thread.
        TaskExecutor.execute(this::queryDevices);
    }

    /**
     * Stop discover
     */
    @Override
    public void release() {
        DmsdpLog.logDebug(TAG, "stop discover by hilink");
        // Discovery was never started, so no tag is sent.
        if (!this.discovering) {
            return;
        }
        // Passes the last scanner tag to HiLinkKit.queryHelp. Failures only reach the log, and the
        // flag is cleared either way.
        HiLinkKit.queryHelp(this.scanTag, new ErrorCallback() {
            @Override
            public void onError(int errCode, String message) {
                DmsdpLog.logDebug(TAG, "the requestCallback of stop Hilink Discovery errCode:"
                        + errCode + ", msg: " + message);
            }
        });
        this.discovering = false;
    }

    @Override
    public boolean isAvailable() {
        return this.discovering;
    }

    /**
     * Runs on the executor thread queued by startDiscover.
     */
    private void queryDevices() {
        DmsdpLog.logInfo(TAG, "start to getDevices");
        // mode 16384 scans directly without querying the home's devices first
        if (this.protocolFilter != null && this.protocolFilter.discoverMode
                == 16384) {
            startScanByHilink(null);
        } else {
            // Each pass calls initProxy again and rereads homeId. If a home id never appears, ten
            // passes each sleep one second and raise the count from 1 to 10. The eleventh pass
            // finds the count at 10, resets it and returns, so no cloud query or scan happens.
            while (true) {
                DmsdpLog.logInfo(TAG, "start to getHomeId");
                DmsdpLog.logInfo("HiLinkProxyManager", "in initProxy");
                hiLinkProxyManager.initProxy();
                this.homeId = hiLinkProxyManager.homeId;
                if (TextUtils.isEmpty(this.homeId)) {
                    if (homeIdRetryCount < HOMEID_RETRY_COUNT) {
                        homeIdRetryCount++;
                        DmsdpLog.logInfo(TAG, homeIdRetryCount + "times to get homeId");
                        try {
                            Thread.sleep(ONE_THOUSAND);
                        } catch (InterruptedException exception) {
                            DmsdpLog.logError(TAG, "getHomeId interrupt exception: " + exception);
                        }
                    } else {
                        // The count is reset on both exits, so the next discovery gets the full
                        // set of retries.
                        homeIdRetryCount = 0;
                        return;
                    }
                } else {
                    homeIdRetryCount = 0;
                    break;
                }
            }

            DmsdpLog.logInfo(TAG, "getHomeId success");
            DmsdpLog.logInfo(TAG, "start to getHilinkDevices");

            // The cloud device list comes back to BindCallback, which turns it into a parser and
            // starts the scan.
            BindCallback bindCallback = new BindCallback();
            HiLinkKit.queryDevices(Sources.DataSource.FROM_CLOUD, homeId,
                    bindCallback);
        }
    }

    /**
     * Called with null in the direct mode and with a parser built from cloud devices otherwise. It
     * returns early if discovery was released meanwhile, or if the transaction id or the request
     * payload comes back empty.
     */
    void startScanByHilink(final DeviceIdParser parser) {
        DmsdpLog.logDebug(TAG, "in startScanByHilnk");
        if (!this.discovering) {
            return;
        }
        String oriTransactionId = HilinkUtil.generateTransId();
        if (TextUtils.isEmpty(oriTransactionId)) {
            DmsdpLog.logError(TAG, "create transId error");
            return;
        }
        final String requestPayload = HilinkUtil.buildWifiP2pRequest(oriTransactionId);
        if (TextUtils.isEmpty(requestPayload)) {
            DmsdpLog.logError(TAG, "combine discover command error");
            return;
        }
        this.params.put("plugin", "dmsdp");
        this.params.put("data", requestPayload);
        this.params.put("type", type);
        // The shared callback is rewired for this scan, so later results are parsed with the
        // newest filter and parser.
        callback.filter = protocolFilter;
        callback.parser = parser;
        // Before the new scan, the previous scanner tag goes to HiLinkKit.queryHelp. Its error log
        // calls this stopping the local scan, and errors are only logged.
        HiLinkKit.queryHelp(scanTag, new ErrorCallback() {
            @Override
            public void onError(int errCode, String message) {
                DmsdpLog.logDebug(TAG, "the baseCallback of the stoplocalscan  errorcode:" + errCode +
                        ", msg: " + message);
            }
        });

        // start the local scan through the AiLife core service
        HashMap<String, Object> scanParams = this.params;
        ScanCallback scanCallback = callback;
        AiLifeDeviceProxy deviceManager = AiLifeDeviceProxy.getInstance();
        if (scanCallback != null) {
            IAiLifeCoreService coreService = AiLifeProxyServiceManager.getInstance().coreService;
            // Without the core service, the failure is reported through the callback. onResult(-1,
            // ...) matches neither 9101 nor 9104, so it lands in the error-log branch.
            if (coreService == null) {
                scanCallback.onResult(-1, "aiLifeService is null", null);
            } else {
                try {
                    // The parameter map goes out as a fastjson string, together with a
                    // StringListCallback that wraps the device proxy and the scan callback.
                    coreService.k(com.alibaba.fastjson.JSON.toJSONString(scanParams),
                            new StringListCallback(deviceManager, scanCallback));
                } catch (RemoteException exception) {
                    // A remote failure takes the same -1 path as a missing service.
                    scanCallback.onResult(-1, "startLocalScan exception", null);
                }
            }
        }

        DmsdpLog.logDebug(TAG, "finish scan in startScanByHilnk ");
    }

    /**
     * Single receiver of scan results. startScanByHilink replaces its parser and filter fields on
     * each call.
     */
    final class ScanCallback implements ResultCallback<Object> {
        DeviceIdParser parser;
        DiscoverProtocolFilter filter;

        private ScanCallback() { }

        @SuppressWarnings({"unchecked", "checkstyle:Indentation"})
        @Override
        public void onResult(int errCode, String message, Object data) {
            // Unchecked cast: for both handled codes the payload is treated as a list of strings,
            // and it may be null.
            List<String> devices = (List<String>) data;
            DmsdpLog.logInfo(TAG, "onResult errCode: " + errCode);
            // 9101: scanned device list, 9104: scanner tag
            if (errCode == 9101) {
                // parseDiscoverResult returns false only for a null list, so the size is logged
                // whenever a list was present, even if no entry parsed.
                if (parseDiscoverResult(devices, parser)) {
                    DmsdpLog.logInfo(TAG, "on result the size of  data is : " + devices.size());
                }
            } else if (errCode == 9104) {
                DmsdpLog.logInfo(TAG, "in scan_id");
                // Only the first element is kept; an empty or null list leaves the old tag in
                // place.
                if (devices != null && devices.size() > 0) {
                    scanTag = devices.get(0);
                    DmsdpLog.logInfo(TAG, "scanner tag:" + scanTag);
                }
            } else {
                DmsdpLog.logError(TAG,
                        "discover command failed, errorCode: " + errCode + ", msg: " +
                                message);
            }
        }

        /**
         * Needs filter set, since each entry reads its mode, timeout and receiver; parser may be
         * null. Entries that parse to null are skipped and not counted. For a list of three where
         * one fails, two events go out and the log shows a count of 2.
         */
        private boolean parseDiscoverResult(List<String> deviceJsonList, DeviceIdParser parser) {
            if (deviceJsonList == null) {
                DmsdpLog.logError(TAG, "parse discover result json error, obj is null");
                return false;
            }
            int deviceCount = 0;
            int deviceInfoCount = deviceJsonList.size();
            DmsdpLog.logInfo(TAG, "scan to the number of devices through hilink: " + deviceInfoCount);
            for (int i = 0; i < deviceInfoCount; i++) {
                String deviceJsonStr = deviceJsonList.get(i);
                DmsdpLog.logDebug(TAG, " parseDiscoverResultJson deviceJsonStr:" + deviceJsonStr);

                final InnerDMSDPDevice mdmspDevice = HilinkUtil
                        .parseDiscoverResult(deviceJsonStr, this.filter.discoverMode,
                                this.filter.timeoutMillis, parser);
                if (null == mdmspDevice) {
                    DmsdpLog.logError(TAG, "the discovered device info is wrong, filter this device");
                    continue;
                }

                deviceCount++;
                long costTime = System.currentTimeMillis() - startTime;
                DmsdpLog.logDebug(TAG, "find device, cost time: " + costTime);
                // Each parsed device is sent with event code 1 to the filter's receiver as soon as
                // it is parsed, not batched.
                DiscoverEvent.send(mdmspDevice, 1,
                        this.filter.receiver);
            }
            DmsdpLog.logInfo(TAG, "discover device count: " + deviceCount);
            return true;
        }
    }

    final class BindCallback implements ResultCallback<List<HiLinkDeviceEntity>> {
        @SuppressWarnings({"unchecked", "checkstyle:Indentation"})
        @Override
        public void onResult(int errCode, String message, List<HiLinkDeviceEntity> devices) {
            // Any non-zero code ends the flow with a log and no scan.
            if (errCode != 0) {
                DmsdpLog.logError(TAG, "bind command failed, errorCode: " + errCode + ","
                        + "msg: " + message);
                return;
            }

            DmsdpLog.logDebug(TAG, "bind command success");

            // The cloud list feeds a new DeviceIdParser, which the scan then uses when parsing
            // each result.
            DeviceIdParser parser = new DeviceIdParser();
            parser.parseDevices(devices);

            startScanByHilink(parser);
        }
    }
}
