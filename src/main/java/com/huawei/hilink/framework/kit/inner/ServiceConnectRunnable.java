package com.huawei.hilink.framework.kit.inner;

/**
 * Wraps connect in a Runnable. Context, flag and callback are looked up from the owner when
 * run, not when this is constructed.
 */
public final class ServiceConnectRunnable implements Runnable {

    public final AiLifeProxyServiceManager.AiLifeServiceConnection connection;

    public ServiceConnectRunnable(AiLifeProxyServiceManager.AiLifeServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        this.connection.owner.connect(this.connection.owner.context,
            this.connection.owner.flag,
            this.connection.getCallback());
    }
}
