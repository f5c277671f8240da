package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.content.res.Configuration;

/**
 * configuration change interface
 *
 */
interface ConfigurationChangeInterface {
    /**
     * on configuration changed callback
     *
     * @param configuration Configuration param
     */
    void onConfigurationChanged(Configuration configuration);
}
