/*
 * Motion event wrapped for Parcel transport with a leading tag of 1. The Creator drops the tag,
 * and the private constructor reads the MotionEvent that follows it.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

/**
 * RemoteCtrl Motion event.
 */
public class RemoteCtrlMotionEvent extends RemoteCtrlEvent implements Parcelable {
    private MotionEvent motionEvent;

    private RemoteCtrlMotionEvent(Parcel in) {
        // A null or non-MotionEvent result leaves motionEvent null, and writeToParcel later writes
        // that null back out unchanged.
        Parcelable event = in.readParcelable(MotionEvent.class.getClassLoader());
        if (event instanceof MotionEvent) {
            motionEvent = (MotionEvent) event;
        }
    }

    /**
     * Creator for RemoteCtrlMotionEvent.
     */
    public static final Parcelable.Creator<RemoteCtrlMotionEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlMotionEvent>() {
        public RemoteCtrlMotionEvent createFromParcel(Parcel in) {
            // skip the event type tag
            in.readInt();
            return new RemoteCtrlMotionEvent(in);
        }

        public RemoteCtrlMotionEvent[] newArray(int size) {
            return new RemoteCtrlMotionEvent[size];
        }
    };

    /**
     * RemoteCtrlMotionEvent fromParcel.
     */
    public static RemoteCtrlMotionEvent fromParcel(Parcel in) {
        // Expects the tag to have been consumed already, unlike createFromParcel, which reads it
        // itself before delegating here.
        return new RemoteCtrlMotionEvent(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // event type tag
        out.writeInt(1);
        out.writeParcelable(motionEvent, 0);
    }
}
