package com.huawei.dmsdp.display;

import static com.huawei.common.util.DmsdpLog.logError;
import static com.huawei.common.util.DmsdpLog.logInfo;

import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ICastEventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.CastSession;
import com.huawei.android.airsharing.client.CoordinationSession;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.common.util.CommonUtil;

/**
 * Virtual display backed by a cast session.
 */
public final class VirtualDisplay {
    /**
     * castSession, it is not null after method initCastSession succeed.
     */
    public CoordinationSession castSession;

    /**
     * projectionDevice
     */
    ProjectionDevice projectionDevice;

    private byte[] windowData;

    /**
     * Guards castSession while it is set, while the listener is unregistered and while JSON input
     * is sent.
     */
    private final Object lock = new Object();

    /**
     * init cast session and set all config.
     */
    public VirtualDisplay() {
        // castSession is a new session of the player client, kept only if it is a
        // CoordinationSession. Otherwise it stays null and every operation on this display logs
        // and returns false or does nothing.
        logInfo("VirtualDisplay", "initCastSession in");
        if (PlayerClient.getInstance() == null) {
            logError("VirtualDisplay", "initCastSession, PlayerClient is null.");
            return;
        }

        if (castSession != null) {
            logInfo("VirtualDisplay", "initCastSession, mCastSession already init.");
            return;
        }

        CastSession tmpSession = PlayerClient.getInstance().getCastSession();
        if (tmpSession instanceof CoordinationSession) {
            synchronized (lock) {
                logInfo("VirtualDisplay", "mCastSession init start");
                castSession = (CoordinationSession) tmpSession;
            }
        }
    }

    /**
     * registerListener for VirtualDisplay event
     *
     * @param eventListener param.
     */
    public void registerListener(ICastEventListener eventListener) {
        logInfo("VirtualDisplay", "registerListener in, eventListener:" + eventListener);
        if (castSession == null) {
            logError("VirtualDisplay", "registerListener, mCastSession is null.");
            return;
        }
        castSession.registerListener(eventListener);
    }

    /**
     * unRegisterListener for VirtualDisplay event
     */
    public void unregisterListener() {
        synchronized (lock) {
            logInfo("VirtualDisplay", "unRegisterListener in");
            if (castSession == null) {
                logError("VirtualDisplay", "unRegisterListener, mCastSession is null.");
                return;
            }
            castSession.unregisterListener();
        }
    }

    /**
     * start the play
     *
     * @return start play result.
     */
    public boolean startPlay() {
        logInfo("VirtualDisplay", "startPlay in");
        if (castSession == null) {
            logError("VirtualDisplay", "startPlay, mCastSession is null.");
            return false;
        }

        if (projectionDevice == null) {
            logError("VirtualDisplay", "startPlay, mProjectionDevice is null.");
            return false;
        }

        PlayerClient playerClient = PlayerClient.getInstance();
        // Playing does not start while the player client is already connected; false is returned
        // and no device is added.
        if (playerClient.isConnected()) {
            logInfo("VirtualDisplay", "startPlay, PlayerClient is already connected.");
            return false;
        }
        return castSession.addDevice(projectionDevice, EProjectionMode.MIRROR);
    }

    /**
     * stop the play
     *
     * @return stop play result.
     */
    public boolean stopPlay() {
        logInfo("VirtualDisplay", "stopPlay in");
        if (castSession == null) {
            logError("VirtualDisplay", "stopPlay, mCastSession is null.");
            return false;
        }

        if (projectionDevice == null) {
            logError("VirtualDisplay", "stopPlay mProjectionDevice is null.");
            return false;
        }

        // Removes the same projectionDevice object that startPlay added, so that field must not be
        // replaced while playing.
        return castSession.removeDevice(projectionDevice);
    }

    /**
     * inputJsonDataForCast
     *
     * @param jsonBytes  The json bytes
     * @return Input data result
     */
    public boolean inputJsonData(byte[] jsonBytes) {
        synchronized (lock) {
            logInfo("VirtualDisplay", "inputJsonDataForCast in");
            if (castSession == null) {
                logError("VirtualDisplay", "inputJsonDataForCast, mCastSession is null.");
                return false;
            }
            String jsonData = CommonUtil.bytesToUtf8String(jsonBytes);
            return castSession.inputJsonDataForCast(jsonData);
        }
    }

    /**
     * get window data
     *
     * @return windowData
     */
    public byte[] getWindowData() {
        // Never returns null: an empty array when unset, otherwise a copy so callers cannot change
        // the stored data.
        if (windowData == null) {
            return new byte[0];
        } else {
            return windowData.clone();
        }
    }

    /**
     * set the window data
     *
     * @param windowData the window data
     */
    public void setWindowData(byte[] windowData) {
        // A null argument keeps the previous data. The input is copied, so later changes by the
        // caller do not affect what is sent.
        if (windowData == null) {
            return;
        }
        this.windowData = windowData.clone();
    }
}
