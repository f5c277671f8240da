/*
 * Linear layout that passes each configuration change, after its own handling, to the listener set
 * through setConfigurationChangeListener.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class SinkFloatingLayout extends LinearLayout {
    private ConfigurationChangeInterface configurationChangeInterface;

    public SinkFloatingLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    protected void setConfigurationChangeListener(ConfigurationChangeInterface listener) {
        configurationChangeInterface = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != configurationChangeInterface) {
            configurationChangeInterface.onConfigurationChanged(newConfig);
        }
    }
}
