/*
 * Declares no methods, so implementing it adds only a type.
 */
package com.huawei.hilink.framework.aidl;

public interface MarkerInterface
{

}
