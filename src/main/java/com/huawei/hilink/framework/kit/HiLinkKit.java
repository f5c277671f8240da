/*
 * Gives callers one entry point to the device framework. Constructing a HiLinkKit asks the
 * AiLifeProxyServiceManager singleton to connect, while the static query and invoke methods
 * forward straight to the AiLifeDeviceProxy singleton. No state is kept in the instance, and every
 * method is void, so results reach the caller only through the supplied callback.
 */
package com.huawei.hilink.framework.kit;

import android.content.Context;

import com.huawei.hilink.framework.kit.callback.ErrorCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.constant.Sources;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.inner.AiLifeDeviceProxy;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;

import java.util.List;
import java.util.Map;

public final class HiLinkKit {

    /**
     * Passes the fixed value 1907 along with the context and callback to connect; the byte
     * parameter is never read.
     */
    private HiLinkKit(Context context, ResultCallback<Object> connectCallback, byte ignored) {
        AiLifeProxyServiceManager.getInstance().connect(context, 1907, connectCallback);
    }

    public HiLinkKit(Context context, ResultCallback<Object> connectCallback) {
        this(context, connectCallback, (byte) 0);
    }

    /**
     * Forwards the data source and fields string unchanged; the device list arrives later through
     * deviceListCallback.
     */
    public static void queryDevices(Sources.DataSource dataSource, String fields, ResultCallback<List<HiLinkDeviceEntity>> deviceListCallback) {
        AiLifeDeviceProxy.getInstance().getDevices(dataSource, fields, deviceListCallback);
    }

    /**
     * Forwards the request and callback unchanged to stopLocalScan.
     */
    public static void queryHelp(String request, ErrorCallback responseCallback) {
        AiLifeDeviceProxy.getInstance().stopLocalScan(request, responseCallback);
    }

    public static void invokeService(Map<String, Object> parameters, ResultCallback<String> callback) {
        AiLifeDeviceProxy.getInstance().sendLocalCommand(parameters, callback);
    }
}
