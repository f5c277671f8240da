/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.huawei.dmsdpdevice.channel;

public interface ChannelListener {
}
