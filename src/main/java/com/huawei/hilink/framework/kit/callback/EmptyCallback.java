/*
 * Declares an interface with no methods for callers to implement or refer to.
 */
package com.huawei.hilink.framework.kit.callback;

public interface EmptyCallback {

}
