/*
 * IRequestHandler binder whose final, empty handleRequest drops every request; subclasses cannot
 * override it.
 */
package com.huawei.hilink.framework.aidl;

public class RequestHandlerWrapper extends IRequestHandler.Stub
{
    @Override
    public final void handleRequest(CallRequest request)
    {
        // default no operation
    }

}
