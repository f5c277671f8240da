/*
 * Parcelable that carries the audio attributes, focus gain and stream type chosen for a stream.
 * Outside subclasses and the package, instances come only from CREATOR and are read through
 * getters. The parcel layout is a presence flag, then the attributes when the flag is non-zero,
 * then focus gain and then stream type.
 */
package com.huawei.dmsdpsdk;

import android.media.AudioAttributes;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio attributes, focus gain and stream type a car audio listener chooses for a stream. It
 * comes back from IDMSDPCarAudioListener.queryCustomizedAudioAttributes.
 */
public class CustomizedAudioAttributes implements Parcelable {
    public static final Creator<CustomizedAudioAttributes> CREATOR = new Creator<CustomizedAudioAttributes>() {
        @Override
        public CustomizedAudioAttributes createFromParcel(Parcel in) {
            return new CustomizedAudioAttributes(in);
        }

        @Override
        public CustomizedAudioAttributes[] newArray(int size) {
            return new CustomizedAudioAttributes[size];
        }
    };

    private AudioAttributes audioAttributes;
    private int focusGain;
    private int streamType;

    protected CustomizedAudioAttributes(Parcel in) {
        // A zero flag leaves audioAttributes null, so getAudioAttributes may return null.
        if (in.readInt() != 0) {
            audioAttributes = AudioAttributes.CREATOR.createFromParcel(in);
        }
        focusGain = in.readInt();
        streamType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in exactly the order the parcel constructor reads. Changing one side without the
        // other makes focusGain and streamType be read from the wrong positions.
        if (audioAttributes != null) {
            dest.writeInt(1);
            audioAttributes.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(focusGain);
        dest.writeInt(streamType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    public int getFocusGain() {
        return focusGain;
    }

    public int getStreamType() {
        return streamType;
    }

    @Override
    public String toString() {
        return "CustomizedAudioAttributes{audioAttributes=" + audioAttributes + ", focusGain=" + focusGain
                + ", streamType=" + streamType + '}';
    }
}
