/*
 * Gives IRemotePlayerListener a concrete Binder receiver whose ten callbacks all do nothing.
 * Incoming transactions are still checked, unpacked and acknowledged by Stub.onTransact, so a
 * sender sees each call succeed while the arguments are discarded. Every method is final, so a
 * subclass cannot override one to react to events, and an instance is only useful as a binder that
 * accepts these calls.
 */
package com.huawei.android.airsharing.client;

import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.TrackInfoSet;

public class RemotePlayerListenerImpl extends IRemotePlayerListener.Stub {
    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onRateChanged(float rate) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onIntEvent(int event) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onSizeChanged(int w, int h, int angle) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onStringEvent(int type, String str) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onFlagChanged(int type, boolean flag) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onPlayInfoChanged(PlayInfo info) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onTrackInfoChanged(TrackInfoSet infoSet) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onDataReceived(String type, byte[] data) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onFloatsReceived(float[] data) {
    }

    @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
    public final void onCodeChanged(int code) {
    }
}
