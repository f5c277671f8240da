/*
 * Input method event sent in a Parcel as a tag of 4 followed by its fields. The private
 * constructor must read the fields in the order writeToParcel writes them. The Creator reads the
 * tag itself, while fromParcel starts just after it.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteCtrl InputMethod event.
 */
public class RemoteCtrlInputMethodEvent extends RemoteCtrlEvent implements Parcelable {
    public byte flag;
    public byte[] imeData;
    public double cursorX;
    public double cursorY;
    public double selectionStart;
    public double selectionEnd;
    private long timestamp = 0;
    private int inputType = 0;

    /**
     * The argument is stored in inputType, not in the public flag byte, which stays 0 until it is
     * set. The timestamp is the wall clock in milliseconds at construction.
     */
    public RemoteCtrlInputMethodEvent(int flag) {
        this.inputType = flag;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The order matches writeToParcel after the tag, and a null imeData that was written comes
     * back as null.
     */
    private RemoteCtrlInputMethodEvent(Parcel in) {
        inputType = in.readInt();
        imeData = in.createByteArray();
        flag = in.readByte();
        cursorX = in.readDouble();
        cursorY = in.readDouble();
        selectionStart = in.readDouble();
        selectionEnd = in.readDouble();
        timestamp = in.readLong();
    }

    /**
     * Creator for RemoteCtrlInputMethodEvent.
     */
    public static final Parcelable.Creator<RemoteCtrlInputMethodEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlInputMethodEvent>() {
        public RemoteCtrlInputMethodEvent createFromParcel(Parcel in) {
            // skip the event type tag
            in.readInt();
            return new RemoteCtrlInputMethodEvent(in);
        }

        public RemoteCtrlInputMethodEvent[] newArray(int size) {
            return new RemoteCtrlInputMethodEvent[size];
        }
    };

    /**
     * RemoteCtrlInputMethodEvent fromParcel.
     */
    public static RemoteCtrlInputMethodEvent fromParcel(Parcel in) {
        // Unlike createFromParcel, this reads no tag, so the caller must already have consumed the
        // leading int.
        return new RemoteCtrlInputMethodEvent(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // event type tag
        out.writeInt(4);
        out.writeInt(inputType);
        out.writeByteArray(imeData);
        out.writeByte(this.flag);
        out.writeDouble(cursorX);
        out.writeDouble(cursorY);
        out.writeDouble(selectionStart);
        out.writeDouble(selectionEnd);
        out.writeLong(timestamp);
    }
}
