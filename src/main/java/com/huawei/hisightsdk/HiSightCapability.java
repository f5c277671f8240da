/*
 * Carries the screen size, the transfer size and decoder tuning values for the player sink across
 * Binder as a Parcelable. writeToParcel writes thirteen ints and then the media format map. The
 * creator reads them back in the same order: the four sizes go through the constructor, the other
 * nine ints are set field by field, and the map comes last. Any new field has to be added at the
 * same position in both methods, or every value after it is read into the wrong field.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * HiSight Capability: the sink's screen and decoder parameters handed to the player sink.
 */
public class HiSightCapability implements Parcelable {
    /**
     * Creator for HiSightCapability.
     */
    public static final Parcelable.Creator<HiSightCapability> CREATOR =
            new Parcelable.Creator<HiSightCapability>() {
                @Override
                public HiSightCapability createFromParcel(Parcel in) {
                    // Java evaluates arguments left to right, so the four reads fill screenWidth,
                    // screenHeight, transferWidth and transferHeight in the order they were
                    // written.
                    HiSightCapability capability = new HiSightCapability(in.readInt(), in.readInt(),
                            in.readInt(), in.readInt());
                    capability.videoProcThreadNum = in.readInt();
                    capability.useVideoTunnelPlay = in.readInt();
                    capability.frameTransTimeThres = in.readInt();
                    capability.widthAlignment = in.readInt();
                    capability.heightAlignment = in.readInt();
                    capability.videoColorAspects = in.readInt();
                    capability.sourceRegionInfo = in.readInt();
                    capability.hdrInfo = in.readInt();
                    capability.frameRate = in.readInt();
                    // readMap adds the entries to the HashMap that the field already holds; the
                    // map is typed to String keys and values, hence the String class loader.
                    in.readMap(capability.mediaFmtCapMap, String.class.getClassLoader());
                    return capability;
                }

                @Override
                public HiSightCapability[] newArray(int size) {
                    return new HiSightCapability[size];
                }
            };

    public int screenWidth;
    public int screenHeight;
    public int transferWidth;
    public int transferHeight;
    public int videoProcThreadNum;
    public int useVideoTunnelPlay;
    public int frameTransTimeThres;
    public int widthAlignment;
    public int heightAlignment;
    public int videoColorAspects;
    public int sourceRegionInfo;
    public int hdrInfo;
    public int frameRate;
    /**
     * Media format keys and values handed on to the decoder.
     */
    public Map<String, String> mediaFmtCapMap = new HashMap<>();

    /**
     * Only the four sizes are set here; the nine tuning ints stay 0 and the map stays empty until
     * they are assigned.
     */
    public HiSightCapability(int screenWidth, int screenHeight, int transferWidth, int transferHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.transferWidth = transferWidth;
        this.transferHeight = transferHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(screenWidth);
        out.writeInt(screenHeight);
        out.writeInt(transferWidth);
        out.writeInt(transferHeight);
        out.writeInt(videoProcThreadNum);
        out.writeInt(useVideoTunnelPlay);
        out.writeInt(frameTransTimeThres);
        out.writeInt(widthAlignment);
        out.writeInt(heightAlignment);
        out.writeInt(videoColorAspects);
        out.writeInt(sourceRegionInfo);
        out.writeInt(hdrInfo);
        out.writeInt(frameRate);
        // The map is written last, so it must also be read last, after frameRate.
        out.writeMap(mediaFmtCapMap);
    }

    @Override
    public String toString() {
        // Prints each size as width x height, so a 1920 by 1080 screen shows as screen=1920x1080.
        return "HiSightCapability{screen=" + screenWidth + "x" + screenHeight + ", transfer=" + transferWidth + "x"
                + transferHeight + ", videoProcThreadNum=" + videoProcThreadNum + ", useVideoTunnelPlay="
                + useVideoTunnelPlay + ", frameTransTimeThres=" + frameTransTimeThres + ", alignment="
                + widthAlignment + "x" + heightAlignment + ", videoColorAspects=" + videoColorAspects
                + ", sourceRegionInfo=" + sourceRegionInfo + ", hdrInfo=" + hdrInfo + ", frameRate=" + frameRate
                + ", mediaFmtCapMap=" + mediaFmtCapMap + "}";
    }
}
