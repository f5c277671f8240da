// Stand-in for the cast app's side of one cast session (the ICastSession binder the cast app hands
// out): it keeps the projected devices, mode, listener, remote-control processor and the commands
// and data it was sent, and answers with its own index, display id and server port. A projection it
// starts connects at once: its listener hears the project-connect, server-ready (its port can be
// read) and playing events (3100, 3103, 3104).
package com.huawei.android.airsharing.host;

import android.os.RemoteException;

import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.IAidlHwListener;
import com.huawei.android.airsharing.client.ICastSession;
import com.huawei.android.airsharing.client.IRemotePlayController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastSessionHost extends ICastSession.Stub {
    public final List<ProjectionDevice> devices = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final List<byte[]> sent = new ArrayList<>();
    public volatile IAidlHwListener listener;
    public volatile IRemoteCtrlEventProcessor processor;
    private final int sessionIndex;
    private final int displayId;
    private final int serverPort;
    private final Set<ERequestedCapability> capabilities;
    private volatile EProjectionMode mode;

    public CastSessionHost(int sessionIndex, int displayId, int serverPort, Set<ERequestedCapability> capabilities) {
        this.sessionIndex = sessionIndex;
        this.displayId = displayId;
        this.serverPort = serverPort;
        this.capabilities = capabilities;
    }

    /**
     * The session the cast app opens for one more window: the next index, display and port.
     */
    CastSessionHost next(int windows) {
        return new CastSessionHost(sessionIndex + windows, displayId + windows, serverPort + windows, capabilities);
    }

    // the events of a projection that connected, as the cast app raises them
    static void raiseConnected(IAidlHwListener listener) throws RemoteException {
        listener.onEvent(3100, "EVENT_ID_PROJECTION_CONNECTED");
        listener.onEvent(3103, "EVENT_ID_HISIGHT_SERVER_READY");
        listener.onEvent(3104, "EVENT_ID_PROJECTION_PLAYING");
    }

    @Override
    public IRemotePlayController createPlayController(ProjectionDevice device) {
        // No media player runs here.
        return null;
    }

    @Override
    public boolean disconnectDevice(ProjectionDevice device) {
        // A device arrives as a fresh copy, so it is matched by name and address.
        for (ProjectionDevice known : devices) {
            if (device != null && Objects.equals(known.a, device.a) && Objects.equals(known.c, device.c)) {
                return devices.remove(known);
            }
        }
        return false;
    }

    @Override
    public CapabilityResponse queryCapability(ERequestedCapability capability) {
        return new CapabilityResponse(capabilities.contains(capability) ? 1 : 0);
    }

    @Override
    public boolean sendCommand(String command) {
        return command != null && commands.add(command);
    }

    @Override
    public synchronized boolean sendFrame(int type, byte[] data, int size, long pts) {
        if (data == null || size < 0 || size > data.length) {
            return false;
        }
        sent.add(java.util.Arrays.copyOf(data, size));
        return true;
    }

    @Override
    public synchronized int sendBuffer(int session, int kind, byte[] data) {
        if (data == null) {
            return -1;
        }
        sent.add(data.clone());
        return data.length;
    }

    @Override
    public boolean setProjectionMode(EProjectionMode mode) {
        this.mode = mode;
        return mode != null;
    }

    @Override
    public void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void setHwListener(IAidlHwListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException {
        if (device == null || mode == null) {
            return false;
        }
        this.mode = mode;
        devices.add(device);
        IAidlHwListener current = listener;
        if (current != null) {
            raiseConnected(current);
        }
        return true;
    }

    @Override
    public void stopProjection() {
        devices.clear();
        listener = null;
    }

    @Override
    public int getStatus() {
        return sessionIndex;
    }

    /** Code 4: the display the session projects, read as CoordinationSession.getDisplayId. */
    @Override
    public int getSessionId() {
        return displayId;
    }

    /** Code 12: the session's server port, read as CoordinationSession.getSessionServerPort. */
    @Override
    public int getPlayState() {
        return serverPort;
    }

    @Override
    public EProjectionMode getProjectionMode() {
        return mode;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }
}
