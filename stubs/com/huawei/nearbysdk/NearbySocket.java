// Stand-in for the Nearby SDK's com.huawei.nearbysdk.NearbySocket: one end of an in-process
// stream pair; addresses are the loopback address as an int, lowest byte first.
package com.huawei.nearbysdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NearbySocket {
    private static final int LOOPBACK = 0x0100007F;

    private final int channel;
    private final NearbyDevice remoteDevice;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    NearbySocket(int channel, NearbyDevice remoteDevice, InputStream inputStream, OutputStream outputStream) {
        this.channel = channel;
        this.remoteDevice = remoteDevice;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public int getChannel() {
        return channel;
    }

    public int getLocalSocketIpAddress() {
        return LOOPBACK;
    }

    public int getRemoteSocketIpAddress() {
        return LOOPBACK;
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return remoteDevice;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void shutdownInput() {
        try {
            inputStream.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void shutdownOutput() {
        try {
            outputStream.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void close() {
        shutdownInput();
        shutdownOutput();
    }
}
