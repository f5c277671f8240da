/*
 * Declares no members, so instances carry no state and use Object's equals, hashCode and toString.
 */
package com.huawei.hilink.framework.kit.entity;

public class SimpleEntity {
}
