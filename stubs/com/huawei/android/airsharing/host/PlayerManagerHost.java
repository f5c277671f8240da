// Stand-in for the cast app's player manager (the IAidlHwPlayerManager binder the cast app
// serves): it confirms each listener's subscription (event 2010), hands out a cast session per
// window (its own CastSessionHost for the first, the next index, display and port for each other),
// keeps the scan flag, the projected device, the remote-control processor and its two server ports,
// and passes data and capability queries to its own session. A projection connects at once: the
// listeners hear the project-connect, server-ready and playing events (3100, 3103, 3104), and its
// release the project-disconnect event (3102). Calls this app never makes throw
// UnsupportedOperationException.
package com.huawei.android.airsharing.host;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EHwTransportState;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.HwObject;
import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IAidlMediaPlayerListener;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.IAidlHwListener;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;
import com.huawei.android.airsharing.client.ICastSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerManagerHost extends IAidlHwPlayerManager.Stub {
    public final List<IAidlHwListener> listeners = new CopyOnWriteArrayList<>();
    public final CastSessionHost session;
    public volatile boolean scanning;
    public volatile ProjectionDevice connected;
    public volatile IRemoteCtrlEventProcessor processor;
    private final int msdpPort;
    private final int hiSightPort;
    private final AtomicInteger windows = new AtomicInteger();

    public PlayerManagerHost(CastSessionHost session, int msdpPort, int hiSightPort) {
        this.session = session;
        this.msdpPort = msdpPort;
        this.hiSightPort = hiSightPort;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int addServer(HwServer hwServer) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void clearDisplayName(int deviceId, String displayName) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean authenticate(AuthenticationInfo authenticationInfo) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean connect(ConnectInfo connectInfo) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean connectDevice(int deviceId, ProjectionDevice projectionDevice) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public ConnectionInfo getConnectionInfo(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int getCount() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public String getDeviceId(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public String getDeviceName(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public ProjectionDevice getDevice(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public GrabState getGrabState() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int getDuration(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public HwMediaInfo getMediaInfo(int code) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public HwMediaPosition getMediaPosition(int code) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int getProgress(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public List<HwServer> getServers() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int getSessionCount() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int getState() throws RemoteException {
        return hiSightPort;
    }

    @Override
    public int getStatus() throws RemoteException {
        return msdpPort;
    }

    @Override
    public boolean isAvailable(int deviceCode) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isBusy() throws RemoteException {
        // A projection connects at once here, so none is ever in progress.
        return false;
    }

    @Override
    public boolean isCasting(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isConnectable(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isConnected(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isCompatible(int deviceId, int connectType) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isEncrypted(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isEnabled(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isHidden(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isLive(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isMirroring(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isOnline(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isPaired(int firstDeviceId, int secondDeviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isPaused(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isPlaying(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isReady(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isRunning(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isSeekable(int sessionId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isSessionActive() throws RemoteException {
        return connected != null;
    }

    @Override
    public boolean isStarted() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isSupported(int deviceCode, String mediaInfo) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean isTrusted(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean play(PlayInfo playInfo) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean playMedia(int code, HwMediaInfo hwMediaInfo, boolean needMute, HwObject hwObject) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean playMediaOnDevice(int code, HwMediaInfo hwMediaInfo, ProjectionDevice projectionDevice) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean registerPlayerListener(IAidlMediaPlayerListener iAidlMediaPlayerListener) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void registerRemoteProcessor(IRemoteCtrlEventProcessor iRemoteCtrlEventProcessor) throws RemoteException {
        processor = iRemoteCtrlEventProcessor;
    }

    @Override
    public void release() throws RemoteException {
        ProjectionDevice released = connected;
        connected = null;
        if (released == null) {
            return;
        }
        // The listeners that heard the projection connect hear that it disconnected; the cast
        // sessions of the windows are not this connection.
        for (IAidlHwListener listener : listeners) {
            listener.onEvent(3102, "EVENT_ID_PROJECTION_DISCONNECTED");
        }
    }

    @Override
    public void setColorSet(ColorSet colorSet) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void setDisplayName(int deviceId, String displayName) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean setEnabled(boolean enable) throws RemoteException {
        scanning = enable;
        return true;
    }

    @Override
    public boolean setFlag(int sessionId, boolean flag) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void setMediaPosition(int code, HwMediaPosition hwMediaPosition) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean setParameter(int sessionId, String key, String name) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean setMuted(int sessionId, boolean mute) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean setProperty(String key, String value) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean setRepeatMode(ERepeatMode eRepeatMode) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void setResolution(int code, int resolution) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void setTransportState(int sessionId, EHwTransportState eHwTransportState) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int sendBytes(int deviceId, int streamType, byte[] key) throws RemoteException {
        return session.sendBuffer(deviceId, streamType, key);
    }

    @Override
    public boolean startProjection(ProjectionDevice projectionDevice) throws RemoteException {
        if (projectionDevice == null) {
            return false;
        }
        connected = projectionDevice;
        for (IAidlHwListener listener : listeners) {
            CastSessionHost.raiseConnected(listener);
        }
        return true;
    }

    @Override
    public boolean startProjection(ProjectionDevice projectionDevice, EProjectionMode eProjectionMode) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean seekTo(int code, long mediaPosition) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean sendPacket(int flag, byte[] buffer, int size, long timeoutMs) throws RemoteException {
        return session.sendFrame(flag, buffer, size, timeoutMs);
    }

    @Override
    public void unregisterListener(int type, IAidlHwListener iAidlHwListener) throws RemoteException {
        for (IAidlHwListener listener : listeners) {
            if (iAidlHwListener != null && listener.asBinder() == iAidlHwListener.asBinder()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public boolean resumePlayback(PlayInfo playInfo) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public void registerListener(int type, IAidlHwListener iAidlHwListener) throws RemoteException {
        if (iAidlHwListener == null) {
            return;
        }
        listeners.add(iAidlHwListener);
        // The cast app confirms the subscription to the new listener.
        iAidlHwListener.onEvent(2010, "EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS");
    }

    @Override
    public boolean deleteEntry(String key) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public String lookupValue(String key) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public HwServer getCurrentServer() throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public ICastSession getCastSession(int deviceId) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public ICastSession createCastSession(ProjectionDevice device) throws RemoteException {
        int opened = windows.getAndIncrement();
        return opened == 0 ? session : session.next(opened);
    }

    @Override
    public String encodeConfig(ConfigInfo info) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean applyConfig(ConfigInfo info) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException {
        return session.queryCapability(capability);
    }

    @Override
    public boolean showDialog(DialogInfo info) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public boolean hasFeature(String feature) throws RemoteException {
        throw new UnsupportedOperationException("not used by this app");
    }
}
