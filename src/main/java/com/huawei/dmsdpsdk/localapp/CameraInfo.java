/*
 * Parcelable value describing one camera: its id, a video type code, and supported frame-rate and
 * resolution ranges kept as strings. writeToParcel writes string, int, string, string, and the
 * Parcel constructor reads them back in that same order. CREATOR builds instances through that
 * constructor, so changing either order breaks unmarshalling.
 */
package com.huawei.dmsdpsdk.localapp;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraInfo implements Parcelable {
    /**
     * Used by Parcel to rebuild instances and arrays on the receiving side.
     */
    public static final Parcelable.Creator<CameraInfo> CREATOR = new Parcelable.Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel parcel) {
            return new CameraInfo(parcel);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };

    private String cameraId;

    private int videoType;

    /**
     * Kept as a raw string; no parsing or validation happens here.
     */
    private String supportedFpsRange;

    private String supportedResolutionRange;

    public CameraInfo() {
    }

    public CameraInfo(String cameraId, int videoType, String supportedFpsRange, String supportedResolutionRange) {
        this.cameraId = cameraId;
        this.videoType = videoType;
        this.supportedFpsRange = supportedFpsRange;
        this.supportedResolutionRange = supportedResolutionRange;
    }

    /**
     * Field order must mirror writeToParcel exactly, since Parcel reads positionally.
     */
    public CameraInfo(Parcel parcel) {
        cameraId = parcel.readString();
        videoType = parcel.readInt();
        supportedFpsRange = parcel.readString();
        supportedResolutionRange = parcel.readString();
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public String getSupportedFpsRange() {
        return supportedFpsRange;
    }

    public void setSupportedFpsRange(String supportedFpsRange) {
        this.supportedFpsRange = supportedFpsRange;
    }

    public String getSupportedResolutionRange() {
        return supportedResolutionRange;
    }

    public void setSupportedResolutionRange(String supportedResolution) {
        this.supportedResolutionRange = supportedResolution;
    }

    @Override
    public int describeContents() {
        // 0 signals no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(cameraId);
        parcel.writeInt(videoType);
        parcel.writeString(supportedFpsRange);
        parcel.writeString(supportedResolutionRange);
    }
}
