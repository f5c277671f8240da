/*
 * Carries the connection details for one device: host address, port, connect time and socket, with
 * a toString that masks the address.
 */
package com.huawei.common.channel;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;

import java.net.Socket;

/**
 * ConnectionInfo2
 * 
 */
public final class ConnectionInfo2 {
    /**
     * device
     */
    public InnerDMSDPDevice device;

    /**
     * hostIp
     */
    public String hostIp;

    /**
     * port
     */
    public int port;

    /**
     * connectTime
     */
    public long connectTime;

    /**
     * socket
     */
    public Socket socket;

    public ConnectionInfo2(InnerDMSDPDevice device, String address, int port) {
        this.device = device;
        this.hostIp = address;
        this.port = port;
    }

    /**
     * ConnectionInfo2 method
     * 
     * @param device device
     */
    public ConnectionInfo2(InnerDMSDPDevice device) {
        // Delegates with no address and port 0, then sets connectTime to -1; the three-argument
        // constructor leaves connectTime at 0 and socket null.
        this(device, null, 0);
        connectTime = -1;
    }

    /**
     * get string
     * 
     * @return string
     */
    @Override
    public String toString() {
        // Prints only the device and host; the host goes through CommonUtil.maskSensitive first.
        return "ConnectionInfo{" + "mDevice=" + device + ", mHostIp='" + CommonUtil.maskSensitive(
            hostIp) + '\'' + '}';
    }
}
