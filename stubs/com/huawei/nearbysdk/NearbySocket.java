// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbySocket (a socket to a nearby device),
// here over a plain TCP socket.
package com.huawei.nearbysdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class NearbySocket {
    private final Socket socket;

    private final NearbyDevice remoteDevice;

    public NearbySocket(Socket socket, NearbyDevice remoteDevice) {
        this.socket = socket;
        this.remoteDevice = remoteDevice;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public SocketAddress getLocalSocketIpAddress() {
        return socket.getLocalSocketAddress();
    }

    public SocketAddress getRemoteSocketIpAddress() {
        return socket.getRemoteSocketAddress();
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return remoteDevice;
    }

    public void close() throws IOException {
        socket.close();
    }
}
