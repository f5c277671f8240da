package com.huawei.hmskit.kitactivity;

import android.app.Activity;

/**
 * Callbacks a host activity forwards to one bound implementation.
 */
public interface ActivityBridge {

    void bindActivity(Activity activity);

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * The request code of the host's onActivityResult, passed through for the implementation to judge.
     */
    boolean onBridgeActivityResult(int requestCode);
}
