/*
 * Timeout task for a signature check: it drains the uid's signature listeners without touching
 * AppInfo, so they see the stored codes, e.g. the initial 800.
 */
package com.huawei.hwkitassistant.access;

final class SignatureNotifyTask implements Runnable {
    final AccessAgent accessAgent;

    final int appUid;

    /**
     * Signature notify task
     *
     * @param accessAgent AccessAgent
     * @param appUid      appUid
     */
    SignatureNotifyTask(AccessAgent accessAgent, int appUid) {
        this.accessAgent = accessAgent;
        this.appUid = appUid;
    }

    @Override
    public void run() {
        accessAgent.notifySignatureListeners(appUid);
    }
}
