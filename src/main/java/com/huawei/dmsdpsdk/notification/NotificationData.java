/*
 * Carries a notification's package, template, icon, texts, time, navigation guidance and vibration
 * setting across binder as a Parcelable. The parcel constructor and writeToParcel must handle the
 * same twelve fields in the same order and with the same types. The only constructor reads a
 * Parcel, so instances are rebuilt by CREATOR (or built by a subclass) from parcelled data, and
 * the getters expose what was read.
 */
package com.huawei.dmsdpsdk.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification an app sends to a remote wearable through sendNotification.
 */
public class NotificationData implements Parcelable {
    /**
     * Parcel and AIDL code use this to rebuild the object on the receiving side and to size typed
     * arrays.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    private String packageName;
    private int template;
    private int iconId;
    private String title;
    private String subtitle;
    private String content;
    /**
     * Written with writeLong, so reading it with readInt would shift every field after it.
     */
    private long date;
    private int guideDistance;
    private String guideDistanceUnit;
    private int guideDirectionId;
    private String guideText;
    private int vibrate;

    /**
     * A Parcel holds no field names, so this order must match writeToParcel exactly: swapping the
     * title and subtitle reads would silently exchange their values, and a type mismatch misaligns
     * every later field.
     */
    protected NotificationData(Parcel in) {
        packageName = in.readString();
        template = in.readInt();
        iconId = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        content = in.readString();
        date = in.readLong();
        guideDistance = in.readInt();
        guideDistanceUnit = in.readString();
        guideDirectionId = in.readInt();
        guideText = in.readString();
        vibrate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(template);
        dest.writeInt(iconId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(content);
        dest.writeLong(date);
        dest.writeInt(guideDistance);
        dest.writeString(guideDistanceUnit);
        dest.writeInt(guideDirectionId);
        dest.writeString(guideText);
        dest.writeInt(vibrate);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTemplate() {
        return template;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }

    public int getGuideDistance() {
        return guideDistance;
    }

    public String getGuideDistanceUnit() {
        return guideDistanceUnit;
    }

    public int getGuideDirectionId() {
        return guideDirectionId;
    }

    public String getGuideText() {
        return guideText;
    }

    public int getVibrate() {
        return vibrate;
    }
}
