/*
 * Activity that hands its lifecycle to a BindingFailedResolver: it binds the bridge after
 * creation, passes on the request code of each result, and forwards resume, pause and destroy.
 */
package com.huawei.hmskit.kitactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hmskit.kit.api.BindingFailedResolver;

/**
 * Host activity of an ActivityBridge: forwards its lifecycle and results to a BindingFailedResolver.
 */
public class BridgeActivity extends Activity {
    private final ActivityBridge bridge = new BindingFailedResolver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge.bindActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onBridgeActivityResult(requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the bridge before the activity's own teardown, while resume
        // reaches it after super.onResume.
        bridge.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
