package com.huawei.hilink.framework.kit.inner;

/**
 * Wraps connectFor in a Runnable. Context, flag and callback are looked up from the owner when
 * run, not when this is constructed.
 */
public final class ServiceConnectRunnable implements Runnable {

    public final AiLifeProxyServiceManager.AiLifeServiceConnection connection;

    public ServiceConnectRunnable(AiLifeProxyServiceManager.AiLifeServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        AiLifeProxyServiceManager.connectFor(this.connection.owner,
            AiLifeProxyServiceManager.getContext(this.connection.owner),
            AiLifeProxyServiceManager.getServiceFlag(this.connection.owner),
            AiLifeProxyServiceManager.AiLifeServiceConnection.getCallback(this.connection));
    }
}
