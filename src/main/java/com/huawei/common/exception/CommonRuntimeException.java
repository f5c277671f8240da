/*
 * Unchecked exception with only the default constructor, so it carries no message.
 */
package com.huawei.common.exception;

public final class CommonRuntimeException extends RuntimeException {
}
