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
     * The key code is passed through unchanged for the implementation to judge.
     */
    boolean handleBackKey(int keyCode);
}
