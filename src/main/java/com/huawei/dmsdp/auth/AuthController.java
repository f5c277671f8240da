/*
 * Lets callers add a peer by verification code or cancel an authentication in progress.
 */
package com.huawei.dmsdp.auth;

public interface AuthController {
    int addPeer(String verifyCode);

    void cancelAuth();
}
