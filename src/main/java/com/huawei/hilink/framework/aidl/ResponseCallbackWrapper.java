/*
 * IResponseCallback binder whose final methods do nothing with any response, and subclasses cannot
 * override them.
 */
package com.huawei.hilink.framework.aidl;

public class ResponseCallbackWrapper extends IResponseCallback.Stub
{
    @Override
    public final void onResponse(int code, String description)
    {
        // default no operation
    }

    @Override
    public final void onResponseCode(int responseCode)
    {
        // default no operation
    }
}
