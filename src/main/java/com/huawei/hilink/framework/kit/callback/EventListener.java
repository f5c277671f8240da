/*
 * Abstract ICommCallback binder stub that adds no members, leaving onCommMessage to subclasses.
 */
package com.huawei.hilink.framework.kit.callback;

import com.huawei.hilink.framework.aidl.ICommCallback;

public abstract class EventListener extends ICommCallback.Stub {
}
