/*
 * Virtual key press with a position and a timestamp, sent as a tag of 3 followed by keyCode, x, y
 * and timestamp. The public constructor fixes the position at 0,0, so other positions arrive only
 * from a parcel.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteCtrl VirtualKey event.
 */
public class RemoteCtrlVirtualKeyEvent extends RemoteCtrlEvent implements Parcelable {
    private int keyCode;
    private double x;
    private double y;
    private long timestamp = 0;

    public RemoteCtrlVirtualKeyEvent(int keyCode) {
        this.keyCode = keyCode;
        this.x = 0;
        this.y = 0;
        this.timestamp = System.currentTimeMillis();
    }

    private RemoteCtrlVirtualKeyEvent(int keyCode, double x, double y) {
        this.keyCode = keyCode;
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }

    private RemoteCtrlVirtualKeyEvent(Parcel in) {
        // Java evaluates the arguments left to right, so keyCode, x and y are read in the order
        // they were written. The delegated constructor stamps the current time, and the next line
        // replaces it with the sent value.
        this(in.readInt(), in.readDouble(), in.readDouble());
        timestamp = in.readLong();
    }

    /**
     * Creator for RemoteCtrlVirtualKeyEvent.
     */
    public static final Parcelable.Creator<RemoteCtrlVirtualKeyEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlVirtualKeyEvent>() {
        public RemoteCtrlVirtualKeyEvent createFromParcel(Parcel in) {
            // skip the event type tag
            in.readInt();
            return new RemoteCtrlVirtualKeyEvent(in);
        }

        public RemoteCtrlVirtualKeyEvent[] newArray(int size) {
            return new RemoteCtrlVirtualKeyEvent[size];
        }
    };

    /**
     * RemoteCtrlVirtualKeyEvent fromParcel.
     */
    public static RemoteCtrlVirtualKeyEvent fromParcel(Parcel in) {
        // Reads no tag, so the caller must already have consumed it.
        return new RemoteCtrlVirtualKeyEvent(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // event type tag
        out.writeInt(3);
        out.writeInt(keyCode);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeLong(timestamp);
    }
}
