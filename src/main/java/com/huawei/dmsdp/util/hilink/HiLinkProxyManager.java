/*
 * Holds one process-wide HiLinkKit proxy and the homeId of the home the account owns, which
 * DeviceCheckThread reads before each cloud query. Creating the instance builds the proxy; its
 * init callback sets initialized and, when no homeId is known, starts refreshHome. refreshHome
 * asks AiLifeDeviceProxy for the homes asynchronously and retries from its own callback until an
 * owned home is found or retries run out. Once initialized, a later initProxy only re-checks the
 * homeId.
 */
package com.huawei.dmsdp.util.hilink;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.common.util.DmsdpLog;
import com.huawei.hilink.framework.kit.HiLinkKit;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HomeInfoEntity;
import com.huawei.hilink.framework.kit.inner.AiLifeDeviceProxy;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;

import java.util.List;

/**
 * HiLinkProxy管理器
 */
public final class HiLinkProxyManager {
    private static final Object instanceLock = new Object();
    public volatile HiLinkKit proxy;
    private final Context context;
    public String homeId;

    public int refreshAttempts = 0;

    public volatile boolean initialized = false;

    private static volatile HiLinkProxyManager instance = null;

    private HiLinkProxyManager(Context context) {
        DmsdpLog.logInfo("HiLinkProxyManager", "init HiLinkProxyManager");

        this.context = context;
        initProxy();
    }

    public void initProxy() {
        if (!initialized) {
            DmsdpLog.logDebug("HiLinkProxyManager", "start innerInitProxy");
            this.innerInitProxy();
        } else {
            checkHomeId();
        }
    }

    private void innerInitProxy() {
        this.proxy = new HiLinkKit(this.context, new ResultCallback<Object>() {
            @Override
            public void onResult(int code, String msg, Object object) {
                DmsdpLog.logDebug("HiLinkProxyManager",
                    "in innerInitProxy,error code is: " + code);
                // A non-negative code is success; on failure initialized stays false, so a later
                // initProxy call builds a new proxy.
                if (code >= 0) {
                    initialized = true;

                    checkHomeId();
                } else {
                    if (proxy != null) {
                        AiLifeProxyServiceManager.getInstance().release();
                    }
                    DmsdpLog.logDebug("HiLinkProxyManager", "createProxy error");
                }
            }
        });
    }

    /**
     * Double-checked locking on the volatile instance; only the first call's context is used, and
     * later arguments are ignored.
     */
    public static HiLinkProxyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new HiLinkProxyManager(context);
                }
            }
        }

        return instance;
    }

    private void checkHomeId() {
        // An already known homeId is never refreshed here.
        if (TextUtils.isEmpty(this.homeId)) {
            DmsdpLog.logError("HiLinkProxyManager", "in initProxy,homeId is empty");
            this.refreshHome();
        }
    }

    public void refreshHome() {
        // Returns at once when no proxy has been assigned yet, so no home lookup is made.
        if (proxy == null) {
            DmsdpLog.logDebug("HiLinkProxyManager", "mProxy is null");
            return;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(int resultCode, String msg, Object value) {
                List<HomeInfoEntity> homeInfoEntities = (List<HomeInfoEntity>) value;
                DmsdpLog.logInfo("HiLinkProxyManager",
                    "in refreshHome,errorcode is: " + resultCode + "msg: " + msg);
                // resultCode is only logged; success is judged by whether a homeId can be taken
                // from the value.
                if (!parseHomeInfo(homeInfoEntities)) {
                    // Each retry sleeps one second on the callback thread and calls refreshHome
                    // again, so a lookup makes at most 11 getHomes calls, the first plus ten
                    // retries; the counter then goes back to zero for a later lookup.
                    if (refreshAttempts < 10) {
                        ++refreshAttempts;
                        DmsdpLog
                            .logInfo("HiLinkProxyManager", refreshAttempts + "times to get homeId");
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            DmsdpLog.logError("HiLinkProxyManager",
                                "getHomes interrupt exception: " + e);
                        }
                        refreshHome();
                    } else {
                        refreshAttempts = 0;
                    }
                }
            }

            private boolean parseHomeInfo(List<HomeInfoEntity> homeInfos) {
                if (homeInfos == null) {
                    return false;
                }
                for (HomeInfoEntity homeInfo : homeInfos) {
                    // Only a home with role owner is taken, and the first match wins.
                    if (homeInfo != null && !TextUtils.isEmpty(homeInfo.homeId) && "owner".equals(homeInfo.role)) {
                        homeId = homeInfo.homeId;
                        DmsdpLog.logError("HiLinkProxyManager", "parseHomeInfo homeId success");
                        break;
                    }
                }
                // A homeId set earlier also yields true, even when this list held no owned home.
                return !TextUtils.isEmpty(homeId);
            }
        };

        AiLifeDeviceProxy.getInstance().getHomes(callback);
    }
}
