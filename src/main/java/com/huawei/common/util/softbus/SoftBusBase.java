/*
 * Base type with no members, extended by SoftBusManager.
 */
package com.huawei.common.util.softbus;

public class SoftBusBase {
}
