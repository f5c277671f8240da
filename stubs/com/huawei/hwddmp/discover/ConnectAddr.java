// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.ConnectAddr (one address of a found
// device).
package com.huawei.hwddmp.discover;

public class ConnectAddr {
    private final ConnectType connectType;

    private final String address;

    private final int port;

    public ConnectAddr(ConnectType connectType, String address, int port) {
        this.connectType = connectType;
        this.address = address;
        this.port = port;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return String.valueOf(connectType);
    }
}
