/*
 * Receives focus changes from the extended audio manager and passes them on to the remote device.
 * A request is recorded in the manager's focusInfoMap under its split-config stream and forwarded.
 * An abandon is first checked against the recorded holder, then forwarded either as a release or,
 * when another client now holds focus, as that client's request. All handling runs under
 * AudioFocusManager2.LOCK, and payloads are built with the manager's static helpers.
 */
package com.huawei.dmsdp.audio;

import android.media.AudioManager;
import android.os.Bundle;

import com.huawei.android.media.AudioFocusInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IAudioFocusChangeCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;

final class FocusChangeCallback extends IAudioFocusChangeCallback {
    /**
     * Supplies focusListener, focusInfoMap, audioManager and the readiness check used below.
     */
    final AudioFocusManager2 manager;

    FocusChangeCallback(AudioFocusManager2 manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onAudioFocusChange(AudioFocusInfoEx audioFocusInfoEx, boolean isRequested) {
        DmsdpLog.logInfo("PROXY_AudioFocusManager", "onAudioFocusChange,isFocusRequest:"
                         + isRequested);
        synchronized (AudioFocusManager2.LOCK) {
            if (isRequested) {
                if (null == audioFocusInfoEx) {
                    DmsdpLog.logError("PROXY_AudioFocusManager",
                            "notifyAudioFocusRequest,afInfo is null");
                    return;
                }

                Bundle bundle = AudioFocusManager2.getFocusInfoBundle(audioFocusInfoEx);
                if (!AudioFocusManager2.shouldSendFocusEvent(bundle)) {
                    DmsdpLog.logInfo("PROXY_AudioFocusManager",
                        "notifyAudioFocusRequest no need SendRemoteFocusEvent");
                    return;
                }

                // -1 marks a request without a split-config stream and is also the map key under
                // which such requests are recorded.
                int focusStreamType = bundle.getInt("splitConfigStream",
                        -1);

                String clientId = audioFocusInfoEx.getClientId();
                AudioManager.OnAudioFocusChangeListener listener = manager.focusListener;
                // Requests raised through this manager's own listener are dropped, so focus taken
                // on behalf of the remote side is not sent back to it.
                if (isVehicle(listener, clientId)) {
                    DmsdpLog.logError("PROXY_AudioFocusManager",
                            "notifyAudioFocusRequest,vehicle request focus,no need send to vehicle");
                    return;
                }

                manager.focusInfoMap.put(focusStreamType, audioFocusInfoEx);
                int usageType = audioFocusInfoEx.getAttributes().getUsage();
                int contentType = audioFocusInfoEx.getAttributes().getContentType();
                int focusType = audioFocusInfoEx.getFocusType();
                // Without a split stream, the focus type itself is the event code. With one, event
                // 14 is sent: stream 12 yields usage 12 with speech content, and any other stream
                // yields media usage with the original content type.
                int eventType = focusType;
                if (focusStreamType != -1) {
                    eventType = 14;
                    usageType = AudioFocusManager2.resolveUsage(focusStreamType);
                    contentType = AudioFocusManager2.resolveContentType(usageType, contentType);
                }

                DmsdpLog.logInfo("PROXY_AudioFocusManager", "notifyAudioFocusRequest," +
                        " requestAudioFocus " + "usage: " + usageType + ",focusType: " + focusType +
                        "focusStreamType: " + focusStreamType
                        + ",clientId: " + audioFocusInfoEx.getClientId());

                AudioFocusManager2.sendAudioFocusEvent(eventType, focusType, usageType, contentType);
            } else {
                if (null == audioFocusInfoEx) {
                    DmsdpLog.logError("PROXY_AudioFocusManager",
                            "notifyAudioFocusAbandon,afInfo is null");
                    return;
                }

                Bundle bundle = AudioFocusManager2.getFocusInfoBundle(audioFocusInfoEx);
                if (!AudioFocusManager2.shouldSendFocusEvent(bundle)) {
                    DmsdpLog.logInfo("PROXY_AudioFocusManager",
                            "notifyAudioFocusAbandon no need SendRemoteFocusEvent");
                    return;
                }

                int focusStreamType = bundle.getInt("splitConfigStream",
                        -1);

                // An abandon is forwarded only if a request for the same stream was recorded and
                // not yet cleared.
                AudioFocusInfoEx currentFocusInfo = manager.focusInfoMap.get(focusStreamType);

                if (null == currentFocusInfo) {
                    DmsdpLog.logWarning("PROXY_AudioFocusManager", "focusInfo is null");
                    return;
                }

                String currentClientId = currentFocusInfo.getClientId();
                String clientId = audioFocusInfoEx.getClientId();
                DmsdpLog.logInfo("PROXY_AudioFocusManager", "notifyAudioFocusAbandon,clientId:"
                        + currentClientId + ",mClientId:" + clientId + ",focusStreamType:"
                        + focusStreamType);
                // A null client id skips the ownership check, so that abandon is handled as if it
                // came from the recorded holder.
                if (null != clientId) {
                    if (!clientId.equals(currentClientId)) {
                        DmsdpLog.logError("PROXY_AudioFocusManager",
                                "notifyAudioFocusAbandon,invalid abandon,currentClientId:"
                                        + currentClientId + ",mClientId:" + clientId);
                        return;
                    }
                }

                int localBusinessId = DeviceManager.getInstance().localDevice.businessId;

                InnerDMSDPDevice remoteDeviceInfo = AudioFocusManager2.getRemoteDeviceInfo();
                int remoteDeviceTypeTmp = 0;
                if (null != remoteDeviceInfo) {
                    remoteDeviceTypeTmp = remoteDeviceInfo.deviceType;
                }
                boolean isPusher = localBusinessId == 10
                        && remoteDeviceTypeTmp == 4;

                // When local business id 10 meets a remote device of type 4, or the manager cannot
                // see a focus owner, the abandon is sent as a release; otherwise focus is handed
                // to whichever client now holds it.
                if (isPusher || !manager.isAudioFocusInfoReady()) {
                    DmsdpLog.logInfo("PROXY_AudioFocusManager",
                            "notifyAudioFocusAbandon, stream is not active");
                    int focusTmp = currentFocusInfo.getFocusType();
                    // A recorded holder with focus type 0 produces no event. The release uses
                    // event 5 and usage 1 unless a split stream applies, in which case event 14
                    // and the resolved usage are sent; the payload's focus type is always 5.
                    if (focusTmp != 0) {
                        int contentType = audioFocusInfoEx.getAttributes().getContentType();
                        int usageType = 1;
                        int eventType = 5;
                        if (focusStreamType != -1) {
                            eventType = 14;
                            usageType = AudioFocusManager2.resolveUsage(focusStreamType);
                            contentType = AudioFocusManager2.resolveContentType(usageType,
                                    contentType);
                        }

                        // Clearing the entry makes a second abandon for the same stream stop at
                        // the null check above.
                        manager.focusInfoMap.put(focusStreamType, null);
                        DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                "notifyAudioFocusAbandon, clientId: "
                                        + audioFocusInfoEx.getClientId() + "currentFocusType: "
                                        + focusTmp + "contentType: " + contentType + ",usage: "
                                        + usageType + ",eventType: " + eventType);

                        AudioFocusManager2.sendAudioFocusEvent(eventType, 5,
                                usageType, contentType);
                    }
                } else {
                    // pass the focus on to the stream that now holds it
                    AudioFocusInfoEx activeFocusInfo = AudioManagerEx.getAudioFocusInfoEx();
                    // If no owner is found, nothing is sent and the recorded entry for the
                    // abandoned stream is left in place.
                    if (activeFocusInfo != null) {
                        bundle = AudioFocusManager2.getFocusInfoBundle(activeFocusInfo);
                        if (!AudioFocusManager2.shouldSendFocusEvent(bundle)) {
                            DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                    "notifyAudioFocusAbandon no need SendRemoteFocusEvent");
                            return;
                        }

                        int activeStreamType = bundle.getInt("splitConfigStream",
                                -1);

                        manager.focusInfoMap.put(activeStreamType, activeFocusInfo);

                        int focusType = activeFocusInfo.getFocusType();
                        int usageType = activeFocusInfo.getAttributes().getUsage();
                        int contentType = activeFocusInfo.getAttributes().getContentType();
                        // As in the request branch, an owner with a split stream is sent as event
                        // 14 with resolved usage and content, and an owner without one uses its
                        // focus type as the event code.
                        int eventType = 14;
                        if (activeStreamType != -1) {
                            usageType = AudioFocusManager2.resolveUsage(activeStreamType);
                            contentType = AudioFocusManager2.resolveContentType(usageType,
                                    contentType);
                        } else {
                            eventType = focusType;
                        }

                        // With local business id 1 and a split-stream abandon, event 16 for the
                        // released stream is sent before the new owner's event, so the remote side
                        // receives the release first.
                        if (DeviceManager.getInstance().localDevice.businessId
                                == 1
                                && focusStreamType != -1) {
                            if (null == audioFocusInfoEx) {
                                DmsdpLog.logError("PROXY_AudioFocusManager",
                                        "notifyAudioFocusRequest,afInfo is null");
                            } else {
                                int usage = AudioFocusManager2.resolveUsage(focusStreamType);
                                int contentTypeTmp = AudioFocusManager2.resolveContentType(usage,
                                        audioFocusInfoEx.getAttributes().getContentType());
                                int eventTypeTmp = 16;
                                DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                        "notify abandon focus before request, " + "usage: " + usage
                                        + ",focusType: 5"
                                        + ", contentType: " + contentTypeTmp + "evnetType: "
                                        + eventTypeTmp);

                                AudioFocusManager2.sendAudioFocusEvent(eventTypeTmp,
                                        5, usage, contentTypeTmp);
                            }
                        }
                        DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                "notifyAudioFocusAbandon,requestAudioFocus usage:" + usageType
                                + ",focusType:" + focusType + ",clientId:"
                                + activeFocusInfo.getClientId() + "streamType:"
                                + activeStreamType);

                        AudioFocusManager2.sendAudioFocusEvent(eventType, focusType,
                                usageType, contentType);
                    }
                }
            }
        }
    }

    // a request whose client id is our own listener comes from the vehicle side
    boolean isVehicle(AudioManager.OnAudioFocusChangeListener listener,
                                    String clientId) {
        // The expected client id is the audio manager's string form followed by the listener's, or
        // the listener's alone when there is no audio manager. A null listener means no request
        // has been made yet and never matches.
        if (null == listener) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "isVehicle,listener is null");
            return false;
        }

        String listenerString = listener.toString();
        if (null != manager.audioManager) {
            listenerString = manager.audioManager.toString() + listenerString;
        }

        if (listenerString.equals(clientId)) {
            return true;
        }

        return false;
    }
}
