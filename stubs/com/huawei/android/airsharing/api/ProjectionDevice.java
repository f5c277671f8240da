// Stand-in for the cast app SDK's ProjectionDevice parcel, under the SDK's short field names: a
// the device name, c its service address (a "uuid:" prefix marks a DLNA device), d the name of
// its kind, f its capability flags (1 own make, 128 camera, 256 microphone), g its device type
// (2 own TV, 5 PC), e, h and l further type values; transMode 1 for soft-bus transfer with the
// networkId, the local and remote IPs and the session key of the link; projectionScene the scene the
// cast is set up for (2 for the own TV, 1 otherwise).
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ProjectionDevice implements Parcelable {
    public static final Parcelable.Creator<ProjectionDevice> CREATOR = new Parcelable.Creator<ProjectionDevice>() {
        @Override
        public ProjectionDevice createFromParcel(Parcel in) {
            ProjectionDevice device = new ProjectionDevice(in.readString(), in.readString(), in.readInt(),
                    in.readInt(), in.readInt());
            device.c = in.readString();
            device.h = in.readInt();
            device.l = in.readInt();
            return device;
        }

        @Override
        public ProjectionDevice[] newArray(int size) {
            return new ProjectionDevice[size];
        }
    };

    public String a;
    public String c;
    public String d;
    public int e;
    public int f;
    public int g;
    public int h;
    public int l;
    public int transMode;
    public String networkId;
    public String localIp;
    public String remoteIp;
    public int projectionScene;
    private byte[] sessionKey;

    public ProjectionDevice(String name, String kindName, int e, int flags, int type) {
        this.a = name;
        this.d = kindName;
        this.e = e;
        this.f = flags;
        this.g = type;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(a);
        out.writeString(d);
        out.writeInt(e);
        out.writeInt(f);
        out.writeInt(g);
        out.writeString(c);
        out.writeInt(h);
        out.writeInt(l);
    }
}
