// Stand-in for the cast app SDK's Event parcel: an event the cast app hands to its listeners. It
// is written with a kind tag (0 plain, 1 thermal warning, 2 connection status) so the creator
// rebuilds the right kind.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            int kind = in.readInt();
            int eventId = in.readInt();
            switch (kind) {
                case 1:
                    return new ThermalWarningEvent(eventId, in.readInt());
                case 2:
                    return new ConnectionStatusEvent(eventId, in.readInt());
                default:
                    return new Event(eventId);
            }
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final int eventId;

    public Event(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    int kind() {
        return 0;
    }

    void writeExtra(Parcel out) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(kind());
        out.writeInt(eventId);
        writeExtra(out);
    }
}
