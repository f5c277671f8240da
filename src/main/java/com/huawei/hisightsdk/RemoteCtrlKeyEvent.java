/*
 * Key event wrapped for Parcel transport: writeToParcel writes a tag of 2 and then the KeyEvent,
 * and the Creator skips that tag before reading the event back.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * RemoteCtrl Key event.
 */
public class RemoteCtrlKeyEvent extends RemoteCtrlEvent implements Parcelable {
    private KeyEvent keyEvent;

    private RemoteCtrlKeyEvent(Parcel in) {
        // Passing the KeyEvent class loader lets the platform class resolve. A result that is not
        // a KeyEvent, including null, leaves keyEvent null.
        Parcelable event = in.readParcelable(KeyEvent.class.getClassLoader());
        if (event instanceof KeyEvent) {
            keyEvent = (KeyEvent) event;
        }
    }

    /**
     * Creator for RemoteCtrlKeyEvent.
     */
    public static final Parcelable.Creator<RemoteCtrlKeyEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlKeyEvent>() {
        public RemoteCtrlKeyEvent createFromParcel(Parcel in) {
            // skip the event type tag
            in.readInt();
            return new RemoteCtrlKeyEvent(in);
        }

        public RemoteCtrlKeyEvent[] newArray(int size) {
            return new RemoteCtrlKeyEvent[size];
        }
    };

    /**
     * RemoteCtrlKeyEvent fromParcel.
     */
    public static RemoteCtrlKeyEvent fromParcel(Parcel in) {
        // Reads no tag, so the caller must have read the leading int already.
        return new RemoteCtrlKeyEvent(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // event type tag
        out.writeInt(2);
        out.writeParcelable(keyEvent, 0);
    }
}
