/*
 * Handles a signature-check response for the uid the response names. It checks the response type
 * and stores the authorization flag and result code in AppInfoStore. It then drains that uid's
 * signature listeners, but only when cancelling the pending timeout returns true.
 */
package com.huawei.hwkitassistant.access;

import com.huawei.hmskit.kit.api.KitCheckAuthSignatureResponse;
import com.huawei.hmskit.kit.api.KitResponse;
import com.huawei.hmskit.kitsupport.api.client.ResultCallback;
import com.huawei.hwkitassistant.util.common.Logger;

/**
 * Callback to deal with signature result
 */
final class SignatureCallback implements ResultCallback {
    private static final String TAG = "AccessAgent";

    final AccessAgent accessAgent;

    /**
     * Signature Async callback Constructor
     *
     * @param accessAgent AccessAgent
     */
    SignatureCallback(AccessAgent accessAgent) {
        this.accessAgent = accessAgent;
    }

    @Override
    public void onResult(int resultCode, String errorInfo, KitResponse entity) {
        AccessAgent agent = accessAgent;

        // A wrong response type returns without notifying, which leaves the listeners to
        // SignatureNotifyTask.
        if (!(entity instanceof KitCheckAuthSignatureResponse)) {
            Logger.warn(TAG, "onSignatureCallback get unexpected entity type");
            return;
        }

        KitCheckAuthSignatureResponse resp = (KitCheckAuthSignatureResponse) entity;
        int appUid = resp.appUid;
        Logger.info(TAG, "onSignatureCallback result ", resultCode, " appUid ", appUid);

        AppInfoStore store = agent.appInfoStore;
        boolean authorizedSignature = resp.authorizedSignature;
        AppInfo info = store.appInfos.get(appUid);
        if (info == null) {
            Logger.warn("AccessAppData", "setAuthorizedSignature: appUid ", appUid, " Err, No appInfo");
        } else {
            Logger.info("AccessAppData", "setAuthorizedSignature, appUid ", appUid,
                    ", isAuthorizedSignature: ", authorizedSignature);
            // Only code 0 changes authorized, but every code is stored. After a failure the old
            // flag stays, and signature() queries again because the code is non-zero.
            if (resultCode == 0) {
                info.authorized = authorizedSignature;
            }
            info.signatureResultCode = resultCode;
        }

        // Listeners are drained here only when cancel returns true; SignatureNotifyTask is the
        // other path that drains them.
        if (agent.signatureHandler.cancel(appUid)) {
            agent.notifySignatureListeners(appUid);
        }
    }
}
