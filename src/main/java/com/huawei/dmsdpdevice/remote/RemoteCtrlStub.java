/*
 * Empty final class; RemoteCtrlManager creates one and keeps it in its public state field.
 */
package com.huawei.dmsdpdevice.remote;

public final class RemoteCtrlStub {
}
