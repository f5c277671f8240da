package com.huawei.kitframework.auth.client;

import android.content.ComponentName;

/**
 * 连接结果监听器.
 *
 */
public interface AuthConnectionListener {

    /**
     * 连入AuthService成功回调.
     * @param authClient authClient.
     */
    void onConnected(AuthClient authClient);

    /**
     * AuthService连接断开回调.
     */
    void onDisconnected(ComponentName name);

    /**
     * 连入AuthService失败回调.
     */
    void onBindFailed();
}
