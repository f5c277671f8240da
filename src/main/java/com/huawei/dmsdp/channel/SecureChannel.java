/*
 * Singleton nearby channel of type 4 that opens through openChannel with argument 3, calls
 * NormalAuthManager2.cancelAuth before the inherited disconnect, and reports the inherited localIp
 * as its host address.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.auth.NormalAuthManager2;

import java.util.Map;

public class SecureChannel extends NearbyChannel implements Channel {
    private static volatile SecureChannel instance = null;

    private SecureChannel(ChannelManagerProxy manager) {
        super(manager);
    }

    /**
     * 获取加密信道单例实例
     *
     * @param manager 通道管理
     * @return SecureChannel实例
     */
    public static SecureChannel getInstance(ChannelManagerProxy manager) {
        // Double-checked locking on the volatile field; later calls return the first instance and
        // ignore their manager argument.
        if (instance == null) {
            synchronized (SecureChannel.class) {
                if (instance == null) {
                    instance = new SecureChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    public int connect(InnerDMSDPDevice dev) {
        return super.openChannel(3, dev);
    }

    @Override
    public int disconnect(InnerDMSDPDevice dev) {
        // 取消鉴权
        NormalAuthManager2.getInstance().cancelAuth();
        return super.disconnect(dev);
    }

    @Override
    public String getHostIp() {
        return super.localIp;
    }

    @Override
    public int updateParams(InnerDMSDPDevice dev, Map map) {
        return -7;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public Channel getDataListener() {
        // The singleton serves as its own data listener.
        return instance;
    }
}
