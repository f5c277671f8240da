/*
 * Declares an empty interface; it adds no methods or constants.
 */
package com.huawei.lbs.api;

public interface LbsApiListener
{
}
