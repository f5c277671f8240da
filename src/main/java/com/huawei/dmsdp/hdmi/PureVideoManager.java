/*
 * Video counterpart of the audio manager: static methods check the HDMI source index from the
 * property map and hand start and stop to the native library, returning its code unchanged.
 */
package com.huawei.dmsdp.hdmi;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;

import java.util.Map;

public class PureVideoManager {
    private static PureVideoManager instance;

    private final SessionManagerProxy sessionManager;

    private PureVideoManager() {
        sessionManager = SessionManagerProxy.getInstance();
    }

    /**
     * Created lazily under the class lock; the session manager it holds is fetched once, in the
     * constructor.
     */
    public static PureVideoManager getInstance() {
        synchronized (PureVideoManager.class) {
            if (instance == null) {
                instance = new PureVideoManager();
            }
            return instance;
        }
    }

    /**
     * startPureVideoService.
     *
     * @param serviceInfo object
     * @param properties properties
     * @return result code, 0 on success
     */
    public static int startPureVideo(ServiceInfo serviceInfo, Map properties) {
        if (properties == null) {
            return -2;
        }
        Object sourceIndex = properties.get("HDMI_SOURCE_INDEX");

        // A missing key gives null, which fails instanceof, so a missing index and a non-Integer
        // index both return -2. An Integer such as 1 is unboxed and passed as the native index.
        if (!(sourceIndex instanceof Integer)) {
            DmsdpLog.logError("PureVideoManager", "HDMI index is invalid");
            return -2;
        } else {
            DmsdpLog.logDebug("PureVideoManager", "startPureVideoService index " + sourceIndex);
            return HdmiUtilJni.startPureVideoService(serviceInfo.deviceId, serviceInfo.serviceId, (int) sourceIndex);
        }
    }

    /**
     * stopPureVideoService.
     *
     * @param serviceInfo object
     * @return result code
     */
    public static int stopPureVideo(ServiceInfo serviceInfo) {
        return HdmiUtilJni.stopPureVideoService(serviceInfo.deviceId, serviceInfo.serviceId);
    }
}
