/*
 * Wheel event whose only constructor reads a Parcel, so instances come from parcels or from
 * subclasses. It travels as a tag of 5 followed by six fields.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteCtrl Wheel event.
 */
public class RemoteCtrlWheelEvent extends RemoteCtrlEvent implements Parcelable {
    private int wheelX;
    private int wheelY;
    private int wheelDelta;
    private long timestamp;
    private double scrollX;
    private double scrollY;

    /**
     * Timestamp sits between the ints wheelY and wheelDelta. This order must match writeToParcel
     * exactly, or every later field is read from the wrong bytes.
     */
    protected RemoteCtrlWheelEvent(Parcel in) {
        wheelX = in.readInt();
        wheelY = in.readInt();
        timestamp = in.readLong();
        wheelDelta = in.readInt();
        scrollX = in.readDouble();
        scrollY = in.readDouble();
    }

    /**
     * Creator for RemoteCtrlWheelEvent.
     */
    public static final Creator<RemoteCtrlWheelEvent> CREATOR = new Creator<RemoteCtrlWheelEvent>() {
        public RemoteCtrlWheelEvent createFromParcel(Parcel in) {
            // skip the event type tag
            in.readInt();
            return new RemoteCtrlWheelEvent(in);
        }

        public RemoteCtrlWheelEvent[] newArray(int size) {
            return new RemoteCtrlWheelEvent[size];
        }
    };

    /**
     * RemoteCtrlWheelEvent fromParcel.
     */
    public static RemoteCtrlWheelEvent fromParcel(Parcel in) {
        // Starts just after the tag, unlike the Creator, which reads the tag first.
        return new RemoteCtrlWheelEvent(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // event type tag
        out.writeInt(5);
        out.writeInt(wheelX);
        out.writeInt(wheelY);
        out.writeLong(timestamp);
        out.writeInt(wheelDelta);
        out.writeDouble(scrollX);
        out.writeDouble(scrollY);
    }
}
