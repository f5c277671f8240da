/*
 * Declares an empty abstract interface that requires nothing of its implementers.
 */
package com.huawei.lbs.batch;

public abstract interface BatchListener
{
}
