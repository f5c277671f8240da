/*
 * Empty public class with no fields, methods or constructors declared.
 */
package com.huawei.hilink.framework.kit.extra;

public class PlaceholderE {
}
