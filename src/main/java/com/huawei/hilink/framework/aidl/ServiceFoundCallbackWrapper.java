/*
 * IServiceFoundCallback binder whose final methods ignore every found service and error;
 * subclasses cannot override them.
 */
package com.huawei.hilink.framework.aidl;

public class ServiceFoundCallbackWrapper extends IServiceFoundCallback.Stub
{
    @Override
    public final void onServiceFound(ServiceRecord serviceRecord)
    {
            // default no operation
    }
    @Override
    public final void onError(int code)
    {
        // default no operation
    }
}
