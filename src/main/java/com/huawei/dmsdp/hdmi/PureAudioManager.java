/*
 * Forwards pure-audio start and stop requests to the native HDMI library, taking the HDMI source
 * index from the caller's property map before starting. Both methods are static and use no
 * instance state, so they work without getInstance.
 */
package com.huawei.dmsdp.hdmi;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;

import java.util.Map;

public class PureAudioManager {
    private final SessionManagerProxy sessionManager;

    private static PureAudioManager instance;

    private PureAudioManager() {
        sessionManager = SessionManagerProxy.getInstance();
    }

    /**
     * Creation and return both happen under the class lock, so concurrent first calls get the same
     * instance.
     */
    public static PureAudioManager getInstance() {
        synchronized (PureAudioManager.class) {
            if (instance == null) {
                instance = new PureAudioManager();
            }
            return instance;
        }
    }

    /**
     * start pure audio service.
     *
     * @param serviceInfo serviceInfo
     * @param properties properties
     * @return result code, 0 on success
     */
    public static int startPureAudio(ServiceInfo serviceInfo, Map properties) {
        // -2 marks bad input and is kept apart from the native codes. A null map, or an
        // HDMI_SOURCE_INDEX entry that is missing or not an Integer (for example the String "1"),
        // returns -2 without calling native code.
        if (properties == null) {
            return -2;
        }
        Object sourceIndex = properties.get("HDMI_SOURCE_INDEX");
        if (!(sourceIndex instanceof Integer)) {
            DmsdpLog.logError("PureAudioManager", "HDMI index is invalid");
            return -2;
        } else {
            DmsdpLog.logDebug("PureAudioManager", "startPureAudioService index " + sourceIndex);
            return HdmiUtilJni.startPureAudioService(serviceInfo.deviceId, serviceInfo.serviceId, (int) sourceIndex);
        }
    }

    /**
     * stop pure audio service.
     *
     * @param serviceInfo serviceInfo
     * @return result code
     */
    public static int stopPureAudio(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("PureAudioManager", "stopPureAudioService");
        return HdmiUtilJni.stopPureAudioService(serviceInfo.deviceId, serviceInfo.serviceId);
    }
}
