/*
 * Parcelable result of an auth check, with four integer status fields and two strings. The parcel
 * constructor and writeToParcel must keep the same field order (deviceStatus, systemStatus,
 * kitStatus, authPolicy, statusName, statusDetail), or every later value is misread.
 */
package com.huawei.kitframework.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthStatus implements Parcelable {
  public static final Creator<AuthStatus> CREATOR = new Creator<AuthStatus>() {
    @Override
    public final AuthStatus[] newArray(int size) {
      return new AuthStatus[size];
    }

    @Override
    public final AuthStatus createFromParcel(Parcel in) {
      return new AuthStatus(in);
    }
  };
  public int deviceStatus;
  public int systemStatus;
  public int kitStatus;
  public int authPolicy;
  private String statusName;
  private String statusDetail;

  public AuthStatus() {
    // Passing null skips every read, so a new instance has zero ints and null strings.
    this(null);
  }

  protected AuthStatus(Parcel in) {
    if (in == null) {
      return;
    }
    deviceStatus = in.readInt();
    systemStatus = in.readInt();
    kitStatus = in.readInt();
    authPolicy = in.readInt();
    statusName = in.readString();
    statusDetail = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null destination is ignored and nothing is written.
    if (dest == null) {
      return;
    }
    dest.writeInt(deviceStatus);
    dest.writeInt(systemStatus);
    dest.writeInt(kitStatus);
    dest.writeInt(authPolicy);
    dest.writeString(statusName);
    dest.writeString(statusDetail);
  }

  @Override
  public String toString() {
    // Uses statusName as the label; statusDetail is not printed.
    return "{"
        + statusName
        + ": deviceStatus='"
        + deviceStatus
        + ", kitStatus='"
        + kitStatus
        + ", systemStatus='"
        + systemStatus
        + ", authPolicy='"
        + authPolicy
        + "}";
  }
}
